// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.operations;

import java.util.Iterator;

import messif.objects.LocalAbstractObject;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * A query whose answer ranks objects by their distance from the query object.
 */
public abstract class RankingQueryOperation {
    private final LocalAbstractObject queryObject;
    private final RankedSortedCollection answer;

    protected RankingQueryOperation(LocalAbstractObject queryObject, RankedSortedCollection answer) {
        this.queryObject = queryObject;
        this.answer = answer;
    }

    public LocalAbstractObject getQueryObject() {
        return queryObject;
    }

    /**
     * Measures the query object's distance to each object and offers it to the answer.
     */
    public void evaluate(AbstractObjectIterator<? extends LocalAbstractObject> objects) {
        while (objects.hasNext()) {
            LocalAbstractObject object = objects.next();
            addToAnswer(object, queryObject.getDistance(object), null);
        }
    }

    /**
     * @param objectDistances not used
     */
    public boolean addToAnswer(LocalAbstractObject object, float distance, float[] objectDistances) {
        return answer.add(new RankedAbstractObject(object, distance));
    }

    public Iterator<RankedAbstractObject> getAnswer() {
        return answer.iterator();
    }

    public float getAnswerDistance() {
        return answer.getThresholdDistance();
    }

    public RankedSortedCollection getAnswerCollectionClone() throws CloneNotSupportedException {
        return answer.clone();
    }
}
