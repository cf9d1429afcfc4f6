/*
 * Reads motion-word sequences as queries and adds every word to the shared dictionary. Each query
 * is stored by locator as a DTW query, a bag query (Jaccard or cosine), or both. Per-query size
 * statistics are also kept on request. loadData must run before the getters and
 * printQuerysetStatistics, which only read the maps it fills. Soft-assignment words are cut down
 * to a maximum part count before the sequence is registered or stored.
 */
package mcdr.test.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;

import messif.objects.keys.AbstractObjectKey;

public class QueryMgmtToRemove {
	// dictionaries
	private final MWDictionary dict;	
	private final MatchingMWIndex matchingMwIndex;

	/**
	 * These three maps are keyed by sequence locator and filled only when loadData records
	 * statistics.
	 */
	private final HashMap<String, Integer> querySizeMap;
	private final HashMap<String, Integer> queryDistinctMWCountMap;
	private final HashMap<String, Integer> expandedQueryDistinctMWCountMap;
	/**
	 * Word weights given to bag queries: always to cosine queries, to Jaccard queries only when
	 * useIdf is set.
	 */
	private final HashMap<ObjectMotionWord, Float> idfMap;
	/**
	 * Keyed by locator, so loading a second sequence with the same locator replaces the earlier
	 * query.
	 */
	HashMap<String, SequenceMotionWords<ObjectMotionWord>> dtwQueriesMap;
	HashMap<String, SequenceMotionWords<ObjectMotionWord>> bagQueriesMap;
	BagDistanceMeasure bagDistMeasure;
	boolean useTf;
	boolean useIdf;

	public QueryMgmtToRemove(MWDictionary dict, MatchingMWIndex matchingMwIndex, BagDistanceMeasure bagDistMeasure, boolean useTf, boolean useIdf,
			HashMap<ObjectMotionWord,Float> idfMap) {
		this.dict = dict;
		this.matchingMwIndex = matchingMwIndex;
		this.bagDistMeasure = bagDistMeasure;
		this.useIdf = useIdf;
		this.useTf = useTf;
		this.idfMap = idfMap;
		this.querySizeMap = new HashMap<>();
		this.queryDistinctMWCountMap = new HashMap<>();
		this.expandedQueryDistinctMWCountMap = new HashMap<>();	// distinct MWs per query when expanded by matching MWs
		this.dtwQueriesMap = new HashMap<>();
		this.bagQueriesMap = new HashMap<>();
	}
	
	public void loadData(Iterator<SequenceMotionWords> dataIterator, boolean createDtwQuery, boolean createBagQuery, boolean recordStatistics) {
		while(dataIterator.hasNext()) {
			SequenceMotionWords<ObjectMotionWord> seq = dataIterator.next();
			
			// reduce the number of query parts in case of Soft-Assignment SMW
			if (ObjectMotionWordSoftAssignment.class.isAssignableFrom(seq.getObject(0).getClass())) {
				for (int i=0; i<seq.getSequenceLength(); i++) {
					ObjectMotionWordSoftAssignment softMW = (ObjectMotionWordSoftAssignment)seq.getObject(i);
					softMW.reduceNumberOfElements(ObjectMotionWordSoftAssignment.maxPartsToMatch);
				}
			}
			
			//todo add to the vocabulary: not only random set, also ar selected for the query
			addWordsToDictionary(seq);
			
			if (recordStatistics) {
				// The total word count, so repeated words count each time.
				querySizeMap.put(seq.getLocatorURI(), seq.getObjectCount());
				queryDistinctMWCountMap.put(seq.getLocatorURI(), countDistinctMWs(seq, false));
				expandedQueryDistinctMWCountMap.put(seq.getLocatorURI(), countDistinctMWs(seq, true));
			}

			if (createDtwQuery) this.dtwQueriesMap.put(seq.getLocatorURI(), seq);
			// Building a bag query needs bagDistMeasure to be JACCARD or COSINE, since bagSeq must
			// be non-null when the key is set below.
			if (createBagQuery) {
				SequenceMotionWords<ObjectMotionWord> bagSeq = null;
				
				if (bagDistMeasure == BagDistanceMeasure.JACCARD) {
					SequenceMotionWordsJaccard bagSeqJaccard = new SequenceMotionWordsJaccard(seq.getObjects(), seq, 0, true, useTf, useIdf);
					if (useIdf)
						bagSeqJaccard.setIdfMap(this.idfMap);					
					bagSeq = bagSeqJaccard;
				}
					
				if (bagDistMeasure == BagDistanceMeasure.COSINE) {
					SequenceMotionWordsCosine cosineSeq = new SequenceMotionWordsCosine(seq.getObjects(), seq, 0, true, useTf, useIdf);
					cosineSeq.setMWDicionary(this.dict);
					cosineSeq.setMWindex(matchingMwIndex);
					cosineSeq.setWordWeightsMap(this.idfMap);
					bagSeq = cosineSeq;
				}
				
				// The key is the source sequence's locator, which is also the map key, so results
				// of a bag search can be traced back to the original query.
				bagSeq.setObjectKey(new AbstractObjectKey(bagSeq.getOriginalSequenceLocator()));
				this.bagQueriesMap.put(bagSeq.getOriginalSequenceLocator(), bagSeq);
			}
		}
	}
	
	/**
	 * Counts distinct dictionary indices among the sequence's words. For example, words with
	 * indices 5, 7, 5 give 2. When expanding, each word adds all indices the matching index
	 * returns for it. The result is the size of that union, so it can only grow with expansion.
	 */
	public int countDistinctMWs(SequenceMotionWords<? extends ObjectMotionWord> seq, boolean expandByMatchingMWs) {
		HashSet<Integer> distinctMWs = new HashSet<>();
		
		for (ObjectMotionWord mw : seq.getObjects()) {
			if (expandByMatchingMWs) {
				distinctMWs.addAll(matchingMwIndex.getMatchingMwIndices(mw));
			} else {
				distinctMWs.add(dict.getIndexOf(mw));
			}
		}
		
		return distinctMWs.size();
	}
	
	public Collection<SequenceMotionWords<ObjectMotionWord>> getBagQueries() {
		return this.bagQueriesMap.values();
	}
	
	/**
	 * The result follows the HashMap's iteration order, not the order of selectedLocators.
	 * Locators with no bag query are skipped silently.
	 */
	public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedBagQueries(List<String> selectedLocators) {
		ArrayList<SequenceMotionWords<ObjectMotionWord> > result = new ArrayList<>();
		for (String locator : this.bagQueriesMap.keySet()) {
			if (selectedLocators.contains(locator))
				result.add(this.bagQueriesMap.get(locator));			
		}
		return result;
	}
	
	public SequenceMotionWords<ObjectMotionWord> getSingleBagQuery(String locator) {
		return this.bagQueriesMap.get(locator);
	}
	
	public SequenceMotionWords<ObjectMotionWord> getSingleDtwQuery(String locator) {
		return this.dtwQueriesMap.get(locator);
	}
	
	/**
	 * A factor of 1 returns the stored object itself. Any other factor returns whatever
	 * getReducedSMW builds. A null reductionFactor throws on unboxing. An unknown locator yields
	 * null only when the factor is 1.
	 */
	public SequenceMotionWords<ObjectMotionWord> getSingleDtwQuery(String locator, Integer reductionFactor) {
		SequenceMotionWords origDtwObject = this.dtwQueriesMap.get(locator); 
		SequenceMotionWords reducedDtwObject;
		if (reductionFactor != 1) {
			reducedDtwObject = origDtwObject.getReducedSMW(reductionFactor);
		} else {
			reducedDtwObject = origDtwObject;
		}		
		return reducedDtwObject; 		
	}
	
	/**
	 * Returns statistical data on the queryset
	 * @return
	 */
	public String printQuerysetStatistics() {
		// The query count comes from the DTW map, but the three ranges come from the statistics
		// maps. If statistics were not recorded, each range prints Integer.MAX_VALUE-0 with an
		// average of NaN (0/0 in float).
		String rtv = "----------------- QUERY SET STATISTICS ----------------\n";
		rtv += "Number of queries: " + dtwQueriesMap.size() + "\n";
		float avgValue = 0f;
		int minValue = Integer.MAX_VALUE;
		int maxValue = 0;
		
		for(int i : querySizeMap.values()) {
			avgValue += i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		
		// For example, sizes 10, 20 and 30 sum to 60, so the average is 20.0 and the line reads
		// 10-30.
		avgValue = avgValue / querySizeMap.size();
		
		rtv += "Number of MWs per query: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		
		avgValue = 0f;
		minValue = Integer.MAX_VALUE;
		maxValue = 0;
		
		for(int i : queryDistinctMWCountMap.values()) {
			avgValue += i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		
		avgValue = avgValue / queryDistinctMWCountMap.size();
		
		rtv += "Number of distinct MWs per query: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		
		avgValue = 0f;
		minValue = Integer.MAX_VALUE;
		maxValue = 0;
		
		for(int i : expandedQueryDistinctMWCountMap.values()) {
			avgValue += i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		
		avgValue = avgValue / expandedQueryDistinctMWCountMap.size();
		
		rtv += "Number of expanded distinct MWs per query: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		
		
		rtv += "----------------- END OF QUERY SET STATISTICS ----------------\n";
		return rtv;
	}
	
	/**
	 * Helper method. Adds MW-s of the sequence to the dictionary
	 */
	private void addWordsToDictionary(SequenceMotionWords<ObjectMotionWord> seq) {		
		// Runs for every loaded query, whatever the flags.
		for (ObjectMotionWord mw : seq.getObjects()) dict.addMW(mw);
	}	
}
