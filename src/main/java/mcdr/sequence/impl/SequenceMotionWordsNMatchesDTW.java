/*
 * Reads its words from one ";"-separated line, building each with the ObjectMotionWordNMatches
 * string constructor. It keeps no original sequence, so getOriginalSequenceLocator returns its own
 * locator.
 */
package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.sequence.SequenceMotionWords;

import smf.modules.distance.DTWSequenceDistNormalized;

/**
 * A sequence of overlay motion words, measured by DTW.
 */
public class SequenceMotionWordsNMatchesDTW extends SequenceMotionWords<ObjectMotionWordNMatches> {

	public SequenceMotionWordsNMatchesDTW(BufferedReader stream) throws IOException {
		this(readWords(stream, ObjectMotionWordNMatches::new));
	}

	public SequenceMotionWordsNMatchesDTW(List<ObjectMotionWordNMatches> words) {
		super(words, null, new DTWSequenceDistNormalized<>());
	}
}
