/*
 * Builds a count vector of a sequence's words over the indices of a dictionary. The vector can be
 * weighted in place and measured by its Euclidean length. clone gives an independent copy, so one
 * version can be weighted without changing the other.
 */
package mcdr.test.utils;

import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.sequence.SequenceMotionWords;

/**
 * The word counts of a sequence over the indices of a dictionary.
 */
public class MWVector implements Cloneable {
	private float[] vector;

	public MWVector(MWDictionary dict, SequenceMotionWords<?> seq) {
		vector = new float[dict.getSize()];
		for (ObjectMotionWord mw : seq.getObjects()) {
			// Each word's dictionary index must be below the dictionary's size.
			vector[dict.getIndexOf(mw)]++;
		}
	}

	@Override
	public MWVector clone() {
		try {
			MWVector rtv = (MWVector) super.clone();
			rtv.vector = vector.clone();
			return rtv;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Multiplies each word's count by its weight.
	 */
	public void multiplyByWeights(MWDictionary dict, Map<ObjectMotionWord, Float> weights) {
		for (Map.Entry<ObjectMotionWord, Integer> entry : dict.getDictionary().entrySet()) {
			// Every dictionary word needs a weight; a missing one unboxes null and throws
			// NullPointerException.
			vector[entry.getValue()] *= weights.get(entry.getKey());
		}
	}

	public float[] getVector() {
		// Returns the internal array itself, so writes through it change this vector.
		return vector;
	}

	public double getVectorMagnitude() {
		double rtv = 0;
		for (float value : vector) {
			rtv += value * value;
		}
		return Math.sqrt(rtv);
	}
}
