package mcdr.test.mw;

import java.util.List;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.objects.utils.OverlappingAnnotationRemovalCollection;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;

/**
 * Sequential subsequence search by DTW over poses.
 */
public class SubseqSearchSequentialDTW {

	/**
	 * The k nearest windows of the candidates (seqId_x_offset_length), of which overlapping ones of
	 * one sequence are kept the closest only. A window covers the query's length in originalFps
	 * frames (the query is in reducedFps), passed through the convertors unless they are null; the
	 * next window starts segmentSize * segmentShiftRatio frames later. A window is keyed
	 * seqId_0_offset_length by its frames in the candidate's sequence.
	 * 
	 * @param seqMgmt not used
	 * @param gtMgmt not used
	 */
	public static KNNQueryOperation findSubsequecesByMoCap(LocalAbstractObject query, int k, List<SequenceMocapPoseCoordsL2DTW> candidates,
			int segmentSize, float segmentShiftRatio, SequenceMocapMgmt seqMgmt, GTMgmt gtMgmt,
			List<SequenceMocapConvertor<SequenceMocap<?>>> convertors, int originalFps, int reducedFps) {
		KNNQueryOperation op = new KNNQueryOperation(query, k, false, AnswerType.ORIGINAL_OBJECTS, new OverlappingAnnotationRemovalCollection());
		int windowLength = ((SequenceMocap<?>) query).getSequenceLength() * originalFps / reducedFps;
		int windowShift = Math.max(1, Math.round(segmentSize * segmentShiftRatio));
		for (SequenceMocapPoseCoordsL2DTW candidate : candidates) {
			int candidateOffset = ObjectMgmt.parseObjectOffset(candidate.getLocatorURI());
			for (int offset = 0; offset + windowLength <= candidate.getSequenceLength(); offset += windowShift) {
				SequenceMocap<?> window = new SequenceMocapPoseCoordsL2DTW(candidate.getSubsequenceData(offset, offset + windowLength));
				window.setObjectKey(new AbstractObjectKey(candidate.getSequenceId() + "_0_" + (candidateOffset + offset) + "_" + windowLength));
				if (convertors != null) {
					window = CaffeObjectMotionImageSocketExtractor.normalizeSequence(window, convertors);
				}
				op.addToAnswer(window);
			}
		}
		return op;
	}
}
