/*
 * Checks two storage pieces against the Robolectric application: RequestQueue hands saved request
 * codes back oldest first and null when none are left, and a DiskCache gives a value back only
 * while its lifetime lasts, with null for an expired key, for a file without the cache's header,
 * or for a key never stored.
 */
package app.queue;

import static org.junit.Assert.*;

import com.dallatro.adserving.sdk.main.SdkTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import sdk.ad.common.util.storage.DiskCache;
import sdk.ad.common.util.storage.DiskCacheFactory;

public class RequestQueueTest extends SdkTestBase {

    @Test
    public void requestListPopsOldestFirst() {
        RequestQueue.init(app);
        assertNull(RequestQueue.popRequestCode());
        RequestQueue.saveRequestList(new LinkedList<>(Arrays.asList("a", "b")));
        assertEquals("a", RequestQueue.popRequestCode());
        assertEquals("b", RequestQueue.popRequestCode());
        assertNull(RequestQueue.popRequestCode());
    }

    @Test
    public void diskCacheDropsExpiredOrHeaderlessEntries() throws Exception {
        DiskCache cache = DiskCacheFactory.create(app, "testCache");
        cache.put("kept", "v", 60);
        assertEquals("v", cache.get("kept"));
        cache.put("old", "v", 0);
        // The short sleep lets a lifetime of 0 run out before the read.
        Thread.sleep(5);
        assertNull(cache.get("old"));
        Files.write(new File(app.getCacheDir(), "testCache/plain").toPath(), "no header".getBytes());
        assertNull(cache.get("plain"));
        assertNull(cache.get("missing"));
    }
}
