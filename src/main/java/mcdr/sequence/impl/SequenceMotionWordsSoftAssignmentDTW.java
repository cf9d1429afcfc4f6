/*
 * Reads its words from one ";"-separated line, building each with the
 * ObjectMotionWordSoftAssignment string constructor. It keeps no original sequence, so
 * getOriginalSequenceLocator gives back its own locator.
 */
package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.sequence.SequenceMotionWords;

import smf.modules.distance.DTWSequenceDistNormalized;

/**
 * A sequence of soft-assigned motion words, measured by DTW.
 */
public class SequenceMotionWordsSoftAssignmentDTW extends SequenceMotionWords<ObjectMotionWordSoftAssignment> {

	public SequenceMotionWordsSoftAssignmentDTW(BufferedReader stream) throws IOException {
		this(readWords(stream, ObjectMotionWordSoftAssignment::new));
	}

	public SequenceMotionWordsSoftAssignmentDTW(List<ObjectMotionWordSoftAssignment> words) {
		super(words, null, new DTWSequenceDistNormalized<>());
	}
}
