package mcdr.objects.impl;

import messif.objects.LocalAbstractObject;

/**
 * An overlay motion word: one cluster id a part.
 */
public class ObjectMotionWordNMatches extends ObjectMotionWord {
	/** the number of agreeing parts that makes two words match */
	public static int nMatches = 1;
	/** the number of leading parts that are compared */
	public static int maxPartsToMatch = Integer.MAX_VALUE;

	public ObjectMotionWordNMatches(String text) {
		super(text);
	}

	private int getComparedPartCount(ObjectMotionWord word) {
		return Math.min(maxPartsToMatch, Math.min(ids.length, word.ids.length));
	}

	private int getAgreeingPartCount(ObjectMotionWord word) {
		int rtv = 0;
		int comparedPartCount = getComparedPartCount(word);
		for (int i = 0; i < comparedPartCount; i++) {
			if (ids[i] == word.ids[i]) {
				rtv++;
			}
		}
		return rtv;
	}

	/**
	 * Words match where at least nMatches of their first maxPartsToMatch parts agree.
	 */
	@Override
	public boolean match(ObjectMotionWord word) {
		return getAgreeingPartCount(word) >= nMatches;
	}

	/**
	 * The share of the compared parts that differ.
	 */
	@Override
	public float getDistance(LocalAbstractObject obj) {
		ObjectMotionWord word = (ObjectMotionWord) obj;
		return (getComparedPartCount(word) - getAgreeingPartCount(word)) / (float) getComparedPartCount(word);
	}
}
