package mcdr.retrieval;

/**
 * Soft-assigned words match by their own match: they share a cluster id.
 */
public class MatchingMWIndexSoftAssignment extends MatchingMWIndex {
}
