package mcdr.test;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mcdr.metrics.AnnotationMetrics;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.objects.utils.OverlappingAnnotationRemovalCollection;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexSoftAssignment;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsSoftAssignmentDTW;
import mcdr.test.mw.SubseqSearchSequentialDTW;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.MWDocumentIndex;
import mcdr.test.utils.MwDatasetMgmtOld;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;
import mcdr.test.utils.PhaseProcessingSettings;
import mcdr.test.utils.PhaseProcessingSettings.searchPhase;
import mcdr.test.utils.PhaseProcessingSettings.searchType;
import mcdr.test.utils.QueryMgmtToRemove;
import mcdr.test.utils.SequenceMocapMgmt;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.AbstractObjectIterator;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.AnswerType;
import messif.operations.RankingQueryOperation;
import messif.operations.query.KNNQueryOperation;
import messif.operations.query.RangeQueryOperation;
import messif.statistics.StatisticCounter;
import messif.utility.reflection.NoSuchInstantiatorException;

/**
 * Holds only static code; the refine helpers add to the global counters "DTW-maxDist" and
 * "DTW-maxDist0", which runSingleExperiment resets and later averages.
 */
public class TwoPhaseRetrieval {
	
	/**
	 * Loads data shared by all runs, then walks the nested parameter grids, running one experiment
	 * per combination, so four one-element arrays give a single run.
	 */
	public static void main(String[] args) throws Exception {
		// Class used to parse the action file into objects compared by pose-coordinate DTW; Phase
		// III casts candidates to this class.
		Class<? extends SequenceMocap<?>> origSeqClass = SequenceMocapPoseCoordsL2DTW.class;
		String origSequenceFile = "C:/Users/researcher/Desktop/PKU-localData/sequences-single-subject-all-POS.data";
		String origActionsFileNorm = "C:/Users/researcher/Desktop/PKU-localData/actions-single-subject-all-POS.data";
		// Null means no category is filtered out when reading the actions or building the phase
		// settings.
		String[] ignoredCategoryIds = null;
		
		// origSeqMgmt is never filled here; it is only read in the SUBSEQUENCE_SEARCH branches.
		SequenceMocapMgmt origSeqMgmt = new SequenceMocapMgmt();
		ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();
		ObjectMgmt origNormActionMgmt = new ObjectMgmt(categoryMgmt);
		// The read objects are later looked up by query locator, both as Phase III queries and as
		// Phase III candidates.
		origNormActionMgmt.read(origSeqClass, origActionsFileNorm, null, ignoredCategoryIds, null, null, false);
	
		// When false, the runs skip the dataset, dictionary and query set statistics and log
		// placeholder banners instead.
		boolean computeDataStatistics = false;
		
		String experimentFolderPath = "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";
		// One map is created here and reused by every run; runSingleExperiment overwrites both
		// entries at its start.
		Map<searchPhase,PhaseProcessingSettings> phasesSettings= new HashMap<searchPhase,PhaseProcessingSettings>();
		int[] vocabularySizes = {1500};
		int[] numbersOfSoftElements = {20};
		int[] softMwDistanceThresholds = {4};
		boolean useTf = true;
		boolean useIdf = false;
		int mergedPlSizeLimit = 100;
		int[] candidateSizes = {100};
		searchType sType = searchType.ACTION_SEARCH;
		// Used only by AnnotationMetrics in subsequence search, as the largest k to report.
		int maxK = 20;
		// Target result length of Phases II and III and the size given to each phase result
		// record.
		int requiredResultSize = 20;

		BagDistanceMeasure bagDistMeasure = BagDistanceMeasure.COSINE;

		// The loop order sets the order of the output files; the grid values are also written into
		// each file name.
		for (int numberOfCosineCandidates : candidateSizes) {
			for (int vocabSize : vocabularySizes) {
				for (int softMwDistThreshold : softMwDistanceThresholds) {
					for (int variantOfSoftElements : numbersOfSoftElements) {
						
						runSingleExperiment(
								vocabSize, softMwDistThreshold, variantOfSoftElements
								, ignoredCategoryIds
								, experimentFolderPath
								, origNormActionMgmt, origSeqMgmt, phasesSettings
								, sType, numberOfCosineCandidates, requiredResultSize, bagDistMeasure
								, mergedPlSizeLimit, useTf, useIdf, computeDataStatistics, maxK);
					}
				}
			}
		}
		
	}
	
	/**
	 * Runs every selected query through the three phases with one parameter combination and writes
	 * the log and result files named after it.
	 */
	private static void runSingleExperiment(
			int vocabSize, int softMwDistThreshold, int variantOfSoftElements
			, String[] ignoredCategoryIds
			, String experimentFolderPath
			, ObjectMgmt origNormActionMgmt, SequenceMocapMgmt origSeqMgmt, Map<searchPhase,PhaseProcessingSettings> phasesSettings
			, searchType sType, int numberOfCosineCandidates, int requiredResultSize, BagDistanceMeasure bagDistMeasure
			, int mergedPlSizeLimit, boolean useTf, boolean useIdf, boolean computeDataStatistics
			, int maxK) throws IOException, CloneNotSupportedException, NoSuchInstantiatorException, FileNotFoundException, IllegalArgumentException {
		
		// For example, with 100 candidates and a limit of 100, this yields
		// "+Cosine-simWeight100+DTW-maxPL size100-noStats-docId" without the space.
		String experimentInfo = "+Cosine-simWeight" + numberOfCosineCandidates + "+DTW-maxPLsize" + (mergedPlSizeLimit==Integer.MAX_VALUE?"Unlimited":mergedPlSizeLimit) + "-noStats-docId";
		// Every output file of this run shares this prefix; the log gets ".txt", and
		// writeResultsToFile receives the prefix itself.
		String experimentFilepathWithoutDotEnd = experimentFolderPath + "s" + vocabSize + "-D" + softMwDistThreshold + "K" + variantOfSoftElements + experimentInfo + "-simWeight3-intersectionJaccard";
		
		// Opened before any query runs, so the file is created even if a later step throws.
		FileWriter logWriter = new FileWriter(experimentFilepathWithoutDotEnd + ".txt");
		StringBuilder log = new StringBuilder();
		
		//reset resource consumption statistics
		StatisticCounter.getStatistics("cummulated number of distinct query words").set(0);
		// The counters are global and keep values across runs; without these resets, the averages
		// of a later grid combination would include earlier ones.
		StatisticCounter.getStatistics("cummulated size of expanded PLs").set(0);
		StatisticCounter.getStatistics("cummulated number of query word matches").set(0);
		StatisticCounter.getStatistics("cummulated sort time").set(0);
		StatisticCounter.getStatistics("cummulated findMatches time").set(0);
		StatisticCounter.getStatistics("cummulated finerDist computation time").set(0);
		StatisticCounter.getStatistics("cummulated sortMatches computation time").set(0l);
		StatisticCounter.getStatistics("cummulated constructPL time").set(0l);
		StatisticCounter.getStatistics("cummulated mergePL time").set(0l);
		StatisticCounter.getStatistics("cummulated id2mw translation time").set(0l);
		StatisticCounter.getStatistics("Cosine-findBestMatchScore").set(0l);
		StatisticCounter.getStatistics("DTW-maxDist").set(0l);
		StatisticCounter.getStatistics("DTW-maxDist0").set(0l);
		
		// The same banner goes to the log buffer and to standard output.
		log.append("========================= soft" + vocabSize + "-D" + softMwDistThreshold + "K" + variantOfSoftElements + " ========================\n");
		//OUTPUT
		System.out.println("========================= soft" + vocabSize + "-D" + softMwDistThreshold + "K" + variantOfSoftElements + " ========================");
		
		String  selectedQueriesFile = "C:/Users/researcher/Desktop/PKU-localData/selectedQueryLocators.txt";
		String gtFile = "C:/Users/researcher/Desktop/PKU-localData/ground_truth-sequence_actions.txt";

		// Equal rates, a null convertor list and the segmentation values are used only by the
		// subsequence search call.
		int originalFpsRate = 30;
		int reducedFpsRate = 30;
		List<SequenceMocapConvertor<SequenceMocap<?>>> sequenceConvertors = null;
		int segmentSize = 80;
		float segmentShiftRatio = 0.2f;
		
		
		// The motion-word file names are built from the vocabulary size and distance threshold,
		// for example kmeans-1500-softD4K20.data; "K20" stays fixed while the number of soft
		// elements varies.
		phasesSettings.put(searchPhase.REFINE,
				new PhaseProcessingSettings(
						SequenceMotionWordsSoftAssignmentDTW.class,
						"C:/Users/researcher/Desktop/PKU-localData/motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-" + vocabSize + "-softD" + softMwDistThreshold + "K20.data",
						"C:/Users/researcher/Desktop/PKU-localData/motion_words/sequences_singlesubject-segment20_shift4_initialshift0-coords_normPOS-fps30/kmeans-" + vocabSize + "-softD" + softMwDistThreshold + "K20.data",
						new MatchingMWIndexSoftAssignment(),
						new MWDictionary(),
						bagDistMeasure, useTf, useIdf, sType, ignoredCategoryIds));
		// SEARCH and REFINE map to the same settings object, so both phases share one dictionary,
		// matching index and dataset manager.
		phasesSettings.put(searchPhase.SEARCH, phasesSettings.get(searchPhase.REFINE));
		// Static field, so the limit holds globally for all soft-assignment motion words compared
		// from now on, including in later runs.
		ObjectMotionWordSoftAssignment.maxPartsToMatch = variantOfSoftElements;

		List<String> selectedQueryIds = new ArrayList<>();
		FileReader fr = new FileReader(selectedQueriesFile);
		BufferedReader br = new BufferedReader(fr);
		// Reads until the reader reports no buffered input; each line, blank ones too, becomes a
		// query locator in file order.
		while (br.ready()) {
			selectedQueryIds.add(br.readLine());
		}
		br.close();
		
		
		////////////////////////////////////////////////////////////////////////////////////
		//				DATA PREPROCESSING
		////////////////////////////////////////////////////////////////////////////////////
		
		long dataPreprocessingTime = System.currentTimeMillis();

		// Nothing runs between taking the start time and this line, so the logged time is close to
		// zero.
		log.append("Data preprocessing took " + (System.currentTimeMillis() - dataPreprocessingTime) + " ms\n");
		if (computeDataStatistics) {
			log.append(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().printDatasetStatistics());
			log.append(phasesSettings.get(searchPhase.SEARCH).getDictionary().printStatistics("after document loading"));
		} else {
			log.append("----------------- SKIPPING DATASET STATISTICS ----------------\n\n\n\n\n\n\n");
			log.append("----------------- SKIPPING DICTIONARY STATISTICS ----------------\n\n\n");
		}
		
		// This iterator is closed without being read.
		StreamGenericAbstractObjectIterator<SequenceMotionWordsDTW> queryFileIteratorMW = new StreamGenericAbstractObjectIterator<SequenceMotionWordsDTW>(SequenceMotionWordsDTW.class, "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-" + vocabSize + ".data");
		StreamGenericAbstractObjectIterator queryFileIteratorSMW = new StreamGenericAbstractObjectIterator<SequenceMotionWordsSoftAssignmentDTW>(SequenceMotionWordsSoftAssignmentDTW.class, "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-" + vocabSize + "-softD" + softMwDistThreshold + "K20.data");
		
		// The idf map is fetched only when idf weighting is on; otherwise null is passed.
		QueryMgmtToRemove queryMgmtSearch = new QueryMgmtToRemove(phasesSettings.get(searchPhase.SEARCH).getDictionary(), phasesSettings.get(searchPhase.SEARCH).getMatchingMWindex(), bagDistMeasure, useTf, useIdf, (useIdf ? phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getIdfMap() : null));
		// The search and refine query managers both load from this one stream, with opposite flag
		// pairs.
		queryMgmtSearch.loadData(queryFileIteratorSMW, false, true, computeDataStatistics);
		// Rewinds the stream, which the first load consumed, so the refine manager sees every
		// query object again.
		queryFileIteratorSMW.reset();
		QueryMgmtToRemove queryMgmtRefine = new QueryMgmtToRemove(phasesSettings.get(searchPhase.REFINE).getDictionary(), phasesSettings.get(searchPhase.REFINE).getMatchingMWindex(), bagDistMeasure, useTf, useIdf, (useIdf ? phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getIdfMap() : null));
		queryMgmtRefine.loadData(queryFileIteratorSMW, true, false, computeDataStatistics);
		queryFileIteratorSMW.close();
		queryFileIteratorMW.close();

		if (computeDataStatistics) {
			log.append(queryMgmtSearch.printQuerysetStatistics());
			log.append(phasesSettings.get(searchPhase.SEARCH).getDictionary().printStatistics("after loading queries"));
		} else {
			log.append("----------------- SKIPPING QUERY SET STATISTICS ----------------\n\n\n\n\n\n");
			log.append("----------------- SKIPPING DICTIONARY STATISTICS ----------------\n\n\n");
		}

		//prepare Ground Truth manager
		GTMgmt gtMgmt = new GTMgmt();
		// Ground truth is loaded in every run but used only in subsequence search, for the
		// per-sequence frame bitsets and the subsequence search call.
		gtMgmt.loadData(gtFile);
		
		// Filled only at the end of a subsequence search run.
		Map<String, Map<String, BitSet>> sequencesGT = null;
		int queryCounter = 0;
		// Collects per-query results of every phase under the phase titles passed to
		// getPhaseResult.
		MultiPhaseSearchResult actionSearchResults = new MultiPhaseSearchResult();
		// Gathers the subsequence search operations so AnnotationMetrics can evaluate them after
		// the loop.
		List<KNNQueryOperation> finalStageOps = new ArrayList<>();
		for (String locator : selectedQueryIds) {
			queryCounter++;
			// The "/129" in the message is fixed text and does not follow the size of the query
			// list.
			System.out.println("Processing " + locator + " (" + queryCounter + "/129)");

			//get bag query
			SequenceMotionWords<ObjectMotionWord> bagQuery = queryMgmtSearch.getSingleBagQuery(locator);
			// With cosine, the bag query must be a SequenceMotionWordsCosine, or the cast throws
			// ClassCastException; word weights are attached only when idf is on.
			if (bagDistMeasure == BagDistanceMeasure.COSINE) {
				SequenceMotionWordsCosine cosineQuery = (SequenceMotionWordsCosine) bagQuery;
				if (useIdf) {
					cosineQuery.setWordWeightsMap(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getIdfMap());
				}
				bagQuery = cosineQuery;
			}
			
			long startTimeQuery = System.currentTimeMillis();
			
			////////////////////////////////////////////////////////////////////////////////////
			//				Phase I: SEQUENTIAL Cosine
			////////////////////////////////////////////////////////////////////////////////////
			SinglePhaseSearchResult currentPhaseResult = actionSearchResults.getPhaseResult("Phase I: MWs + Cosine <1, top " + numberOfCosineCandidates + " candidates", true);
			long startTime = System.currentTimeMillis();

			ObjectMotionWordSoftAssignment.useNonBinaryDistance = true;
			ObjectMotionWordSoftAssignment.distanceReductionFactor = 1f;
			// Returns up to numberOfCosineCandidates document ids (100 here), merging posting
			// lists up to mergedPlSizeLimit entries and appending its own details to the log; the
			// list is copied into an ArrayList so later phases can reuse the variable.
			ArrayList<String> currentPhaseResults = new ArrayList<>(phasesSettings.get(searchPhase.SEARCH).getDatasetMgmt().getTopKDocumentIdsByCosine(
					bagQuery, numberOfCosineCandidates, useTf, useIdf, mergedPlSizeLimit, MWDocumentIndex.CosineNormalizationType.NONE, MWDocumentIndex.ScoresForPlMerging.MW_SIMILARITY_MAX, 1f, 0f, log));
			
			currentPhaseResult.addResult(locator, requiredResultSize, currentPhaseResults, System.currentTimeMillis() - startTime);
			
			log.append("Query locator: " + locator + ", number of candidates " + currentPhaseResults.size() + ", processing time " + (System.currentTimeMillis() - startTime) + "\n");
			
			
			////////////////////////////////////////////////////////////////////////////////////
			//				Phase II: DTW on MWs
			////////////////////////////////////////////////////////////////////////////////////
			Collection<SequenceMotionWords<ObjectMotionWord>> candidateDtwSequences = null;
			// When there is no previous result, k is raised by one and every document is searched,
			// so that after refineCandidates drops the query's own locator, requiredResultSize
			// results can remain.
			int kForSearching = requiredResultSize;
			if (currentPhaseResult == null) {
				kForSearching++;
				candidateDtwSequences = phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getDtwDocuments();
			} else {
				candidateDtwSequences = phasesSettings.get(searchPhase.REFINE).getDatasetMgmt().getSelectedDtwDocuments(currentPhaseResults);
			}
			
			// Reusing the variable moves recording to the Phase II entry; the title contains k.
			currentPhaseResult = actionSearchResults.getPhaseResult("Phase II: MWs + DTW, k=" + kForSearching, true);
			startTime = System.currentTimeMillis();

			if (sType == searchType.ACTION_SEARCH) {
				// Motion-word DTW here uses binary matching of soft-assigned words, unlike the
				// weighted distance of Phase I.
				ObjectMotionWordSoftAssignment.useNonBinaryDistance = false;

				
				// A KNN operation over the DTW query form of this locator;
				// RankedSortedCollectionDistHashcode holds the ranked answer.
				RankingQueryOperation postprocessingOp = new KNNQueryOperation(queryMgmtRefine.getSingleDtwQuery(locator), kForSearching, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
				// Upper bound Integer.MAX_VALUE lets any finite distance pass, and with
				// includeAllTies false only the first iterator is consumed.
				currentPhaseResults = refineCandidates(locator, queryMgmtRefine.getSingleDtwQuery(locator), new IteratorToAbstractObjectIterator<SequenceMotionWords<ObjectMotionWord>>(candidateDtwSequences.iterator()), new IteratorToAbstractObjectIterator<SequenceMotionWords<ObjectMotionWord>>(candidateDtwSequences.iterator()), postprocessingOp, Integer.MAX_VALUE, false, phasesSettings.get(searchPhase.REFINE).getDatasetMgmt());
			}
			
			if (sType == searchType.SUBSEQUENCE_SEARCH) {
				//subsequence search on motion words is disabled
			}

			currentPhaseResult.addResult(locator, requiredResultSize, currentPhaseResults, System.currentTimeMillis() - startTime);

			
			////////////////////////////////////////////////////////////////////////////////////
			//				Phase III: DTW on SEQUENCES (using candidates from the previous phase)
			////////////////////////////////////////////////////////////////////////////////////
			ArrayList<SequenceMocapPoseCoordsL2DTW> candidateMocapSequences = null;
			// k is reset, since Phase II may have raised it in its own fallback branch.
			kForSearching = requiredResultSize;
			if (currentPhaseResult == null) {
				kForSearching++;
				if (sType == searchType.ACTION_SEARCH) {
					candidateMocapSequences = getAllMocapSequences(origNormActionMgmt);
				}
				if (sType == searchType.SUBSEQUENCE_SEARCH) {
					candidateMocapSequences = getAllMocapSequences(origSeqMgmt);
				}

			} else {
				//choice of objects corresponding to the previous-phase candidates is made
				if (sType == searchType.ACTION_SEARCH) {
					// Maps each Phase II locator to its normalized action object; a locator with
					// no object gives a null entry.
					candidateMocapSequences = getCandidateMocapSequences(currentPhaseResults, origNormActionMgmt);
				}
				if (sType == searchType.SUBSEQUENCE_SEARCH) {
					candidateMocapSequences = getCandidateMocapSequences(currentPhaseResults, origSeqMgmt);
				}
				
			}

			
			// Recording now goes to the Phase III entry, which gives the final ranking for action
			// search.
			currentPhaseResult = actionSearchResults.getPhaseResult("Phase III: Mocap + DTW, k=" + kForSearching, true);
			startTime = System.currentTimeMillis();

			if (sType == searchType.ACTION_SEARCH) {
				// The query is the normalized action object of the locator, compared by
				// pose-coordinate DTW.
				RankingQueryOperation postprocessingOp = new KNNQueryOperation(
						origNormActionMgmt.getObjectByLocator(locator),
						kForSearching, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
				
				// Same refinement as Phase II, now on pose data; the returned locators exclude the
				// query and become the final result.
				currentPhaseResults = refineCandidates(locator
						, origNormActionMgmt.getObjectByLocator(locator)
						, new IteratorToAbstractObjectIterator<SequenceMocapPoseCoordsL2DTW>(candidateMocapSequences.iterator()), new IteratorToAbstractObjectIterator<SequenceMocapPoseCoordsL2DTW>(candidateMocapSequences.iterator()), postprocessingOp, Integer.MAX_VALUE, false, phasesSettings.get(searchPhase.REFINE).getDatasetMgmt());
				
			}
			
			if (sType == searchType.SUBSEQUENCE_SEARCH) {
				// Uses the query action as the pattern and searches segments of the candidate
				// sequences; the operation is stored for the metrics computed after the loop.
				KNNQueryOperation op = SubseqSearchSequentialDTW.findSubsequecesByMoCap(origNormActionMgmt.getObjectByLocator(locator), requiredResultSize, candidateMocapSequences, segmentSize, segmentShiftRatio, origSeqMgmt, gtMgmt, sequenceConvertors, originalFpsRate, reducedFpsRate);
				finalStageOps.add(op);
				// Ties are not added, so the result holds only the ranked answer locators.
				currentPhaseResults = extractResultIdsFromOp(op, false);
			}

			// Phase III time is measured from its own start, not from the start of the query.
			currentPhaseResult.addResult(locator, requiredResultSize, currentPhaseResults, System.currentTimeMillis() - startTime);
			
			log.append("Query locator: " + locator + ", required result size " + requiredResultSize + ", processing time " + (System.currentTimeMillis() - startTime) + "\n");

			System.out.println("  finished, processing time " + (System.currentTimeMillis() - startTimeQuery));
		}
		
		// Action search writes the per-phase statistics to the log and the ranked results to files
		// sharing the experiment prefix.
		if (sType == searchType.ACTION_SEARCH) {
			log.append(actionSearchResults.printSearchStatistics() + "\n");
			actionSearchResults.writeResultsToFile(experimentFilepathWithoutDotEnd);
		}

		if (sType == searchType.SUBSEQUENCE_SEARCH) {
			log.append(actionSearchResults.printSearchStatistics() + "\n");
			
			// Builds ground truth as parent sequence id, then category id, then a BitSet of frames
			// covered by that category's actions.
			sequencesGT = new HashMap<>();
			for (Set<String> actions : gtMgmt.getSequenceActionsMap().values()) {
				for (String action : actions) {
					// Sets bits from offset inclusive to offset plus length exclusive; for
					// example, offset 100 and length 50 set frames 100 to 149, and overlapping
					// actions of one category merge into one bitset.
					sequencesGT.computeIfAbsent(ObjectMgmt.parseObjectParentSequenceId(action), seqId -> new HashMap<>()).computeIfAbsent(ObjectMgmt.parseObjectCategoryId(action), categoryId -> new BitSet())
							.set(ObjectMgmt.parseObjectOffset(action), ObjectMgmt.parseObjectOffset(action) + ObjectMgmt.parseObjectLength(action));
				}
			}
			AnnotationMetrics.printStatistics(sequencesGT, finalStageOps, maxK);
		}

		// The buffered log is written once, after all queries, and the averaged counters follow
		// it.
		logWriter.write(log.toString());
		
		// Averages per query divide by the fixed 129, not by the number of locators read.
		float averageNumberOfDistinctQWs = Float.valueOf(StatisticCounter.getStatistics("cummulated number of distinct query words").get()) / 129;
		// Both averages here divide by the distinct query word count; as float division, a zero
		// count yields NaN or infinity instead of throwing.
		float averageExpandedPlSize = Float.valueOf(StatisticCounter.getStatistics("cummulated size of expanded PLs").get()) / StatisticCounter.getStatistics("cummulated number of distinct query words").get();
		float averageNumberOfQWMatches = Float.valueOf(StatisticCounter.getStatistics("cummulated number of query word matches").get()) / StatisticCounter.getStatistics("cummulated number of distinct query words").get();
		float averageTimeSpentOnFinerDistances = Float.valueOf(StatisticCounter.getStatistics("cummulated finerDist computation time").get()) / 129;
		float averageFindMatchesTime = Float.valueOf(StatisticCounter.getStatistics("cummulated findMatches time").get()) / 129;
		float averageSortMatchesTime = Float.valueOf(StatisticCounter.getStatistics("cummulated sortMatches computation time").get()) / 129;
		float averageId2mwTranslationTime = Float.valueOf(StatisticCounter.getStatistics("cummulated id2mw translation time").get()) / 129;
		float averageConstructPLTime = Float.valueOf(StatisticCounter.getStatistics("cummulated constructPL time").get()) / 129;
		float averageMergePLTime = Float.valueOf(StatisticCounter.getStatistics("cummulated mergePL time").get()) / 129;

		float averageSeqCosineTime1 = Float.valueOf(StatisticCounter.getStatistics("Cosine-findBestMatchScore").get()) / 129;
		
		logWriter.write("Average number of distinct query words:\t" + averageNumberOfDistinctQWs + "\n");
		logWriter.write("Average number of query word matches:\t" + averageNumberOfQWMatches + "\n");

		logWriter.write("Average size of expanded PL:\t" + averageExpandedPlSize + "\n");
		logWriter.write("Average findMatches time:\t" + averageFindMatchesTime + "\n");
		logWriter.write("Average sim computation time:\t" + averageTimeSpentOnFinerDistances + "\n");
		logWriter.write("Average id2mw translation time:\t" + averageId2mwTranslationTime + "\n");
		logWriter.write("Average sortMatches time:\t" + averageSortMatchesTime + "\n");
		logWriter.write("Average construct PL+ time:\t" + averageConstructPLTime + "\n");
		logWriter.write("Average merge PL+ time:\t" + averageMergePLTime + "\n");
		logWriter.write("Average time for computing bestMatchScore in sequential Cosine:\t" + averageSeqCosineTime1 + "\n");

		// Long divided by int truncates; for example, a total of 1000 gives 7.
		logWriter.write("Average maxDist in DTW result:\t" + (StatisticCounter.getStatistics("DTW-maxDist").get()/129) + "\n");
		// Counts queries whose kept answers all had distance zero or were empty, since the maximum
		// then stays at its start value of zero.
		logWriter.write("Count of queries with DTWmaxDist=0:\t" + (StatisticCounter.getStatistics("DTW-maxDist0").get()) + "\n");

		// Closing flushes everything written; if an earlier step throws, the writer is left open.
		logWriter.close();

	}
	
	
	/**
	 * Evaluates the query operation over the candidates and returns the locators of the answer objects (excluding the query itself)
	 * @param queryLocator
	 * @param queryMWobject
	 * @param dataIterator
	 * @param dataIterator2 iterator over the same candidates, used when all ties are included
	 * @param queryOp
	 * @param upperBoundDist only objects with distance smaller than this threshold are returned
	 * @param includeAllTies whether to take all tied objects (true) or just those that are not further than the kth element (false)
	 * @param datasetMgmt
	 * @return
	 */
	public static ArrayList<String> refineCandidates(String queryLocator, LocalAbstractObject queryMWobject, AbstractObjectIterator dataIterator, AbstractObjectIterator dataIterator2, RankingQueryOperation queryOp, float upperBoundDist, boolean includeAllTies, MwDatasetMgmtOld datasetMgmt) {
		// Fills the operation's answer by reading the first iterator over all candidates.
		queryOp.evaluate(dataIterator);
		
		Iterator<RankedAbstractObject> answerIt = queryOp.getAnswer();
		if (includeAllTies) {
			// Reruns the search as a range query whose radius is the KNN answer distance, so every
			// object tied with the last answer is returned too.
			RangeQueryOperation rangeOp = new RangeQueryOperation(queryMWobject, queryOp.getAnswerDistance(), AnswerType.ORIGINAL_OBJECTS);
			rangeOp.evaluate(dataIterator2);
			answerIt = rangeOp.getAnswer();
		}
		
		ArrayList<String> candidates = new ArrayList<>();
		float maxResultDistance = 0;
		// Keeps answers strictly below upperBoundDist and drops any object whose locator equals
		// the query's, keeping the answer order.
		while (answerIt.hasNext()) {
			RankedAbstractObject o = answerIt.next();
			if (o.getDistance() < upperBoundDist && !o.getObject().getLocatorURI().equals(queryLocator)) {
				candidates.add(o.getObject().getLocatorURI());
				maxResultDistance = Float.max(maxResultDistance, o.getDistance());
			}
		}
		
		// The maximum is cast to long, so a largest distance of 3.7 adds 3; an empty result adds 0
		// and is counted as a zero-distance query.
		StatisticCounter.getStatistics("DTW-maxDist").add((long)maxResultDistance);
		if (maxResultDistance == 0) {
			StatisticCounter.getStatistics("DTW-maxDist0").add();
		}
		return candidates;
	}
	
	
	/**
	 * Computes distances from the query to all candidate sequences and returns the locators of the k nearest ones (excluding the query itself)
	 * @param queryMWobject
	 * @param k
	 * @param candidateSequences
	 * @param datasetMgmt
	 * @return
	 */
	public static ArrayList<String> refineCandidatesManual(SequenceMotionWords<ObjectMotionWord> queryMWobject, int k, Collection<SequenceMotionWords<ObjectMotionWord>> candidateSequences, MwDatasetMgmtOld datasetMgmt) {
		// The collection holds at most k objects, so its threshold distance decides which later
		// candidates can still get in.
		RankedSortedCollectionDistHashcode queryResult = new RankedSortedCollectionDistHashcode();
		queryResult.setMaximalCapacity(k);
		// Each candidate costs one full distance computation; the query itself is skipped by
		// locator, so it never takes one of the k places.
		for (SequenceMotionWords candidateObject : candidateSequences) {
			float distance = queryMWobject.getDistance(candidateObject);
			
			if (distance < queryResult.getThresholdDistance() && !candidateObject.getLocatorURI().equals(queryMWobject.getLocatorURI())) {
				queryResult.add(new RankedAbstractObject(candidateObject, distance));
			}
			
		}
		
		ArrayList<String> candidates = new ArrayList<>();
		float maxResultDistance = 0;
		// Reads the locators in the collection's iteration order and tracks the largest kept
		// distance for the global counters.
		for (Iterator<RankedAbstractObject> queryResultIt = queryResult.iterator(); queryResultIt.hasNext(); ) {
			RankedAbstractObject o = queryResultIt.next();
			candidates.add(o.getObject().getLocatorURI());
			maxResultDistance = Float.max(maxResultDistance, o.getDistance());
		}
		
		StatisticCounter.getStatistics("DTW-maxDist").add((long)maxResultDistance);
		if (maxResultDistance == 0) {
			StatisticCounter.getStatistics("DTW-maxDist0").add();
		}
		return candidates;
	}
	
	
	/**
	 * Retrieves the mocap (sub)sequences referenced by the given locators from their parent sequences
	 * @param locators
	 * @param origDocMgmt
	 * @return
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getCandidateMocapSequences(ArrayList<String> locators, SequenceMocapMgmt origDocMgmt) {
		// Locators carry the parent sequence id, offset and length; each one becomes a sequence
		// rebuilt from the parent's frames.
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		for (String locator : locators) {
			String wholeSequenceId = ObjectMgmt.parseObjectParentSequenceId(locator);
			SequenceMocapPoseCoordsL2DTW wholeSequence = (SequenceMocapPoseCoordsL2DTW) origDocMgmt.getSequence(wholeSequenceId);
			
			int queryOffset = ObjectMgmt.parseObjectOffset(locator);
			int queryLength = ObjectMgmt.parseObjectLength(locator);
			//zero offset and length denote the whole sequence
			if (queryOffset == 0 && queryLength == 0) {
				wholeSequence.setObjectKey(new AbstractObjectKey(wholeSequenceId + "_0_0_0"));
				rtv.add(wholeSequence);
				continue;
			}
			
			// The end is clamped to the frame count; for example, offset 100, length 50 and 120
			// frames take frames 100 to 119.
			SequenceMocapPoseCoordsL2DTW subSequence = new SequenceMocapPoseCoordsL2DTW(wholeSequence.getSubsequenceData(queryOffset, Math.min((queryOffset+queryLength), wholeSequence.getObjectCount())));
			// The key keeps the requested length, not the clamped one, so the locator matches the
			// one in the result list.
			subSequence.setObjectKey(new AbstractObjectKey(wholeSequenceId + "_0_" + queryOffset + "_" + queryLength));
			rtv.add(subSequence);
		}
		return rtv;
	}


	/**
	 * Returns all mocap sequences of the manager, each keyed as a whole sequence
	 * @param origDocMgmt
	 * @return
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getAllMocapSequences(SequenceMocapMgmt origDocMgmt) {
		// Each sequence of the manager is re-keyed in place with the "_0_0_0" suffix, marking it
		// as a whole sequence.
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		for (SequenceMocap seq : origDocMgmt.getSequences()) {
			SequenceMocapPoseCoordsL2DTW wholeSequence = (SequenceMocapPoseCoordsL2DTW) seq;
			wholeSequence.setObjectKey(new AbstractObjectKey(seq.getOriginalSequenceLocator() + "_0_0_0"));
			rtv.add(wholeSequence);
		}
		return rtv;
	}
	
	/**
	 * Looks up each locator in the object manager and casts the object; a locator with no object
	 * gives a null entry.
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getCandidateMocapSequences(ArrayList<String> locators, ObjectMgmt origDocMgmt) {
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		for (String locator : locators) {
			rtv.add((SequenceMocapPoseCoordsL2DTW) origDocMgmt.getObjectByLocator(locator));
		}
		return rtv;
	}


	/**
	 * Returns all objects of the manager as mocap sequences
	 * @param origDocMgmt
	 * @return
	 */
	private static ArrayList<SequenceMocapPoseCoordsL2DTW> getAllMocapSequences(ObjectMgmt origDocMgmt) {
		// Every stored object must be a SequenceMocapPoseCoordsL2DTW, or the cast throws
		// ClassCastException.
		ArrayList<SequenceMocapPoseCoordsL2DTW> rtv = new ArrayList<>();
		for (LocalAbstractObject lao : origDocMgmt.getObjects()) {
			rtv.add((SequenceMocapPoseCoordsL2DTW) lao);
		}
		return rtv;
	}



	/**
	 * Collects answer locators in ranked order; when ties are requested, appends the other objects
	 * at the largest distance, taken from a clone of the answer collection.
	 */
	private static ArrayList<String> extractResultIdsFromOp(KNNQueryOperation op, boolean includeAllTies) throws CloneNotSupportedException {
		ArrayList<String> result = new ArrayList<>();
		Iterator<RankedAbstractObject> answerIt = op.getAnswer();
		while (answerIt.hasNext()) {
			result.add(answerIt.next().getObject().getLocatorURI());
		}
		if (includeAllTies) {
			// The cast requires the operation to have been built with an
			// OverlappingAnnotationRemovalCollection.
			OverlappingAnnotationRemovalCollection opAnswerCollection = (OverlappingAnnotationRemovalCollection) op.getAnswerCollectionClone();
			for(Iterator<String> tiesIt = opAnswerCollection.getLocatorsOfOtherMaxDistObjects().iterator(); tiesIt.hasNext(); ) { 
					result.add(tiesIt.next());
			}
		}
		return result;
	}


	
	/**
	 * Reads one id per line into a set, so duplicate lines collapse and the file order is lost.
	 */
	private static Set<String> loadObjectIds(String idsFilename) throws FileNotFoundException, IOException {
		HashSet<String> result = new HashSet<>();
		BufferedReader br = new BufferedReader(new FileReader(idsFilename));
		while(br.ready()) {
			result.add(br.readLine());
		}
		br.close();
		return result;
	}

}
