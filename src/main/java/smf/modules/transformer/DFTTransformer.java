/*
 * Sequence transformer whose transform call always throws UnsupportedOperationException, so it
 * produces no value for any sequence.
 */
package smf.modules.transformer;

import smf.modules.SequenceTransformer;
import smf.sequences.Sequence;

public class DFTTransformer<T>  implements SequenceTransformer<T>{

    @Override
    public T transform(Sequence<? extends T> sequence) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
