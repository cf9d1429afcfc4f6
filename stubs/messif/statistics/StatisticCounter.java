// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.statistics;

import java.util.HashMap;
import java.util.Map;

/**
 * A named counter; there is one counter a name.
 */
public class StatisticCounter {
    private static final Map<String, StatisticCounter> counters = new HashMap<>();
    private long value;

    public static synchronized StatisticCounter getStatistics(String name) {
        return counters.computeIfAbsent(name, n -> new StatisticCounter());
    }

    public void set(long value) {
        this.value = value;
    }

    public void add(long value) {
        this.value += value;
    }

    public void add() {
        add(1);
    }

    public long get() {
        return value;
    }
}
