/*
 * Checks the mocap pose-sequence code: DTW over pose coordinates, sliding-window subsequence
 * search in a loaded dataset, the shingle experiment tool, shingle matching and the pose
 * convertors of the image extractor. poses builds a sequence straight from coordinate arrays,
 * while jointOnXAxis makes file lines of one point moving along x, so expected distances and
 * windows can be worked out by hand.
 */
package mcdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.objects.impl.ObjectMotionWord;
import mcdr.retrieval.MotionRepresentationModel;
import mcdr.retrieval.SimpleDatasetMgmt;
import mcdr.sequence.SequenceMocap;
import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.test.Shingle;
import mcdr.test.ShinglesExperiments;

import messif.objects.keys.AbstractObjectKey;
import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;
import messif.objects.util.StreamGenericAbstractObjectIterator;

public class MocapTest {

    /**
     * The locator is what answers are later identified by.
     */
    static SequenceMocapPoseCoordsL2DTW poses(String locator, float[]... poses) {
        SequenceMocapPoseCoordsL2DTW rtv = new SequenceMocapPoseCoordsL2DTW(poses);
        rtv.setObjectKey(new AbstractObjectKey(locator));
        return rtv;
    }

    /**
     * A data line of poses of one joint, at x = each value.
     */
    static String jointOnXAxis(int... values) {
        // For 0, 1 the line is 0,0,0;1,0,0.
        StringBuilder rtv = new StringBuilder();
        for (int value : values) {
            rtv.append(rtv.length() > 0 ? ";" : "").append(value).append(",0,0");
        }
        return rtv.toString();
    }

    @Test
    public void shinglesExperimentsFindsTheSequencesOfTheSameScenario() throws Exception {
        StringBuilder mocap = new StringBuilder();
        for (int seqId = 21; seqId <= 24; seqId++) {
            mocap.append(seqId).append("\n");
            for (int pose = 0; pose < 20; pose++) {
                // Each of 20 poses has 93 values, coord + seqId + pose * 0.1; a semicolon opens
                // each pose after the first, so sequence 21 starts 21.0,22.0 and its second pose
                // starts 21.1.
                for (int coord = 0; coord < 93; coord++) {
                    mocap.append(pose + coord == 0 ? "" : coord == 0 ? ";" : ",").append(coord + seqId + pose * 0.1f);
                }
            }
            mocap.append("\n");
        }
        TestFiles.write("y:/datasets/mocap/hdm05/class130-sequences-coords.data", mocap.toString());
        // 21 and 22 share words 1 and 2, 23 and 24 share 5 and 6, and the scenario file pairs them
        // the same way, so each query has one relevant sequence and precision 1.0 needs that
        // partner ranked first.
        TestFiles.write(MotionWordsTest.SEQUENCES + "hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-kmedoids350.data",
                "21_0_0_0\n1;1;2\n22_0_0_0\n1;2\n23_0_0_0\n5;6\n24_0_0_0\n5;5;6\n");
        TestFiles.write(MotionWordsTest.SCENARIO_GT, "21_1\n22_1\n23_2\n24_2\n");
        String output = TestFiles.capture(() -> ShinglesExperiments.main(new String[0]));
        // Reported ids take the scenario from the ground truth as their second field.
        assertTrue(output.contains("Sequence ID: 21_1_0_0 (1NN)\n") && output.contains("Sequence ID: 24_2_0_0 (1NN)\n"));
        assertTrue(output.contains("MW shingle + Jaccard, shingle size 1, adaptive k: 4 queries, average precision 1.0"));
    }

    @Test
    public void datasetMgmtTesterCallsFindTheWindowTheQueryWasCutFrom() throws Exception {
        TestFiles.write("pku-sequences.data", "s1\n" + jointOnXAxis(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11) + "\n");
        // s1_1_5_4 copies poses 5 to 8 of s1 and s1_2_0_4 poses 0 to 3; the third and fourth
        // fields are that start and length.
        TestFiles.write("pku-actions.data", "s1_1_5_4\n" + jointOnXAxis(5, 6, 7, 8) + "\ns1_2_0_4\n" + jointOnXAxis(0, 1, 2, 3) + "\n");
        MotionRepresentationModel model = new MotionRepresentationModel(MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON, 30, 30, 1, 1.0f, 0);
        SimpleDatasetMgmt datasetMgmt = new SimpleDatasetMgmt(model);
        datasetMgmt.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, "pku-sequences.data"), null);
        SimpleDatasetMgmt queryMgmt = new SimpleDatasetMgmt(model);
        queryMgmt.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, "pku-actions.data"), null);
        // The statistics see the one document with its 12 poses.
        assertTrue(datasetMgmt.printDatasetStatistics().contains("Number of documents: 1\nDocument lengths: 12-12, avg. 12.0\n"));

        List<String> answer = new ArrayList<>();
        for (RankedAbstractObject rao : datasetMgmt.findNearestSubsequencesSlidingWindow(queryMgmt.getSingleDocument("s1_1_5_4"), 3, null)) {
            answer.add(rao.getObject().getLocatorURI() + (rao.getDistance() == 0f ? "@0" : ""));
        }
        // The window cut at offset 5 equals the query, distance 0; offsets 4 and 6 lie one unit
        // below and above it and may tie, so only their set is checked.
        assertEquals("s1_0_5_4@0", answer.get(0));
        assertEquals(Set.of("s1_0_4_4", "s1_0_6_4"), Set.copyOf(answer.subList(1, 3)));
        SequenceMocap<?> query = queryMgmt.getSingleDocument("s1_1_5_4");
        // With the flag false the query's own document is passed over and the other action comes
        // first; set true, the query itself is the nearest.
        assertEquals("s1_2_0_4", queryMgmt.findNearestDocuments(query, 1, false, null).iterator().next().getObject().getLocatorURI());
        assertEquals("s1_1_5_4", queryMgmt.findNearestDocuments(query, 1, true, null).iterator().next().getObject().getLocatorURI());
    }

    @Test
    public void slidingWindowsFollowTheModelAndTheFrameRate() throws Exception {
        MotionRepresentationModel model = new MotionRepresentationModel(MotionRepresentationModel.MOTION_REPRESENTATION_TYPE.SKELETON, 30, 10, 3, 0.5f, 1);
        SimpleDatasetMgmt datasetMgmt = new SimpleDatasetMgmt(model);
        TestFiles.write("windows.data", "s2\n" + jointOnXAxis(0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9) + "\n");
        datasetMgmt.loadData(new StreamGenericAbstractObjectIterator<>(SequenceMocapPoseCoordsL2DTW.class, "windows.data"), null);
        // Only three windows come back though ten are asked for: each two poses long, starting at
        // 1, 4 and 7, so length and step come from the model rather than the four-pose query, and
        // they rank by nearness to the origin where the query's poses lie.
        RankedSortedCollection answer = datasetMgmt.findNearestSubsequencesSlidingWindow(poses("q", new float[3], new float[3], new float[3], new float[3]), 10, null);
        List<String> locators = new ArrayList<>();
        answer.forEach(rao -> locators.add(rao.getObject().getLocatorURI()));
        assertEquals(Arrays.asList("s2_0_1_2", "s2_0_4_2", "s2_0_7_2"), locators);
    }

    @Test
    public void dtwOverPosesSumsTheirL2Distances() {
        SequenceMocapPoseCoordsL2DTW query = poses("a", new float[] {0, 0, 0}, new float[] {3, 4, 0});
        // Repeating the last pose costs nothing: both copies align with the query's second pose at
        // L2 distance 0.
        assertEquals(0f, query.getDistance(poses("b", new float[] {0, 0, 0}, new float[] {3, 4, 0}, new float[] {3, 4, 0})), 0f);
        // the path (0,0), (0,1), (1,1): one cell of distance 5 over three
        assertEquals(5f / 3, query.getDistance(poses("c", new float[] {0, 0, 0}, new float[] {0, 0, 0})), 1e-6);
    }

    @Test
    public void shinglesMatchWordByWord() {
        Shingle shingle = new Shingle(new ObjectMotionWord[] {new ObjectMotionWord("1"), new ObjectMotionWord("2")});
        Shingle same = new Shingle(new ObjectMotionWord[] {new ObjectMotionWord("1"), new ObjectMotionWord("2")});
        Shingle other = new Shingle(new ObjectMotionWord[] {new ObjectMotionWord("1"), new ObjectMotionWord("3")});
        Shingle shorter = new Shingle(new ObjectMotionWord[] {new ObjectMotionWord("1")});
        assertTrue(shingle.matches(same));
        assertFalse(shingle.matches(other));
        // Matching goes word by word and needs equal lengths, so the one-word shingle fails even
        // though its word agrees.
        assertFalse(shingle.matches(shorter));
        // One matching member of the set is enough.
        assertTrue(shingle.matchesAny(Set.of(other, same)));
        assertFalse(shingle.matchesAny(Set.of(other, shorter)));
        // Shingles of equal words are equal and hash alike, so sets treat them by content.
        assertEquals(1, Set.of(shingle).stream().filter(s -> s.equals(same) && s.hashCode() == same.hashCode()).count());
    }

    static float[] convert(boolean[] flags, SequenceMocapPoseCoordsL2DTW seq, int poseIndex) {
        // Each call switches on one of the five convertors; the map and index pairs go in
        // unchanged, and the locator must survive normalisation.
        SequenceMocap<?> converted = CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq, CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(
                SequenceMocapPoseCoordsL2DTW.class, 4, 2, flags[0], flags[1], flags[2], flags[3], flags[4], Map.of(1, 2f, 2, 2f), new int[][] {{0, 1}, {0, 2}}));
        assertEquals(seq.getLocatorURI(), converted.getLocatorURI());
        // Full-length subsequence data is an array of poses, each a float array of coordinates.
        return ((float[][]) converted.getSubsequenceData(0, converted.getSequenceLength()))[poseIndex];
    }

    @Test
    public void eachConvertorNormalisesThePoses() {
        float[] pose = {1, 1, 1, 1, 1, 2, 1, 1, 0};
        SequenceMocapPoseCoordsL2DTW seq = poses("7", pose, new float[9], pose, new float[9]);
        // The first convertor turns four poses into two, and the second kept pose equals the input
        // pose rather than a mix with its zero neighbour.
        assertEquals(2, CaffeObjectMotionImageSocketExtractor.normalizeSequence(seq, CaffeObjectMotionImageSocketExtractor.createSequenceConvertors(
                SequenceMocapPoseCoordsL2DTW.class, 4, 2, true, false, false, false, false, null, null)).getSequenceLength());
        assertArrayEquals(pose, convert(new boolean[] {true, false, false, false, false}, seq, 1), 0f);
        // The second moves triple (1,1,2) to (2,1,1) and (1,1,0) to (0,1,1), leaving (1,1,1) in
        // place; the tolerance absorbs float rounding.
        assertArrayEquals(new float[] {1, 1, 1, 2, 1, 1, 0, 1, 1}, convert(new boolean[] {false, true, false, false, false}, seq, 0), 1e-6f);
        // The third subtracts the first triple from all three, so (1,1,2) becomes (0,0,1).
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 1, 0, 0, -1}, convert(new boolean[] {false, false, true, false, false}, seq, 0), 0f);
        // The fourth doubles each offset from the first triple: (0,0,1) to (0,0,2) and (0,0,-1) to
        // (0,0,-2).
        assertArrayEquals(new float[] {1, 1, 1, 1, 1, 3, 1, 1, -1}, convert(new boolean[] {false, false, false, true, false}, seq, 0), 0f);
        SequenceMocapPoseCoordsL2DTW farther = poses("8", new float[] {1, 1, 1, 1, 1, 3, 1, 1, 0});
        // The fifth halves both offsets here: (0,0,2) to (0,0,1) and (0,0,-1) to (0,0,-0.5).
        assertArrayEquals(new float[] {1, 1, 1, 1, 1, 2, 1, 1, 0.5f}, convert(new boolean[] {false, false, false, false, true}, farther, 0), 0f);
    }
}
