package mcdr.retrieval;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mcdr.test.utils.ObjectMgmt;

/**
 * The results of the queries of one search phase.
 */
public class SinglePhaseSearchResult {
	private final String name;
	private final List<String> queryLocators = new ArrayList<>();
	private final List<Integer> ks = new ArrayList<>();
	private final List<List<String>> results = new ArrayList<>();
	private long time;

	public SinglePhaseSearchResult(String name) {
		this.name = name;
	}

	public void addResult(String queryLocator, int k, List<String> result, long millis) {
		queryLocators.add(queryLocator);
		ks.add(k);
		results.add(result);
		time += millis;
	}

	/**
	 * The average over the queries of the share of the first k results whose category is the query's.
	 */
	public float getAverageSearchPrecision() {
		float rtv = 0;
		for (int i = 0; i < queryLocators.size(); i++) {
			int relevant = 0;
			for (String resultLocator : results.get(i).subList(0, Math.min(ks.get(i), results.get(i).size()))) {
				if (ObjectMgmt.parseObjectCategoryId(resultLocator).equals(ObjectMgmt.parseObjectCategoryId(queryLocators.get(i)))) {
					relevant++;
				}
			}
			rtv += relevant / (float) ks.get(i);
		}
		return rtv / queryLocators.size();
	}

	/**
	 * Appends the phase's name, query count, average precision and time, and returns them.
	 */
	public String printSearchStatistics(StringBuilder sb) {
		String rtv = name + ": " + queryLocators.size() + " queries, average precision " + getAverageSearchPrecision()
				+ ", time " + time + " ms\n";
		sb.append(rtv);
		return rtv;
	}

	/**
	 * Writes a line a query: its locator and its results.
	 */
	public void writeResultsToFile(String path) throws IOException {
		try (FileWriter writer = new FileWriter(path)) {
			writeResults(writer);
		}
	}

	void writeResults(FileWriter writer) throws IOException {
		for (int i = 0; i < queryLocators.size(); i++) {
			writer.write(queryLocators.get(i) + ": " + String.join(" ", results.get(i)) + "\n");
		}
	}
}
