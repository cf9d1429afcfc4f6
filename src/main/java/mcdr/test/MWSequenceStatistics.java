/*
 * Computes per-sequence motion-word statistics for one quantized dataset. The data are loaded once
 * into a dataset manager to build the dictionary and IDF map, then read again into a locator map.
 * Each sequence's IDF-weighted vector is compared by cosine distance with the unweighted vector of
 * every sequence, itself included, and the distances are collected per category. One tab-separated
 * line with locator, word count and distinct word count is printed per sequence, followed by two
 * static distance helpers.
 */
package mcdr.test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.CandidatesDistancesStatistics;
import mcdr.test.utils.MWVector;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectMgmt;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class MWSequenceStatistics {

	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void main(String[] args) throws Exception {
		Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsNMatchesDTW.class;
		String mwSequenceFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";
		MatchingMWIndexHard matchingMWindex = new MatchingMWIndexHard();
		int vocabularySize = 350;
		
		// Static settings shared by every NMatches and soft-assignment object; they must be in
		// place before loading, which creates those objects.
		ObjectMotionWordNMatches.nMatches = 1;
		ObjectMotionWordNMatches.maxPartsToMatch = 5;
		ObjectMotionWordSoftAssignment.maxPartsToMatch = 6;
		MWDictionary dict = new MWDictionary();
		MwDatasetMgmtOld datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, BagDistanceMeasure.JACCARD, false, false);
		
		StreamGenericAbstractObjectIterator objIterator = new StreamGenericAbstractObjectIterator(mwClass, mwSequenceFile);
		datasetMgmt.loadData(objIterator, null);
		Map<ObjectMotionWord, Float> idfMap = datasetMgmt.getIdfMap();
		
		long startTime = System.currentTimeMillis();
		// The first pass in loadData consumed the iterator, so it is rewound; without this the
		// loop below would read nothing.
		objIterator.reset();
		// Keyed by locator, so a repeated locator keeps only its last sequence, and iteration
		// follows HashMap order rather than file order.
		HashMap<String, SequenceMotionWords> sequenceMap = new HashMap<String, SequenceMotionWords>();
		while(objIterator.hasNext()) {
			SequenceMotionWords<?> seq = (SequenceMotionWords<?>) objIterator.next();
			sequenceMap.put(seq.getLocatorURI(), seq);
		}
		
		System.out.println("locator\tMW_count\tdistinct_MW_count");
		
		HashMap<String, CandidatesDistancesStatistics> seqDistStatsMap = new HashMap<String, CandidatesDistancesStatistics>();
		for(String locator : sequenceMap.keySet()) {
			SequenceMotionWords<?> seq = sequenceMap.get(locator);
			MWVector vec = new MWVector(dict, seq);
			MWVector queryVec = vec.clone();
			// Only the query side is IDF-weighted and the data side stays raw, so the distance
			// from a to b generally differs from b to a.
			queryVec.multiplyByWeights(dict, idfMap);
			
			CandidatesDistancesStatistics seqDistStat = new CandidatesDistancesStatistics(seq);
			// The inner loop includes the sequence itself and rebuilds each data vector for every
			// pair, so the work grows with the square of the sequence count.
			for(String locator2 : sequenceMap.keySet()) {
				SequenceMotionWords<?> seq2 = sequenceMap.get(locator2);
				MWVector vec2 = new MWVector(dict, seq2);
				seqDistStat.addSequenceDistance(ObjectMgmt.parseObjectCategoryId(seq2), computeCosineDistance(queryVec, vec2));
			}
			seqDistStatsMap.put(locator, seqDistStat);
			
			System.out.print(locator+"\t"+seq.getObjectCount()+"\t"+datasetMgmt.countDistinctMWs(seq, false)+"\t");
			System.out.print("\n");
		}
	}
	
	@SuppressWarnings("unchecked")
	public static float computeJaccardDistance(SequenceMotionWords<? extends ObjectMotionWord> seq1, SequenceMotionWords<? extends ObjectMotionWord> seq2) {
		HashSet<String> distinctMWs1 = new HashSet<String>();
		for(int i=0; i<seq1.getObjectCount(); i++)
			distinctMWs1.add(seq1.getObject(i).toString());
		HashSet<String> distinctMWs2 = new HashSet<String>();
		for(int i=0; i<seq2.getObjectCount(); i++)
			distinctMWs2.add(seq2.getObject(i).toString());
		float intersectionSize = 0;
		float unionSize = distinctMWs1.size();
		for(String MW : distinctMWs2)
			if(distinctMWs1.contains(MW))
				intersectionSize++;
			else
				unionSize++;
		return 1-(intersectionSize/unionSize);
	}
	
	/**
	 * Requires vectors of equal length. The dot product is divided by both magnitudes, and a
	 * zero-magnitude vector yields NaN or Infinity instead of an exception.
	 */
	public static Float computeCosineDistance(MWVector query, MWVector data) {
		if(query.getVector().length != data.getVector().length) {
			throw new IllegalArgumentException("Query and data vectors differ in length");
		}
		float rtv=0f;
		for(int i=0; i<query.getVector().length; i++) {
			rtv += query.getVector()[i]*data.getVector()[i];
		}
		
		double cosineSimilarity = rtv/(data.getVectorMagnitude()*query.getVectorMagnitude());
		// The upper bound 1.000001 tolerates rounding just above 1; out-of-range values are only
		// reported, not clamped.
		if(cosineSimilarity < 0 || cosineSimilarity > 1.000001) {
			System.out.println("Warning: cosine similarity is "+cosineSimilarity);
		}
		
		// Example: similarity 0.8 gives distance 0.2.
		return (float)(1d-cosineSimilarity);
	}
	
}
