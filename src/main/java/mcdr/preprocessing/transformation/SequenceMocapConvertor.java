package mcdr.preprocessing.transformation;

/**
 * Converts a mocap sequence, e.g. normalises its poses.
 */
public interface SequenceMocapConvertor<T> {
	T convert(T sequence);
}
