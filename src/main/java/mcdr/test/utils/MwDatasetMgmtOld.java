/*
 * Loads motion-word sequences as documents keyed by locator URI and answers k-nearest-neighbour
 * queries over them. Loading registers each word in the dictionary and matching index, records
 * which documents hold each word, stores the original sequence plus a Jaccard or cosine bag built
 * from it, and indexes the sequence in an MWDocumentIndex under a dense integer id. IDF values
 * come from the union of documents holding any matching word and are cached in two maps, one keyed
 * by word and one by dictionary index. Queries go either through the index (expand each query word
 * by its matches, merge posting lists, rank candidates) or by a linear scan over the bags.
 * loadData must run before statistics or searches.
 */
package mcdr.test.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;

import messif.objects.impl.ObjectString;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.StatisticCounter;

public class MwDatasetMgmtOld {
	
	/** MW dictionary **/
	private final MWDictionary dict;
	
	/** Matching MW index **/
	private final MatchingMWIndex matchingMwIndex;
	
	/** Map of MW occurrences **/
	private final HashMap<ObjectMotionWord, Set<String>> wordDocOccurrencesMap;
	
	/** Map of the size of individual documents (actions) **/
	private final HashMap<String, Integer> documentSizeMap;
	
	/** Map of a number of distinct MW occurrences for each document **/
	private final HashMap<String, Integer> documentDistinctMWCountMap;
	
	/**
	 * Original sequences by locator; its size is the total document count passed to IDF and
	 * candidate ranking.
	 */
	private final HashMap<String, SequenceMotionWords<ObjectMotionWord>> dtwDocumentsMap;
	
	/**
	 * Bag form of each document, keyed by the original sequence locator; every entry is Jaccard or
	 * cosine according to bagDistMeasure.
	 */
	private final HashMap<String, SequenceMotionWords<ObjectMotionWord>> bagDocumentsMap;
	
	private final MWDocumentIndex mwDocumentIndex;
	
	private final BagDistanceMeasure bagDistMeasure;
	
	/**
	 * Applied only to the bags built in loadData; the query methods take their own tf/idf flags.
	 */
	private final boolean useTf, useIdf;
	
	/**
	 * The same instance is handed to the bags in loadData, so it is cleared and refilled in place,
	 * never replaced.
	 */
	private final HashMap<ObjectMotionWord, Float> idfMap;
	
	/**
	 * Holds the same IDF values as idfMap, keyed by dictionary index, for posting-list merging.
	 */
	private final HashMap<Integer, Float> idfMapWithMwIds;
	
	private final HashMap<String, Set<String>> categoryObjects;
	
	/**
	 * With docIdLocatorMap, a two-way mapping between locators and ids 0..n-1 given in first-seen
	 * order.
	 */
	private final HashMap<String, Integer> locatorDocIdMap;
	
	private final HashMap<Integer, String> docIdLocatorMap;
	
	/**
	 * Only stores the collaborators and creates empty maps; nothing is loaded until loadData.
	 */
	public MwDatasetMgmtOld(MWDictionary dict, MatchingMWIndex matchingMwIndex, BagDistanceMeasure bagDistMeasure, 
			boolean useTf, boolean useIdf) {
		this.dict = dict;
		this.matchingMwIndex = matchingMwIndex;
		this.bagDistMeasure = bagDistMeasure;
		this.useTf = useTf;
		this.useIdf = useIdf;
		mwDocumentIndex = new MWDocumentIndex(dict);
		wordDocOccurrencesMap = new HashMap<>();
		documentSizeMap = new HashMap<>();
		documentDistinctMWCountMap = new HashMap<>();
		dtwDocumentsMap = new HashMap<>();
		bagDocumentsMap = new HashMap<>();
		categoryObjects = new HashMap<>();
		locatorDocIdMap = new HashMap<>();
		docIdLocatorMap = new HashMap<>();
		idfMap = new HashMap<>();
		idfMapWithMwIds = new HashMap<>();
	}

	/**
	 * Each sequence must hold at least one object, because the soft-assignment test reads object
	 * 0. Sequences in ignored categories are skipped before anything is recorded, so their words
	 * never reach the dictionary. A repeated locator overwrites the size, distinct-count, sequence
	 * and bag entries but keeps its first id.
	 */
	public void loadData(Iterator<SequenceMotionWords> dataIterator, String[] ignoredCategoryIds) {
		while (dataIterator.hasNext()) {
			SequenceMotionWords<ObjectMotionWord> seq = dataIterator.next();
			//if this is a SMW with soft assignment objects, reduce the number of MW parts to the given configuration
			if (ObjectMotionWordSoftAssignment.class.isAssignableFrom(seq.getObject(0).getClass())) {
				for (int i = 0; i < seq.getSequenceLength(); i++) {
					ObjectMotionWordSoftAssignment softMW = (ObjectMotionWordSoftAssignment)seq.getObject(i);
					softMW.reduceNumberOfElements(ObjectMotionWordSoftAssignment.maxPartsToMatch);
				}
			}
			String categoryId = ObjectMgmt.parseObjectCategoryId(seq);
			if (ignoredCategoryIds != null && Arrays.asList(ignoredCategoryIds).contains(categoryId)) {
				continue;
			}
			if (!categoryObjects.containsKey(categoryId)) {
				categoryObjects.put(categoryId, new HashSet<String>());
			}
			categoryObjects.get(categoryId).add(seq.getLocatorURI());
			// After this call every word of seq is in the dictionary and matching index, before
			// the bag below is built.
			addWordsToCounter(seq);
			documentSizeMap.put(seq.getLocatorURI(), seq.getObjectCount());
			documentDistinctMWCountMap.put(seq.getLocatorURI(), countDistinctMWs(seq,false));
			dtwDocumentsMap.put(seq.getLocatorURI(), seq);
			
			// bagDistMeasure must be JACCARD or COSINE; for any other value bagSeq is still null
			// when setObjectKey is called.
			SequenceMotionWords<ObjectMotionWord> bagSeq = null;
			if (bagDistMeasure == BagDistanceMeasure.JACCARD) {
				SequenceMotionWordsJaccard bagSeqJaccard = new SequenceMotionWordsJaccard(seq.getObjects(), seq, 
						0, true, useTf, useIdf);
				if (useIdf) {
					bagSeqJaccard.setIdfMap(idfMap);
				}
				bagSeq = bagSeqJaccard;
			}
			if (bagDistMeasure == BagDistanceMeasure.COSINE) {
				SequenceMotionWordsCosine cosineSeq = new SequenceMotionWordsCosine(seq.getObjects(), seq, 
						0, true, useTf, useIdf);
				cosineSeq.setMWDicionary(dict);
				cosineSeq.setMWindex(matchingMwIndex);
				cosineSeq.getBinarySparseVector(); //compute the sparse vector in advance - cache it
				cosineSeq.setWordWeightsMap(idfMap); //one consistent idf map is used for all the documents
				bagSeq = cosineSeq;
			}
			// The key carries the original locator, which is what the scan searches read back from
			// their answers.
			bagSeq.setObjectKey(new AbstractObjectKey(bagSeq.getOriginalSequenceLocator()));
			bagDocumentsMap.put(bagSeq.getOriginalSequenceLocator(), bagSeq);

			if(this.mwDocumentIndex != null) {
				//parse a locator of the document
				String documentLocator = seq.getLocatorURI();
				if (!locatorDocIdMap.containsKey(documentLocator)){
					// The new id is the map size before insertion, so the first locator gets 0 and
					// the next gets 1; both maps grow together.
					locatorDocIdMap.put(documentLocator, locatorDocIdMap.size());
					docIdLocatorMap.put(docIdLocatorMap.size(), documentLocator);
				}
				Integer documentId = locatorDocIdMap.get(documentLocator);
				mwDocumentIndex.indexMWDocument(seq, documentId);
			}
		}
		// IDF needs the final document count and every occurrence set, so it is computed once,
		// after the whole iterator is consumed.
		if (useIdf) {
			getIdfMap();
		}
	}

	/**
	 * A word seen for the first time gets a dictionary index, is registered in the matching index
	 * under it, and gets an empty occurrence set. The locator is then added to the word's set, so
	 * a word repeated within one sequence counts that document once.
	 */
	private void addWordsToCounter(SequenceMotionWords<? extends ObjectMotionWord> seq) {
		for (int i = 0; i < seq.getObjectCount(); i++) {
			ObjectMotionWord processedMW = seq.getObject(i);
			if(!dict.contains(processedMW)) {
				Integer mwIndex = dict.addMW(processedMW);
				if (matchingMwIndex != null) {
					matchingMwIndex.addMW(processedMW, mwIndex);
				}
				wordDocOccurrencesMap.put(processedMW, new HashSet<String>());
			}
			wordDocOccurrencesMap.get(processedMW).add(seq.getLocatorURI());
		}
	}
	
	/**
	 * The cache counts as valid only while it has one entry per dictionary word; if the dictionary
	 * has grown, every value is recomputed. A word's document frequency is the size of the union
	 * of the occurrence sets of all its matching words. For example, matches A in {d1,d2} and B in
	 * {d2,d3} give df = 3, passed with the document count to computeIdf.
	 */
	public HashMap<ObjectMotionWord, Float> getIdfMap(){
		if (idfMap.keySet().size() == dict.getSize()) {
			return idfMap;
		}
		// Clearing rather than allocating keeps the bags that share this map up to date.
		idfMap.clear();
		idfMapWithMwIds.clear();
		long startTime = System.currentTimeMillis();
		System.out.println("Computing IDF map for " + dict.getDictionary().size() + " soft MWs");
		for(ObjectMotionWord mw: dict.getDictionary().keySet()) {
			Set<String> mwDocumentsWithMatches = new HashSet<>();
			Collection<Integer> matchingMwIds = this.matchingMwIndex.getMatchingMwIndices(mw);
			for(Integer matchingMwId:  matchingMwIds) {
				mwDocumentsWithMatches.addAll(this.wordDocOccurrencesMap.get(this.dict.getMW(matchingMwId)));
			}
			
			idfMap.put(mw,
					mwDocumentIndex.computeIdf(dtwDocumentsMap.size(), mwDocumentsWithMatches.size()));
			idfMapWithMwIds.put(this.dict.getIndexOf(mw), idfMap.get(mw)); 
			if (idfMap.size() % 1000 == 0) {
				System.out.println("  ready " + idfMap.size());
			}
		}
		System.out.println("IDF map for " + dict.getDictionary().size() + " MWs computed in " +  
				(System.currentTimeMillis() - startTime) + "ms");
		return idfMap;
	}
	
	/**
	 * Action lengths are parsed from each locator string, not read from the stored sequences. Each
	 * category holds at least one locator, so the division is never by zero.
	 */
	public String printDatasetCategoryStatistics() {
		String rtv = "";
		rtv += "----------------- DATASET STATISTICS - CATEGORIES ----------------\n";
		rtv += "Number of documents: " + dtwDocumentsMap.size() + "\n";
		rtv += "Number of categories: " + categoryObjects.size() + "\n";
		for (String category: categoryObjects.keySet()) {
			float avgValue = 0;
			int minValue = Integer.MAX_VALUE, maxValue = 0;
			for (String locator: categoryObjects.get(category)) {
				Integer actionLength = ObjectMgmt.parseObjectLength(locator);
				avgValue += actionLength;
				minValue = Math.min(minValue, actionLength);
				maxValue = Math.max(maxValue, actionLength);
			}
			avgValue /= categoryObjects.get(category).size(); 
			rtv += "Category " + category + ": " + categoryObjects.get(category).size() + 
					" actions, min/avg/max action sizes " + minValue + "/" + avgValue + "/" + maxValue + "\n";			
		}
		rtv += "----------------- END OF CATEGORIES STATISTICS ----------------\n";
		return rtv;
	}
	
	/**
	 * All statistics are over loaded documents; with none loaded, the float averages become NaN
	 * and each minimum stays Integer.MAX_VALUE.
	 */
	public String printDatasetStatistics() {
		String rtv = "";
		rtv += "----------------- DATASET STATISTICS ----------------\n";
		rtv += "Number of documents: " + dtwDocumentsMap.size() + "\n";
		//document sizes
		float avgValue = 0;
		int minValue = Integer.MAX_VALUE, maxValue = 0;
		for (int i: documentSizeMap.values()) {
			avgValue += i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		avgValue /= documentSizeMap.size(); 
		rtv += "Number of MWs per document: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		//document distinct sizes
		avgValue = 0;
		minValue = Integer.MAX_VALUE; 
		maxValue = 0;
		for (int i: documentDistinctMWCountMap.values()) {
			avgValue += i;
			minValue = Math.min(minValue, i);
			maxValue = Math.max(maxValue, i);
		}
		avgValue /= documentDistinctMWCountMap.size();
		rtv += "Number of distinct MWs per document: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		//soft assignment statistics -> number of matches
		float averageNumberOfMatches = 0;
		// Sums the match count of every dictionary word, then divides by the dictionary size.
		for (ObjectMotionWord mw: dict.getDictionary().keySet()) {
			averageNumberOfMatches += getNumberOfMatchesForMW(mw);
		}
		rtv += "Average number of MW matches: " + averageNumberOfMatches / dict.getDictionary().size() + "\n";
		
		//posting list length statistics
		avgValue = 0;
		minValue = Integer.MAX_VALUE;
		maxValue = 0;
		// Each occurrence set is one word's posting list, measured as its number of distinct
		// documents.
		for (Collection mwOccurrences: wordDocOccurrencesMap.values()) {
			avgValue += mwOccurrences.size();
			minValue = Math.min(minValue, mwOccurrences.size());
			maxValue = Math.max(maxValue, mwOccurrences.size());
		}
		avgValue /= wordDocOccurrencesMap.size();
		rtv += "Posting list size: " + minValue + "-" + maxValue + ", avg. " + avgValue + "\n";
		rtv += "----------------- END OF DATASET STATISTICS ----------------\n";
		return rtv;
	}
	
	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<SequenceMotionWords<ObjectMotionWord>> getBagDocuments(){
		return bagDocumentsMap.values();
	}
	
	/**
	 * Locators that were never loaded are ignored, and the result follows map iteration order, not
	 * the order of selectedLocators; each contains check scans the whole list.
	 */
	public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedBagDocuments(List<String> selectedLocators){
		ArrayList<SequenceMotionWords<ObjectMotionWord>> result = new ArrayList<>();
		for (String locator: bagDocumentsMap.keySet()) {
			if (selectedLocators.contains(locator)) {
				result.add(bagDocumentsMap.get(locator));
			}
		}
		return result;
	}
	
	public Collection<SequenceMotionWords<ObjectMotionWord>> getDtwDocuments(){
		return dtwDocumentsMap.values();
	}
	
	public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedDtwDocuments(List<String> selectedLocators){
		return getSelectedDtwDocuments(selectedLocators, 1);
	}
	
	/**
	 * A factor of 1 returns the stored sequence itself; any other factor returns the reduced copy
	 * from getReducedSMW.
	 */
	public Collection<SequenceMotionWords<ObjectMotionWord>> getSelectedDtwDocuments(List<String> selectedLocators, Integer reductionFactor){
		ArrayList<SequenceMotionWords<ObjectMotionWord>> result = new ArrayList<>();
		for (String locator: dtwDocumentsMap.keySet()) {
			if (selectedLocators.contains(locator)) {
				SequenceMotionWords origDtwObject = dtwDocumentsMap.get(locator);
				SequenceMotionWords reducedDtwObject;
				if (reductionFactor == 1) {
					reducedDtwObject = origDtwObject;
				}
				else {
					reducedDtwObject = origDtwObject.getReducedSMW(reductionFactor);
				}
				result.add(reducedDtwObject);
			}
		}
		return result;
	}
	
	/**
	 * With expansion, counts the union of every word's matching words, so a word adds itself only
	 * if it is among its own matches; loadData uses false.
	 */
	public int countDistinctMWs(SequenceMotionWords<? extends ObjectMotionWord> seq, boolean expandByMathingMWs) {
		HashSet<ObjectMotionWord> distinctMWs = new HashSet<>();
		for (ObjectMotionWord mw: seq.getObjects()) {
			if (expandByMathingMWs) {
				distinctMWs.addAll(getMatchesForMW(mw));
			} else {
				distinctMWs.add(mw);
			}
		}
		return distinctMWs.size();
	}
	
	/**
	 * Each object is preceded by " " if first and "; " after that, so a sequence "loc" with words
	 * w0, w1 prints as "loc:  w0; w1".
	 */
	public static String seqToString(SequenceMotionWords<? extends ObjectMotionWord> seq) {
		String rtv = seq.getLocatorURI() + ": "; 
		for (int i = 0; i < seq.getObjectCount(); i++) {
			rtv += (i > 0 ? "; " : " ") + seq.getObject(i).toString();
		}
		return rtv;
	}
	
	/**
	 * Translates the matching index's ids back into words through the dictionary.
	 */
	public Set<ObjectMotionWord> getMatchesForMW(ObjectMotionWord mw){
		HashSet<ObjectMotionWord> result = new HashSet<>();
		Iterator<Integer> matchesIt = this.matchingMwIndex.getMatchingMwIndices(mw).iterator();
		while (matchesIt.hasNext()) {
			result.add(dict.getMW(matchesIt.next()));
		}
		return result;
	}
	
	public int getNumberOfMatchesForMW(ObjectMotionWord mw) {
		return this.matchingMwIndex.getMatchingMwIndices(mw).size();
	}
	
	/**
	 * Each ranked answer object is cast to ObjectString, and its string data is taken as the
	 * document id. useTf is forwarded as the posting-list-score flag.
	 */
	public List<String> getTopKDocumentIdsByCosine(SequenceMotionWords<? extends ObjectMotionWord> query, int k,
			boolean useTf, boolean useIdf, int mergedPlSizeLimit,
			MWDocumentIndex.CosineNormalizationType normalizationType,
			MWDocumentIndex.ScoresForPlMerging plMergingScores,
			float queryReductionRatio,
			float queryIdfMin,
			StringBuilder log) {
		ArrayList<String> result = new ArrayList<>();
		RankedSortedCollection answer = getTopKDocumentsByCosine(query, k, useTf, useIdf, mergedPlSizeLimit, 
				normalizationType, plMergingScores, queryReductionRatio, queryIdfMin, log);
		for (RankedAbstractObject o: answer) {
			ObjectString os = (ObjectString)o.getObject();
			result.add(os.getStringData());
		}
		return result;
	}
	
	/**
	 * For the query [a,b,a], the counts become {a:2, b:1}. Distinct words are then reduced by IDF
	 * rank and threshold, the reduced set keeps the original counts, and each remaining word is
	 * expanded to its matches. The matches' posting lists are merged up to mergedPlSizeLimit,
	 * weighted by IDF when asked. Finally, candidate documents are scored against the counts and
	 * the top k are returned. Only timing and size statistics are recorded along the way.
	 */
	public RankedSortedCollection getTopKDocumentsByCosine(SequenceMotionWords<? extends ObjectMotionWord> query, int k,
			boolean usePlScores, boolean useIdf, int mergedPlSizeLimit,
			MWDocumentIndex.CosineNormalizationType normalizationType,
			MWDocumentIndex.ScoresForPlMerging plMergingScores,
			float queryReductionRatio,
			float queryIdfMin,
			StringBuilder log) {
		Map<ObjectMotionWord, Integer> queryWordFrequencies = new HashMap<>();
		for (int i = 0; i < query.getObjectCount(); i++) {
			if (!queryWordFrequencies.containsKey(query.getObject(i))) {
				queryWordFrequencies.put(query.getObject(i), 1);
			}
			else {
				queryWordFrequencies.put(query.getObject(i), queryWordFrequencies.get(query.getObject(i)) + 1);
			}
		}
		StatisticCounter.getStatistics("cummulated number of distinct query words").add(queryWordFrequencies.size());
		Map<ObjectMotionWord, TreeMap<Integer, Float>> expandedPLs = new HashMap<>();
		
		//reduce the number of distinct query words
		List<ObjectMotionWord> reducedQueryWords = reduceQueryWords(queryWordFrequencies.keySet(), 
				queryReductionRatio, queryIdfMin);
		Map<ObjectMotionWord, Integer> reducedQueryWordFrequencies = new HashMap<>();
		for(ObjectMotionWord mw: reducedQueryWords) {
			reducedQueryWordFrequencies.put(mw, queryWordFrequencies.get(mw));
		}
		queryWordFrequencies = reducedQueryWordFrequencies;
		
		long startTime = System.currentTimeMillis();
		for(ObjectMotionWord mw: queryWordFrequencies.keySet()) {
			long startTime2 = System.currentTimeMillis();
			Set<Integer> expandedQueryMwIds = matchingMwIndex.getMatchingMwIndices(mw);
			StatisticCounter.getStatistics("cummulated findMatches time").add(System.currentTimeMillis() - startTime2);
			//ratio 1 keeps all the matches, only sorted by their distance to the query word
			List<Map.Entry<Integer, Float>> prunedExpandedMwIds = pruneIdsToFixedRatio(mw, expandedQueryMwIds, 1);
            StatisticCounter.getStatistics("cummulated number of query word matches")
                    .add(prunedExpandedMwIds.size());
			startTime2 = System.currentTimeMillis();
			TreeMap<Integer, Float> expandedPl = mwDocumentIndex.getMergedPostingLists(mw, prunedExpandedMwIds, 
					plMergingScores, mergedPlSizeLimit,
					//compute IDFs if asked to
					useIdf ? getIdfMapWithMwIds() : null);
			expandedPLs.put(mw, expandedPl);
			StatisticCounter.getStatistics("cummulated size of expanded PLs").add(expandedPl.size());
			StatisticCounter.getStatistics("cummulated constructPL time").add(System.currentTimeMillis() - startTime2);
		}
		startTime = System.currentTimeMillis();
		RankedSortedCollection answer = mwDocumentIndex.getCandidateDocuments(query.getLocatorURI(), 
				queryWordFrequencies, expandedPLs, docIdLocatorMap, useIdf, usePlScores, dtwDocumentsMap.size(), k,
				bagDocumentsMap, normalizationType);
		StatisticCounter.getStatistics("cummulated mergePL time").add(System.currentTimeMillis() - startTime);
		return answer;		
	}
	
	/**
	 * Distances are measured from the query word to each candidate word. After the ascending sort,
	 * the first round(n*ratio) entries are kept, so 7 candidates at ratio 0.5 keep round(3.5) = 4.
	 * The result is a subList view of a local list.
	 */
	private List<Map.Entry<Integer, Float>> pruneIdsToFixedRatio (ObjectMotionWord queryMw, Set<Integer> expandedQueryMwIds, float ratioToReturn){
		HashMap<Integer, Float> idsAndDistances = new HashMap<>();
		for (Integer candidateId: expandedQueryMwIds) {
			long startTime2 = System.currentTimeMillis();
			ObjectMotionWord candMW = dict.getMW(candidateId);
			StatisticCounter.getStatistics("cummulated id2mw translation time").add(System.currentTimeMillis() - startTime2);
			startTime2 = System.currentTimeMillis();
			Float candidateDist = queryMw.getDistance(candMW);
			idsAndDistances.put(candidateId, candidateDist);
			StatisticCounter.getStatistics("cummulated finerDist computation time").add(System.currentTimeMillis() - startTime2);
		}
		long startTime = System.currentTimeMillis();
		List<Map.Entry<Integer, Float>> list = new ArrayList<>(idsAndDistances.entrySet());
		list.sort(Map.Entry.comparingByValue());
		List<Map.Entry<Integer, Float>> subList = list.subList(0, Math.round(list.size() * ratioToReturn));
		StatisticCounter.getStatistics("cummulated sortMatches computation time").add(System.currentTimeMillis() - startTime);
		return subList;
	}
	
	/**
	 * Every stored bag is cast to SequenceMotionWordsJaccard, so this needs data loaded with the
	 * JACCARD measure. A document with the query's own locator is left out, and the KNN operation
	 * keeps the k nearest.
	 */
	public List<String> searchByJaccardSeqScan(SequenceMotionWordsJaccard query, int k, boolean useTf, boolean useIdf,
			StringBuilder log){
		ArrayList<String> result = new ArrayList<>();
		KNNQueryOperation op = new KNNQueryOperation(query, k, false, AnswerType.ORIGINAL_OBJECTS, 
				new RankedSortedCollectionDistHashcode());
		for (SequenceMotionWords dataObject: bagDocumentsMap.values()) {
			SequenceMotionWordsJaccard dataObjectJaccard = (SequenceMotionWordsJaccard)dataObject;
			if (!dataObjectJaccard.getLocatorURI().equals(query.getLocatorURI())) {
				op.addToAnswer(dataObjectJaccard, query.getDistance(dataObjectJaccard), null);
			}
		}
		for (Iterator<RankedAbstractObject> answerIt = op.getAnswer(); answerIt.hasNext();) {
			result.add(answerIt.next().getObject().getLocatorURI());
		}
		return result;
	}
	
	/**
	 * Works with either bag type, because distance comes from the query's own getDistance; the
	 * query's own locator is excluded.
	 */
	public List<String> searchByCosineSeqScan(SequenceMotionWords query, int k, boolean useTf, boolean useIdf, 
			StringBuilder log){
		ArrayList<String> result = new ArrayList<>();
		KNNQueryOperation op = new KNNQueryOperation(query, k, false, AnswerType.ORIGINAL_OBJECTS,
				new RankedSortedCollectionDistHashcode());
		for (SequenceMotionWords dataObject: bagDocumentsMap.values()) {
			if (!dataObject.getLocatorURI().equals(query.getLocatorURI())) {
				op.addToAnswer(dataObject, query.getDistance(dataObject), null);
			}
		}
		for (Iterator<RankedAbstractObject> answerIt = op.getAnswer(); answerIt.hasNext();) {
			result.add(answerIt.next().getObject().getLocatorURI());
		}
		return result;
	}
	
	/**
	 * Takes the first bag in map iteration order as the query and prints its distance to every
	 * bag, itself included; it needs at least one loaded document.
	 */
	public void writeOutDistances() {
		SequenceMotionWords query = bagDocumentsMap.values().iterator().next();
		for (SequenceMotionWords dataObject: bagDocumentsMap.values()) {
				System.out.println("   distance(" + query.getLocatorURI() + "," + dataObject.getLocatorURI() + ") = " +
						query.getDistance(dataObject));
			}
	}
	
	/**
	 * Uses the same size test as getIdfMap; on a miss, getIdfMap refills both maps together.
	 */
	private HashMap<Integer, Float> getIdfMapWithMwIds(){
		if (idfMapWithMwIds.keySet().size() == this.dict.getSize()) {
			return this.idfMapWithMwIds;
		}
		getIdfMap();
		//return the filled map
		return this.idfMapWithMwIds;
	}
	  
	  /**
	   * A ratio of exactly 1 returns all words and ignores queryIdfMin. Otherwise words are sorted
	   * by ascending IDF, the lowest round(n*(1-ratio)) are dropped, and the remaining ones are
	   * kept only if their IDF reaches queryIdfMin. For example, with 10 words and ratio 0.3, the
	   * 7 lowest are dropped and at most 3 remain.
	   */
	  private List<ObjectMotionWord> reduceQueryWords(Collection<ObjectMotionWord> originalQueryWords, 
			  float ratioToReturn, float queryIdfMin) {
		  if (ratioToReturn == 1.0f) {
			  StatisticCounter.getStatistics("cummulated number of reduced distinct query words").add(originalQueryWords.size());
			  return new ArrayList<ObjectMotionWord>(originalQueryWords);
		  }
		  long startTime = System.currentTimeMillis();
		  ArrayList<ObjectMotionWord> result = new ArrayList<>();
		  HashMap<ObjectMotionWord, Float> mwIdfs = new HashMap<>();
		  for (ObjectMotionWord mw: originalQueryWords) {
	          // Only the first call can trigger a full computation; later calls find the cache
	          // complete while the dictionary is unchanged.
	          Float mwIdf = getIdfMap().get(mw);
	          mwIdfs.put(mw, mwIdf);
	      }
	      List<Map.Entry<ObjectMotionWord, Float>> list = new ArrayList<>(mwIdfs.entrySet());
	      list.sort(Map.Entry.comparingByValue());
	      //keep the words with the highest IDF that reach the minimum IDF
	      for (Map.Entry<ObjectMotionWord, Float> entry: list.subList(
	    		  Math.round(list.size() * (1 - ratioToReturn)), list.size())) {
		      if (entry.getValue() >= queryIdfMin) {
		    	  result.add(entry.getKey());
		      }
	      }
	      StatisticCounter.getStatistics("cummulated number of reduced distinct query words").add(result.size());
	      return result;
	  }

	/**
	 * Exposes the dictionary that loadData extends with every new word.
	 */
	public MWDictionary getDict() {
		return dict;
	}

	/**
	 * Exposes the index that loadData fills and that all match expansion reads.
	 */
	public MatchingMWIndex getMatchingMwIndex() {
		return matchingMwIndex;
	}
	
}
