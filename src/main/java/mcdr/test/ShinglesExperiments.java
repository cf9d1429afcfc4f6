/*
 * Runs a retrieval experiment that ranks motion-word sequences by an IDF-weighted Jaccard distance
 * over their shingles (contiguous runs of motion words) and prints search statistics measured
 * against ground truth. main loads the ground truth, the original mocap sequences and the
 * motion-word sequences, and gives each sequence an object key and a category. It then fills
 * per-shingle-size tables: the shingles of each locator, the locators holding each shingle, the
 * locators holding any matching shingle, and an IDF per shingle. Each query is scored against the
 * whole motion-word dataset through findCandidatesByShingles and getJaccardShingleDist, which read
 * only those tables, so the tables must be complete before the first query. Results and elapsed
 * times are gathered per shingle size in a MultiPhaseSearchResult.
 */
package mcdr.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.KinematicTree;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.utility.reflection.NoSuchInstantiatorException;

public class ShinglesExperiments {

    /**
     * The steps run in a fixed order: ground truth is needed to build object keys, the motion-word
     * dataset must be loaded before the shingle tables are built, and those tables must be filled
     * before any query.
     */
    public static void main(String[] args) throws NoSuchInstantiatorException, IOException{

        ///////////////////////////////////
        //////// Process settings /////////
        ///////////////////////////////////
        Class<SequenceMocapPoseCoordsL2DTW> origSeqClass = SequenceMocapPoseCoordsL2DTW.class;
        String origSequenceFile = "y:/datasets/mocap/hdm05/class130-sequences-coords.data";
        int originalFpsRate = 120;
        int reducedFpsRate = 12;

        int segmentSize = 80;
        float segmentShiftRatio = 0.2f;
        List<SequenceMocapConvertor<SequenceMocap<?>>> sequenceConvertors = CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(origSeqClass, originalFpsRate, reducedFpsRate, true, false, true, false, true, KinematicTree.BONE_LENGTH_MAP_HDM05, KinematicTree.KINEMATIC_TREE_VICON);

        Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsDTW.class;

        String mwSequenceFile = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data";

        MatchingMWIndexHard matchingMWindex =  new MatchingMWIndexHard();
        
        String gtFile = "y:/datasets/mocap/hdm05/meta/ground_truth-sequence_scenarios.txt";
        
        System.out.println("EXPERIMENT INFO: Original sequences and GT, hard MWs");
  
        
        // Read GT
        GTMgmt gtMgmt = new GTMgmt();
        // Ground truth supplies the action label used in object keys and, later, the number of
        // relevant documents for each query.
        gtMgmt.loadData(gtFile);
        
        
        
        ////////////////////////////////////////////
        /////// Read and preprocess data
        ////////////////////////////////////////////

        // Read original test sequences from file
        SequenceMocapMgmt origSeqMgmt = new SequenceMocapMgmt();
        origSeqMgmt.read(origSeqClass, origSequenceFile);


        // Init category management
        ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();


        // Create metadata for sequences (their object keys) and add categories to sequences
        ObjectMgmt origSeqAsActionMgmt = new ObjectMgmt(categoryMgmt);

        for(SequenceMocap seq : origSeqMgmt.getSequences()){
            // Every sequence ID must have at least one ground-truth entry, otherwise get returns
            // null and this chain throws a NullPointerException; when there are several entries,
            // whichever the set's iterator yields first is used.
            String seqIdAndCategory = gtMgmt.getSequenceActionsMap().get(seq.getSequenceId()).iterator().next();



            // The key is the sequence ID, then the ground-truth entry cut after its first
            // underscore, then a fixed "_0_0" suffix; for ID "s1" and entry "a_b_c" this gives
            // "s1_b_c_0_0".
            seq.setObjectKey(new AbstractObjectKey(seq.getSequenceId() + "_" + seqIdAndCategory.substring(seqIdAndCategory.indexOf("_") + 1) + "_0_0"));

            SequenceMocap<?> seqConverted = CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq.duplicate(), sequenceConvertors);

            Set<ObjectCategoryMgmt.Category> objectCategories = new HashSet<>();
            // The category comes from the converted sequence's locator, not from the ground truth.
            String objectLocatorCategoryId = ObjectMgmt.parseObjectCategoryId(seqConverted.getLocatorURI());
            objectCategories.add(categoryMgmt.getOrCreateObjectCategory(objectLocatorCategoryId));



            origSeqAsActionMgmt.addObject(seqConverted, objectCategories);       
        }


        ////// Read and create dataset for DTW MW sequences
        StreamGenericAbstractObjectIterator sequenceFileIterator = new StreamGenericAbstractObjectIterator(mwClass, mwSequenceFile);
        // Read and create MW sequence dataset
        MWDictionary dict = new MWDictionary();

        MwDatasetMgmtOld datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, BagDistanceMeasure.JACCARD, false, false);
        datasetMgmt.loadData(sequenceFileIterator, null);
        // The stream is closed once loadData has consumed it; the loaded documents are then read
        // through getDtwDocuments.
        sequenceFileIterator.close();
        
        // Read metadata for sequences (their object keys) and add categories to sequences
        ObjectMgmt mwSeqMgmt = new ObjectMgmt(categoryMgmt);

        for(SequenceMotionWords seq : datasetMgmt.getDtwDocuments()){
            // Motion-word locators are parsed for their parent sequence ID, so the same
            // ground-truth lookup and key format as for the original sequences can be applied.
            String seqId = ObjectMgmt.parseObjectParentSequenceId(seq.getLocatorURI());
            String seqIdAndCategory = gtMgmt.getSequenceActionsMap().get(seqId).iterator().next();

            seq.setObjectKey(new AbstractObjectKey(seqId + "_" + seqIdAndCategory.substring(seqIdAndCategory.indexOf("_") + 1) + "_0_0"));
            
            Set<ObjectCategoryMgmt.Category> objectCategories = new HashSet<>();
            String objectLocatorCategoryId = ObjectMgmt.parseObjectCategoryId(seq.getLocatorURI());
            objectCategories.add(categoryMgmt.getOrCreateObjectCategory(objectLocatorCategoryId));
            

            mwSeqMgmt.addObject(seq, objectCategories);
        }

        
        // Shingle sizes run from 1 to this value, and every map below is keyed first by shingle
        // size; with a size of 1, each shingle holds a single motion word.
        int maxShingleSize = 1;
        // For each size, these maps hold: locator to its shingles, shingle to the locators
        // containing it, shingle to the locators containing any matching shingle, and shingle to
        // IDF. Shingle is a hash key, so its equals and hashCode decide which shingles count as
        // the same.
        Map<Integer, Map<String, Set<Shingle>>> allShinglesMap = new HashMap<>();
        Map<Integer, Map<Shingle, Set<String>>> allShingleLocatorsMap = new HashMap<>();
        Map<Integer, Map<Shingle, Set<String>>> allShingleMatchesLocatorsMap = new HashMap<>();
        Map<Integer, Map<Shingle, Double>> allShinglesIDFMap = new HashMap<>();

        for(int i = 1; i <= maxShingleSize; i++){
            allShinglesMap.put(i, new HashMap<String, Set<Shingle>>());
            allShingleLocatorsMap.put(i, new HashMap<Shingle, Set<String>>());
            allShingleMatchesLocatorsMap.put(i, new HashMap<Shingle, Set<String>>());
            allShinglesIDFMap.put(i, new HashMap<Shingle, Double>());
        }


        // The sorted copy makes table building and the query loop visit locators in the same
        // lexicographic order on every run, which also fixes which queries fall under the query
        // limit.
        TreeSet<String> orderedLocators = new TreeSet<>(mwSeqMgmt.getLocators());

        for(String locator : orderedLocators){

            for(int i = 1; i <= maxShingleSize; i++){   
                Set<Shingle> shingleSet = getShinglesFromSequence((SequenceMotionWords)mwSeqMgmt.getObjectByLocator(locator), i);

                allShinglesMap.get(i).put(locator, shingleSet);

                // Builds the inverted index; a locator is added once per distinct shingle, so set
                // sizes count documents, not occurrences.
                for(Shingle shingle : shingleSet){
                    if(!allShingleLocatorsMap.get(i).containsKey(shingle)){
                        allShingleLocatorsMap.get(i).put(shingle, new HashSet<String>()); 
                    }
                          
                    allShingleLocatorsMap.get(i).get(shingle).add(locator);
                }
            }
        }

        for(int i = 1; i <= maxShingleSize; i++){         
            for(Shingle shingle : allShingleLocatorsMap.get(i).keySet()){
                allShingleMatchesLocatorsMap.get(i).put(shingle, new HashSet<String>());
            }
                

            // For every pair where shingle.matches(otherShingle), the locators of shingle go into
            // otherShingle's set, so a set's size counts documents with any similar shingle, not
            // only exact copies; this loop is quadratic in the number of distinct shingles.
            for(Shingle shingle : allShingleLocatorsMap.get(i).keySet()){
                for(Shingle otherShingle : allShingleLocatorsMap.get(i).keySet()){
                    if(shingle.matches(otherShingle)){
                        allShingleMatchesLocatorsMap.get(i).get(otherShingle).addAll(allShingleLocatorsMap.get(i).get(shingle));
                    }

                }
            }

        }

        for(int i = 1; i <= maxShingleSize; i++){   
            for(Shingle shingle : allShingleMatchesLocatorsMap.get(i).keySet()){
                // IDF is the natural log of the object count over the match-set size, using float
                // division; for 100 objects and a shingle matched in 4 of them, this gives ln(25)
                // ≈ 3.22. An empty match set gives positive infinity.
                allShinglesIDFMap.get(i).put(shingle, Math.log(mwSeqMgmt.getObjectCount()/(float)allShingleMatchesLocatorsMap.get(i).get(shingle).size()));
            }

        }


        // Perform kNN search with shingles
        // Maximum number of query objects to process
        int objectCountLimit = 300; 



        int counter = 0;



        // Results collected from single-phase operations
        MultiPhaseSearchResult results = new MultiPhaseSearchResult();


        // Perform experiments - queries from the dataset
        for(String locator : orderedLocators){

            // Queries without relevant documents are skipped before the counter is incremented, so
            // they do not use up the query limit.
            int requiredResultSize = gtMgmt.getNumberOfRelevantDocumentsForQuery(locator, false);
            if(requiredResultSize == 0){
                continue;
            }
            // k is one larger than the relevant count because the query itself is in the dataset
            // and is dropped from the answer; for 10 relevant documents, an 11-NN search runs and
            // up to 10 other candidates remain.
            requiredResultSize++;

            counter++;
            // At most objectCountLimit queries are evaluated.
            if(counter > objectCountLimit){
                break;
            }

            System.out.println("Sequence ID: " + locator + " (" + (requiredResultSize-1) + "NN)");


            for(int shingleSize = 1; shingleSize <= maxShingleSize; shingleSize++){
            
                // Each shingle size gets its own named phase, so statistics for different sizes
                // are kept apart.
                SinglePhaseSearchResult currentResult = results.getPhaseResult("MW shingle + Jaccard, shingle size " + shingleSize + ", adaptive k", true) ;

                // Stats measurement 
                long startTime = System.currentTimeMillis();

                RankingQueryOperation searchOpShingle = new KNNQueryOperation(mwSeqMgmt.getObjectByLocator(locator), requiredResultSize, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
                // A fresh iterator over the full motion-word dataset is passed on each call; the
                // query object is part of it and is scored too.
                ArrayList<String> currentPhaseResultsShingle = findCandidatesByShingles((SequenceMotionWords)mwSeqMgmt.getObjectByLocator(locator), new IteratorToAbstractObjectIterator<SequenceMotionWords>(mwSeqMgmt.getObjects().iterator()), searchOpShingle, shingleSize, allShinglesMap, allShinglesIDFMap);

               // The elapsed time covers creating the operation and scoring the whole dataset.
               currentResult.addResult(locator, requiredResultSize - 1, currentPhaseResultsShingle, System.currentTimeMillis() - startTime);
            }

        }
        System.out.println(results.printSearchStatistics());

    }
    
        /**
         * Lets the operation evaluate itself over the iterator, then returns the answer locators
         * in ranking order, leaving out any entry whose locator equals queryLocator.
         */
        private static ArrayList<String> findCandidates(String queryLocator, AbstractObjectIterator dataIterator, RankingQueryOperation queryOp){
        
        queryOp.evaluate(dataIterator);


        Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
        ArrayList<String> candidates = new ArrayList<>();
        while(answerIt.hasNext()){

            RankedAbstractObject o = answerIt.next();
            if(!o.getObject().getLocatorURI().equals(queryLocator)){
                candidates.add(o.getObject().getLocatorURI());
            }
        }
        return candidates;
    }
    
    /**
     * Scores the query against every object from dataIterator with getJaccardShingleDist and
     * passes each object to queryOp, which holds the ranked answer; locators are then read in
     * answer order, skipping the query's own. The tables must already hold entries for this
     * shingleSize, the query and every data locator.
     */
    private static ArrayList<String> findCandidatesByShingles(SequenceMotionWords queryMWseq, AbstractObjectIterator dataIterator, RankingQueryOperation queryOp, int shingleSize, Map<Integer, Map<String, Set<Shingle>>> allShinglesMap, Map<Integer, Map<Shingle, Double>> allShinglesIDFMap){
        

        while(dataIterator.hasNext()){
            SequenceMotionWords dataMWseq = (SequenceMotionWords)dataIterator.next();
            queryOp.addToAnswer(dataMWseq, getJaccardShingleDist(queryMWseq, dataMWseq, shingleSize, allShinglesMap, allShinglesIDFMap), null);
        }


        Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
        ArrayList<String> candidates = new ArrayList<>();
        while(answerIt.hasNext()){

            RankedAbstractObject o = answerIt.next();
            if(!o.getObject().getLocatorURI().equals(queryMWseq.getLocatorURI())){
                candidates.add(o.getObject().getLocatorURI());
            }
        }
        return candidates;
    }



    private static float getJaccardShingleDist(SequenceMotionWords queryMWseq, SequenceMotionWords dataMWseq, int shingleSize, Map<Integer, Map<String, Set<Shingle>>> allShinglesMap, Map<Integer, Map<Shingle, Double>> allShinglesIDFMap){
        

        Set<Shingle> queryShingles = allShinglesMap.get(shingleSize).get(queryMWseq.getLocatorURI());
        // removeMaxIDFShingles builds new sets, so the sets stored in allShinglesMap stay
        // unchanged across calls.
        queryShingles = removeMaxIDFShingles(queryShingles, allShinglesIDFMap.get(shingleSize));
        Set<Shingle> dataShingles = allShinglesMap.get(shingleSize).get(dataMWseq.getLocatorURI());
        dataShingles = removeMaxIDFShingles(dataShingles, allShinglesIDFMap.get(shingleSize));

        float intersectionSize = 0;
        float dataSize = 0;
        float querySize = 0;
        float unionSize = 0;

        // Each side's weight is the sum of its shingles' IDF values. A shingle counts toward the
        // intersection when it matches any shingle on the other side, and matches from both sides
        // are added, so the intersection can equal the union.
        for(Shingle shingle : dataShingles){
            dataSize += allShinglesIDFMap.get(shingleSize).get(shingle);
            if(shingle.matchesAny(queryShingles)){
                intersectionSize += allShinglesIDFMap.get(shingleSize).get(shingle);
            }
        }

        for(Shingle shingle : queryShingles){
            querySize += allShinglesIDFMap.get(shingleSize).get(shingle);
            if(shingle.matchesAny(dataShingles)){
                intersectionSize += allShinglesIDFMap.get(shingleSize).get(shingle);
            }
        }


        // The union is the plain sum of both weights, which pairs with the two-sided intersection:
        // identical sets give distance 0 and sets without matches give 1. For query weights a=1
        // and b=2 and data weights a=1 and c=3, with a matching a, the intersection is 2, the
        // union is 6 and the distance is 1-2/6 ≈ 0.667.
        unionSize = dataSize + querySize;
        
        // Prints diagnostics only for one fixed pair of query and data locators, including the IDF
        // looked up for a shingle built from the query's first motion word.
        if(queryMWseq.getLocatorURI().contains("3141") && dataMWseq.getLocatorURI().contains("3243")){
            System.out.println("    Query size: " + querySize);
            System.out.println("    Data size: " + dataSize);
            System.out.println("    Intersection: " + intersectionSize);
            System.out.println("    Union: " + unionSize);

            System.out.println("    Distance: " + (1 - (intersectionSize/unionSize)));

            ObjectMotionWord[] shingleData = new ObjectMotionWord[shingleSize];

            shingleData[0] = (ObjectMotionWord)queryMWseq.getObject(0);

            System.out.println("    IDF for first MW in sequence 3141: " + queryMWseq.getObject(0) + "|" + allShinglesIDFMap.get(shingleSize).get(new Shingle(shingleData)));
        }



        // When both filtered sets are empty, the division is 0/0 and the float result is NaN.
        return 1 - (intersectionSize / (unionSize));

    }
    
    /**
     * Collects every contiguous window of shingleSize motion words; a 5-word sequence with size 2
     * yields windows starting at 0 to 3, so 4 shingles before the set merges equal ones. A
     * sequence shorter than shingleSize gives an empty set.
     */
    private static HashSet<Shingle> getShinglesFromSequence(SequenceMotionWords mwSeq, int shingleSize){
 
       HashSet<Shingle> result = new HashSet<>();
       
       // The last shingle must end within the sequence
        for (int shingleStartIndex = 0; shingleStartIndex + shingleSize <= mwSeq.getObjectCount(); shingleStartIndex++) {
            
            ObjectMotionWord[] shingleData = new ObjectMotionWord[shingleSize];
            
        
            for(int i = 0; i < shingleSize; i++){
                shingleData[i] = (ObjectMotionWord) mwSeq.getObject(shingleStartIndex + i);
            }
        
                result.add(new Shingle(shingleData));
       
        } 
        
        return result;  
    }



    /**
     * Keeps the shingles with IDF below 100 in a new set. The log of a finite ratio of int counts
     * stays far below 100, so only shingles with an infinite IDF (an empty match set) are dropped.
     * A shingle without an IDF entry throws a NullPointerException when unboxed.
     */
    private static Set<Shingle> removeMaxIDFShingles(Set<Shingle> inputShingles, Map<Shingle, Double> shinglesIDFMap){
        
        HashSet<Shingle> result = new HashSet<>();

        for(Shingle shingle : inputShingles){
            if(shinglesIDFMap.get(shingle) < 100){
                result.add(shingle);
            }
        }

        return result;
        
    }

    
}
