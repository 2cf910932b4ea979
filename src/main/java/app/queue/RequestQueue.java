/*
 * Stores failed reports as one LinkedList under the key request_list in the shared disk cache,
 * which init creates once and CacheHolder keeps. Both methods lock on the class, so the read,
 * remove and write-back of a pop cannot interleave with a save.
 */
package app.queue;

import android.content.Context;

import sdk.ad.common.util.storage.DiskCache;
import sdk.ad.common.util.storage.DiskCacheFactory;
import tracking.sdk.core.impl.base.cache.holder.CacheHolder;

import java.util.LinkedList;

/**
 * The failed reports kept on disk, oldest first, for the cache worker to send again.
 */
public class RequestQueue {
    public static DiskCache cache;

    /**
     * init must run before save or pop, since both use cache; a second init reuses CacheHolder's
     * instance rather than making a new one.
     */
    public static void init(Context context) {
        if (CacheHolder.cache == null) {
            CacheHolder.cache = DiskCacheFactory.create(context, "orionCache");
        }
        cache = CacheHolder.cache;
    }

    public static synchronized void saveRequestList(LinkedList<String> requestList) {
        // Rewrites the whole list with a new age of 604800 seconds (7 × 24 × 60 × 60, seven days);
        // once that has passed, DiskCache.get returns null and the queue reads as empty.
        cache.put("request_list", requestList, 7 * 24 * 60 * 60);
    }

    /**
     * Removes and returns the oldest request, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static synchronized String popRequestCode() {
        LinkedList<String> requestList = (LinkedList<String>) cache.get("request_list");
        if (requestList == null || requestList.isEmpty()) {
            return null;
        }
        // The shortened list is written back at once, which also restarts its seven-day age.
        String requestCode = requestList.removeFirst();
        saveRequestList(requestList);
        return requestCode;
    }
}
