/*
 * Computes a weighted Jaccard-style distance between two motion-word sequences. getDistance counts
 * the occurrences of each word in both sequences. Every word's weight comes from its own
 * sequence's tf and idf settings, and all weights from both sides sum into the union. A word's
 * weight enters the intersection when existsMatch finds a matching word on the other side. The
 * distance is 1 minus intersection over union, and the totals are printed along the way.
 */
package mcdr.test.utils;

import java.util.HashMap;
import java.util.Set;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.impl.SequenceMotionWordsJaccard;

import messif.objects.DistanceFunction;

import smf.sequences.DistanceAllowsNonEquilength;
import smf.sequences.Sequence;

public class JaccardSequenceDist<T> implements DistanceFunction<Sequence<T>>, DistanceAllowsNonEquilength {

    @Override
    public float getDistance(Sequence<T> s1, Sequence<T> s2) {

        // isAssignableFrom lets subclasses of SequenceMotionWordsJaccard through.
        if(!SequenceMotionWordsJaccard.class.isAssignableFrom(s1.getClass()) || !SequenceMotionWordsJaccard.class.isAssignableFrom(s2.getClass())){

            throw new UnsupportedOperationException("Not supported yet.");
        }

        SequenceMotionWordsJaccard sj1 = (SequenceMotionWordsJaccard)s1;
        SequenceMotionWordsJaccard sj2 = (SequenceMotionWordsJaccard)s2;

        // Maps each word to its count, so a, b, a becomes {a:2, b:1}.
        HashMap<ObjectMotionWord, Integer> distinctObjectsS1 = new HashMap<ObjectMotionWord, Integer>();

        for(int i = 0; i < s1.getSequenceLength(); i++){

            ObjectMotionWord item = (ObjectMotionWord)sj1.getObject(i);

            if(!distinctObjectsS1.containsKey(item))
                distinctObjectsS1.put(item, 0);

            distinctObjectsS1.put(item, distinctObjectsS1.get(item) + 1);

        }

        HashMap<ObjectMotionWord, Integer> distinctObjectsS2 = new HashMap<ObjectMotionWord, Integer>();

        for(int i = 0; i < s2.getSequenceLength(); i++){

            ObjectMotionWord item = (ObjectMotionWord)sj2.getObject(i);

            if(!distinctObjectsS2.containsKey(item))
                distinctObjectsS2.put(item, 0);

            distinctObjectsS2.put(item, distinctObjectsS2.get(item) + 1);

        }

        // The query and data halves are kept separately only for the printed details.
        float intersectionSize = 0f;
        float intersectionSizeQuery = 0f;
        float intersectionSizeData = 0f;
        float unionSize = 0f;
        float unionSizeQuery = 0f;
        float unionSizeData = 0f;

        String intersectionComponents = "";
        String intersectionComponents2 = "";

        for(ObjectMotionWord item : distinctObjectsS1.keySet()){

            // A word's weight is its count when tf is on and 1 otherwise, times its idf when idf
            // is on.
            unionSize += (sj1.useTf() ? distinctObjectsS1.get(item) : 1) * (sj1.useIdf() ? sj1.getIdfMap().get(item).floatValue() : 1);

            unionSizeQuery += (sj1.useTf() ? distinctObjectsS1.get(item) : 1) * (sj1.useIdf() ? sj1.getIdfMap().get(item).floatValue() : 1);

            // Matching uses match(), so a word can join the intersection without an equal word on
            // the other side.
            if(this.existsMatch(distinctObjectsS2.keySet(), item)){

                intersectionSize += (sj1.useTf() ? distinctObjectsS1.get(item) : 1) * (sj1.useIdf() ? sj1.getIdfMap().get(item).floatValue() : 1);

                intersectionSizeQuery += (sj1.useTf() ? distinctObjectsS1.get(item) : 1) * (sj1.useIdf() ? sj1.getIdfMap().get(item).floatValue() : 1);

                intersectionComponents += "+" + (sj1.useTf() ? distinctObjectsS1.get(item) : 1) * (sj1.useIdf() ? sj1.getIdfMap().get(item).floatValue() : 1);
            }
        }

        // Data words use the data sequence's own tf, idf and idf map.
        for(ObjectMotionWord item : distinctObjectsS2.keySet()){

            unionSize += (sj2.useTf() ? distinctObjectsS2.get(item) : 1) * (sj2.useIdf() ? sj2.getIdfMap().get(item).floatValue() : 1);

            unionSizeData += (sj2.useTf() ? distinctObjectsS2.get(item) : 1) * (sj2.useIdf() ? sj2.getIdfMap().get(item).floatValue() : 1);

            if(this.existsMatch(distinctObjectsS1.keySet(), item)){

                intersectionSize += (sj2.useTf() ? distinctObjectsS2.get(item) : 1) * (sj2.useIdf() ? sj2.getIdfMap().get(item).floatValue() : 1);

                intersectionSizeData += (sj2.useTf() ? distinctObjectsS2.get(item) : 1) * (sj2.useIdf() ? sj2.getIdfMap().get(item).floatValue() : 1);
            }
        }
        
        System.out.println("Cosine similarity for " + sj1.getLocatorURI() + " and " + sj2.getLocatorURI() + ": " + intersectionSize + "/" + unionSize);
        System.out.println("   Cosine similarity details: (" + intersectionSizeQuery + "+" + intersectionSizeData + ")/(" + unionSizeQuery + "+" + unionSizeData + ")");

        // Example with tf and idf off: s1 {a, b} and s2 {a, c} with only a matching a. The
        // intersection is 2 and the union 4, so the distance is 0.5. Identical word sets give 0.
        // Two empty sequences give 0/0, which is NaN.
        return 1f - intersectionSize / unionSize;

    }

    @Override
    public Class <? extends Sequence<T>> getDistanceObjectClass() {
        // The double cast turns the raw Sequence class into the generic return type.
        return (Class<? extends Sequence<T>>) (Class<?>) Sequence.class;
    }

    /**
     * Joins the data of each one-element subsequence, each preceded by a space.
     */
    private String seqToString(Sequence<T> s1){

        String rtv = "";

        for(int i = 0; i < s1.getSequenceLength(); i++){

            rtv += " " + s1.getSubsequenceData(i, i + 1);
        }

        return rtv;
    }

    /**
     * Linear scan that stops at the first match; an empty set gives false.
     */
    private boolean existsMatch(Set<ObjectMotionWord> objectSet, ObjectMotionWord item){

        for (ObjectMotionWord setItem : objectSet) {

            if(setItem.match(item))
                return true;
        }

        return false;

    }
}
