/*
 * Holds in a static field the one DiskCache that RequestQueue.init makes, or reuses if it is
 * already set.
 */
package tracking.sdk.core.impl.base.cache.holder;

import sdk.ad.common.util.storage.DiskCache;

public class CacheHolder {
    /** The SDK's one disk cache, made by AdServingSdk.initOrion. */
    public static DiskCache cache;
}
