package mcdr.retrieval;

import mcdr.objects.impl.ObjectMotionWord;

/**
 * Words match when they are equal, whatever their kind.
 */
public class MatchingMWIndexHard extends MatchingMWIndex {

	@Override
	protected boolean matches(ObjectMotionWord mw, ObjectMotionWord addedMw) {
		return mw.equals(addedMw);
	}
}
