/*
 * Names the two bag-of-words distances, Jaccard and cosine.
 */
package mcdr.test.utils;

public enum BagDistanceMeasure {JACCARD, COSINE}
