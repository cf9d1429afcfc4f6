package mcdr.objects.utils;

import messif.objects.util.RankedAbstractObject;
import messif.objects.util.RankedSortedCollection;

/**
 * Ranked objects ordered by distance, then by the object's hash code.
 */
public class RankedSortedCollectionDistHashcode extends RankedSortedCollection {

	@Override
	protected int compare(RankedAbstractObject o1, RankedAbstractObject o2) {
		int rtv = super.compare(o1, o2);
		return rtv != 0 ? rtv : Integer.compare(o1.getObject().hashCode(), o2.getObject().hashCode());
	}
}
