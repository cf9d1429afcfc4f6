/*
 * Builds small motion data in memory, drives the retrieval pipeline and its helpers, and checks
 * which locators come back and in what order. The first test writes generated input files at fixed
 * paths, runs the whole program through its main method, then reads its result file. The other
 * tests call single steps directly on hand-made sequences: candidate refinement, subsequence
 * search, removal of overlapping answers and precision against ground-truth frames. Locators take
 * the form name_category_startFrame_length, and the helpers answerLocators and ranked turn answers
 * into locator lists and build ranked objects that carry a locator.
 */
package mcdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

import mcdr.metrics.AnnotationMetrics;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.utils.OverlappingAnnotationRemovalCollection;
import mcdr.objects.utils.RankedSortedCollectionDistHashcode;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.sequence.impl.SequenceMotionWordsDTW;
import mcdr.test.TwoPhaseRetrieval;
import mcdr.test.mw.SubseqSearchSequentialDTW;

import messif.objects.impl.ObjectString;
import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.IteratorToAbstractObjectIterator;
import messif.objects.util.RankedAbstractObject;
import messif.operations.AnswerType;
import messif.operations.query.KNNQueryOperation;

public class TwoPhaseRetrievalTest {
    /**
     * Absolute folders that the first test writes into and reads from, so they must exist or be
     * creatable on the machine running it.
     */
    static final String LOCAL_DATA = "C:/Users/researcher/Desktop/PKU-localData/";
    static final String SOFT_WORDS = "actions_singlesubject-segment20_shift4_initialshift0-coord_normPOS-fps30/kmeans-1500-softD4K20.data";
    static final String PKU_WORDS = "y:/datasets/mocap/PKU-MMD/skeleton3D/actions/single-subject/motion_words/";
    static final String EXPERIMENT_FOLDER = "C:/Users/researcher/Desktop/Research/MotionResearch/experiments/PKU-indexing/129queries/actionSearch/softMWs/code-testing/";

    @Test
    public void threePhasesFindTheActionsOfTheQueryCategory() throws Exception {
        // A fixed seed makes the noise, and so the expected ranking, the same on every run.
        Random random = new Random(5);
        StringBuilder actions = new StringBuilder(), softWords = new StringBuilder(), locators = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            int category = 1 + i % 3;
            // Categories cycle 1, 2, 3, four actions each; for i=0 this gives 0010-L_1_0_15.
            String locator = "00" + (10 + i) + "-L_" + category + "_" + 10 * i + "_15";
            locators.append(locator).append("\n");
            actions.append(locator).append("\n");
            softWords.append(locator).append("\n");
            for (int pose = 0; pose < 15; pose++) {
                for (int coord = 0; coord < 15; coord++) {
                    // Each action has 15 poses of 15 coordinates, with ";" between poses and ","
                    // within one. Values differ by category by a whole unit but by less than 0.2
                    // in noise, so actions of one category lie near each other.
                    actions.append(pose + coord == 0 ? "" : coord == 0 ? ";" : ",").append(category + coord * 0.1f + pose * 0.01f + random.nextFloat() * 0.05f);
                }
            }
            for (int word = 0; word < 6; word++) {
                // Six soft words, each a leading number from category*10 to category*10+3 followed
                // by 19 ids in the category's own range of 50.
                softWords.append(word == 0 ? "" : ";").append(category * 10 + random.nextInt(4));
                for (int id = 0; id < 19; id++) {
                    softWords.append(",").append(category * 1000 + random.nextInt(50));
                }
            }
            actions.append("\n");
            softWords.append("\n");
        }
        TestFiles.write(LOCAL_DATA + "actions-single-subject-all-POS.data", actions.toString());
        TestFiles.write(LOCAL_DATA + "motion_words/" + SOFT_WORDS, softWords.toString());
        TestFiles.write(PKU_WORDS + SOFT_WORDS, softWords.toString());
        // Replacing each newline with "\n1\n" puts a line holding 1 after every locator.
        TestFiles.write(PKU_WORDS + SOFT_WORDS.replace("-softD4K20", ""), locators.toString().replace("\n", "\n1\n"));
        // The first three locators, from i=0, 1 and 2, give one query for each category.
        TestFiles.write(LOCAL_DATA + "selectedQueryLocators.txt", String.join("\n", Arrays.asList(locators.toString().split("\n")).subList(0, 3)) + "\n");
        TestFiles.write(LOCAL_DATA + "ground_truth-sequence_actions.txt", locators.toString());
        // Writing an empty file creates the folder the result file goes into.
        TestFiles.write(EXPERIMENT_FOLDER + ".keep", "");

        TwoPhaseRetrieval.main(new String[0]);

        String results = TestFiles.read(EXPERIMENT_FOLDER + "s1500-D4K20+Cosine-simWeight100+DTW-maxPLsize100-noStats-docId-simWeight3-intersectionJaccard.res");
        String[] lines = results.split("\n");
        // Three queries produce four lines each.
        assertEquals(3 * 4, lines.length);
        for (String line : lines) {
            if (line.startsWith("00")) {
                // The locator 0010-L_1_0_15 splits on "_" to give "1", so the check looks for
                // "_1_".
                String category = "_" + line.split("_")[1] + "_";
                String[] answer = line.split(": ")[1].split(" ");
                assertTrue(line, answer[0].contains(category) && answer[1].contains(category) && answer[2].contains(category));
            }
        }
        assertTrue(results.contains("Phase I: MWs + Cosine <1, top 100 candidates\n") && results.contains("Phase III: Mocap + DTW, k=20\n"));
    }

    static SequenceMotionWordsDTW hard(String locator, String dataLine) {
        return MotionWordsTest.hardSequence(locator, dataLine);
    }

    @Test
    public void refinementLeavesTheQueryOutOfItsKResults() {
        SequenceMotionWordsDTW query = hard("q", "1;1;1");
        List<SequenceMotionWords<ObjectMotionWord>> candidates = Arrays.asList(hard("c", "2;2;2"), query, hard("a", "1;1;2"), hard("b", "1;2;2"), hard("a2", "2;1;1"));
        KNNQueryOperation op = new KNNQueryOperation(query, 2, false, AnswerType.ORIGINAL_OBJECTS, new RankedSortedCollectionDistHashcode());
        // With k=2 only one locator comes back; it starts with "a", which matches both a and a2.
        List<String> result = TwoPhaseRetrieval.refineCandidates("q", query, new IteratorToAbstractObjectIterator<>(candidates.iterator()), null, op, Integer.MAX_VALUE, false, null);
        assertEquals(1, result.size());
        assertTrue(result.get(0).startsWith("a"));

        op = new KNNQueryOperation(query, 2, AnswerType.ORIGINAL_OBJECTS);
        result = TwoPhaseRetrieval.refineCandidates("q", query, new IteratorToAbstractObjectIterator<>(candidates.iterator()),
                new IteratorToAbstractObjectIterator<>(candidates.iterator()), op, Integer.MAX_VALUE, true, null);
        assertEquals(Arrays.asList("a", "a2"), result);

        op = new KNNQueryOperation(query, 5, AnswerType.ORIGINAL_OBJECTS);
        // The radius is the query's distance to b, and b is not returned, so a candidate must be
        // strictly closer than that radius.
        result = TwoPhaseRetrieval.refineCandidates("q", query, new IteratorToAbstractObjectIterator<>(candidates.iterator()), null, op, query.getDistance(candidates.get(3)), false, null);
        assertEquals(Arrays.asList("a", "a2"), result);

        assertEquals(Arrays.asList("a", "a2", "b"), TwoPhaseRetrieval.refineCandidatesManual(query, 3, candidates, null).stream().sorted().toList());
    }

    /**
     * Drains the iterator and keeps the answer's order.
     */
    static List<String> answerLocators(Iterator<RankedAbstractObject> answer) {
        List<String> rtv = new ArrayList<>();
        answer.forEachRemaining(rao -> rtv.add(rao.getObject().getLocatorURI()));
        return rtv;
    }

    @Test
    public void subsequenceSearchSlidesQueryLongWindowsOverTheCandidates() {
        SequenceMocapPoseCoordsL2DTW query = MocapTest.poses("q_1_0_2", new float[] {5, 0, 0}, new float[] {5, 0, 0});
        float[][] candidatePoses = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Poses 0,0,5,5,0,0,5,5: pairs 1 and 3 match the query exactly.
            candidatePoses[i] = new float[] {(i / 2) % 2 == 1 ? 5 : 0, 0, 0};
        }
        SequenceMocapPoseCoordsL2DTW candidate = MocapTest.poses("s_0_10_8", candidatePoses);
        // The candidate starts at frame 10, so the windows at offsets 2, 6 and 0 are named
        // s_0_12_2, s_0_16_2 and s_0_10_2.
        KNNQueryOperation op = SubseqSearchSequentialDTW.findSubsequecesByMoCap(query, 3, Arrays.asList(candidate), 10, 0.2f, null, null, null, 30, 30);
        // windows [0,0] [5,5] [0,0] [5,5]: the two at distance 0, then the first at distance 5
        assertEquals(Arrays.asList("s_0_12_2", "s_0_16_2", "s_0_10_2"), answerLocators(op.getAnswer()));
    }

    static RankedAbstractObject ranked(String locator, float distance) {
        ObjectString object = new ObjectString(locator);
        // Without a key the object reports a null locator, so the key holds the same text.
        object.setObjectKey(new AbstractObjectKey(locator));
        return new RankedAbstractObject(object, distance);
    }

    @Test
    public void overlappingSubsequencesKeepTheClosestAndListTheOtherMaxDistOnes() {
        OverlappingAnnotationRemovalCollection answer = new OverlappingAnnotationRemovalCollection();
        answer.setMaximalCapacity(2);
        answer.add(ranked("s_0_0_10", 0.5f));
        answer.add(ranked("s_0_5_10", 0.3f));
        answer.add(ranked("t_0_5_10", 0.3f));
        // s_0_0_10 (frames 0–9) overlaps the closer s_0_5_10 and is dropped. s_0_8_5 overlaps
        // s_0_5_10 at the same distance, so it is listed aside rather than kept. u_0_0_10 cannot
        // beat the 0.3 threshold of the full collection.
        answer.add(ranked("s_0_8_5", 0.3f));
        answer.add(ranked("u_0_0_10", 0.9f));
        List<String> kept = new ArrayList<>();
        answer.forEach(rao -> kept.add(rao.getObject().getLocatorURI()));
        assertEquals(Arrays.asList("s_0_5_10", "t_0_5_10"), kept);
        assertEquals(Arrays.asList("s_0_8_5"), answer.getLocatorsOfOtherMaxDistObjects());
    }

    @Test
    public void annotationMetricsCountAnswersOverlappingTheGroundTruth() throws Exception {
        BitSet frames = new BitSet();
        frames.set(0, 10);
        SequenceMocapPoseCoordsL2DTW query = MocapTest.poses("q_1_0_5", new float[3]);
        KNNQueryOperation op = new KNNQueryOperation(query, 2);
        // s_0_5_5 covers frames 5–9, inside the ground truth 0–9, while s_0_20_5 lies outside it;
        // precision is therefore 1/1 at k=1 and 1/2 at k=2.
        op.addToAnswer(ranked("s_0_5_5", 0).getObject(), 0.1f, null);
        op.addToAnswer(ranked("s_0_20_5", 0).getObject(), 0.2f, null);
        // The ground truth maps sequence s and category 1 to frames 0–9, and the query locator
        // q_1_0_5 gives category 1.
        String output = TestFiles.capture(() -> AnnotationMetrics.printStatistics(Map.of("s", Map.of("1", frames)), Arrays.asList(op), 2));
        assertEquals("k=1: average precision 1.0\nk=2: average precision 0.5\n", output);
    }
}
