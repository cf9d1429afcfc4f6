/*
 * Holds the list of clusters a clustering is made of and returns that same list, not a copy.
 */
package cz.muni.fi.mwcl.clusters;

import cz.muni.fi.mwcl.clusters.impl.Cluster;

import java.util.List;

public class Clustering {
    private final List<Cluster> clusters;

    public Clustering(List<Cluster> clusters) {
        this.clusters = clusters;
    }

    public List<Cluster> getClusters() {
        return clusters;
    }
}
