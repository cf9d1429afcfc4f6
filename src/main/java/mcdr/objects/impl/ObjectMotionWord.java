package mcdr.objects.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import messif.objects.LocalAbstractObject;

/**
 * A hard motion word: one cluster id. Its text form is its ids separated by ",".
 */
public class ObjectMotionWord extends LocalAbstractObject {
	/** the ids of the word's parts, e.g. one id a part of an overlay word */
	protected int[] ids;

	public ObjectMotionWord(String text) {
		this.ids = Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
	}

	/**
	 * Hard words match when they are equal.
	 */
	public boolean match(ObjectMotionWord word) {
		return equals(word);
	}

	/**
	 * 0 for matching words, else 1.
	 */
	@Override
	public float getDistance(LocalAbstractObject obj) {
		return match((ObjectMotionWord) obj) ? 0f : 1f;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectMotionWord && Arrays.equals(ids, ((ObjectMotionWord) obj).ids);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(ids);
	}

	@Override
	public String toString() {
		return Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.joining(","));
	}

	@Override
	protected void writeData(OutputStream stream) throws IOException {
		stream.write((toString() + "\n").getBytes());
	}
}
