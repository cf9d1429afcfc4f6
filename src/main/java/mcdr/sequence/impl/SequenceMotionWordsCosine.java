package mcdr.sequence.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;
import mcdr.test.utils.CosineSequenceDist;

import messif.objects.keys.AbstractObjectKey;
import messif.statistics.StatisticCounter;

/**
 * The motion words of a sequence as a bag, measured by the cosine distance. The word weights are
 * the idf map of the Jaccard bag.
 */
public class SequenceMotionWordsCosine extends SequenceMotionWordsJaccard {
	private MWDictionary dict;
	private MatchingMWIndex mwIndex;
	private TreeMap<Integer, Double> binarySparseVector;
	private HashMap<ObjectMotionWord, Integer> bagOfWords;

	public SequenceMotionWordsCosine(List<ObjectMotionWord> words, SequenceMotionWords<?> originalSequence, int offset, boolean storeOrigSeq, boolean useTf, boolean useIdf) {
		super(words, originalSequence, storeOrigSeq, useTf, useIdf, new CosineSequenceDist<>());
	}

	public void setMWDicionary(MWDictionary dict) {
		this.dict = dict;
	}

	public void setMWindex(MatchingMWIndex mwIndex) {
		this.mwIndex = mwIndex;
	}

	public void setWordWeightsMap(HashMap<ObjectMotionWord, Float> wordWeightsMap) {
		setIdfMap(wordWeightsMap);
	}

	/**
	 * The dictionary index of each distinct word mapped to 1, computed once.
	 */
	public TreeMap<Integer, Double> getBinarySparseVector() {
		if (binarySparseVector == null) {
			binarySparseVector = new TreeMap<>();
			for (ObjectMotionWord mw : getObjects()) {
				binarySparseVector.put(dict.getIndexOf(mw), 1d);
			}
		}
		return binarySparseVector;
	}

	/**
	 * Each distinct word with its number of occurrences, computed once.
	 */
	public HashMap<ObjectMotionWord, Integer> getBagOfWords() {
		if (bagOfWords == null) {
			bagOfWords = new HashMap<>();
			for (ObjectMotionWord mw : getObjects()) {
				bagOfWords.merge(mw, 1, Integer::sum);
			}
		}
		return bagOfWords;
	}

	/**
	 * The sequence with the given share of its distinct words, those of the highest weight that reach
	 * idfMin; ratio 1 and idfMin 0 keep all.
	 */
	public SequenceMotionWordsCosine getReducedSMWC(float ratio, float idfMin) {
		List<ObjectMotionWord> keptWords = new ArrayList<>(getBagOfWords().keySet());
		if (ratio != 1f || idfMin != 0f) {
			keptWords.sort(Comparator.comparing((ObjectMotionWord mw) -> getIdfMap().get(mw)).reversed());
			keptWords = new ArrayList<>(keptWords.subList(0, Math.round(keptWords.size() * ratio)));
			keptWords.removeIf(mw -> getIdfMap().get(mw) < idfMin);
		}
		List<ObjectMotionWord> reducedWords = new ArrayList<>(getObjects());
		reducedWords.retainAll(new HashSet<>(keptWords));
		SequenceMotionWordsCosine rtv = new SequenceMotionWordsCosine(reducedWords, this, 0, true, useTf(), useIdf());
		rtv.setMWDicionary(dict);
		rtv.setMWindex(mwIndex);
		rtv.setWordWeightsMap(getIdfMap());
		rtv.setObjectKey(new AbstractObjectKey(getLocatorURI()));
		StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank").add(keptWords.size());
		return rtv;
	}
}
