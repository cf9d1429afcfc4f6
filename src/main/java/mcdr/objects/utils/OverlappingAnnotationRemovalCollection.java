/*
 * Keeps at most one of any overlapping subsequences of one sequence. A new object that overlaps a
 * kept one evicts it only if it compares strictly before it; on a tie or worse it is refused.
 * Every offered object is also logged, so that the ties at the answer's largest distance that were
 * left out can be listed later.
 */
package mcdr.objects.utils;

import java.util.ArrayList;
import java.util.List;

import mcdr.test.utils.ObjectMgmt;

import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * Ranked subsequences (seqId_x_offset_length), of which overlapping ones of one sequence are kept
 * the closest only.
 */
public class OverlappingAnnotationRemovalCollection extends RankedSortedCollection {
	/**
	 * Every object passed to add, kept or refused, in the order offered.
	 */
	private final List<RankedAbstractObject> offeredObjects = new ArrayList<>();

	@Override
	public boolean add(RankedAbstractObject object) {
		offeredObjects.add(object);
		// Iterates over a copy because kept objects are removed inside the loop; one new object
		// may evict several kept ones.
		for (RankedAbstractObject keptObject : new ArrayList<>(objects)) {
			if (overlap(keptObject, object)) {
				if (compare(object, keptObject) >= 0) {
					return false;
				}
				objects.remove(keptObject);
			}
		}
		return super.add(object);
	}

	private static boolean overlap(RankedAbstractObject o1, RankedAbstractObject o2) {
		String locator1 = o1.getObject().getLocatorURI();
		String locator2 = o2.getObject().getLocatorURI();
		int offset1 = ObjectMgmt.parseObjectOffset(locator1);
		int offset2 = ObjectMgmt.parseObjectOffset(locator2);
		// Frame ranges are half-open. Offset 10 with length 5 covers frames 10 to 14, so it does
		// not overlap offset 15, since 15 < 15 fails.
		return ObjectMgmt.parseObjectParentSequenceId(locator1).equals(ObjectMgmt.parseObjectParentSequenceId(locator2))
				&& offset1 < offset2 + ObjectMgmt.parseObjectLength(locator2) && offset2 < offset1 + ObjectMgmt.parseObjectLength(locator1);
	}

	/**
	 * The locators of the objects at the answer's largest distance that were not kept.
	 */
	public List<String> getLocatorsOfOtherMaxDistObjects() {
		List<String> rtv = new ArrayList<>();
		if (objects.isEmpty()) {
			return rtv;
		}
		float maxDistance = objects.get(objects.size() - 1).getDistance();
		for (RankedAbstractObject offeredObject : offeredObjects) {
			if (offeredObject.getDistance() == maxDistance && !objects.contains(offeredObject)) {
				rtv.add(offeredObject.getObject().getLocatorURI());
			}
		}
		return rtv;
	}
}
