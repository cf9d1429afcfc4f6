package cz.muni.fi.mwcl.algorithms;

import cz.muni.fi.mwcl.algorithms.utils.ClusteringSummary;
import cz.muni.fi.mwcl.clusters.Clustering;
import cz.muni.fi.mwcl.clusters.impl.Cluster;
import cz.muni.fi.mwcl.objects.Clusterable;

import java.util.ArrayList;
import java.util.List;

/**
 * k-medoids clustering over the objects' own distances.
 */
public class KmedoidsAlgorithm {
    private final List<Clusterable> objects;

    public KmedoidsAlgorithm(List<Clusterable> objects) {
        this.objects = objects;
    }

    /**
     * The first medoid is the first object, each next one the object farthest from the medoids
     * chosen, so that every run gives the same clusters. Then each object goes to its nearest medoid
     * and each medoid moves to the member of its cluster with the least sum of distances to the
     * others, until no medoid moves or for the given number of iterations.
     */
    public ClusteringSummary getClustering(int clusterCount, int iterations) {
        List<Clusterable> medoids = new ArrayList<>();
        medoids.add(objects.get(0));
        while (medoids.size() < Math.min(clusterCount, objects.size())) {
            Clusterable farthest = null;
            float farthestDistance = -1;
            for (Clusterable object : objects) {
                float distance = getDistanceToNearest(object, medoids);
                if (!medoids.contains(object) && distance > farthestDistance) {
                    farthest = object;
                    farthestDistance = distance;
                }
            }
            medoids.add(farthest);
        }
        List<List<Clusterable>> members = assignToMedoids(medoids);
        for (int i = 0; i < iterations; i++) {
            List<Clusterable> newMedoids = new ArrayList<>();
            for (List<Clusterable> clusterMembers : members) {
                newMedoids.add(getMedoid(clusterMembers));
            }
            if (newMedoids.equals(medoids)) {
                break;
            }
            medoids = newMedoids;
            members = assignToMedoids(medoids);
        }
        List<Cluster> clusters = new ArrayList<>();
        for (int i = 0; i < medoids.size(); i++) {
            clusters.add(new Cluster(medoids.get(i), members.get(i)));
        }
        return new ClusteringSummary(new Clustering(clusters));
    }

    private static float getDistanceToNearest(Clusterable object, List<Clusterable> medoids) {
        float rtv = Float.MAX_VALUE;
        for (Clusterable medoid : medoids) {
            rtv = Math.min(rtv, object.getDistance(medoid));
        }
        return rtv;
    }

    /**
     * The members of each medoid's cluster: the medoid itself and the objects nearer to it than to
     * any medoid before it.
     */
    private List<List<Clusterable>> assignToMedoids(List<Clusterable> medoids) {
        List<List<Clusterable>> rtv = new ArrayList<>();
        for (int i = 0; i < medoids.size(); i++) {
            rtv.add(new ArrayList<>());
        }
        for (Clusterable object : objects) {
            int nearest = medoids.indexOf(object);
            if (nearest < 0) {
                float nearestDistance = Float.MAX_VALUE;
                for (int i = 0; i < medoids.size(); i++) {
                    float distance = object.getDistance(medoids.get(i));
                    if (distance < nearestDistance) {
                        nearest = i;
                        nearestDistance = distance;
                    }
                }
            }
            rtv.get(nearest).add(object);
        }
        return rtv;
    }

    private static Clusterable getMedoid(List<Clusterable> members) {
        Clusterable rtv = null;
        float leastSum = Float.MAX_VALUE;
        for (Clusterable candidate : members) {
            float sum = 0;
            for (Clusterable member : members) {
                sum += candidate.getDistance(member);
            }
            if (sum < leastSum) {
                rtv = candidate;
                leastSum = sum;
            }
        }
        return rtv;
    }
}
