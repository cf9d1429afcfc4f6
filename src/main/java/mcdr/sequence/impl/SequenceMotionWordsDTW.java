/*
 * Reads its words from one ";"-separated line, building each with the ObjectMotionWord string
 * constructor. It keeps no original sequence, so its own locator serves as the original.
 */
package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.SequenceMotionWords;

import smf.modules.distance.DTWSequenceDistNormalized;

/**
 * A sequence of hard motion words, measured by DTW.
 */
public class SequenceMotionWordsDTW extends SequenceMotionWords<ObjectMotionWord> {

	public SequenceMotionWordsDTW(BufferedReader stream) throws IOException {
		this(readWords(stream, ObjectMotionWord::new));
	}

	public SequenceMotionWordsDTW(List<ObjectMotionWord> words) {
		super(words, null, new DTWSequenceDistNormalized<>());
	}
}
