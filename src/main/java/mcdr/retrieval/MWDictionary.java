/*
 * Gives each distinct motion word, as judged by its equals and hashCode, a dense index 0, 1, 2 and
 * so on in order of first addition. It keeps both directions: the map from word to index and the
 * list from index to word.
 */
package mcdr.retrieval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Motion words and their indices, in the order they were added.
 */
public class MWDictionary {
	private final HashMap<ObjectMotionWord, Integer> dictionary = new HashMap<>();
	private final List<ObjectMotionWord> words = new ArrayList<>();

	public boolean contains(ObjectMotionWord mw) {
		return dictionary.containsKey(mw);
	}

	/**
	 * Adds the word unless it is there; returns its index.
	 */
	public Integer addMW(ObjectMotionWord mw) {
		Integer index = dictionary.get(mw);
		if (index == null) {
			// The new word's index is the list's current size, so indices stay dense: adding a, b,
			// a gives 0, 1 and then 0 again.
			index = words.size();
			dictionary.put(mw, index);
			words.add(mw);
		}
		return index;
	}

	public int getSize() {
		return words.size();
	}

	public HashMap<ObjectMotionWord, Integer> getDictionary() {
		return dictionary;
	}

	public ObjectMotionWord getMW(int index) {
		return words.get(index);
	}

	public Integer getIndexOf(ObjectMotionWord mw) {
		return dictionary.get(mw);
	}

	public String printStatistics(String stage) {
		return "----------------- DICTIONARY STATISTICS " + stage + " ----------------\n"
				+ "Number of MWs: " + getSize() + "\n";
	}
}
