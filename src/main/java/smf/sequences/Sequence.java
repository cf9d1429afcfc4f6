package smf.sequences;

/**
 * A sequence of elements; T is the type of the data of a subsequence.
 */
public interface Sequence<T> {
    int getSequenceLength();

    /**
     * The data of the elements from (inclusive) to (exclusive).
     */
    T getSubsequenceData(int from, int to);

    /**
     * The distance of this sequence's element at index to the other sequence's element at otherIndex.
     */
    float getPiecewiseDist(int index, Sequence<T> other, int otherIndex);
}
