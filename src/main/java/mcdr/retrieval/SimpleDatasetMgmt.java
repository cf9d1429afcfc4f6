package mcdr.retrieval;

import java.util.Arrays;
import java.util.IntSummaryStatistics;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.sequence.SequenceMocap;
import mcdr.test.utils.ObjectMgmt;

import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * Mocap documents by their locators, searched sequentially by the settings of a model.
 */
public class SimpleDatasetMgmt {
	private final MotionRepresentationModel model;
	private final Map<String, SequenceMocap<?>> documents = new LinkedHashMap<>();

	public SimpleDatasetMgmt(MotionRepresentationModel model) {
		this.model = model;
	}

	/**
	 * Loads the sequences, reduced to the model's frame rate, but those of the ignored categories.
	 */
	public void loadData(Iterator<? extends SequenceMocap<?>> dataIterator, String[] ignoredCategoryIds) {
		while (dataIterator.hasNext()) {
			SequenceMocap<?> seq = dataIterator.next();
			if (ignoredCategoryIds != null && Arrays.asList(ignoredCategoryIds).contains(ObjectMgmt.parseObjectCategoryId(seq))) {
				continue;
			}
			seq = CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq, CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(
					(Class<? extends SequenceMocap<?>>) seq.getClass(), model.getOriginalFps(), model.getReducedFps(),
					model.getOriginalFps() != model.getReducedFps(), false, false, false, false, null, null));
			documents.put(seq.getLocatorURI(), seq);
		}
	}

	public String printDatasetStatistics() {
		IntSummaryStatistics lengths = documents.values().stream().mapToInt(SequenceMocap::getSequenceLength).summaryStatistics();
		return "----------------- DATASET STATISTICS ----------------\n"
				+ "Motion representation: " + model.getType() + "\n"
				+ "Number of documents: " + documents.size() + "\n"
				+ "Document lengths: " + lengths.getMin() + "-" + lengths.getMax() + ", avg. " + lengths.getAverage() + "\n";
	}

	public SequenceMocap<?> getSingleDocument(String locator) {
		return documents.get(locator);
	}

	/**
	 * @param includeQuery whether the query itself may be in the answer
	 * @param log not used
	 */
	public RankedSortedCollection findNearestDocuments(SequenceMocap<?> query, int k, boolean includeQuery, StringBuilder log) {
		RankedSortedCollection rtv = new RankedSortedCollection();
		rtv.setMaximalCapacity(k);
		for (SequenceMocap<?> document : documents.values()) {
			if (includeQuery || !document.getLocatorURI().equals(query.getLocatorURI())) {
				rtv.add(new RankedAbstractObject(document, query.getDistance(document)));
			}
		}
		return rtv;
	}

	/**
	 * The k nearest windows of the loaded sequences, each a sequence of the query's class keyed
	 * seqId_0_offset_length. A window is windowSizeRatio times the query long; the first starts at
	 * initialShift, the next slidingWindowShift frames later.
	 * 
	 * @param log not used
	 */
	public RankedSortedCollection findNearestSubsequencesSlidingWindow(SequenceMocap<?> query, int k, StringBuilder log) throws ReflectiveOperationException {
		RankedSortedCollection rtv = new RankedSortedCollection();
		rtv.setMaximalCapacity(k);
		int windowLength = Math.round(query.getSequenceLength() * model.getWindowSizeRatio());
		for (SequenceMocap<?> seq : documents.values()) {
			for (int offset = model.getInitialShift(); offset + windowLength <= seq.getSequenceLength(); offset += model.getSlidingWindowShift()) {
				Object windowData = seq.getSubsequenceData(offset, offset + windowLength);
				SequenceMocap<?> window = query.getClass().getConstructor(windowData.getClass()).newInstance(windowData);
				window.setObjectKey(new AbstractObjectKey(seq.getSequenceId() + "_0_" + offset + "_" + windowLength));
				rtv.add(new RankedAbstractObject(window, query.getDistance(window)));
			}
		}
		return rtv;
	}
}
