/*
 * Checks the action-clustering code: tests build small inputs in code, write them with TestFiles
 * where a tool reads files, then parse or compare what comes back. Point gives the k-medoids and
 * cluster code a one-dimensional distance that can be followed by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.muni.fi.mwcl.algorithms.KmedoidsAlgorithm;
import cz.muni.fi.mwcl.clusters.impl.Cluster;
import cz.muni.fi.mwcl.objects.Clusterable;
import cz.muni.fi.mwcl.objects.impl.Action;
import cz.muni.fi.mwcl.test.InputOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mcdr.TestFiles;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ClusteringTest {

    @Test
    public void clusteringMocapDataWritesTheHierarchiesOfAllActionsAndOfEachLabel() throws Exception {
        StringBuilder actions = new StringBuilder();
        // Makes 24 actions alternating between categories 1 and 2, twelve each; for i = 3 the
        // header is 103_2_0_3 and the three poses sit at x = 203, 204 and 205.
        for (int i = 0; i < 24; i++) {
            int category = 1 + i % 2;
            actions.append(100 + i).append("_").append(category).append("_0_3\n");
            for (int pose = 0; pose < 3; pose++) {
                // Semicolons separate poses, commas the coordinates inside one pose.
                actions.append(pose == 0 ? "" : ";").append(category * 100 + i + pose).append(",0,0");
            }
            actions.append("\n");
        }
        TestFiles.write("clustering-actions.data", actions.toString());
        // Zero or two arguments are each answered with a one-line message.
        assertEquals("No file\n", TestFiles.capture(() -> ClusteringMocapData.main(new String[0])));
        assertEquals("Too much files\n", TestFiles.capture(() -> ClusteringMocapData.main(new String[] {"a", "b"})));
        ClusteringMocapData.main(new String[] {"clustering-actions.data"});

        JSONArray root = (JSONArray) ((JSONObject) new JSONParser().parse(TestFiles.read("allActionsHierarchy.txt"))).get("root");
        long count = 0;
        // The top-level branch counts must add up to all 24 actions.
        for (Object branch : root) {
            count += (Long) ((JSONObject) branch).get("number_in_branch");
        }
        assertEquals(24, count);
        JSONObject labels = (JSONObject) new JSONParser().parse(TestFiles.read("labelsHierarchies.txt"));
        assertEquals(2, labels.size());
        for (String label : new String[] {"1", "2"}) {
            JSONArray tree = (JSONArray) labels.get(label);
            assertEquals(12, tree.size());
            for (Object action : tree) {
                // Each label's tree holds only its own twelve actions, recognised by the category
                // field, e.g. 103_2_0_3 under label 2.
                assertTrue(((String) ((JSONObject) action).get("name")).contains("_" + label + "_"));
            }
        }
    }

    @Test
    public void writeActionsAppendsItsLinesToTheFile() throws Exception {
        TestFiles.write("actions.txt", "earlier\n");
        assertTrue(InputOutput.writeActions("actions.txt", Arrays.asList(new Action("1_2_0_10"), new Action("3_4_5_10"))));
        // The earlier line stays and the locators follow it, with no newline after the last.
        assertEquals("earlier\n1_2_0_10\n3_4_5_10", TestFiles.read("actions.txt"));
    }

    /**
     * Locator is the integer part of x and distance the absolute difference; getDistance casts the
     * other object to Point.
     */
    static class Point implements Clusterable {
        final float x;

        Point(float x) {
            this.x = x;
        }

        @Override
        public String getLocator() {
            return String.valueOf((int) x);
        }

        @Override
        public float getDistance(Clusterable other) {
            return Math.abs(x - ((Point) other).x);
        }
    }

    @Test
    public void kMedoidsFindsWellSeparatedGroups() {
        List<Clusterable> points = new ArrayList<>();
        // Three tight groups: 0 to 2, 100 to 102, and 200 with 201.
        for (float x : new float[] {0, 101, 1, 200, 2, 100, 201, 102}) {
            points.add(new Point(x));
        }
        Map<String, Integer> clusterSizes = new HashMap<>();
        for (Cluster cluster : new KmedoidsAlgorithm(points).getClustering(3, 10).getClustering().getClusters()) {
            clusterSizes.put(cluster.getCentroid().getLocator(), cluster.getSize());
        }
        // Results are keyed by medoid locator: 1 and 101 are the middles of their groups, and the
        // two-point group, where 200 and 201 tie at summed distance 1, is expected under 200.
        assertEquals(Map.of("1", 3, "101", 3, "200", 2), clusterSizes);
    }

    @Test
    public void clusterIteratorStartsAgainAfterReset() {
        // Centroid 1 with members 0 and 1 in list order; reset restarts a drained iterator at the
        // first member.
        Cluster cluster = new Cluster(new Point(1), Arrays.asList(new Point(0), new Point(1)));
        Cluster.Iterator iterator = cluster.getIterator();
        assertEquals("0", iterator.next().getLocator());
        assertEquals("1", iterator.next().getLocator());
        assertFalse(iterator.hasNext());
        iterator.reset();
        assertTrue(iterator.hasNext());
        assertEquals("0", iterator.next().getLocator());
    }
}
