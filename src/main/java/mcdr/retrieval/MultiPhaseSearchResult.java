package mcdr.retrieval;

import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of the search phases, in the order the phases were made.
 */
public class MultiPhaseSearchResult {
	private final Map<String, SinglePhaseSearchResult> phaseResults = new LinkedHashMap<>();

	public SinglePhaseSearchResult getPhaseResult(String name, boolean createIfMissing) {
		if (createIfMissing) {
			return phaseResults.computeIfAbsent(name, SinglePhaseSearchResult::new);
		}
		return phaseResults.get(name);
	}

	public String printSearchStatistics() {
		StringBuilder sb = new StringBuilder();
		for (SinglePhaseSearchResult phaseResult : phaseResults.values()) {
			phaseResult.printSearchStatistics(sb);
		}
		return sb.toString();
	}

	/**
	 * Writes the results of all phases to one file, the path with ".res" added.
	 */
	public void writeResultsToFile(String pathWithoutExtension) throws IOException {
		try (FileWriter writer = new FileWriter(pathWithoutExtension + ".res")) {
			for (Map.Entry<String, SinglePhaseSearchResult> phaseResult : phaseResults.entrySet()) {
				writer.write(phaseResult.getKey() + "\n");
				phaseResult.getValue().writeResults(writer);
			}
		}
	}
}
