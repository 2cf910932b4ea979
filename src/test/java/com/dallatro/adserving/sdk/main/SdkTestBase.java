/*
 * Base for the Robolectric tests: it starts ReportServer once per class and clears every static
 * piece of SDK state before each test, so each test begins uninitialised. It also offers polling
 * helpers that wait for a request or a log line.
 */
package com.dallatro.adserving.sdk.main;

import static org.junit.Assert.fail;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import app.config.ReportConfig;
import app.device.util.DeviceUtil;
import app.event.EventDispatcher;
import app.queue.RequestQueue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import reportserver.ReportServer;
import sdk.adserving.init.AdServingSdk;
import tracking.sdk.core.impl.base.cache.holder.CacheHolder;

/** Starts the report-server stand-in once and gives each test a new SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Requests drained from the server during this test. Lines stay here after they match, so
     * later awaits and the tests' own contains checks see them too.
     */
    protected static final List<String> seen = new ArrayList<>();
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        ReportServer.start();
    }

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        // Without this, the statics would carry one test's init, login, config flags and caches
        // into the next test.
        ReportConfig.initialized = ReportConfig.stopReport = ReportConfig.testMode = false;
        DeviceUtil.initialized = DeviceUtil.debugEnabled = false;
        DeviceUtil.extraData = null;
        DeviceUtil.adapterFactory = null;
        AdServingSdk.instance = null;
        EventDispatcher.instance = null;
        CacheHolder.cache = RequestQueue.cache = null;
        // Requests left over from the previous test are dropped before any can be drained.
        ReportServer.received.clear();
        seen.clear();
        ShadowLog.clear();
    }

    /** A request that reached the stand-in since the test began, within 10 s, holding every part. */
    protected static String await(String... parts) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            // Idling the main looper first runs anything posted to the main thread before the
            // search.
            ShadowLooper.idleMainLooper();
            ReportServer.received.drainTo(seen);
            for (String line : seen) {
                if (Arrays.stream(parts).allMatch(line::contains)) return line;
            }
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        fail("no request with " + String.join(" ", parts) + " in " + seen);
        return null;
    }

    /** Waits up to 10 s for a log message that holds every part. */
    protected static void awaitLog(String... parts) throws InterruptedException {
        // 200 rounds of 50 ms. Log entries stay after a match, since only resetSdk clears them.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (Arrays.stream(parts).allMatch(item.msg::contains)) return;
            }
            Thread.sleep(50);
        }
        fail("no log with " + String.join(" ", parts));
    }
}
