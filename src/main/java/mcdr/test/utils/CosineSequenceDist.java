/*
 * Measures how far a query sequence of motion words is from a data sequence, returning 1 minus a
 * normalized similarity. Each query sequence is a SequenceMotionWordsCosine and supplies a bag of
 * words, tf and idf settings and an idf map; the data sequence supplies only its bag. For every
 * distinct query word, getDistance asks findBestMatchScoreUsingSimWeight for the best
 * 1-minus-distance score among matching data words. It then weights that score and adds it to a
 * sum, and divides the sum by the query word count. The other private helpers compute magnitudes,
 * sums and match counts over vectors, maps and word sets.
 */
package mcdr.test.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mcdr.objects.impl.ObjectMotionWord;
import mcdr.sequence.impl.SequenceMotionWordsCosine;

import messif.objects.DistanceFunction;
import messif.statistics.StatisticCounter;

import smf.sequences.DistanceAllowsNonEquilength;
import smf.sequences.Sequence;

public class CosineSequenceDist<T extends SequenceMotionWordsCosine> implements DistanceFunction<Sequence<List<ObjectMotionWord>>>, DistanceAllowsNonEquilength {

    @Override
    public float getDistance(Sequence<List<ObjectMotionWord>> s1, Sequence<List<ObjectMotionWord>> s2) {

        // The class must be exactly SequenceMotionWordsCosine; a subclass instance is rejected
        // here.
        if(s1.getClass() != SequenceMotionWordsCosine.class
                || s2.getClass() != SequenceMotionWordsCosine.class){

            throw new UnsupportedOperationException("Not supported yet.");
        }

        SequenceMotionWordsCosine querySequence = (SequenceMotionWordsCosine) s1;
        SequenceMotionWordsCosine dataSequence = (SequenceMotionWordsCosine) s2;

        HashMap<ObjectMotionWord, Integer> queryBag = querySequence.getBagOfWords();
        HashMap<ObjectMotionWord, Integer> dataBag = dataSequence.getBagOfWords();

        float rtv = 0;

        // Keys are distinct words, so each query word is scored once however often it occurs.
        for (ObjectMotionWord queryMw : queryBag.keySet()) {

            long startTime = System.currentTimeMillis();

            float bestMatchScore = this.findBestMatchScoreUsingSimWeight(dataBag.keySet(), queryMw);

            // Adds the time for one best-match search, in milliseconds, to the named statistic.
            StatisticCounter.getStatistics("Cosine-findBestMatchScore").add(System.currentTimeMillis() - startTime);

            // A zero score means no data word matched; such a word adds nothing but still counts
            // in the divisor.
            if(bestMatchScore > 0){
            
                // With tf on, a word seen 3 times with score 1 adds 3, and counts 3 times in the
                // normalization below.
                rtv += ((querySequence.useTf() ? queryBag.get(queryMw) : 1) * (querySequence.useIdf() ? querySequence.getIdfMap().get(queryMw).floatValue() : 1)) * bestMatchScore;
            }
        }

        //normalize the similarity by the number of query motion words (distinct ones unless tf is on)
        double normalizationCoefficient = querySequence.useTf() ? querySequence.getObjectCount() : querySequence.getBagOfWords().keySet().size();

        // Example with tf and idf off: query bag {a, b}, a scores 0.5 and b finds no match, so rtv
        // is 0.5 and the divisor is 2. The similarity is then 0.25 and the distance 0.75. With an
        // empty query bag the result is 0/0, which is NaN.
        double cosineSimilarity = rtv / normalizationCoefficient;

        return (float) (1d - cosineSimilarity);

    }

    @Override
    public Class<SequenceMotionWordsCosine> getDistanceObjectClass() {
        return SequenceMotionWordsCosine.class;
    }

    /**
     * Euclidean length as the square root of the sum of squares, so {3, 4} gives 5.
     */
    private Double getVectorMagnitude(double[] vector){

        double vectorMagnitude = 0f;

        for (int i = 0; i < vector.length; i++) {
            vectorMagnitude += vector[i] * vector[i];
        }

        vectorMagnitude = Math.sqrt(vectorMagnitude);

        return vectorMagnitude;

    }

    /**
     * Same length over the map's values only, keys ignored; prints the result before returning.
     */
    private Double getVectorMagnitude(Map<Integer, Double> sparseVector){

        double vectorMagnitude = 0f;

        for(Double value : sparseVector.values()){

            vectorMagnitude += value * value;
        }

        vectorMagnitude = Math.sqrt(vectorMagnitude);
        System.out.println("Vector magnitude: " + vectorMagnitude);

        return vectorMagnitude;

    }

    /**
     * Each element is preceded by a space, so the string starts with one.
     */
    private String vectorToString(double[] vector){

        String rtv = "";

        for (int i = 0; i < vector.length; i++) {
            rtv += " " + vector[i];
        }

        return rtv;

    }

    /**
     * Adds the values of both maps together.
     */
    private Double getJaccardNormalization(TreeMap<Integer, Double> querySparseVector, TreeMap<Integer, Double> dataSparseVector){

        double result = 0f;

        for(Double value : querySparseVector.values()){

            result += value;
        }

        for(Double value : dataSparseVector.values()){

            result += value;
        }

        return result;
    }

    private Double getVectorSum(TreeMap<Integer, Double> dataSparseVector) {

        double result = 0f;

        for(Double value : dataSparseVector.values()){

            result += value;
        }

        return result;

    }

    /**
     * Counts data words that match the query word by match(), not by equality.
     */
    private int countMatches(Set<ObjectMotionWord> mwSet, ObjectMotionWord queryMw){

        int rtv = 0;

        for (ObjectMotionWord mw : mwSet) {
            if(mw.match(queryMw))
                rtv++;
        }

        return rtv;
    }

    /**
     * With no idf map, the first match returns 1 at once. Otherwise the result is the largest idf
     * among matching data words. It is 0 when nothing matches.
     */
    private float findBestMatchScore(Set<ObjectMotionWord> mwSet, ObjectMotionWord queryMw, HashMap<ObjectMotionWord, Float> idfMap){

        float rtv = 0f;

        for (ObjectMotionWord mw : mwSet) {

            if(mw.match(queryMw)){

                //If IDF is off
                if(idfMap == null)
                    return 1f;
                else
                    rtv = Math.max(rtv, idfMap.get(mw));
            }
        }

        return rtv;
    }

    /**
     * Keeps the highest 1 minus distance over matching words, so distances 0.2 and 0.6 give 0.8.
     */
    private float findBestMatchScoreUsingSimWeight(Set<ObjectMotionWord> mwSet, ObjectMotionWord queryMw){

        float rtv = 0f;

        for (ObjectMotionWord mw : mwSet) {

            if(mw.match(queryMw)){

                
                rtv = Math.max(rtv, 1f - mw.getDistance(queryMw));
            }
        }

        // Prints each score on one line with no line break.
        System.out.print("+" + rtv);
        return rtv;
    }
    
}
