// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.objects.util;

import messif.objects.LocalAbstractObject;

public class RankedAbstractObject {
    private final LocalAbstractObject object;
    private final float distance;

    public RankedAbstractObject(LocalAbstractObject object, float distance) {
        this.object = object;
        this.distance = distance;
    }

    public LocalAbstractObject getObject() {
        return object;
    }

    public float getDistance() {
        return distance;
    }
}
