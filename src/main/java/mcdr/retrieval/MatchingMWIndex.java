package mcdr.retrieval;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * The added words with their dictionary indices, searched for the words that match a given one.
 */
public abstract class MatchingMWIndex {
	private final Map<Integer, ObjectMotionWord> words = new HashMap<>();

	public void addMW(ObjectMotionWord mw, Integer index) {
		words.put(index, mw);
	}

	protected boolean matches(ObjectMotionWord mw, ObjectMotionWord addedMw) {
		return mw.match(addedMw);
	}

	/**
	 * The indices of the added words that match the word, which need not be added itself.
	 */
	public Set<Integer> getMatchingMwIndices(ObjectMotionWord mw) {
		Set<Integer> rtv = new HashSet<>();
		for (Map.Entry<Integer, ObjectMotionWord> entry : words.entrySet()) {
			if (matches(mw, entry.getValue())) {
				rtv.add(entry.getKey());
			}
		}
		return rtv;
	}
}
