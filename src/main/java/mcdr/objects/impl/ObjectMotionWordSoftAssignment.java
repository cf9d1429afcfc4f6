package mcdr.objects.impl;

import java.util.Arrays;

import messif.objects.LocalAbstractObject;

/**
 * A soft-assigned motion word: its cluster ids, nearest first.
 */
public class ObjectMotionWordSoftAssignment extends ObjectMotionWord {
	/** the number of ids the loaders keep of each word; all by default */
	public static int maxPartsToMatch = Integer.MAX_VALUE;
	/** whether the distance of matching words grows with the ranks of their nearest shared id */
	public static boolean useNonBinaryDistance = false;
	/** the factor of the non-binary distance */
	public static float distanceReductionFactor = 1f;

	public ObjectMotionWordSoftAssignment(String text) {
		super(text);
	}

	/**
	 * Keeps the first n ids.
	 */
	public void reduceNumberOfElements(int n) {
		ids = Arrays.copyOf(ids, Math.min(n, ids.length));
	}

	/**
	 * The least sum of the positions of an id in both words, or -1 where they share none.
	 */
	private int getNearestSharedIdRank(ObjectMotionWord word) {
		int rtv = -1;
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < word.ids.length; j++) {
				if (ids[i] == word.ids[j] && (rtv < 0 || i + j < rtv)) {
					rtv = i + j;
				}
			}
		}
		return rtv;
	}

	/**
	 * Words match where they share an id.
	 */
	@Override
	public boolean match(ObjectMotionWord word) {
		return getNearestSharedIdRank(word) >= 0;
	}

	/**
	 * 1 with no shared id; else 0, or with useNonBinaryDistance the ranks of the nearest shared id
	 * over the words' lengths (below 1), times distanceReductionFactor.
	 */
	@Override
	public float getDistance(LocalAbstractObject obj) {
		ObjectMotionWord word = (ObjectMotionWord) obj;
		int rank = getNearestSharedIdRank(word);
		if (rank < 0) {
			return 1f;
		}
		return useNonBinaryDistance ? distanceReductionFactor * rank / (ids.length + word.ids.length) : 0f;
	}
}
