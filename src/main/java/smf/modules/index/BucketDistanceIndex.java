package smf.modules.index;

import messif.buckets.impl.MemoryStorageBucket;
import messif.objects.LocalAbstractObject;

/**
 * An index of objects stored in a bucket.
 */
public class BucketDistanceIndex<O extends LocalAbstractObject> {
    protected final MemoryStorageBucket bucket;

    public BucketDistanceIndex(MemoryStorageBucket bucket) {
        this.bucket = bucket;
    }
}
