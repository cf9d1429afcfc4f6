/*
 * Static helpers that load the dataset file as Clusterable objects and write text results to
 * files. Loading reads the file through ObjectMgmt and wraps each read object in a Segment. The
 * writers append text to the given file and report success as a boolean instead of throwing.
 */
package cz.muni.fi.mwcl.test;

import cz.muni.fi.mwcl.objects.Clusterable;
import cz.muni.fi.mwcl.objects.impl.Action;
import cz.muni.fi.mwcl.objects.impl.Segment;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mcdr.sequence.impl.SequenceMocapPoseCoordsL2DTW;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;

public final class InputOutput {
    
    /**
     * This overload reads the file as SequenceMocapPoseCoordsL2DTW data.
     */
    public static final List<Clusterable> loadInputData(String fileURL) {
        return loadInputData(fileURL, SequenceMocapPoseCoordsL2DTW.class);
    }
    
    public static final List<Clusterable> loadInputData(String fileURL, Class<SequenceMocapPoseCoordsL2DTW> inputDataClass) {
        // A null path fails with NullPointerException before any read. An IOException during the
        // read is rethrown unchecked.
        Objects.requireNonNull(fileURL, "Parameter fileURL must not be null");
        try {
            ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();
            ObjectMgmt inputSegmentMgmt = new ObjectMgmt(categoryMgmt);
            inputSegmentMgmt.read(inputDataClass, fileURL);
            List<Clusterable> objects = new ArrayList<>();
            // The list follows the iteration order of getObjects.
            inputSegmentMgmt.getObjects().forEach(object -> objects.add(new Segment(object)));
            return objects;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    public static final boolean writeActions(String fileURL, List<Action> actions) {
        StringBuilder sb = new StringBuilder();
        // Actions are joined with no separator, and only the whole string is trimmed at its ends.
        actions.forEach(action -> sb.append(action.toString()));
        return writeOutputData(fileURL, sb.toString().trim());
    }
   
    public static final boolean writeOutputData(String fileURL, String data) {
        Objects.requireNonNull(fileURL, "Parameter fileURL must not be null");
        Objects.requireNonNull(data, "Parameter data must not be null");
        
        // The file is opened in append mode, so repeated calls add to its end. An IOException
        // yields false, and try-with-resources closes the writer on both paths.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileURL, true))) { // append
            bw.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
}
