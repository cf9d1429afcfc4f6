package mcdr.test.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.sequence.SequenceMotionWords;

import messif.objects.impl.ObjectString;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * Inverted file over the dictionary indices of motion words: a posting list a word, holding the
 * documents with the word and its count there.
 */
public class MWDocumentIndex {
	public static enum CosineNormalizationType {NONE, JACCARD}
	public static enum ScoresForPlMerging {IDF_MAX, MW_SIMILARITY_MAX}

	private final MWDictionary dict;
	private final HashMap<Integer, TreeMap<Integer, Integer>> postingLists = new HashMap<>();

	public MWDocumentIndex(MWDictionary dict) {
		this.dict = dict;
	}

	public void indexMWDocument(SequenceMotionWords<? extends ObjectMotionWord> seq, Integer docId) {
		for (ObjectMotionWord mw : seq.getObjects()) {
			postingLists.computeIfAbsent(dict.getIndexOf(mw), id -> new TreeMap<>()).merge(docId, 1, Integer::sum);
		}
	}

	public float computeIdf(int documentCount, int documentsWithWord) {
		return (float) Math.log((float) documentCount / documentsWithWord);
	}

	/**
	 * Merges the posting lists of the matching words, closest word first, until sizeLimit documents.
	 * A document's score is the best over its matching words: their idf (1 without idfs) for
	 * IDF_MAX, 1 - their distance for MW_SIMILARITY_MAX.
	 * 
	 * @param mw the query word
	 * @param matchingMwIds the ids of the matching words with their distances, closest first
	 */
	public TreeMap<Integer, Float> getMergedPostingLists(ObjectMotionWord mw, List<Map.Entry<Integer, Float>> matchingMwIds,
			ScoresForPlMerging plMergingScores, int sizeLimit, HashMap<Integer, Float> idfs) {
		TreeMap<Integer, Float> rtv = new TreeMap<>();
		for (Map.Entry<Integer, Float> matchingMwId : matchingMwIds) {
			if (rtv.size() >= sizeLimit) {
				break;
			}
			float score = (plMergingScores == ScoresForPlMerging.MW_SIMILARITY_MAX) ? 1f - matchingMwId.getValue()
					: (idfs == null ? 1f : idfs.get(matchingMwId.getKey()));
			for (Integer docId : postingLists.getOrDefault(matchingMwId.getKey(), new TreeMap<>()).keySet()) {
				if (rtv.containsKey(docId) || rtv.size() < sizeLimit) {
					rtv.merge(docId, score, Math::max);
				}
			}
		}
		return rtv;
	}

	/**
	 * The k documents most similar to the query but the query itself, each an ObjectString of its
	 * locator at distance 1 - similarity. The similarity sums, over the query words whose merged
	 * posting list holds the document, its score there (1 without usePlScores), divided by the number
	 * of distinct query words (NONE) or of the distinct words of the query and the document (JACCARD).
	 * 
	 * @param useIdf not used: the idf is in the merged scores
	 * @param documentCount not used
	 */
	public RankedSortedCollection getCandidateDocuments(String queryLocator, Map<ObjectMotionWord, Integer> queryWordFrequencies,
			Map<ObjectMotionWord, TreeMap<Integer, Float>> mergedPostingLists, HashMap<Integer, String> docIdLocatorMap,
			boolean useIdf, boolean usePlScores, int documentCount, int k,
			HashMap<String, SequenceMotionWords<ObjectMotionWord>> bagDocumentsMap, CosineNormalizationType normalizationType) {
		HashMap<Integer, Float> similarities = new HashMap<>();
		for (TreeMap<Integer, Float> mergedPostingList : mergedPostingLists.values()) {
			for (Map.Entry<Integer, Float> posting : mergedPostingList.entrySet()) {
				similarities.merge(posting.getKey(), usePlScores ? posting.getValue() : 1f, Float::sum);
			}
		}
		RankedSortedCollection rtv = new RankedSortedCollection();
		rtv.setMaximalCapacity(k);
		for (Map.Entry<Integer, Float> similarity : similarities.entrySet()) {
			String locator = docIdLocatorMap.get(similarity.getKey());
			if (locator.equals(queryLocator)) {
				continue;
			}
			float normalization = queryWordFrequencies.size();
			if (normalizationType == CosineNormalizationType.JACCARD) {
				Set<ObjectMotionWord> distinctWords = new HashSet<>(bagDocumentsMap.get(locator).getObjects());
				distinctWords.addAll(queryWordFrequencies.keySet());
				normalization = distinctWords.size();
			}
			rtv.add(new RankedAbstractObject(new ObjectString(locator), 1f - similarity.getValue() / normalization));
		}
		return rtv;
	}
}
