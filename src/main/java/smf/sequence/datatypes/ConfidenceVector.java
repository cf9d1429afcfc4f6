/*
 * Base type holding a dimension plus position and confidence arrays; subclasses supply the
 * distance to another vector and how it is written.
 */
package smf.sequence.datatypes;

import java.io.BufferedWriter;

public abstract class ConfidenceVector {
    int dimension;
    int phonemePos[];
    float confidence[];
    
    public ConfidenceVector(int dimension){
        this.dimension=dimension;
    }

    public abstract float getDist(ConfidenceVector f);
    public abstract void write(BufferedWriter bw);
}
