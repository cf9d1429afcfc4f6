/*
 * Reads every sequence of a data file into a map keyed by sequence id and serves them all in file
 * order or one by id. Repeated read calls add to the same map, so the getters return only what
 * earlier reads loaded.
 */
package mcdr.test.utils;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import mcdr.sequence.SequenceMocap;

import messif.objects.util.StreamGenericAbstractObjectIterator;

/**
 * Mocap sequences by their sequence ids.
 */
public class SequenceMocapMgmt {
	/**
	 * A repeated id replaces the earlier sequence but keeps its first position in iteration order.
	 */
	private final Map<String, SequenceMocap<?>> sequences = new LinkedHashMap<>();

	public void read(Class<? extends SequenceMocap<?>> seqClass, String fileName) throws IOException {
		StreamGenericAbstractObjectIterator<SequenceMocap<?>> seqIterator = new StreamGenericAbstractObjectIterator<>(seqClass, fileName);
		while (seqIterator.hasNext()) {
			SequenceMocap<?> seq = seqIterator.next();
			sequences.put(seq.getSequenceId(), seq);
		}
		seqIterator.close();
	}

	public Collection<SequenceMocap<?>> getSequences() {
		return sequences.values();
	}

	public SequenceMocap<?> getSequence(String seqId) {
		return sequences.get(seqId);
	}
}
