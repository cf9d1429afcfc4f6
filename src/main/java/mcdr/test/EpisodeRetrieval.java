package mcdr.test;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MatchingMWIndexNMatches;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MWDocumentIndex.CosineNormalizationType;
import mcdr.test.utils.MWDocumentIndex.ScoresForPlMerging;
import mcdr.test.utils.PhaseProcessingSettings;
import mcdr.test.utils.PhaseProcessingSettings.searchPhase;
import mcdr.test.utils.PhaseProcessingSettings.searchType;
import mcdr.test.utils.QueryMgmtToRemove;

import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.StatisticCounter;

public class EpisodeRetrieval {
	
	private static final String ORIGINAL_DATA_FILEPATH = "y:/datasets/mocap/hdm05/class130-sequences-coords.data";
	
	private static final String SIMPLE_HMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data";
	
	private static final String SIMPLE_MOMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350.data";
	
	private static final String SIMPLE_SOFT_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized-class130-sequences-coords_normPOS-fps12-segment80-shift16/kmedoids-350-softassign-D20K6.data";
	
	private static final String SIMPLE_GT_FILEPATH = "y:/datasets/mocap/hdm05/meta/ground_truth-sequence_scenarios.txt";
	
	
    private static final String MIXED_HMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350-halfCategorySwitched.data";
	
	private static final String MIXED_MOMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350-halfCategorySwitched.data";

	private static final String MIXED_OF_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-halfCategorySwitched-ignoreOrdering.txt";
	
	private static final String MIXED_OS_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-halfCategorySwitched-respectOrdering.txt";
	
	private static final String BOOSTED_HMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350-boost5times.data";
	
	private static final String BOOSTED_MOMW_DATA_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350-boost5times.data";

	private static final String BOOSTED_OF_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-boost5times-ignoreOrdering.txt";
	
	private static final String BOOSTED_OS_GT_FILEPATH = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-boost5times-respectOrdering.txt";

	
	private static final String OUTPUT_DIRECTORY = "C:\\Users\\researcher\\Desktop\\Research\\MotionResearch\\experiments\\episodes\\hdm\\";
	

	public static void main(String[] args) throws Exception {
		
		// Experiment switches shared by both phases; computeDataStatistics also adds dataset and
		// query statistics to the log and the "_withStatistics" suffix to the output name.
		boolean computeDataStatistics = true;
		float filteringFactor = 3f;
		BagDistanceMeasure bagDist = BagDistanceMeasure.COSINE;
		boolean useTf = false;
		boolean useIdf = true;
		boolean usePlScores = true;
		
		// Each sweep array holds a single value, so the five nested loops run once; adding values
		// produces one run, and one pair of output files, per combination.
		float[] queryReductionRatios = new float[]{1.0f};
		float[] queryIdfMins = new float[]{0.0f};
		
		float[] rerankQueryReductionRatios = new float[]{1.0f};
		// Integer ratio handed only to getSelectedDtwDocuments for the phase II DTW documents.
		int[] rerankQueryReductionRatiosDTW = new int[]{1};
		float[] rerankQueryIdfMins = new float[]{0.0f};
		
		for(float queryReductionRatio : queryReductionRatios)
		for(float queryIdfMin : queryIdfMins)
		for(float rerankQueryReductionRatio : rerankQueryReductionRatios)
		for(float rerankQueryIdfMin : rerankQueryIdfMins)
		for(int rerankQueryReductionRatioDTW : rerankQueryReductionRatiosDTW) {
		
		   // The name encodes queryReductionRatio, rerankQueryReductionRatioDTW, filteringFactor,
		   // the IDF flag and the statistics flag; the remaining loop values do not appear in it.
		   String experimentFilepathWithoutDotEnd = OUTPUT_DIRECTORY+"hMW350IndexedCosineJaccardNorm-QueryReduction"+queryReductionRatio+"-PLexpansion-moMW5x350-1in5-Cosine-QueryReduction"+rerankQueryReductionRatioDTW+"-bothSides_fFactor"+filteringFactor+"_"+((useIdf)?(""):("no"))+"IDF"+((computeDataStatistics)?("_withStatistics"):(""));
		   // The writer is opened here but filled only once, after all queries, from the buffered
		   // log.
		   FileWriter logWriter = new FileWriter(experimentFilepathWithoutDotEnd + ".txt");
		   StringBuilder log = new StringBuilder();
		   
		   Map<searchPhase, PhaseProcessingSettings> phasesSettings = new HashMap<searchPhase, PhaseProcessingSettings>();
		   // SEARCH uses hard motion-word sequences with a hard matching index; each phase gets
		   // its own MWDictionary instance, so the two vocabularies are built independently.
		   phasesSettings.put(searchPhase.SEARCH, new PhaseProcessingSettings(SequenceMotionWordsDTW.class, SIMPLE_HMW_DATA_FILEPATH, null, new MatchingMWIndexHard(), new MWDictionary(), bagDist, useTf, useIdf, searchType.ACTION_SEARCH, null));
		   // These are static fields shared by every NMatches object; maxPartsToMatch must be set
		   // before the REFINE settings because its value is passed to the MatchingMWIndexNMatches
		   // constructor.
		   ObjectMotionWordNMatches.nMatches = 1;
		   ObjectMotionWordNMatches.maxPartsToMatch = 5;
		   phasesSettings.put(searchPhase.REFINE, new PhaseProcessingSettings(SequenceMotionWordsNMatchesDTW.class, SIMPLE_MOMW_DATA_FILEPATH, null, new MatchingMWIndexNMatches(ObjectMotionWordNMatches.maxPartsToMatch), new MWDictionary(), bagDist, useTf, useIdf, searchType.ACTION_SEARCH, null));
		   
		   if(computeDataStatistics) {
			   // Only the SEARCH phase dataset and dictionary are summarised.
			   log.append(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().printDatasetStatistics());
			   log.append(phasesSettings.get(searchPhase.SEARCH).getDictionary().printStatistics("after document loading"));
		   }
		   
		   GTMgmt gtMgmt = new GTMgmt();
		   gtMgmt.loadData(SIMPLE_GT_FILEPATH);
	
		   // The query sets are read again from the same files that were indexed, so every query
		   // is also a dataset document.
		   StreamGenericAbstractObjectIterator queryFileIteratorHMW = new StreamGenericAbstractObjectIterator<SequenceMotionWordsDTW>(SequenceMotionWordsDTW.class, SIMPLE_HMW_DATA_FILEPATH);
		   StreamGenericAbstractObjectIterator queryFileIteratorMOMW = new StreamGenericAbstractObjectIterator<SequenceMotionWordsNMatchesDTW>(SequenceMotionWordsNMatchesDTW.class, SIMPLE_MOMW_DATA_FILEPATH);
		   
		   // Each phase's query manager is bound to that phase's dictionary, matching index and
		   // IDF map, so query words are weighted exactly like the phase's documents.
		   QueryMgmtToRemove queryMgmtSearch = new QueryMgmtToRemove(phasesSettings.get(searchPhase.SEARCH).getDictionary(), phasesSettings.get(searchPhase.SEARCH).getMatchingMWindex(), bagDist, useTf, useIdf, phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getIdfMap());
		   queryMgmtSearch.loadData(queryFileIteratorHMW, false, true, computeDataStatistics);
		   
		   QueryMgmtToRemove queryMgmtRefine = new QueryMgmtToRemove(phasesSettings.get(searchPhase.REFINE).getDictionary(), phasesSettings.get(searchPhase.REFINE).getMatchingMWindex(), bagDist, useTf, useIdf, phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getIdfMap());
		   queryMgmtRefine.loadData(queryFileIteratorMOMW, true, true, computeDataStatistics);
		   
		   if(computeDataStatistics) {
			   log.append(queryMgmtSearch.printQuerysetStatistics());
			   log.append(phasesSettings.get(searchPhase.SEARCH).getDictionary().printStatistics("after loading queries"));
		   }
		   
		   
		   // StatisticCounter entries are global, so these cumulative counters are zeroed for each
		   // parameter combination before queries add to them.
		   StatisticCounter.getStatistics("cummulated reduceQueryWords computation time").set(0l);
		   StatisticCounter.getStatistics("cummulated number of reduced distinct query words").set(0l);
		   StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank").set(0l);
		   
		   int queryCounter = 0;
		   MultiPhaseSearchResult actionSearchResults = new MultiPhaseSearchResult();
		    
			for(SequenceMotionWords<ObjectMotionWord> bagQuery : queryMgmtSearch.getBagQueries()) {
				queryCounter++;
				
				String queryLocatorLong = bagQuery.getLocatorURI();
				// Keeps the part before the first "_", e.g. "abc_7_2" becomes "abc"; a locator
				// without "_" makes indexOf return -1 and substring throw.
				String queryLocator = queryLocatorLong.substring(0, queryLocatorLong.indexOf("_"));
				String queryCategory = getObjectCategory(queryLocator, gtMgmt);
				int queryCategorySize = gtMgmt.getCategorySize(queryCategory);
				// A category of size 1 holds only the query itself, leaving no relevant object to
				// find, so such queries are skipped.
				if(queryCategorySize <= 1) {
					System.out.println("Skipping "+queryLocator+" ("+queryCounter+"/241)");
					continue;
				}
				System.out.println("Processing "+queryLocator+" ("+queryCounter+"/241)");
				
				int firstPhaseResultSize = Math.round((queryCategorySize-1)*filteringFactor);
				long startTimeQuery = System.currentTimeMillis();
				SinglePhaseSearchResult currentPhaseResult = actionSearchResults.getPhaseResult("Phase I: Cosine seq scan, top "+filteringFactor+".K* candidates", true);
				long startTime = System.currentTimeMillis();
				ArrayList<String> currentPhaseResults = new ArrayList<String>(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getTopKDocumentIdsByCosine(bagQuery, firstPhaseResultSize, usePlScores, useIdf, Integer.MAX_VALUE, CosineNormalizationType.JACCARD, ScoresForPlMerging.IDF_MAX, queryReductionRatio, queryIdfMin, log));
				
				ArrayList<String> currentPhaseResultsWithCategories = new ArrayList<String>();
				// Result ids are tagged as "id_category_0_0", the same form as the query passed to
				// addResult, so the result object can compare categories.
				for(String resultLocator : currentPhaseResults)
					currentPhaseResultsWithCategories.add(expandLocatorByCategory(resultLocator, getObjectCategory(resultLocator, gtMgmt)));
				currentPhaseResult.addResult(expandLocatorByCategory(queryLocator, queryCategory), firstPhaseResultSize, currentPhaseResultsWithCategories, System.currentTimeMillis()-startTime);
				
				log.append("Query locator: "+queryLocator+", number of candidates "+currentPhaseResults.size()+", processing time "+(System.currentTimeMillis()-startTime)+"\n");
				
				Collection<SequenceMotionWords<ObjectMotionWord>> candidateDtwSequences = phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getSelectedDtwDocuments(currentPhaseResults, rerankQueryReductionRatioDTW);
				Collection<SequenceMotionWords<ObjectMotionWord>> candidateBagSequences = phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getSelectedBagDocuments(currentPhaseResults);
				
				currentPhaseResult = actionSearchResults.getPhaseResult("Phase II: MWs + DTW, k=K*", true);
				// The phase II timer restarts after candidate loading, so fetching documents is
				// not counted in its time.
				startTime = System.currentTimeMillis();
				// The refine query is found by the full locator and must be a
				// SequenceMotionWordsCosine, otherwise the cast throws.
				SequenceMotionWordsCosine cosineRerankingQuery = (SequenceMotionWordsCosine)queryMgmtRefine.getSingleBagQuery(queryLocatorLong);
				cosineRerankingQuery = cosineRerankingQuery.getReducedSMWC(rerankQueryReductionRatio, rerankQueryIdfMin);
				
				Collection<SequenceMotionWords<ObjectMotionWord>> reducedCandidateBagSequences = new ArrayList<SequenceMotionWords<ObjectMotionWord>>();
				// Candidates are reduced with the same ratio and IDF minimum as the query, so both
				// sides of the comparison hold the same reduced word set.
				for(SequenceMotionWords<ObjectMotionWord> candidateSeq : candidateBagSequences) {
					SequenceMotionWordsCosine cosineCandidateSeq = (SequenceMotionWordsCosine)candidateSeq;
					reducedCandidateBagSequences.add(cosineCandidateSeq.getReducedSMWC(rerankQueryReductionRatio, rerankQueryIdfMin));
				}
				
				// k = K*-1, which excludes the query itself from the expected answer count.
				RankingQueryOperation postprocessingOp = new KNNQueryOperation(cosineRerankingQuery, queryCategorySize-1, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
				currentPhaseResults = TwoPhaseRetrieval.refineCandidates(queryLocatorLong, cosineRerankingQuery, new IteratorToAbstractObjectIterator<>(reducedCandidateBagSequences.iterator()), new IteratorToAbstractObjectIterator<>(reducedCandidateBagSequences.iterator()), postprocessingOp, (float) Integer.MAX_VALUE, false, phasesSettings.get(searchPhase.REFINE).getDatasetMgmt());
				
				currentPhaseResultsWithCategories = new ArrayList<String>();
				for(String resultLocator : currentPhaseResults)
					currentPhaseResultsWithCategories.add(expandLocatorByCategory(resultLocator, getObjectCategory(resultLocator, gtMgmt)));
				// The expected result size for phase II is K*-1, unlike the enlarged size used for
				// phase I.
				currentPhaseResult.addResult(expandLocatorByCategory(queryLocator, queryCategory), queryCategorySize-1, currentPhaseResultsWithCategories, System.currentTimeMillis()-startTime);
				
				log.append("Query locator: "+queryLocator+", required result size "+(queryCategorySize-1)+", processing time "+(System.currentTimeMillis()-startTime)+"\n");
				
				System.out.println("  finished, processing time "+(System.currentTimeMillis()-startTimeQuery));
			}
			
			// Search statistics and result files are produced only after every query of this
			// combination has been processed.
			log.append(actionSearchResults.printSearchStatistics()+"\n");
			actionSearchResults.writeResultsToFile(experimentFilepathWithoutDotEnd);
			
			// Averages are taken by integer division of the long counters, so fractions are
			// truncated.
			log.append("Avg. # of distinct query MWs - phase I: "+(StatisticCounter.getStatistics("cummulated number of reduced distinct query words").get()/240l)+"\n");
			log.append("Avg. # of distinct query MWs - phase II: "+(StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank").get()/240l)+"\n");
			log.append("Avg. Cosine findBestMatch time: "+(StatisticCounter.getStatistics("Cosine-findBestMatchScore").get()/240l)+"\n");
			// The whole log is written in one call; if the run fails earlier the file, already
			// created, stays empty.
			logWriter.write(log.toString());
			logWriter.close();
			
		}
	}
	
	// ground truth entries hold the category after the first "_"
	private static String getObjectCategory(String locator, GTMgmt gtMgmt) {
		// Example: "abc_7" becomes "abc", the key used by the ground-truth map.
		if(locator.contains("_"))
			locator = locator.substring(0, locator.indexOf("_"));
		// Only the first entry of the locator's set is used; an unknown locator makes get return
		// null and an empty set makes next throw.
		String seqIdAndCategory = gtMgmt.getSequenceActionsMap().get(locator).iterator().next();
		return seqIdAndCategory.substring(seqIdAndCategory.indexOf("_")+1);
	}
	
	private static String expandLocatorByCategory(String locator, String objectCategory) {
		if(locator.contains("_"))
			locator = locator.substring(0, locator.indexOf("_"));
		// Example: locator "abc_7" with category "12" gives "abc_12_0_0"; the "_0_0" suffix is
		// fixed.
		return locator+"_"+objectCategory+"_0_0";
	}
	
}
