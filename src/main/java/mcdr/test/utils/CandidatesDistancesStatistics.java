/*
 * Gathers, for one sequence, its distances to other sequences in one list per category id. A
 * category's list is created on its first distance and keeps duplicates in order of arrival.
 */
package mcdr.test.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mcdr.sequence.SequenceMotionWords;

/**
 * The distances of a sequence to other sequences, by their categories.
 */
public class CandidatesDistancesStatistics {
	private final SequenceMotionWords<?> seq;
	private final HashMap<String, List<Float>> categoryDistances = new HashMap<>();

	public CandidatesDistancesStatistics(SequenceMotionWords<?> seq) {
		this.seq = seq;
	}

	public void addSequenceDistance(String categoryId, Float distance) {
		categoryDistances.computeIfAbsent(categoryId, id -> new ArrayList<>()).add(distance);
	}
}
