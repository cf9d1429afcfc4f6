/*
 * Loads motion-capture sequences from the single dataset path given on the command line and writes
 * cluster hierarchies of them as JSON. main runs two timed passes over the same path: one tree
 * over every object, written to allActionsHierarchy.txt, then one tree per category id, written to
 * labelsHierarchies.txt. buildHierarchy picks the objects and starts the tree. A group of more
 * than 20 objects is split with k-medoids, and recursiveBuild turns each cluster into a node and
 * recurses into it the same way. A group of 20 or fewer becomes flat leaves. Every object's
 * locator is mapped to its object, and all distance lookups resolve through that map.
 */
import cz.muni.fi.mwcl.algorithms.KmedoidsAlgorithm;
import cz.muni.fi.mwcl.algorithms.utils.ClusteringSummary;
import cz.muni.fi.mwcl.clusters.impl.Cluster;
import cz.muni.fi.mwcl.objects.Clusterable;
import cz.muni.fi.mwcl.test.InputOutput;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ClusteringMocapData {
    /**
     * Exactly one argument is required; otherwise a message is printed and nothing runs. The
     * elapsed time is divided by 1000 as a long, so the seconds are truncated, for example 1999 ms
     * prints 1.
     */
    public static void main(String[] args) throws IllegalArgumentException, IOException {
        if (args.length < 1) {
            System.out.println("No file");
            return;
        }
        if (args.length > 1) {
            System.out.println("Too much files");
            return;
        }
        String datasetLocation = args[0];

        long start = System.currentTimeMillis();
        buildHierarchyPrepare(true, datasetLocation);
        long finish = System.currentTimeMillis();
        long timeElapsed = finish - start;
        System.out.println("Computed in " + timeElapsed / 1000L + " seconds");
        start = System.currentTimeMillis();
        buildHierarchyPrepare(false, datasetLocation);
        finish = System.currentTimeMillis();
        timeElapsed = finish - start;
        System.out.println("Computed in " + timeElapsed / 1000L + " seconds");
    }

    /**
     * Builds the cluster hierarchy and writes it as JSON to a file.
     * @param allElements flag determining if tree includes all elements or same trees of all labels
     * @param datasetLocation location of the datafile
     * @throws IOException
     */
    private static void buildHierarchyPrepare(boolean allElements, String datasetLocation) throws IOException {
        FileWriter file;
        JSONObject result = new JSONObject();
        Class<SequenceMocapPoseCoordsL2DTW> dataClass = SequenceMocapPoseCoordsL2DTW.class;
        // Both branches cluster from this one loaded list.
        List<Clusterable> objects = InputOutput.loadInputData(datasetLocation);

        if (allElements) {
            // FileWriter opened without append replaces any earlier file of this name.
            file = new FileWriter("allActionsHierarchy.txt");
            result.put("root", buildHierarchy(null, objects));
        } else {
            Set<ObjectCategoryMgmt.Category> categories = getCategories(dataClass, datasetLocation);
            // Category ids are parsed as integers, so a non-numeric id throws
            // NumberFormatException. They are sorted so the hierarchies are built in ascending id
            // order.
            List<Integer> ids = categories.stream().map(category -> Integer.parseInt(category.id)).collect(Collectors.toList());
            ids.sort(Integer::compareTo);
            file = new FileWriter("labelsHierarchies.txt");
            for (Integer id : ids) {
                JSONArray resultArray = buildHierarchy(String.valueOf(id), objects);
                result.put(String.valueOf(id), resultArray);
            }
        }
        file.write(result.toJSONString());
        file.close();
    }


    /**
     * Reads the dataset file a second time with its own management objects, only to collect its
     * categories. An IOException is rethrown unchecked.
     */
    private static Set<ObjectCategoryMgmt.Category> getCategories(Class<SequenceMocapPoseCoordsL2DTW> dataClass, String datasetLocation) {
        try {
            ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();
            ObjectMgmt inputSegmentMgmt = new ObjectMgmt(categoryMgmt);
            inputSegmentMgmt.read(dataClass, datasetLocation);

            return inputSegmentMgmt.getCategories();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * A null category id selects every object. Otherwise an object is kept only if the second
     * token of its locator, split on underscore or dot, equals the id. For example, "a_5_x.y"
     * splits into a, 5, x and y, so it belongs to id "5". The map holds every loaded object, not
     * just the selected ones, and a duplicate locator keeps the last object seen.
     */
    private static JSONArray buildHierarchy(String selectedCategoryId, List<Clusterable> objects) {
        JSONArray arrayOfClustersJSON = new JSONArray();
        Map<String, Clusterable> mapOfClusterable = new HashMap<>();
        List<Clusterable> selectedObjects = new ArrayList<>();

        for (Clusterable o : objects) {
            mapOfClusterable.put(o.getLocator(), o);
            if (selectedCategoryId != null) {
                // the category id is the second part of the locator
                if (o.getLocator().split("_|\\.")[1].equals(selectedCategoryId)) {
                    selectedObjects.add(o);
                }
            } else {
                selectedObjects.add(o);
            }
        }

        System.out.println("Number of objects to be clustered: " + selectedObjects.size());

        // An empty selection returns an empty array, so k-medoids is never built over no objects.
        if (selectedObjects.size() == 0) {
            return arrayOfClustersJSON;
        }
        KmedoidsAlgorithm kMedoidsAlg = new KmedoidsAlgorithm(selectedObjects);

        // With 21 objects the selection is clustered; with 20 or fewer it is listed directly as
        // leaves.
        if (selectedObjects.size() > 20) {
            ClusteringSummary clusteringSummary = kMedoidsAlg.getClustering(10, 10);

            recursiveBuild(clusteringSummary.getClustering().getClusters(), mapOfClusterable, arrayOfClustersJSON);
        } else {
            buildHierarchyLastLayer(selectedObjects, mapOfClusterable, arrayOfClustersJSON);
        }

        return arrayOfClustersJSON;
    }

    /**
     * Adds one leaf per object, holding "locator:distance" entries to every object in the list,
     * itself included. n objects cost n*n distance calls, and number_in_branch 0 marks the node as
     * a leaf.
     */
    private static void buildHierarchyLastLayer(List<Clusterable> selectedObjects, Map<String, Clusterable> mapOfClusterable, JSONArray arrayOfClustersJSON) {
        for (Clusterable currentC : selectedObjects) {
            String clusterableName = currentC.getLocator();
            Clusterable clusterableObject = mapOfClusterable.get(clusterableName);
            JSONObject currChild = new JSONObject();
            currChild.put("name", clusterableName);
            JSONArray currentChildDistances = new JSONArray();
            for (Clusterable currentC2 : selectedObjects) {
                String clusterable2 = currentC2.getLocator();
                float distance = clusterableObject.getDistance(mapOfClusterable.get(clusterable2));
                currentChildDistances.add(clusterable2 + ":" + distance);
            }
            currChild.put("distances", currentChildDistances);
            currChild.put("number_in_branch",  0);
            arrayOfClustersJSON.add(currChild);
        }
    }


    /**
     * Builds one node per cluster, depth first. Each node is named after its centroid and holds
     * distances to every centroid of the same clustering, its own included. It also holds its
     * member count, its per-label counts and its children.
     */
    private static void recursiveBuild(List<Cluster> clusters, Map<String, Clusterable> mapOfClusterable, JSONArray parrentArray) {
        // The centroid locators are all collected before any node is built, so every node's
        // distance list covers all of its sibling centroids.
        List<String> locators = new ArrayList<>();
        for (Cluster c : clusters) {
            locators.add(c.getCentroid().getLocator());
        }

        for (Cluster c : clusters) {
            String currLocatorName = c.getCentroid().getLocator();
            Clusterable currLocatorObject = mapOfClusterable.get(currLocatorName);
            JSONObject currentCluster = new JSONObject();
            currentCluster.put("name", currLocatorName);
            JSONArray currentDistances = new JSONArray();
            for (String c2 : locators) {
                float distance = currLocatorObject.getDistance(mapOfClusterable.get(c2));
                currentDistances.add(c2 + ":" + distance);
            }
            currentCluster.put("distances", currentDistances);

            System.out.println("  Centroid: " + currLocatorName);
            System.out.println("  Number of objects: " + c.getSize());

            JSONArray currentChildren = new JSONArray();
            Cluster.Iterator iteratorOfCluster = c.getIterator();
            Cluster.Iterator iteratorOfCluster2 = c.getIterator();

            List<Clusterable> clusterMembers = new ArrayList<>();
            Map<String, Integer> labelsInBranch = new HashMap<>();
            while (iteratorOfCluster.hasNext()) {
                Clusterable currentClusterable = iteratorOfCluster.next();
                // The label is the second locator token, as in buildHierarchy. For example,
                // members labelled 5, 5 and 7 give {5=2, 7=1}.
                String label = currentClusterable.getLocator().split("_|\\.")[1];
                labelsInBranch.put(label, labelsInBranch.getOrDefault(label, 0) + 1);
                clusterMembers.add(currentClusterable);
            }
            currentCluster.put("number_in_branch",  clusterMembers.size());
            currentCluster.put("labels_in_branch",  labelsInBranch);

            // The same 20-object threshold as at the top level. Members of a larger cluster are
            // clustered again, and the resulting nodes go into this node's children.
            if (clusterMembers.size() > 20) {
                System.out.println("Number of objects to be clustered: " + clusterMembers.size());
                KmedoidsAlgorithm kMedoidsAlg = new KmedoidsAlgorithm(clusterMembers);
              	ClusteringSummary clusteringSummary = kMedoidsAlg.getClustering(10, 10);
                recursiveBuild(clusteringSummary.getClustering().getClusters(), mapOfClusterable, currentChildren);
            } else {
                recursiveBuildLastLayer(clusterMembers, mapOfClusterable, iteratorOfCluster2, currentChildren);
            }
            // Children are attached only after recursion returns, so the whole subtree is complete
            // before the node joins its parent array.
            currentCluster.put("children", currentChildren);
            parrentArray.add(currentCluster);

        }
    }

    /**
     * Produces the same leaf format as buildHierarchyLastLayer over one cluster's members. The
     * passed iterator is reset after each leaf.
     */
    private static void recursiveBuildLastLayer(List<Clusterable> clusterMembers, Map<String, Clusterable> mapOfClusterable, Cluster.Iterator iteratorOfCluster2, JSONArray arrayOfClustersJSON) {
        for (Clusterable currentC : clusterMembers) {
            String clusterableName = currentC.getLocator();
            Clusterable clusterableObject = mapOfClusterable.get(clusterableName);
            JSONObject currChild = new JSONObject();
            currChild.put("name", clusterableName);
            JSONArray currentChildDistances = new JSONArray();
            for (Clusterable currentC2 : clusterMembers) {
                String clusterable2 = currentC2.getLocator();
                float distance = clusterableObject.getDistance(mapOfClusterable.get(clusterable2));
                currentChildDistances.add(clusterable2 + ":" + distance);
            }
            currChild.put("distances", currentChildDistances);
            currChild.put("number_in_branch",  0);
            iteratorOfCluster2.reset();
            arrayOfClustersJSON.add(currChild);
        }
    }
}
