// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.operations.query;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;

/**
 * Every object within the radius of the query object.
 */
public class RangeQueryOperation extends RankingQueryOperation {
    private final float radius;

    /**
     * @param answerType not used: the answer always holds the original objects
     */
    public RangeQueryOperation(LocalAbstractObject queryObject, float radius, AnswerType answerType) {
        super(queryObject, new RankedSortedCollection());
        this.radius = radius;
    }

    @Override
    public boolean addToAnswer(LocalAbstractObject object, float distance, float[] objectDistances) {
        return distance <= radius && super.addToAnswer(object, distance, objectDistances);
    }
}
