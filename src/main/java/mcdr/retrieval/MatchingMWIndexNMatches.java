package mcdr.retrieval;

/**
 * Overlay words match by their own match, on ObjectMotionWordNMatches.maxPartsToMatch parts.
 */
public class MatchingMWIndexNMatches extends MatchingMWIndex {

	/**
	 * @param maxPartsToMatch the number of parts the words compare, the value of
	 *        ObjectMotionWordNMatches.maxPartsToMatch; not used
	 */
	public MatchingMWIndexNMatches(int maxPartsToMatch) {
	}
}
