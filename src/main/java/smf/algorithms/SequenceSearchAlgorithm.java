package smf.algorithms;

import messif.algorithms.Algorithm;

/**
 * Search algorithm that operates on sequences.
 */
@Deprecated
public class SequenceSearchAlgorithm extends Algorithm {
    /**
     * Creates a new instance of Algorithm with a name..
     * 
     * @param algorithmName the name of this algorithm instance
     * @throws IllegalArgumentException if the algorithm name is a <code>null</code> object
     */
    public SequenceSearchAlgorithm(String algorithmName) throws IllegalArgumentException {
        // Adds nothing to Algorithm beyond passing the name through; the class is deprecated.
        super(algorithmName);
    }    
}
