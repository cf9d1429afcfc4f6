/*
 * Holds the Clustering an algorithm returns, such as the k-medoids clusters, and hands that same
 * object back.
 */
package cz.muni.fi.mwcl.algorithms.utils;

import cz.muni.fi.mwcl.clusters.Clustering;

/**
 * The result of a clustering algorithm.
 */
public class ClusteringSummary {
    private final Clustering clustering;

    public ClusteringSummary(Clustering clustering) {
        this.clustering = clustering;
    }

    public Clustering getClustering() {
        return clustering;
    }
}
