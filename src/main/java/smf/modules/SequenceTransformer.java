/*
 * Maps a sequence whose data type extends T to one T.
 */
package smf.modules;

import smf.sequences.Sequence;

public interface SequenceTransformer<T> {
    T transform(Sequence<? extends T> sequence);
}
