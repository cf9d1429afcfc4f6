/*
 * Distance index backed by a single in-memory storage bucket whose two capacity limits are set to
 * Long.MAX_VALUE.
 */
package smf.modules.index;

import messif.buckets.impl.MemoryStorageBucket;
import messif.objects.LocalAbstractObject;

public class MemorySeqScanDistanceIndex<O extends LocalAbstractObject> extends BucketDistanceIndex<O> {

    public MemorySeqScanDistanceIndex() {
        super(new MemoryStorageBucket(Long.MAX_VALUE, Long.MAX_VALUE, 0, false));
    }
    
}
