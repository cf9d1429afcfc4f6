/*
 * Loads ground-truth entries and indexes each one twice: under its parent sequence id and under
 * its category id. Both ids come from ObjectMgmt, which splits an entry at "_" or ".". The
 * relevance counts used for evaluation are taken from the category index.
 */
package mcdr.test.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ground truth: an entry a line, seqId_categoryId or seqId_categoryId_offset_length.
 */
public class GTMgmt {
	private final Map<String, Set<String>> sequenceActionsMap = new LinkedHashMap<>();
	private final HashMap<String, Set<String>> categoryLocatorsMap = new HashMap<>();

	public void loadData(String fileName) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			// Repeated calls add to the maps already loaded. Within a set, a duplicate line is
			// kept only once.
			for (String entry = br.readLine(); entry != null; entry = br.readLine()) {
				sequenceActionsMap.computeIfAbsent(ObjectMgmt.parseObjectParentSequenceId(entry), id -> new LinkedHashSet<>()).add(entry);
				categoryLocatorsMap.computeIfAbsent(ObjectMgmt.parseObjectCategoryId(entry), id -> new LinkedHashSet<>()).add(entry);
			}
		}
	}

	/**
	 * The entries of each sequence, in the order of the file.
	 */
	public Map<String, Set<String>> getSequenceActionsMap() {
		return sequenceActionsMap;
	}

	public HashMap<String, Set<String>> getCategoryLocatorsMap() {
		return categoryLocatorsMap;
	}

	public int getCategorySize(String categoryId) {
		// A category that is not in the file has size 0.
		return categoryLocatorsMap.getOrDefault(categoryId, Set.of()).size();
	}

	/**
	 * The entries of the locator's category, from other sequences than the locator's unless
	 * includeQuerySequence.
	 */
	public int getNumberOfRelevantDocumentsForQuery(String locator, boolean includeQuerySequence) {
		String sequenceId = ObjectMgmt.parseObjectParentSequenceId(locator);
		int rtv = 0;
		for (String entry : categoryLocatorsMap.getOrDefault(ObjectMgmt.parseObjectCategoryId(locator), Set.of())) {
			// For example, for query s1_walk with entries s1_walk, s2_walk and s2_walk_10_50, the
			// count is 2 without the query's own sequence and 3 with it.
			if (includeQuerySequence || !ObjectMgmt.parseObjectParentSequenceId(entry).equals(sequenceId)) {
				rtv++;
			}
		}
		return rtv;
	}
}
