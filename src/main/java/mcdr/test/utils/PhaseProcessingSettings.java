/*
 * Builds a MwDatasetMgmtOld around the given dictionary, matching index and bag-distance settings,
 * then fills it from one motion-word file chosen by the search type, and hands out all three
 * through getters. ACTION_SEARCH reads the actions file and passes on the ignored category ids.
 * SUBSEQUENCE_SEARCH reads the sequence file with no ignored categories.
 */
package mcdr.test.utils;

import java.io.IOException;

import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.sequence.SequenceMotionWords;

import messif.objects.util.StreamGenericAbstractObjectIterator;

public class PhaseProcessingSettings {
	public static enum searchType {ACTION_SEARCH, SUBSEQUENCE_SEARCH}
	public static enum searchPhase {SEARCH, REFINE};
	
	private final MatchingMWIndex matchingMWindex;
	private final MWDictionary dict;
	private final MwDatasetMgmtOld datasetMgmt;
	
	@SuppressWarnings("unchecked")
	public PhaseProcessingSettings(Class<? extends SequenceMotionWords<?>> mwClass, String mwActionsFile, String mwSequenceFile, MatchingMWIndex matchingMWindex,
			MWDictionary dict, BagDistanceMeasure bagDistMeasure, boolean useTf, boolean useIdf, searchType sType, String[] ignoredCategoryIds) 
					throws IllegalArgumentException, IOException {
		this.matchingMWindex = matchingMWindex;
		this.dict = dict;
		// The manager gets the same dict and index objects passed in here, so the getters return
		// instances it shares.
		this.datasetMgmt = new MwDatasetMgmtOld(dict, matchingMWindex, bagDistMeasure, useTf, useIdf);		

		// If the chosen file name is null, loadData is still called, with a null iterator.
		if (sType.equals(searchType.ACTION_SEARCH)) {
			StreamGenericAbstractObjectIterator actionsFileIterator =
					(mwActionsFile == null) ? null : new StreamGenericAbstractObjectIterator<>(mwClass, mwActionsFile);	
			this.datasetMgmt.loadData(actionsFileIterator, ignoredCategoryIds);
		}

		if (sType.equals(searchType.SUBSEQUENCE_SEARCH)) {
			StreamGenericAbstractObjectIterator sequenceFileIterator =
					(mwSequenceFile == null) ? null : new StreamGenericAbstractObjectIterator<>(mwClass, mwSequenceFile);
			this.datasetMgmt.loadData(sequenceFileIterator, null);	// we do not ignore any categories for the main DB of data sequences
		}
	}

	public MwDatasetMgmtOld getDatasetMgmt() {
		return datasetMgmt;
	}

	public MWDictionary getDictionary() {
		return dict;
	}

	public MatchingMWIndex getMatchingMWindex() {
		return matchingMWindex;
	}		
}
