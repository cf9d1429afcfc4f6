// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ranked objects in ascending distance; an object tied with others goes after them. Once the
 * maximal capacity is reached, only a closer object gets in and the farthest one drops out.
 */
public class RankedSortedCollection implements Iterable<RankedAbstractObject>, Cloneable {
    protected List<RankedAbstractObject> objects = new ArrayList<>();
    private int maximalCapacity = Integer.MAX_VALUE;

    /**
     * The order of the collection: by distance.
     */
    protected int compare(RankedAbstractObject o1, RankedAbstractObject o2) {
        return Float.compare(o1.getDistance(), o2.getDistance());
    }

    public boolean add(RankedAbstractObject object) {
        if (objects.size() >= maximalCapacity && compare(object, objects.get(objects.size() - 1)) >= 0) {
            return false;
        }
        int index = objects.size();
        while (index > 0 && compare(objects.get(index - 1), object) > 0) {
            index--;
        }
        objects.add(index, object);
        setMaximalCapacity(maximalCapacity);
        return true;
    }

    public void setMaximalCapacity(int maximalCapacity) {
        this.maximalCapacity = maximalCapacity;
        while (objects.size() > maximalCapacity) {
            objects.remove(objects.size() - 1);
        }
    }

    /**
     * The distance an object must beat to get in: the last one's when full, else the largest float.
     */
    public float getThresholdDistance() {
        return objects.size() < maximalCapacity ? Float.MAX_VALUE : objects.get(objects.size() - 1).getDistance();
    }

    @Override
    public Iterator<RankedAbstractObject> iterator() {
        return objects.iterator();
    }

    @Override
    public RankedSortedCollection clone() throws CloneNotSupportedException {
        RankedSortedCollection copy = (RankedSortedCollection) super.clone();
        copy.objects = new ArrayList<>(objects);
        return copy;
    }
}
