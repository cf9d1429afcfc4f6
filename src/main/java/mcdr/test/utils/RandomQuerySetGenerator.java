/*
 * Reads every sequence in a fixed motion-word file and collects their locators. It shuffles them,
 * keeps at most querySetSize of them, and writes the chosen locators one per line to a fixed
 * output file. The shuffle uses default randomness, so each run picks a different set.
 */
package mcdr.test.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsDTW;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class RandomQuerySetGenerator {
	private static final int querySetSize = 100;	
	
	public static void main(String[] args) throws Exception {
		Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsDTW.class;
		String queryFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";
		String outputFile = "y:/datasets/mocap/hdm05/motion_words/quantized/hdm05-randomQueryLocators-" + querySetSize + ".data"; 
		List<String> outputQueryIds = new ArrayList<>();
		
		// load the query set
		StreamGenericAbstractObjectIterator  actionsFileIterator =
				new StreamGenericAbstractObjectIterator<>(mwClass, queryFile);
		while(actionsFileIterator.hasNext()) {
			// The cast relies on the iterator producing SequenceMotionWordsDTW, the class given as
			// mwClass.
			SequenceMotionWordsDTW dtwSeq = (SequenceMotionWordsDTW) actionsFileIterator.next();
			outputQueryIds.add(dtwSeq.getLocatorURI());
		}

		
		//pick a random subset, max count currently "querySetSize"
		Collections.shuffle(outputQueryIds);
		// With 350 locators, the first 100 after the shuffle are kept. With 40, all 40 are kept in
		// shuffled order.
		outputQueryIds = outputQueryIds.subList(0, Math.min(querySetSize, outputQueryIds.size()));
		
		// output the selected QUERY ids
		FileWriter fr = new FileWriter(outputFile);
		BufferedWriter br = new BufferedWriter(fr);
		for (String queryId : outputQueryIds) {
			br.write(queryId + "\n");
		}		
		// Closing the BufferedWriter flushes the buffered lines into the FileWriter before it is
		// closed.
		br.close();
		fr.close();
	}
}
