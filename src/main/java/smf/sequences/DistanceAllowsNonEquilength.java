package smf.sequences;

/**
 * Marks a sequence distance that compares sequences of different lengths.
 */
public interface DistanceAllowsNonEquilength {
}
