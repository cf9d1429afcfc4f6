package cz.muni.fi.mwcl.clusters.impl;

import cz.muni.fi.mwcl.objects.Clusterable;

import java.util.List;

/**
 * A cluster: its medoid and its members, the medoid among them.
 */
public class Cluster {
    private final Clusterable centroid;
    private final List<Clusterable> members;

    public Cluster(Clusterable centroid, List<Clusterable> members) {
        this.centroid = centroid;
        this.members = members;
    }

    public Clusterable getCentroid() {
        return centroid;
    }

    public int getSize() {
        return members.size();
    }

    public Iterator getIterator() {
        return new Iterator();
    }

    /**
     * Goes over the members; reset starts again from the first.
     */
    public class Iterator {
        private int position;

        public boolean hasNext() {
            return position < members.size();
        }

        public Clusterable next() {
            return members.get(position++);
        }

        public void reset() {
            position = 0;
        }
    }
}
