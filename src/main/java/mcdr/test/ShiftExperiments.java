/*
 * Measures how stable motion-word sequences stay when segmentation starts at a different initial
 * frame shift. main loads unshifted queries and a dataset with various shifts, then for shifts 2,
 * 4, 8 and 12 loads shifted queries and prints through compareQueries how many motion words
 * survive. Each query is then searched by kNN over bag documents and over DTW documents via
 * findCandidates, which widens each answer to all ties. analyzeResults prints how often the
 * query's own action is found, overall and per shift. All managers share one MWDictionary and one
 * matching index.
 */
package mcdr.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.QueryMgmtToRemove;

import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.operations.query.RangeQueryOperation;

public class ShiftExperiments {
    
    public static void main(String[] args) throws IOException {
        
        //***************** PARAMS ******************************
        
        final Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsDTW.class;        
                
        String variousShiftActionsFile = "y:/datasets/mocap/hdm05/motion_words/hdm05-annotations_specific-segment80_shift16_differentInitialShifts-coords_normPOS-fps12-quantized-kmedoids350.data";
        String noShiftactionsFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";
        // Index 0 is the unshifted case loaded from noShiftactionsFile; the statistics loop uses
        // indices 1 to 4, and the same five values are the keys counted in analyzeResults.
        int[] initialShiftValues = {0,2,4,8,12};
        
        MatchingMWIndexHard matchingMWindex = new MatchingMWIndexHard();
        BagDistanceMeasure bagDistMeasure = BagDistanceMeasure.JACCARD;                
        
        //-- categories info                
        ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();        
        
        //***************** LOAD DATA AND QUERIES ******************************
        StreamGenericAbstractObjectIterator noShiftactionsFileIterator = new StreamGenericAbstractObjectIterator<>(mwClass, noShiftactionsFile);
        StreamGenericAbstractObjectIterator variousShiftActionsFileIterator = new StreamGenericAbstractObjectIterator<>(mwClass, variousShiftActionsFile);        
        
        MWDictionary dict = new MWDictionary();
        
        MwDatasetMgmtOld datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, bagDistMeasure, false, false);
        datasetMgmt.loadData(variousShiftActionsFileIterator, null);        
        
        QueryMgmtToRemove queryMgmt = new QueryMgmtToRemove(dict, matchingMWindex, bagDistMeasure, false, false, null);
        queryMgmt.loadData(noShiftactionsFileIterator, true, true, true);        
        
        // One manager per shifted variant, slot i-1 holding shift initialShiftValues[i].
        QueryMgmtToRemove shiftedQueryMgmts[] = new QueryMgmtToRemove[4];        
             
        
        //**************************** DATA STATISTICS
        
        for (int i = 1; i <= 4; i++) {
            
            String shiftedActionsFile = "y:/datasets/mocap/hdm05/motion_words/hdm05-annotations_specific-segment80_shift16_initialshift" + initialShiftValues[i] + "-coords_normPOS-fps12-quantized-kmedoids350.data";
            StreamGenericAbstractObjectIterator shiftedActionsFileIterator = new StreamGenericAbstractObjectIterator<>(mwClass, shiftedActionsFile);
            
            QueryMgmtToRemove shiftedQueryMgmt = new QueryMgmtToRemove(dict, matchingMWindex, bagDistMeasure, false, false, null);
            shiftedQueryMgmt.loadData(shiftedActionsFileIterator, true, true, true);
            shiftedQueryMgmts[i-1] = shiftedQueryMgmt;
            
            // copyOfRange(i-1, i) passes only the manager just stored, so this compares against
            // one shift; the call after the loop passes all four and so keeps only words present
            // in every shifted version.
            System.out.println("No-shift query vs. " + initialShiftValues[i] + "-shift query: ratio of common MWs = " + compareQueries(queryMgmt, Arrays.copyOfRange(shiftedQueryMgmts, i-1, i), true));            
        }
                
        System.out.println("No-shift query vs. all shifted queries: ratio of common MWs = " + compareQueries(queryMgmt, shiftedQueryMgmts, true));
        
        //**************************** FILTERING-EVALUATION
        
        Collection<SequenceMotionWords<ObjectMotionWord>> bagQueries = queryMgmt.getBagQueries();
        Collection<SequenceMotionWords<ObjectMotionWord>> bagDocuments = datasetMgmt.getBagDocuments();
        
        HashMap<String, List<RankedAbstractObject>> resultsJaccard = new HashMap<String, List<RankedAbstractObject>>();
        HashMap<String, List<RankedAbstractObject>> resultsDTW = new HashMap<String, List<RankedAbstractObject>>();        
        
        final int requiredResultSize = 5;
        
        for (SequenceMotionWords<ObjectMotionWord> bagQuery: bagQueries) {            
            
            String locator = bagQuery.getLocatorURI();        
                  
        
            // Only taken for COSINE: the query, which must then be a SequenceMotionWordsCosine,
            // gets the dataset's idf map before searching. With JACCARD as set above it is
            // skipped.
            if (bagDistMeasure == BagDistanceMeasure.COSINE) {
                SequenceMotionWordsCosine cosineQuery = (SequenceMotionWordsCosine)bagQuery;
                cosineQuery.setWordWeightsMap(datasetMgmt.getIdfMap());
                bagQuery = cosineQuery;
            }            
            
            // k is 5. findCandidates receives two fresh iterators over the same bag documents: one
            // is read by this kNN query, the other by the range query that adds tied objects. A
            // query can therefore get more than 5 results.
            RankingQueryOperation candidateSearchOp = new KNNQueryOperation(bagQuery, requiredResultSize, AnswerType.ORIGINAL_OBJECTS);
            
            //--- find candidates in Jaccard distance
            
            ArrayList<RankedAbstractObject> result = findCandidates(bagQuery, new IteratorToAbstractObjectIterator<SequenceMotionWords<ObjectMotionWord>>(bagDocuments.iterator()), new IteratorToAbstractObjectIterator<SequenceMotionWords<ObjectMotionWord>>(bagDocuments.iterator()), candidateSearchOp, 1.0f, true);
            resultsJaccard.put(locator, result);
            
            //--- find candidates in DTW distance
            
            Collection<SequenceMotionWords<ObjectMotionWord>> candidateDtwSequences = datasetMgmt.getDtwDocuments();
            // The DTW step searches all DTW documents again with the DTW form of the same query,
            // not just the Jaccard candidates; the distance bound passed to findCandidates is
            // ignored there.
            RankingQueryOperation postprocessingOp = new KNNQueryOperation(queryMgmt.getSingleDtwQuery(locator), requiredResultSize, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());            
            result = findCandidates(queryMgmt.getSingleDtwQuery(locator), new IteratorToAbstractObjectIterator<SequenceMotionWords<ObjectMotionWord>>(candidateDtwSequences.iterator()), new IteratorToAbstractObjectIterator<SequenceMotionWords<ObjectMotionWord>>(candidateDtwSequences.iterator()), postprocessingOp, Integer.MAX_VALUE, true);
            resultsDTW.put(locator, result);                                    
        }
        
        System.out.println("----------------- search by MW+Jaccard -------------------");
        analyzeResults(resultsJaccard);        
        System.out.println("----------------- search by MW+DTW -------------------");
        analyzeResults(resultsDTW);                
    }
    
    /**
     * Evaluates the ranking query on the data and returns its answer. If all ties
     * are to be included, a range query with the answer distance of the ranking
     * query is evaluated on the second data iterator and its answer is returned instead.
     * 
     * @param queryMWobject query object of the range query
     * @param dataIterator data searched by the ranking query
     * @param dataIterator2 data searched by the range query
     * @param queryOp ranking query to evaluate
     * @param upperBoundDist not used
     * @param includeAllTies whether all objects within the answer distance are returned
     * @return the answer objects
     */
    public static ArrayList<RankedAbstractObject> findCandidates(SequenceMotionWords<ObjectMotionWord> queryMWobject, AbstractObjectIterator dataIterator, AbstractObjectIterator dataIterator2, RankingQueryOperation queryOp, float upperBoundDist, boolean includeAllTies) {
        
        //
        // Find specified kNNQueryOp(s)
        //
        queryOp.evaluate(dataIterator);        
        Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
        
        
        if (includeAllTies) {
            // The k-th answer distance becomes the range radius, so every object at that distance
            // or closer is returned. With k = 5 and three documents tied at the fifth distance,
            // seven come back. The range query needs dataIterator2 because the kNN evaluation has
            // read through dataIterator.
            RangeQueryOperation rangeOp = new RangeQueryOperation(queryMWobject, queryOp.getAnswerDistance(), AnswerType.ORIGINAL_OBJECTS);
            rangeOp.evaluate(dataIterator2);
            answerIt = rangeOp.getAnswer();
        }
        
        ArrayList<RankedAbstractObject> candidates = new ArrayList<RankedAbstractObject>();
        while (answerIt.hasNext()) {
            candidates.add(answerIt.next());                
        }
        return candidates;        
    }
    
    /**
     * Prints the exact match success of the query results, overall and per initial shift.
     * 
     * @param results list of results for each query locator
     */
    private static void analyzeResults(HashMap<String, List<RankedAbstractObject>> results) {
        
        float avgEMSuccess = 0;
        HashMap<Integer, Float> EMSuccessCountPerShift = new HashMap<Integer, Float>();
        EMSuccessCountPerShift.put(0, 0f);
        EMSuccessCountPerShift.put(2, 0f);
        EMSuccessCountPerShift.put(4, 0f);
        EMSuccessCountPerShift.put(8, 0f);
        EMSuccessCountPerShift.put(12, 0f);
        
        for (String locator : results.keySet()) {
            
            float numberOfMatches = 0;
            
            for (RankedAbstractObject resultObject : results.get(locator)) {                                
                
                String resultLocator = resultObject.getObject().getLocatorURI();
                // Result locators are expected as <query locator>_ followed by two characters and
                // the shift, e.g. abc_xy12 gives base abc and shift 12. A shift that is not one of
                // the five preset keys makes get return null, and the unboxing throws
                // NullPointerException.
                String resultLocatorWithoutShiftInfo = resultLocator.substring(0, resultLocator.lastIndexOf("_"));
                int resultShift = Integer.parseInt(resultLocator.substring(resultLocator.lastIndexOf("_")+3));
                
                if (locator.equals(resultLocatorWithoutShiftInfo)) {
                    numberOfMatches++;
                    EMSuccessCountPerShift.put(resultShift, EMSuccessCountPerShift.get(resultShift)+1);
                }
            }
            // The divisor is the k of 5 used in main, not the actual answer size, which ties can
            // raise above 5.
            avgEMSuccess += numberOfMatches/5;
        }
        
        // Average over queries; with an empty map these float divisions give NaN.
        avgEMSuccess /= results.size();
        
        System.out.println("Average exact match success: " + avgEMSuccess);
        
        for (Integer i : EMSuccessCountPerShift.keySet()) {
            // Each count is divided by the number of queries and scaled to percent, e.g. 7 matches
            // at shift 4 over 10 queries print 70 %. Keys print in HashMap order.
            System.out.println("Shift" + i + ": EM found in " + (EMSuccessCountPerShift.get(i)/results.size()*100) + " % of queries");
        }        
    }
    
    /**
     * Returns the average ratio of motion words of each no-shift query that occur in all given shifted queries.
     */
    private static float compareQueries(QueryMgmtToRemove queryMgmt, QueryMgmtToRemove[] shiftedQueryMgmts, boolean countDistinctMWs) {
        
        
        float avgRatioOfMatchingWords = 0;        
        
        int objectsWithNoMatch = 0;
        
        for (SequenceMotionWords query : queryMgmt.getBagQueries()) {
            
            String queryLocator = query.getLocatorURI();
            
            // In distinct mode each word is kept only at its first occurrence, so mwsInAllQueries
            // becomes the distinct words in query order; otherwise it is the full word list with
            // repeats.
            HashSet distinctMWs = new HashSet<Object>();
            ArrayList mwsInAllQueries = new ArrayList<Object>();
            
            for (Object omw : (List<Object>)query.getObjects()) {
                if (!countDistinctMWs || !distinctMWs.contains(omw)) {
                    mwsInAllQueries.add(omw);
                }
                distinctMWs.add(omw);
            }
            
            // Each shifted manager narrows the list to words that its query with the same locator
            // also contains, so only words present in every given shifted query remain.
            for (QueryMgmtToRemove shiftedQueryMgmt : shiftedQueryMgmts) {
                
                SequenceMotionWords shiftedQuery = shiftedQueryMgmt.getSingleBagQuery(queryLocator);
                // The loop runs over a copy because words are removed from mwsInAllQueries inside
                // it. remove drops one occurrence per call, and a repeated word is visited once
                // per repeat in the copy, so all its occurrences go.
                ArrayList mwsInAllQueriesClone = (ArrayList)mwsInAllQueries.clone();
                
                for (Object omw : (List<Object>)mwsInAllQueriesClone) {
                    if (!shiftedQuery.getObjects().contains(omw)) {
                        mwsInAllQueries.remove(omw);
                    }                    
                }                
            }
            
            if (mwsInAllQueries.size() < 1) {objectsWithNoMatch++;}
            
            // Example: words a, b, a, c with a shifted query holding a and c give 2 of 3 distinct
            // words, or 3 of 4 when repeats count.
            if (!countDistinctMWs) {                
                avgRatioOfMatchingWords += (float)mwsInAllQueries.size()/query.getObjects().size();
            } else {
                avgRatioOfMatchingWords += (float)mwsInAllQueries.size()/distinctMWs.size();
            }            
        }
        
        System.out.println("Number of objects with no matching MW: " + objectsWithNoMatch);
        // Average over all no-shift queries.
        return avgRatioOfMatchingWords/queryMgmt.getBagQueries().size();
    }
}
