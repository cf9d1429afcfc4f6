/*
 * Benchmarks retrieval of motion-capture pose-coordinate sequences compared by DTW. The entry
 * point runs a sliding-window subsequence search. It loads long sequences into one
 * SimpleDatasetMgmt and short action clips into a second one built with the same representation
 * model. It then reads query locators from the file named by the first argument, looks up each
 * locator among the clips, and searches the sequences for its k nearest subsequences. Each answer
 * is copied into a KNNQueryOperation so it can be printed as locator(distance) pairs, and a named
 * StatisticCounter accumulates the time spent per query. A second method runs whole-action kNN
 * search inside a single dataset and compares the average precision with a stored value.
 */
package mcdr.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mcdr.retrieval.MotionRepresentationModel;
import mcdr.retrieval.SimpleDatasetMgmt;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;

import messif.objects.LocalAbstractObject;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.objects.util.StreamGenericAbstractObjectIterator;
import messif.operations.query.KNNQueryOperation;
import messif.statistics.StatisticCounter;

public class DatasetMgmtTester {
	/* -- attributes & constants -- */
	private static final String LOCATOR_REG_EXP = "_|\\.";

	/**
	 * Prepended to every dataset and metadata path below, so moving the data root only needs this
	 * value changed.
	 */
	private static final String shareLocationPrefix = "/share";

	/* -- main testing method -- */
	public static void main(String[] args) throws IOException, Exception {
		// args[0] must be the path to a file with one query locator per line; running with no
		// arguments throws ArrayIndexOutOfBoundsException here.
		testSimpleSubsequenceSearch(args[0]);

	}

	/**
	 * Runs whole-action search for the selected queries and compares the
	 * average precision with the expected value.
	 * 
	 * @throws IOException
	 */
	private static void testSimpleActionSearch() throws IOException {
		////////// temporary parameters ////////////////////////
		String queryData = shareLocationPrefix
				+ "/datasets/mocap/PKU-MMD/meta/original/selectedQueryLocators.txt";
		// The number of nearest answers requested per query; it is also passed to addResult as the
		// query's k.
		int k = 20;
		String testData = shareLocationPrefix
				+ "/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/actions-single-subject-all-POS.data";
		Class dataClass = SequenceMocapPoseCoordsL2DTW.class;
		// The measured average precision must match this value within 0.00001 for the run to print
		// "Test OK".
		Double expectedPrecision = 0.5418606;
		boolean saveResultsToFile = true;
		String storeResultsFilepath = "C:\\Users\\someuser\\Desktop\\Research\\MotionResearch\\experiments\\baselines\\PKU-129_actions_skeleton_DTW.result";
		MotionRepresentationModel model = new MotionRepresentationModel(
				MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON,
				30, 30, 1, 1.0f, 0);
		////////////////////////////////////////////////////////

		// init test data
		// sequences
		StreamGenericAbstractObjectIterator dataIterator = new StreamGenericAbstractObjectIterator(dataClass, testData);
		SimpleDatasetMgmt datasetMgmt = new SimpleDatasetMgmt(model);
		// Loading must finish before getSingleDocument can resolve query locators against this
		// manager.
		datasetMgmt.loadData(dataIterator, null);
		System.out.println(datasetMgmt.printDatasetStatistics());

		// query objects
		List<String> selectedQueryIds = new ArrayList<>();
		FileReader fr = new FileReader(queryData);
		BufferedReader br = new BufferedReader(fr);
		// Reads lines while the reader reports ready. Each line is stored as a locator, so a blank
		// line becomes an empty-string locator.
		while (br.ready()) {
			selectedQueryIds.add(br.readLine());
		}
		br.close();

		// search
		int queryCounter = 1;
		SinglePhaseSearchResult results = new SinglePhaseSearchResult("test");
		// run queries
		for (String queryLocator : selectedQueryIds) {
			System.out.println("Processing query " + (queryCounter++) + "/"
					+ selectedQueryIds.size() + "; start time "
					+ new Date(System.currentTimeMillis()));
			// The query document is taken from datasetMgmt itself, so queries and results come
			// from the same collection.
			RankedSortedCollection answer = datasetMgmt.findNearestDocuments(
					datasetMgmt.getSingleDocument(queryLocator), k, false, null);
			// process result objects
			ArrayList<String> resultObjectIds = new ArrayList<>();
			for (RankedAbstractObject rao : answer) {
				String resultLocator = rao.getObject().getLocatorURI();
				resultObjectIds.add(resultLocator);
			}
			// add result
			results.addResult(queryLocator, k, resultObjectIds, 0L);
		}

		// save results to file
		if (saveResultsToFile) {
			results.writeResultsToFile(storeResultsFilepath);
		}

		StringBuilder str = new StringBuilder();
		System.out.println(results.printSearchStatistics(str));
		System.out.println(str.toString());

		// comparison
		if (Math.abs(results.getAverageSearchPrecision()
				- expectedPrecision) < 0.00001) {
			System.out.println("Test OK");
		} else {
			System.out.println("Search precision is not ok! Expected "
					+ expectedPrecision + ", found "
					+ results.getAverageSearchPrecision());
		}
	}

	/**
	 * Runs sliding-window subsequence search for the query locators listed
	 * in the given file and prints the answers.
	 * 
	 * @param queryLocators path to the file with query locators, one per line
	 * @throws Exception
	 */
	private static void testSimpleSubsequenceSearch(String queryLocators)
			throws Exception {

		//////////////// adjust test parameters////////////////////////
		String queryFile = shareLocationPrefix
				+ "/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/actions-single-subject-all-POS.data";
		String sequenceFile = shareLocationPrefix
				+ "/datasets/mocap/PKU-MMD/skeleton3D/sequences/messif/sequences-single-subject-all-POS.data";
		Class dataClass = SequenceMocapPoseCoordsL2DTW.class;
		int k = 20;
		String gtFile = shareLocationPrefix
				+ "/datasets/mocap/PKU-MMD/meta/original/ground_truth-sequence_actions.txt";
		String origSequenceFile = shareLocationPrefix
				+ "/datasets/mocap/PKU-MMD/skeleton3D/sequences/messif/sequences-single-subject-all-POS.data";
		Class<? extends SequenceMocap<?>> origSeqClass = SequenceMocapPoseCoordsL2DTW.class;
		// a) use same setup for query loading and dataset loading
		MotionRepresentationModel model = new MotionRepresentationModel(
				MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON,
				30, 30, 1, 1.0f, 0);
		////////////////////////////////////////////////////////////

		// init test data
		// sequences
		StreamGenericAbstractObjectIterator dataIterator = new StreamGenericAbstractObjectIterator(dataClass,
				sequenceFile);
		SimpleDatasetMgmt datasetMgmt = new SimpleDatasetMgmt(model);
		datasetMgmt.loadData(dataIterator, null);
		System.out.println(datasetMgmt.printDatasetStatistics());
		// The iterator is closed once loading is done, because the loaded objects now live in
		// datasetMgmt.
		dataIterator.close();

		// query objects
		StreamGenericAbstractObjectIterator queriesIterator = new StreamGenericAbstractObjectIterator(
				dataClass, queryFile);
		// A separate manager built with the same model makes the clips go through the same
		// representation as the searched sequences.
		SimpleDatasetMgmt queryMgmt = new SimpleDatasetMgmt(model);
		queryMgmt.loadData(queriesIterator, null);
		System.out.println(queryMgmt.printDatasetStatistics());
		queriesIterator.close();

		List<String> selectedQueryIds = new ArrayList<>();
		FileReader fr = new FileReader(queryLocators);
		BufferedReader br = new BufferedReader(fr);
		while (br.ready()) {
			selectedQueryIds.add(br.readLine());
		}
		br.close();

		// run search
		StatisticCounter
				.getStatistics("Cummulated query processing time")
				.set(0);
		// The "Cummulated query processing time" counter was reset to zero just above, so after
		// the loop it holds the sum over all queries.
		int queryCounter = 1;
		List<KNNQueryOperation> ops = new ArrayList<>();
		for (String queryLocator : selectedQueryIds) {
			System.out.println("Processing query " + (queryCounter++) + "/"
					+ selectedQueryIds.size() + "; start time "
					+ new Date(System.currentTimeMillis()));
			// The measured span covers the search, copying the answer into op, and storing op, but
			// not the printing.
			long startTime = System.currentTimeMillis();
			RankedSortedCollection answer = datasetMgmt
					.findNearestSubsequencesSlidingWindow(
							queryMgmt
									.getSingleDocument(queryLocator),
							k, null);
			// The query is fetched again so the operation carries the same clip that was searched
			// with.
			KNNQueryOperation op = new KNNQueryOperation(queryMgmt.getSingleDocument(queryLocator), k);			
			for (RankedAbstractObject rao : answer) {
				// addToAnswer takes a LocalAbstractObject, so each ranked object is cast. The
				// operation then computes the distances that writeAnswerToString later prints.
				op.addToAnswer((LocalAbstractObject) rao.getObject());
			}
			
			// ops keeps the finished operations in the same order as the query locators.
			ops.add(op);
			
			StatisticCounter.getStatistics("Cummulated query processing time")
			.add(System.currentTimeMillis() - startTime);

			// Prints a line of the form "Result: <locator>| loc(dist) loc(dist) ".
			System.out.println("Result: " + queryLocator + "| " + writeAnswerToString(op));
			
		}

	}

	/**
	 * Parse object category
	 * 
	 * @param s object locator
	 * @return the second part of the locator split by underscores and dots
	 */
	private static String parseObjectCategoryId(String s) {
		// Returns the second token of the split, so "x_12_y.data" gives "12". A locator with no
		// underscore or dot throws ArrayIndexOutOfBoundsException.
		return s.split(LOCATOR_REG_EXP)[1];
	}

	/**
	 * Writes answer objects as locators with their distances.
	 * 
	 * @param op query operation holding the answer
	 * @return space-separated answer entries
	 */
	private static String writeAnswerToString(KNNQueryOperation op) {
		String result = "";

		// Walks the answer in the order the operation's iterator returns it, which is rank order.
		for (Iterator<RankedAbstractObject> resultIt = op.getAnswer(); resultIt.hasNext();) {
			RankedAbstractObject resultObject = resultIt.next();
			// Every entry, including the last one, ends with a space, so the returned string has a
			// trailing space.
			result += (resultObject.getObject().getLocatorURI() + "(" + resultObject.getDistance() + ") ");
		}

		return result;
	}
}
