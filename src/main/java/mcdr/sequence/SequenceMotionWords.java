/*
 * Holds a list of motion words and measures whole sequences with the distance function given at
 * construction, while getPiecewiseDist compares single words by position. Subclasses read words
 * from a stream through readWords, and writeData writes the same ";"-joined line back.
 * getReducedSMW samples every n-th word and builds the result through a reflective constructor.
 */
package mcdr.sequence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import mcdr.objects.impl.ObjectMotionWord;

import messif.objects.DistanceFunction;
import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;

import smf.sequences.Sequence;

/**
 * A sequence of motion words. Its data line is its words separated by ";".
 */
public abstract class SequenceMotionWords<T extends ObjectMotionWord> extends LocalAbstractObject implements Sequence<List<T>> {
	/**
	 * Kept as given, not copied: getObjects returns this same list, so changes made through it
	 * show in the sequence.
	 */
	private final List<T> words;
	/** the sequence these words were taken from, or null */
	private final SequenceMotionWords<?> originalSequence;
	private final DistanceFunction<Sequence<List<T>>> distanceFunction;

	protected SequenceMotionWords(List<T> words, SequenceMotionWords<?> originalSequence, DistanceFunction<Sequence<List<T>>> distanceFunction) {
		this.words = words;
		this.originalSequence = originalSequence;
		this.distanceFunction = distanceFunction;
	}

	/**
	 * Reads a data line, making each word by the given factory.
	 */
	protected static <T> List<T> readWords(BufferedReader stream, Function<String, T> wordFactory) throws IOException {
		List<T> rtv = new ArrayList<>();
		// Only the first line is read, and each ";" piece becomes one word; an empty line still
		// yields one word, made from "".
		for (String word : stream.readLine().split(";")) {
			rtv.add(wordFactory.apply(word));
		}
		return rtv;
	}

	public List<T> getObjects() {
		return words;
	}

	public T getObject(int index) {
		return words.get(index);
	}

	public int getObjectCount() {
		return words.size();
	}

	@Override
	public int getSequenceLength() {
		return words.size();
	}

	@Override
	public List<T> getSubsequenceData(int from, int to) {
		// Copies the range, with from inclusive and to exclusive, so later changes to the words
		// don't reach the result.
		return new ArrayList<>(words.subList(from, to));
	}

	@Override
	public float getPiecewiseDist(int index, Sequence<List<T>> other, int otherIndex) {
		// other must be a SequenceMotionWords, else a ClassCastException is thrown.
		return words.get(index).getDistance(((SequenceMotionWords<?>) other).getObject(otherIndex));
	}

	@Override
	public float getDistance(LocalAbstractObject obj) {
		return distanceFunction.getDistance(this, (SequenceMotionWords<T>) obj);
	}

	/**
	 * The locator of the sequence these words were taken from, else this one's.
	 */
	public String getOriginalSequenceLocator() {
		return originalSequence == null ? getLocatorURI() : originalSequence.getLocatorURI();
	}

	/**
	 * A sequence of the same class and locator holding every n-th word.
	 */
	public SequenceMotionWords<T> getReducedSMW(int n) {
		List<T> reducedWords = new ArrayList<>();
		// n must be positive. For example, 7 words with n 3 keep indices 0, 3 and 6.
		for (int i = 0; i < words.size(); i += n) {
			reducedWords.add(words.get(i));
		}
		try {
			// The subclass needs a public constructor that takes only a List, as the DTW
			// subclasses have. The original sequence and the distance function then come from that
			// constructor, not from this object.
			SequenceMotionWords<T> rtv = getClass().getConstructor(List.class).newInstance(reducedWords);
			// Copies the locator, so the reduced sequence answers to the same locator as this one.
			rtv.setObjectKey(new AbstractObjectKey(getLocatorURI()));
			return rtv;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getClass() + " has no public constructor taking a List", e);
		}
	}

	private String getDataLine() {
		return words.stream().map(ObjectMotionWord::toString).collect(Collectors.joining(";"));
	}

	@Override
	protected void writeData(OutputStream stream) throws IOException {
		stream.write((getDataLine() + "\n").getBytes());
	}

	@Override
	public String toString() {
		return getLocatorURI() + ": " + getDataLine();
	}
}
