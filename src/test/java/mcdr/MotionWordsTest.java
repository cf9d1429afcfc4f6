/*
 * Checks the motion-word code: tools that read quantised word files from fixed paths, the match
 * and distance rules of hard, multi-part and soft-assignment words, DTW, Jaccard and cosine
 * distances over word sequences, reduction, matching indices and ground-truth counts. The word
 * rules live in static fields, so the @After method restores them and a test that changes one
 * cannot leak it into the next.
 */
package mcdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.objects.impl.ObjectMotionWordSoftAssignment;
import mcdr.retrieval.MatchingMWIndex;
import mcdr.retrieval.MatchingMWIndexHard;
import mcdr.retrieval.MatchingMWIndexNMatches;
import mcdr.retrieval.MatchingMWIndexSoftAssignment;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsCosine;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.test.ModifiedDataGenerator;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.RandomQuerySetGenerator;

import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.StreamGenericAbstractObjectIterator;

public class MotionWordsTest {
    /**
     * Fixed dataset paths under which the tests place tool inputs; MocapTest and RetrievalTest
     * reuse them.
     */
    static final String QUANTIZED = "y:/datasets/mocap/hdm05/motion_words/quantized/";
    static final String HARD_ACTIONS = QUANTIZED + "hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-pivots-kmedoids-350.data";
    static final String SEQUENCES = QUANTIZED + "sequences/";
    static final String SCENARIO_GT = "y:/datasets/mocap/hdm05/meta/ground_truth-sequence_scenarios.txt";

    @After
    public void resetWordSettings() {
        // Defaults: one agreeing part is enough, every part may be compared, soft distance is
        // binary and its factor is 1.
        ObjectMotionWordNMatches.nMatches = 1;
        ObjectMotionWordNMatches.maxPartsToMatch = Integer.MAX_VALUE;
        ObjectMotionWordSoftAssignment.useNonBinaryDistance = false;
        ObjectMotionWordSoftAssignment.distanceReductionFactor = 1f;
    }

    /**
     * One hard word per semicolon field, so 1;2;3 gives three words.
     */
    static List<ObjectMotionWord> words(String dataLine) {
        List<ObjectMotionWord> rtv = new ArrayList<>();
        for (String word : dataLine.split(";")) {
            rtv.add(new ObjectMotionWord(word));
        }
        return rtv;
    }

    static SequenceMotionWordsDTW hardSequence(String locator, String dataLine) {
        SequenceMotionWordsDTW rtv = new SequenceMotionWordsDTW(words(dataLine));
        rtv.setObjectKey(new AbstractObjectKey(locator));
        return rtv;
    }

    @Test
    public void testPrintsTheFirstOverlaySequenceAndItsReducedForm() throws Exception {
        TestFiles.write(QUANTIZED + "hdm05-annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-pivots-kmedoids-350.data",
                "1_2_0_80\n1,2,3,4,5;6,7,8,9,10;11,12,13,14,15\n2_3_0_80\n1,1,1,1,1\n");
        String output = TestFiles.capture(() -> mcdr.test.utils.Test.main(new String[0]));
        // Only the first sequence is printed, then its reduced form, which keeps the first and
        // third of its three words.
        assertEquals("1_2_0_80: 1,2,3,4,5;6,7,8,9,10;11,12,13,14,15\n1_2_0_80: 1,2,3,4,5;11,12,13,14,15\n", output);
    }

    @Test
    public void randomQuerySetGeneratorWritesTheLocatorsShuffled() throws Exception {
        TestFiles.write(HARD_ACTIONS, "1_2_0_80\n1;2\n2_2_0_80\n3\n3_4_0_80\n5;5\n");
        RandomQuerySetGenerator.main(new String[0]);
        String[] lines = TestFiles.read(QUANTIZED + "hdm05-randomQueryLocators-100.data").split("\n");
        // Order is not checked, only that the three locators each appear once.
        assertEquals(new HashSet<>(Arrays.asList("1_2_0_80", "2_2_0_80", "3_4_0_80")), new HashSet<>(Arrays.asList(lines)));
        assertEquals(3, lines.length);
    }

    @Test
    public void modifiedDataGeneratorWritesEachListedSequenceWithFivePermutedCopies() throws Exception {
        TestFiles.write(SEQUENCES + "hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350.data",
                "7_0_0_0\n0,0,0,0,0;1,1,1,1,1;2,2,2,2,2;3,3,3,3,3;4,4,4,4,4;5,5,5,5,5;6,6,6,6,6;7,7,7,7,7;8,8,8,8,8;9,9,9,9,9\n8_0_0_0\n1,2,3,4,5\n");
        TestFiles.write(SCENARIO_GT, "7_1\n");
        TestFiles.write(SEQUENCES + "modifiedSequences/.keep", "");
        ModifiedDataGenerator.main(new String[0]);

        StreamGenericAbstractObjectIterator<SequenceMotionWordsNMatchesDTW> boosted = new StreamGenericAbstractObjectIterator<>(SequenceMotionWordsNMatchesDTW.class,
                SEQUENCES + "modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350-boost5times.data");
        HashMap<String, String> sequences = new HashMap<>();
        while (boosted.hasNext()) {
            SequenceMotionWordsNMatchesDTW seq = boosted.next();
            sequences.put(seq.getLocatorURI(), seq.toString());
        }
        assertEquals(6, sequences.size());
        // perm1 cuts the ten words into pairs and reverses the order of the pairs, keeping each
        // pair intact: 0,1 … 8,9 become 8,9 … 0,1.
        assertEquals("perm1-7_0_0_0: 8,8,8,8,8;9,9,9,9,9;6,6,6,6,6;7,7,7,7,7;4,4,4,4,4;5,5,5,5,5;2,2,2,2,2;3,3,3,3,3;0,0,0,0,0;1,1,1,1,1",
                sequences.get("perm1-7_0_0_0"));
        String respectOrdering = TestFiles.read(SEQUENCES + "modifiedSequences/ground_truth-sequence_scenarios-boost5times-respectOrdering.txt");
        String ignoreOrdering = TestFiles.read(SEQUENCES + "modifiedSequences/ground_truth-sequence_scenarios-boost5times-ignoreOrdering.txt");
        // In the order-respecting file a permuted copy gets scenario 1-perm2, apart from the
        // original's 1; ignoring order it keeps scenario 1, six lines in all.
        assertTrue(respectOrdering.startsWith("7_1\n") && respectOrdering.contains("perm2-7_1-perm2\n"));
        assertTrue(ignoreOrdering.contains("perm2-7_1\n"));
        assertEquals(6, ignoreOrdering.split("\n").length);
    }

    @Test
    public void overlayWordsMatchOnEnoughAgreeingLeadingParts() {
        ObjectMotionWordNMatches.nMatches = 2;
        ObjectMotionWordNMatches.maxPartsToMatch = 3;
        ObjectMotionWordNMatches word = new ObjectMotionWordNMatches("1,2,3,4,5");
        ObjectMotionWordNMatches twoAgree = new ObjectMotionWordNMatches("1,2,9,0,0");
        ObjectMotionWordNMatches oneAgreesInFront = new ObjectMotionWordNMatches("1,9,9,4,5");
        // Only the first three parts are compared: twoAgree matches 1 and 2, reaching nMatches 2,
        // while 1,9,9,4,5 agrees in just the first, its 4 and 5 lying past the cap.
        assertTrue(word.match(twoAgree));
        assertFalse(word.match(oneAgreesInFront));
        // Distance is the share of compared parts that differ: 1 of 3, then 2 of 3.
        assertEquals(1 / 3f, word.getDistance(twoAgree), 1e-6);
        assertEquals(2 / 3f, word.getDistance(oneAgreesInFront), 1e-6);
    }

    @Test
    public void softWordsMatchOnASharedIdAndMeasureItsRanks() {
        ObjectMotionWordSoftAssignment word = new ObjectMotionWordSoftAssignment("1,2,3");
        ObjectMotionWordSoftAssignment sharing = new ObjectMotionWordSoftAssignment("7,3,1");
        ObjectMotionWordSoftAssignment other = new ObjectMotionWordSoftAssignment("4,5,6");
        assertTrue(word.match(sharing));
        assertFalse(word.match(other));
        // With the binary default any shared id gives 0.
        assertEquals(0f, word.getDistance(sharing), 0f);
        ObjectMotionWordSoftAssignment.useNonBinaryDistance = true;
        ObjectMotionWordSoftAssignment.distanceReductionFactor = 0.5f;
        // Here the shared id 1 sits at rank 0 in word and rank 2 in sharing, over lengths 3 + 3:
        // 0.5 * (0 + 2) / 6.
        assertEquals(0.5f * 2 / 6, word.getDistance(sharing), 1e-6);
        // No shared id means full distance 1, not scaled by the factor.
        assertEquals(1f, word.getDistance(other), 0f);

        sharing.reduceNumberOfElements(2);
        assertEquals("7,3", sharing.toString());
        // Cut to 7,3, only id 3 is shared, at ranks 2 and 1, over lengths 3 + 2: 0.5 * 3 / 5.
        assertEquals(0.5f * 3 / 5, word.getDistance(sharing), 1e-6);
        sharing.reduceNumberOfElements(1);
        // Cut to 7 alone, nothing is shared.
        assertFalse(word.match(sharing));
    }

    @Test
    public void dtwOfHardWordSequencesIsNormalisedByThePath() {
        SequenceMotionWordsDTW query = hardSequence("q", "1;2;3");
        // The repeated 2 aligns with the query's 2 at no cost.
        assertEquals(0f, query.getDistance(hardSequence("a", "1;2;2;3")), 0f);
        // Only the 2 against 5 cell costs 1, and dividing by the three cells of the path gives
        // 1/3.
        assertEquals(1 / 3f, query.getDistance(hardSequence("b", "1;5;3")), 1e-6);
    }

    @Test
    public void jaccardCountsMatchedWordsFromBothSides() {
        SequenceMotionWordsJaccard query = new SequenceMotionWordsJaccard(words("1;2"), null, 0, false, false, false);
        SequenceMotionWordsJaccard data = new SequenceMotionWordsJaccard(words("1;3;3"), null, 0, false, false, false);
        // Each distinct word weighs 1 and word 1 matches on both sides: 1 - (1 + 1) / (2 + 2) =
        // 0.5.
        assertEquals(0.5f, query.getDistance(data), 1e-6);

        HashMap<ObjectMotionWord, Float> idfMap = new HashMap<>();
        idfMap.put(new ObjectMotionWord("1"), 1f);
        idfMap.put(new ObjectMotionWord("2"), 2f);
        idfMap.put(new ObjectMotionWord("3"), 3f);
        SequenceMotionWordsJaccard idfQuery = new SequenceMotionWordsJaccard(words("1;2"), null, 0, false, false, true);
        SequenceMotionWordsJaccard tfIdfData = new SequenceMotionWordsJaccard(words("1;3;3"), null, 0, false, true, true);
        idfQuery.setIdfMap(idfMap);
        tfIdfData.setIdfMap(idfMap);
        // Words now weigh their idf, times their count on the data side whose fifth flag is set:
        // query 1 + 2 = 3, data 1 + 2 * 3 = 7, and matched word 1 adds 1 from each side, so 1 - 2
        // / 10.
        assertEquals(1f - 2f / (3f + 7f), idfQuery.getDistance(tfIdfData), 1e-6);
    }

    @Test
    public void cosineScoresTheQueryWordsByTheirBestMatch() {
        ObjectMotionWordNMatches.maxPartsToMatch = 2;
        SequenceMotionWordsCosine query = new SequenceMotionWordsCosine(Arrays.asList(new ObjectMotionWordNMatches("1,2"), new ObjectMotionWordNMatches("3,4")), null, 0, false, false, false);
        SequenceMotionWordsCosine data = new SequenceMotionWordsCosine(Arrays.asList(new ObjectMotionWordNMatches("1,9"), new ObjectMotionWordNMatches("1,2")), null, 0, false, false, false);
        // With two parts compared and one agreement needed, query word 1,2 has its exact partner
        // and scores 1, 3,4 matches nothing, and the sum 1 over two query words gives 1 - 1/2.
        assertEquals(1f - 1f / 2, query.getDistance(data), 1e-6);
        SequenceMotionWordsCosine tfQuery = new SequenceMotionWordsCosine(Arrays.asList(new ObjectMotionWordNMatches("1,9"), new ObjectMotionWordNMatches("1,9"), new ObjectMotionWordNMatches("3,4")), null, 0, false, true, false);
        // Counted on the query side, 1,9 appears twice with an exact partner and 3,4 once with
        // none: 1 - 2 * 1 / 3.
        assertEquals(1f - 2 * 1f / 3, tfQuery.getDistance(data), 1e-6);
    }

    @Test
    public void reducedSequenceKeepsEveryNthWordClassAndLocator() {
        SequenceMotionWords<ObjectMotionWord> reduced = hardSequence("5_1_0_80", "1;2;3;4;5").getReducedSMW(2);
        assertEquals(SequenceMotionWordsDTW.class, reduced.getClass());
        // A factor of 2 keeps positions 0, 2 and 4.
        assertEquals("5_1_0_80: 1;3;5", reduced.toString());
    }

    @Test
    public void matchingIndicesFindAddedWordsMatchingAnUnseenWord() {
        MatchingMWIndex overlay = new MatchingMWIndexNMatches(5);
        overlay.addMW(new ObjectMotionWordNMatches("1,2,3,4,5"), 0);
        overlay.addMW(new ObjectMotionWordNMatches("6,7,8,9,10"), 1);
        // With the default of one agreeing part, 1,0,0,0,0 finds the word added as 0 by its first
        // part alone.
        assertEquals(Set.of(0), overlay.getMatchingMwIndices(new ObjectMotionWordNMatches("1,0,0,0,0")));

        MatchingMWIndex soft = new MatchingMWIndexSoftAssignment();
        soft.addMW(new ObjectMotionWordSoftAssignment("2,3"), 0);
        soft.addMW(new ObjectMotionWordSoftAssignment("4,5"), 1);
        // A soft word is found through any shared id: 9,2 shares 2 with the word at 0.
        assertEquals(Set.of(0), soft.getMatchingMwIndices(new ObjectMotionWordSoftAssignment("9,2")));

        MatchingMWIndex hard = new MatchingMWIndexHard();
        hard.addMW(new ObjectMotionWordNMatches("1,2,3,4,5"), 0);
        // The hard index finds only whole equal words.
        assertEquals(Set.of(), hard.getMatchingMwIndices(new ObjectMotionWordNMatches("1,0,0,0,0")));
        assertEquals(Set.of(0), hard.getMatchingMwIndices(new ObjectMotionWordNMatches("1,2,3,4,5")));
    }

    @Test
    public void groundTruthCountsRelevantEntriesOfOtherSequences() throws Exception {
        TestFiles.write("gt-counts.txt", "1_5\n2_5\n3_6\n3_5_10_20\n");
        GTMgmt gtMgmt = new GTMgmt();
        gtMgmt.loadData("gt-counts.txt");
        assertEquals(3, gtMgmt.getCategorySize("5"));
        // An unknown category counts 0.
        assertEquals(0, gtMgmt.getCategorySize("7"));
        // Category 5 has three entries; without those of query sequence 1 there remain 2_5 and
        // 3_5_10_20, while true counts all three.
        assertEquals(2, gtMgmt.getNumberOfRelevantDocumentsForQuery("1_5_0_0", false));
        assertEquals(3, gtMgmt.getNumberOfRelevantDocumentsForQuery("1_5_0_0", true));
        // Entries are grouped by sequence id, the first field, in file order.
        assertEquals(Arrays.asList("3_6", "3_5_10_20"), new ArrayList<>(gtMgmt.getSequenceActionsMap().get("3")));
    }
}
