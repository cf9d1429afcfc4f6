/*
 * Reads only the first sequence of a fixed file as SequenceMotionWordsNMatchesDTW, then prints it
 * and its reduced form with factor 2 so the two can be compared by eye.
 */
package mcdr.test.utils;

import java.io.IOException;

import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class Test {
	public static void main(String[] args) throws IllegalArgumentException, IOException {
		StreamGenericAbstractObjectIterator  actionsFileIterator =
				new StreamGenericAbstractObjectIterator<>(SequenceMotionWordsNMatchesDTW.class, "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-pivots-kmedoids-350.data");
		
		while(actionsFileIterator.hasNext()) {
			SequenceMotionWordsNMatchesDTW object = (SequenceMotionWordsNMatchesDTW) actionsFileIterator.next();
			System.out.println(object);
			System.out.println(object.getReducedSMW(2));
			// Stops after the first sequence. An empty file prints nothing.
			break;
		}
	}
}
