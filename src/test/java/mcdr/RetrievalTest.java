/*
 * Checks retrieval over motion words: the statistics, shift and episode tools run on small files
 * at fixed paths, while the inverted document index, word vectors, phase results and query
 * reduction are checked against hand-computed numbers. document keeps a dictionary and an index in
 * step, adding each word of a sequence to the dictionary before indexing the sequence under a
 * numeric id.
 */
package mcdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MWDictionary;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MultiPhaseSearchResult;
import mcdr.retrieval.SinglePhaseSearchResult;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.test.EpisodeRetrieval;
import mcdr.test.MWSequenceStatistics;
import mcdr.test.ShiftExperiments;
import mcdr.test.utils.BagDistanceMeasure;
import mcdr.test.utils.MWDocumentIndex;
import mcdr.test.utils.MWDocumentIndex.CosineNormalizationType;
import mcdr.test.utils.MWDocumentIndex.ScoresForPlMerging;
import mcdr.test.utils.MWVector;
import mcdr.test.utils.MwDatasetMgmtOld;

import messif.objects.impl.ObjectString;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.statistics.StatisticCounter;

public class RetrievalTest {
    static final String MOTION_WORDS = "y:/datasets/mocap/hdm05/motion_words/";

    @Test
    public void mwSequenceStatisticsPrintsWordCountsOfEachSequence() throws Exception {
        TestFiles.write(MotionWordsTest.HARD_ACTIONS, "1_1_0_80\n1;1;2\n2_1_0_80\n1;3;3;3\n3_2_0_80\n4;5\n");
        String output = TestFiles.capture(() -> MWSequenceStatistics.main(new String[0]));
        assertTrue(output.contains("locator\tMW_count\tdistinct_MW_count\n"));
        // A row is locator, total words and distinct words, each followed by a tab: 1;3;3;3 gives
        // 4 and 2.
        assertTrue(output.contains("1_1_0_80\t3\t2\t\n") && output.contains("2_1_0_80\t4\t2\t\n") && output.contains("3_2_0_80\t2\t2\t\n"));
    }

    @Test
    public void shiftExperimentsComparesShiftedQueriesAndFindsExactMatches() throws Exception {
        String noShift = "1_1_0_80\n1;2;3\n2_2_0_80\n7;8;9\n";
        TestFiles.write(MotionWordsTest.HARD_ACTIONS, noShift);
        StringBuilder variousShifts = new StringBuilder();
        for (int shift : new int[] {0, 2, 4, 8, 12}) {
            // Only the shift-2 copy differs: word 3 of the first sequence becomes 4, so it shares
            // 2 of its 3 words while the second shares all 3.
            String shifted = shift == 2 ? "1_1_0_80\n1;2;4\n2_2_0_80\n7;8;9\n" : noShift;
            if (shift > 0) {
                TestFiles.write(MOTION_WORDS + "hdm05-annotations_specific-segment80_shift16_initialshift" + shift + "-coords_normPOS-fps12-quantized-kmedoids350.data", shifted);
            }
            // The combined file repeats the sequences of every shift, tagging locators with the
            // shift, e.g. 1_1_0_80_is2.
            variousShifts.append(shifted.replace("_80\n", "_80_is" + shift + "\n"));
        }
        TestFiles.write(MOTION_WORDS + "hdm05-annotations_specific-segment80_shift16_differentInitialShifts-coords_normPOS-fps12-quantized-kmedoids350.data", variousShifts.toString());
        String output = TestFiles.capture(() -> ShiftExperiments.main(new String[0]));
        // Averaging over the two sequences gives (2/3 + 1) / 2 for shift 2 and 1.0 where nothing
        // changed.
        assertTrue(output.contains("No-shift query vs. 2-shift query: ratio of common MWs = " + (2f / 3 + 1) / 2 + "\n"));
        assertTrue(output.contains("No-shift query vs. 4-shift query: ratio of common MWs = 1.0\n"));
        assertTrue(output.contains("No-shift query vs. all shifted queries: ratio of common MWs = " + (2f / 3 + 1) / 2 + "\n"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: exactly two.
        assertEquals(2, output.split("Average exact match success: 1.0\n", -1).length - 1);
        assertTrue(output.contains("Shift2: EM found in 100.0 % of queries"));
    }

    @Test
    public void episodeRetrievalWritesTheResultsOfBothPhases() throws Exception {
        TestFiles.write(MotionWordsTest.SEQUENCES + "hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data",
                "11_0_0_0\n1;1;2\n12_0_0_0\n1;2;2\n13_0_0_0\n5;6;6\n14_0_0_0\n5;5;6\n15_0_0_0\n9;9\n");
        TestFiles.write(MotionWordsTest.SEQUENCES + "hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350.data",
                "11_0_0_0\n1,1,1,1,1;2,2,2,2,2\n12_0_0_0\n1,1,1,1,1;2,2,3,3,3\n13_0_0_0\n5,5,5,5,5\n14_0_0_0\n5,5,5,6,6\n15_0_0_0\n9,9,9,9,9\n");
        TestFiles.write(MotionWordsTest.SCENARIO_GT, "11_1\n12_1\n13_2\n14_2\n15_3\n");
        // The tool's result files are read back under this fixed base name with .res and .txt
        // appended.
        String experiment = "C:\\Users\\researcher\\Desktop\\Research\\MotionResearch\\experiments\\episodes\\hdm\\"
                + "hMW350IndexedCosineJaccardNorm-QueryReduction1.0-PLexpansion-moMW5x350-1in5-Cosine-QueryReduction1-bothSides_fFactor3.0_IDF_withStatistics";
        String output = TestFiles.capture(() -> EpisodeRetrieval.main(new String[0]));
        // Sequence 15, the only one in scenario 3, is reported as skipped.
        assertTrue(output.contains("Skipping 15 ("));
        String results = TestFiles.read(experiment + ".res");
        String phaseTwo = results.substring(results.indexOf("Phase II: MWs + DTW, k=K*\n"));
        // In phase II each remaining query's line holds just its scenario partner, 11 with 12 and
        // 13 with 14.
        for (String line : new String[] {"11_1_0_0: 12_1_0_0\n", "12_1_0_0: 11_1_0_0\n", "13_2_0_0: 14_2_0_0\n", "14_2_0_0: 13_2_0_0\n"}) {
            assertTrue(results.startsWith("Phase I: Cosine seq scan, top 3.0.K* candidates\n") && phaseTwo.contains(line));
        }
        assertTrue(TestFiles.read(experiment + ".txt").contains("Phase II: MWs + DTW, k=K*: 4 queries, average precision 1.0"));
    }

    /**
     * Words go into the shared dictionary before the document is indexed under docId, with locator
     * d<docId>_1_0_0.
     */
    static SequenceMotionWordsDTW document(MWDictionary dict, MWDocumentIndex index, int docId, String dataLine) {
        SequenceMotionWordsDTW rtv = MotionWordsTest.hardSequence("d" + docId + "_1_0_0", dataLine);
        rtv.getObjects().forEach(dict::addMW);
        index.indexMWDocument(rtv, docId);
        return rtv;
    }

    @Test
    public void idfIsThePlainLogRatio() {
        // computeIdf(8, 2) is the natural log of 8 / 2, with no smoothing.
        assertEquals(Math.log(4), new MWDocumentIndex(new MWDictionary()).computeIdf(8, 2), 1e-6);
    }

    @Test
    public void mergedPostingListsScoreEachDocumentByItsBestMatchingWord() {
        MWDictionary dict = new MWDictionary();
        MWDocumentIndex index = new MWDocumentIndex(dict);
        document(dict, index, 0, "1;2");
        document(dict, index, 1, "2");
        document(dict, index, 2, "3");
        ObjectMotionWord word = new ObjectMotionWord("2");
        // Each match pairs a dictionary index with a distance: index 1, word 2, found in documents
        // 0 and 1, at 0, and index 0, word 1, only in document 0, at 0.5.
        List<Map.Entry<Integer, Float>> matches = Arrays.asList(Map.entry(1, 0f), Map.entry(0, 0.5f));
        HashMap<Integer, Float> idfs = new HashMap<>(Map.of(0, 2f, 1, 1f));
        // IDF_MAX keeps per document the largest idf of its matched words: document 0 gets max(2,
        // 1) = 2, document 1 gets 1, and document 2 never appears.
        assertEquals(Map.of(0, 2f, 1, 1f), index.getMergedPostingLists(word, matches, ScoresForPlMerging.IDF_MAX, Integer.MAX_VALUE, idfs));
        // Without an idf map each matched word counts 1.
        assertEquals(Map.of(0, 1f, 1, 1f), index.getMergedPostingLists(word, matches, ScoresForPlMerging.IDF_MAX, Integer.MAX_VALUE, null));
        // MW_SIMILARITY_MAX keeps the best 1 - distance: document 0 sees 0.5 through word 1 and 1
        // through word 2.
        assertEquals(Map.of(0, 1f, 1, 1f), index.getMergedPostingLists(word, Arrays.asList(Map.entry(0, 0.5f), Map.entry(1, 0f)), ScoresForPlMerging.MW_SIMILARITY_MAX, Integer.MAX_VALUE, null));
        // A limit of 1 uses only the first match in the list, word 1 at 0.5, so document 1 drops
        // out.
        assertEquals(Map.of(0, 0.5f), index.getMergedPostingLists(word, Arrays.asList(Map.entry(0, 0.5f), Map.entry(1, 0f)), ScoresForPlMerging.MW_SIMILARITY_MAX, 1, null));
    }

    static List<String> locators(RankedSortedCollection answer) {
        List<String> rtv = new java.util.ArrayList<>();
        for (RankedAbstractObject o : answer) {
            rtv.add(((ObjectString) o.getObject()).getStringData() + "@" + o.getDistance());
        }
        return rtv;
    }

    @Test
    public void candidateDocumentsAreNormalisedAndLeaveTheQueryOut() {
        MWDictionary dict = new MWDictionary();
        MWDocumentIndex index = new MWDocumentIndex(dict);
        HashMap<String, SequenceMotionWords<ObjectMotionWord>> bags = new HashMap<>();
        bags.put("x", document(dict, index, 1, "1;2;3"));
        bags.put("y", document(dict, index, 2, "3"));
        HashMap<Integer, String> docIdLocatorMap = new HashMap<>(Map.of(0, "q", 1, "x", 2, "y"));
        Map<ObjectMotionWord, Integer> queryWords = Map.of(new ObjectMotionWord("1"), 1, new ObjectMotionWord("2"), 1);
        Map<ObjectMotionWord, TreeMap<Integer, Float>> merged = Map.of(
                new ObjectMotionWord("1"), new TreeMap<>(Map.of(0, 1f, 1, 1f)),
                new ObjectMotionWord("2"), new TreeMap<>(Map.of(0, 1f, 1, 0.5f, 2, 1f)));
        // Document 0 is the query q and is left out. x scores 1 for word 1 plus 0.5 for word 2, y
        // 1 for word 2; NONE divides by the two query words: 1 - 1.5 / 2 = 0.25 and 1 - 1 / 2 =
        // 0.5.
        assertEquals(Arrays.asList("x@0.25", "y@0.5"), locators(index.getCandidateDocuments("q", queryWords, merged, docIdLocatorMap, false, true, 3, 5, bags, CosineNormalizationType.NONE)));
        // With the second flag false and 1 instead of 5, only the best document x comes back, its
        // distance left at 0.
        assertEquals(Arrays.asList("x@0.0"), locators(index.getCandidateDocuments("q", queryWords, merged, docIdLocatorMap, false, false, 3, 1, bags, CosineNormalizationType.NONE)));
        // JACCARD divides by the distinct words of query and document together, {1, 2, 3} in both
        // cases: 1 - 1.5 / 3 and 1 - 1 / 3.
        assertEquals(Arrays.asList("x@0.5", "y@" + (1f - 1f / 3)), locators(index.getCandidateDocuments("q", queryWords, merged, docIdLocatorMap, false, true, 3, 5, bags, CosineNormalizationType.JACCARD)));
    }

    @Test
    public void wordVectorsCountWordsAndTakeWeights() {
        MWDictionary dict = new MWDictionary();
        dict.addMW(new ObjectMotionWord("1"));
        dict.addMW(new ObjectMotionWord("2"));
        MWVector vector = new MWVector(dict, MotionWordsTest.hardSequence("s", "1;1;2"));
        // Weighting the clone leaves the original's counts [2, 1] unchanged, as the last assertion
        // checks.
        MWVector weighted = vector.clone();
        weighted.multiplyByWeights(dict, Map.of(new ObjectMotionWord("1"), 0.5f, new ObjectMotionWord("2"), 2f));
        // Counts 2 and 1 give length sqrt(4 + 1).
        assertEquals(Math.sqrt(5), vector.getVectorMagnitude(), 1e-6);
        // Weights multiply per word: 2 * 0.5 = 1 and 1 * 2 = 2.
        assertEquals("[1.0, 2.0]", Arrays.toString(weighted.getVector()));
        assertEquals("[2.0, 1.0]", Arrays.toString(vector.getVector()));
    }

    @Test
    public void phasePrecisionCountsTheQueryCategoryInTheFirstKResults() throws Exception {
        MultiPhaseSearchResult results = new MultiPhaseSearchResult();
        SinglePhaseSearchResult phase = results.getPhaseResult("Phase A", true);
        // Precision counts the first k answers whose category field equals the query's: with k =
        // 2, 2_5 counts and 3_6 does not, and 4_5 lies past k, giving 1/2.
        phase.addResult("1_5_0_0", 2, Arrays.asList("2_5_0_0", "3_6_0_0", "4_5_0_0"), 3);
        phase.addResult("7_8_0_0", 1, Arrays.asList("9_8_0_0"), 4);
        results.getPhaseResult("Phase B", true).addResult("1_5_0_0", 1, Arrays.asList("3_6_0_0"), 1);
        assertEquals(0.75f, phase.getAverageSearchPrecision(), 1e-6);
        // Phase A averages (0.5 + 1) / 2 = 0.75 and adds its times 3 + 4 = 7; phase B's only
        // answer is in the wrong category.
        assertEquals("Phase A: 2 queries, average precision 0.75, time 7 ms\nPhase B: 1 queries, average precision 0.0, time 1 ms\n", results.printSearchStatistics());
        results.writeResultsToFile("phases");
        // The .res file lists phases in creation order, each query with all its answers, beyond k
        // too.
        assertEquals("Phase A\n1_5_0_0: 2_5_0_0 3_6_0_0 4_5_0_0\n7_8_0_0: 9_8_0_0\nPhase B\n1_5_0_0: 3_6_0_0\n", TestFiles.read("phases.res"));
    }

    @Test
    public void queryWordsReducedToTheHighestIdfs() {
        MwDatasetMgmtOld datasetMgmt = new MwDatasetMgmtOld(new MWDictionary(), new MatchingMWIndexHard(), BagDistanceMeasure.COSINE, false, true);
        datasetMgmt.loadData(new IteratorToAbstractObjectIterator<>(Arrays.asList(
                MotionWordsTest.hardSequence("d1_1_0_0", "1;2;3;4"), MotionWordsTest.hardSequence("d2_1_0_0", "1"),
                MotionWordsTest.hardSequence("d3_1_0_0", "1;2"), MotionWordsTest.hardSequence("d4_1_0_0", "1;2;3")).iterator()), null);
        // Counters are found by name and may already hold counts from earlier work, so only the
        // increase is checked.
        StatisticCounter reducedWords = StatisticCounter.getStatistics("cummulated number of reduced distinct query words");
        long before = reducedWords.get();
        List<String> result = datasetMgmt.getTopKDocumentIdsByCosine(MotionWordsTest.hardSequence("q_1_0_0", "1;2;3;4"), 10, true, true, Integer.MAX_VALUE,
                CosineNormalizationType.NONE, ScoresForPlMerging.IDF_MAX, 0.5f, 0f, null);
        assertEquals(2, reducedWords.get() - before);
        assertEquals(new HashSet<>(Arrays.asList("d1_1_0_0", "d4_1_0_0")), new HashSet<>(result));

        SequenceMotionWordsCosine cosine = new SequenceMotionWordsCosine(MotionWordsTest.words("1;2;3;4;4"), null, 0, false, false, true);
        cosine.setWordWeightsMap(datasetMgmt.getIdfMap());
        StatisticCounter rerankWords = StatisticCounter.getStatistics("cummulated number of reduced distinct query words - rerank");
        before = rerankWords.get();
        // With 0.5 and 0 the two rarest distinct words stay, 3 and 4, with both copies of 4.
        assertEquals(MotionWordsTest.words("3;4;4"), cosine.getReducedSMWC(0.5f, 0f).getObjects());
        // With 1 and 0.2 only word 1, present in every document, is dropped.
        assertEquals(MotionWordsTest.words("2;3;4;4"), cosine.getReducedSMWC(1f, 0.2f).getObjects());
        // The rerank counter adds the distinct words each call kept: 2 + 3.
        assertEquals(5, rerankWords.get() - before);
    }
}
