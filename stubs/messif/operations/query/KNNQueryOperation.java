// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.operations.query;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;

/**
 * The k objects nearest to the query object.
 */
public class KNNQueryOperation extends RankingQueryOperation {

    public KNNQueryOperation(LocalAbstractObject queryObject, int k) {
        this(queryObject, k, AnswerType.ORIGINAL_OBJECTS);
    }

    public KNNQueryOperation(LocalAbstractObject queryObject, int k, AnswerType answerType) {
        this(queryObject, k, false, answerType, new RankedSortedCollection());
    }

    /**
     * @param storeMetaDistances not used
     * @param answerType not used: the answer always holds the original objects
     */
    public KNNQueryOperation(LocalAbstractObject queryObject, int k, boolean storeMetaDistances, AnswerType answerType, RankedSortedCollection answerCollection) {
        super(queryObject, answerCollection);
        answerCollection.setMaximalCapacity(k);
    }

    public boolean addToAnswer(LocalAbstractObject object) {
        return addToAnswer(object, getQueryObject().getDistance(object), null);
    }
}
