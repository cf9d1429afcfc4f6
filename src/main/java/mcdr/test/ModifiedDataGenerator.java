/*
 * Builds a derived motion-word dataset: every sequence named in the ground truth is written
 * together with five copies whose parts are reordered, plus two matching ground-truth files. main
 * reads all original sequences through ObjectMgmt and the category-to-locator map through GTMgmt.
 * For each listed locator it writes the original, then the output of permutateSequence for each
 * entry of the permutation table. The three output streams stay open across the whole loop and are
 * closed only at the end.
 */
package mcdr.test;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.objects.impl.ObjectMotionWordNMatches;
import mcdr.retrieval.MatchingMWIndexNMatches;
import mcdr.sequence.SequenceMotionWords;
import mcdr.sequence.impl.SequenceMotionWordsNMatchesDTW;
import mcdr.test.utils.GTMgmt;
import mcdr.test.utils.ObjectCategoryMgmt;
import mcdr.test.utils.ObjectMgmt;

import messif.objects.keys.AbstractObjectKey;
import messif.utility.reflection.NoSuchInstantiatorException;

public class ModifiedDataGenerator {

    public static void main(String[] args) throws NoSuchInstantiatorException, IOException, Exception {
                
        int segmentSize = 80; //[frames] !!! parameter (motion segment size on which the local descriptor, i.e. the fuzzy vector, is specified)
        final float segmentShiftRatio = 0.2f; //[-] !!! parameter (shift between two successive motion segments on which the local descriptor, i.e. the fuzzy vector, is specified)
        
        final Class<? extends SequenceMotionWords<?>> mwClass = SequenceMotionWordsNMatchesDTW.class;
        // These are static fields, so the values hold for every ObjectMotionWordNMatches instance
        // in this run, including those read below.
        ObjectMotionWordNMatches.nMatches = 1;
        ObjectMotionWordNMatches.maxPartsToMatch = 5;
        
        String mwSequenceFile = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350.data";
        String modifiedMwSequenceFile = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/hdm05-sequences_annotations_specific-segment80_shift16-coords_normPOS-fps12-quantized-overlays5-kmedoids350-boost5times.data";
        MatchingMWIndexNMatches matchingMWindex = new MatchingMWIndexNMatches(5);
        String gtFile = "y:/datasets/mocap/hdm05/meta/ground_truth-sequence_scenarios.txt";
        
        String gtFileRespectOrdering = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-boost5times-respectOrdering.txt";
        String gtFileIgnoreOrdering = "y:/datasets/mocap/hdm05/motion_words/quantized/sequences/modifiedSequences/ground_truth-sequence_scenarios-boost5times-ignoreOrdering.txt";
        
        ObjectCategoryMgmt categoryMgmt = new ObjectCategoryMgmt();        
        
        ObjectMgmt origSeqMgmt = new ObjectMgmt(categoryMgmt);
        origSeqMgmt.read(mwClass, mwSequenceFile);
        
        // LOAD GROUND TRUTH        
        GTMgmt gtMgmt = new GTMgmt();        
        gtMgmt.loadData(gtFile);
        
        FileOutputStream dataOs = new FileOutputStream(new File(modifiedMwSequenceFile));                
        
        FileOutputStream gtRespectOrderingOs = new FileOutputStream(new File(gtFileRespectOrdering));
        BufferedWriter gtRespectOrderingBw = new BufferedWriter(new OutputStreamWriter(gtRespectOrderingOs));
        FileOutputStream gtOsIgnoreOrdering = new FileOutputStream(new File(gtFileIgnoreOrdering));         
        BufferedWriter gtIgnoreOrderingBw = new BufferedWriter(new OutputStreamWriter(gtOsIgnoreOrdering));
        
        // Each entry lists 1-based part numbers in the order they are concatenated, and
        // permutateSequence cuts the sequence into as many parts as the list has entries. Because
        // this is a HashMap, the copies are written in its key iteration order, not perm1 to
        // perm5.
        HashMap<String, List<Integer>> permutationsDefinition = new HashMap<String, List<Integer>>();
        
        permutationsDefinition.put("perm1", Arrays.asList(5,4,3,2,1));
        permutationsDefinition.put("perm2", Arrays.asList(3,1,4,5,2));
        permutationsDefinition.put("perm3", Arrays.asList(4,3,5,2,1));
        permutationsDefinition.put("perm4", Arrays.asList(3,4,5,1,2));
        permutationsDefinition.put("perm5", Arrays.asList(2,1,4,3,5));
        
        HashMap<String, Set<String>> categoryLocatorsMap = gtMgmt.getCategoryLocatorsMap();
        for (String catId : categoryLocatorsMap.keySet()) {
            
            for (String locator : categoryLocatorsMap.get(catId)) {
                
                // Only the text before the first underscore is kept, and the sequence is looked up
                // under that id plus _0_0_0, so a locator naming a piece of a sequence resolves to
                // the whole stored sequence. A sequence listed under several locators or
                // categories is written once per listing.
                String seqId = locator.split("_")[0];
                SequenceMotionWords<? extends ObjectMotionWord> seq = (SequenceMotionWords<? extends ObjectMotionWord>)origSeqMgmt.getObjectByLocator(seqId+"_0_0_0");
                seq.write(dataOs);
                gtRespectOrderingBw.write(seq.getLocatorURI().split("_")[0] + "_" + catId + "\n");                
                gtIgnoreOrderingBw.write(seq.getLocatorURI().split("_")[0] + "_" + catId + "\n");
                
                for (String permId : permutationsDefinition.keySet()) {
                    SequenceMotionWords<? extends ObjectMotionWord> modifiedSeq = permutateSequence(seq, permId, permutationsDefinition.get(permId));
                    modifiedSeq.write(dataOs);
                    // The permuted locator is permId-<original locator>, so its first underscore
                    // token is, for example, perm2-seqId. Here the category becomes catId-perm2, a
                    // class of its own, while the next line keeps catId so all six versions share
                    // one category.
                    gtRespectOrderingBw.write(modifiedSeq.getLocatorURI().split("_")[0] + "_" + catId + "-" + permId + "\n");
                    gtIgnoreOrderingBw.write(modifiedSeq.getLocatorURI().split("_")[0] + "_" + catId + "\n");
                }
            }
        }        
        
        gtRespectOrderingBw.flush();
        gtRespectOrderingBw.close();
        gtIgnoreOrderingBw.flush();
        gtIgnoreOrderingBw.close();
        dataOs.close();
    }
    
    /**
     * Swaps the two halves; with an odd count the second half is larger, e.g. 7 words with
     * halfIndex 3 become words 3..6 then 0..2. The copy is built by reflection, so the runtime
     * class needs a public List constructor, and its locator is idPrefix glued directly to the
     * original one.
     */
    private static SequenceMotionWords<? extends ObjectMotionWord> getSwitchedSeq(SequenceMotionWords<? extends ObjectMotionWord> seq, String idPrefix) throws Exception {
        
        List<ObjectMotionWord> modifiedMWs = new ArrayList<ObjectMotionWord>(seq.getObjectCount());      
        int halfIndex = seq.getObjectCount()/2;
        modifiedMWs.addAll(seq.getObjects().subList(halfIndex, seq.getObjectCount()));
        modifiedMWs.addAll(seq.getObjects().subList(0, halfIndex));
        
        SequenceMotionWords<? extends ObjectMotionWord> modifiedSeq = seq.getClass().getConstructor(List.class).newInstance(modifiedMWs);
        modifiedSeq.setObjectKey(new AbstractObjectKey(idPrefix+seq.getLocatorURI()));
        return modifiedSeq;        
    }
    
    /**
     * Cuts the sequence into permutationDef.size() parts of sequenceSize/numberOfParts words, the
     * last part also taking the remainder, and concatenates them in the order of the 1-based part
     * numbers in permutationDef.
     */
    private static SequenceMotionWords<? extends ObjectMotionWord> permutateSequence(SequenceMotionWords<? extends ObjectMotionWord> seq, String permId, List<Integer> permutationDef) throws Exception {
        
        Integer sequenceSize = seq.getObjectCount();
        Integer numberOfParts = permutationDef.size();
        // Index of the last word already assigned; starting at -1 makes the first part begin at 0.
        // Example: 23 words and 5 parts give size 4, so parts 1 to 4 cover 0-3, 4-7, 8-11 and
        // 12-15 and part 5 covers 16-22.
        Integer lastPartEnd = -1;
        // Integer division: with fewer words than parts this is 0, the earlier parts are empty,
        // the last part holds the whole sequence and the copy equals the original.
        Integer sequencePartSize = sequenceSize/numberOfParts;        
        
        HashMap<Integer, List<ObjectMotionWord>> originalSequenceParts = new HashMap<Integer, List<ObjectMotionWord>>();
        for (int i = 0; i < numberOfParts; i++) {
            List<ObjectMotionWord> originalSequencePart = new ArrayList<ObjectMotionWord>();
            if (i < numberOfParts-1) {
                originalSequencePart.addAll(seq.getObjects().subList(lastPartEnd + 1, lastPartEnd + 1 + sequencePartSize));
                lastPartEnd = lastPartEnd + sequencePartSize;
            } else {
                originalSequencePart.addAll(seq.getObjects().subList(lastPartEnd+1, seq.getObjectCount()));
            }
            originalSequenceParts.put(i+1, originalSequencePart);
        }    
        
        List<ObjectMotionWord> permutatedMws = new ArrayList<ObjectMotionWord>(seq.getObjectCount());
        // A part number outside 1..numberOfParts yields null from the map and addAll throws
        // NullPointerException; a repeated number repeats that part.
        for (Integer partId : permutationDef) {
            permutatedMws.addAll(originalSequenceParts.get(partId));
        }
        SequenceMotionWords<? extends ObjectMotionWord> modifiedSeq = seq.getClass().getConstructor(List.class).newInstance(permutatedMws);
        modifiedSeq.setObjectKey(new AbstractObjectKey(permId + "-" + seq.getLocatorURI()));
        return modifiedSeq;
    }
}
