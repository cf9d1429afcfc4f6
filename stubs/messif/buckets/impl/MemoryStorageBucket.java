// Stand-in for the messif library (not served by any registry): only the members this project calls.
package messif.buckets.impl;

/**
 * A bucket kept in memory, with its capacities.
 */
public class MemoryStorageBucket {
    private final long capacity;
    private final long softCapacity;
    private final long lowOccupation;
    private final boolean occupationAsBytes;

    public MemoryStorageBucket(long capacity, long softCapacity, long lowOccupation, boolean occupationAsBytes) {
        this.capacity = capacity;
        this.softCapacity = softCapacity;
        this.lowOccupation = lowOccupation;
        this.occupationAsBytes = occupationAsBytes;
    }
}
