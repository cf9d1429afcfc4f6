package mcdr.sequence.impl;

import java.util.HashMap;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.SequenceMotionWords;
import mcdr.test.utils.JaccardSequenceDist;

import messif.objects.DistanceFunction;

import smf.sequences.Sequence;

/**
 * The motion words of a sequence as a bag, measured by the Jaccard distance.
 */
public class SequenceMotionWordsJaccard extends SequenceMotionWords<ObjectMotionWord> {
	private final boolean useTf;
	private final boolean useIdf;
	private HashMap<ObjectMotionWord, Float> idfMap;

	/**
	 * @param offset the position of the words in the original sequence, not used
	 * @param storeOrigSeq whether the original sequence is kept, see getOriginalSequenceLocator
	 */
	public SequenceMotionWordsJaccard(List<ObjectMotionWord> words, SequenceMotionWords<?> originalSequence, int offset, boolean storeOrigSeq, boolean useTf, boolean useIdf) {
		this(words, originalSequence, storeOrigSeq, useTf, useIdf, new JaccardSequenceDist<>());
	}

	protected SequenceMotionWordsJaccard(List<ObjectMotionWord> words, SequenceMotionWords<?> originalSequence, boolean storeOrigSeq, boolean useTf, boolean useIdf,
			DistanceFunction<Sequence<List<ObjectMotionWord>>> distanceFunction) {
		super(words, storeOrigSeq ? originalSequence : null, distanceFunction);
		this.useTf = useTf;
		this.useIdf = useIdf;
	}

	public boolean useTf() {
		return useTf;
	}

	public boolean useIdf() {
		return useIdf;
	}

	public HashMap<ObjectMotionWord, Float> getIdfMap() {
		return idfMap;
	}

	public void setIdfMap(HashMap<ObjectMotionWord, Float> idfMap) {
		this.idfMap = idfMap;
	}
}
