package mcdr.sequence;

import mcdr.test.utils.ObjectMgmt;

import messif.objects.LocalAbstractObject;

import smf.sequences.Sequence;

/**
 * A sequence of skeleton poses; T is the type of its pose data.
 */
public abstract class SequenceMocap<T> extends LocalAbstractObject implements Sequence<T> {

	/**
	 * The first part of the locator.
	 */
	public String getSequenceId() {
		return ObjectMgmt.parseObjectParentSequenceId(getLocatorURI());
	}

	/**
	 * A mocap sequence keeps no sequence it was made from, so this is its own locator.
	 */
	public String getOriginalSequenceLocator() {
		return getLocatorURI();
	}

	/**
	 * A copy with the data and the key of this sequence.
	 */
	public abstract SequenceMocap<T> duplicate();

	public int getObjectCount() {
		return getSequenceLength();
	}
}
