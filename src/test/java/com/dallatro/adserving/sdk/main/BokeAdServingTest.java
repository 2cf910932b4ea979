/*
 * Drives the public BokeAdServing entry points under Robolectric and checks what reaches
 * ReportServer: most reports go as a v1 post numbered by msgType and a v2 post named by eventName.
 * Where the server's answer routes an event, the AppLog log shows it too. Each test starts from
 * the cleared state of SdkTestBase.resetSdk, calls init or login, then polls with await or
 * awaitLog. Tests that stop ReportServer start it again in finally.
 */
package com.dallatro.adserving.sdk.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.config.ReportConfig;
import app.device.util.DeviceUtil;
import app.queue.RequestQueue;

import com.dallatro.adserving.sdk.core.callback.AdServingRequestCallback;
import com.dallatro.adserving.sdk.core.config.AdServingConfig;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import reportserver.ReportServer;
import sdk.adserving.init.AdServingSdk;

public class BokeAdServingTest extends SdkTestBase {

    /**
     * Logs user 7 in with login type 3 on a fresh init; exit, logout and the switch events are
     * expected to carry these values.
     */
    private void login() {
        BokeAdServing.init(app, "app1", "1.0");
        BokeAdServing.reportAccountLogin(7, "u7", 3, true);
    }

    @Test
    public void initReportsDeviceActivationAndAppStart() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        // Activation goes to the ad-serving host as msgType 0, and the app start goes to the
        // report host with the app's id and version.
        await("POST adserving.example/api/v1/report", "\"msgType\":0", "\"appId\":\"app1\"");
        await("POST report.example/api/v2/report", "\"eventName\":\"appStart\"", "\"appId\":\"app1\"", "\"appVer\":\"1.0\"");
        assertTrue(ReportConfig.initialized);
    }

    @Test
    public void debugModeUsesTheTestHosts() throws Exception {
        BokeAdServing.initWithMediaId(app, new AdServingConfig.builder().openDebugMode().build(), "app1", "1.0", 5);
        // Debug mode moves the v1 post to the test host, and the post carries the media id given
        // here.
        await("POST adserving-test.example/api/v1/report", "\"msgType\":0", "\"mediaId\":5");
    }

    @Test
    public void initRefusesBadParamsRepeatsAndStopReport() {
        // A null context, an empty appId or appVersion, and a media id of 0 must each leave the
        // SDK uninitialised.
        BokeAdServing.init(null, "app1", "1.0");
        BokeAdServing.init(app, "", "1.0");
        BokeAdServing.init(app, "app1", "");
        BokeAdServing.initWithMediaId(app, "app1", "1.0", 0);
        assertFalse(ReportConfig.initialized);

        // A config with stopReport refuses the whole init: no flag is set and no params are built.
        BokeAdServing.init(app, new AdServingConfig.builder().stopReport().build(), "app1", "1.0");
        assertFalse(ReportConfig.initialized);
        assertNull(AdServingSdk.getInstance().params);

        // That config left the static stopReport flag set, so it is cleared by hand before the
        // ordinary init.
        ReportConfig.stopReport = false;
        BokeAdServing.init(app, "app1", "1.0");
        // A second init is ignored, so params keep the first appId.
        BokeAdServing.init(app, "app2", "2.0");
        assertEquals("app1", AdServingSdk.getInstance().params.get("appId"));
    }

    @Test
    public void mediaIdIsZeroBeforeInitThenGivenOrFromTheAsset() {
        assertEquals(0, BokeAdServing.getMediaId());
        BokeAdServing.initWithMediaId(app, "app1", "1.0", 5);
        assertEquals(5, BokeAdServing.getMediaId());
        resetSdk();
        BokeAdServing.init(app, "app1", "1.0");
        // Without a given media id, init is expected to read it from the app's asset, which yields
        // 12 here.
        assertEquals(12, BokeAdServing.getMediaId());
    }

    @Test
    public void registerIsReportedAndRoutedToTheAdapter() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        BokeAdServing.reportAccountRegister(7, "u7", 4);
        // ReportServer answers actionType 1 with msg register, so the adapter should log a
        // register call with type 4 as its method.
        await("/api/v1/report", "\"msgType\":1", "\"actionType\":1", "\"userName\":\"u7\"");
        await("/api/v2/report", "\"eventName\":\"register\"", "\"appUserId\":\"7\"", "\"regType\":4");
        awaitLog("register method=4");
    }

    @Test
    public void loginIsReportedAndKeepsTheUser() throws Exception {
        // Taken before login and in seconds like loginTime, so the stored time can be checked as
        // no older than the test.
        long before = System.currentTimeMillis() / 1000;
        login();
        await("/api/v1/report", "\"msgType\":1", "\"actionType\":2", "\"loginType\":3");
        await("/api/v2/report", "\"eventName\":\"login\"", "\"identity\":true");
        Map<String, Object> extra = DeviceUtil.getExtraData();
        assertEquals("7", extra.get("userId"));
        assertEquals(3, extra.get("loginType"));
        assertTrue((long) extra.get("loginTime") >= before);
    }

    @Test
    public void infullIsReportedAndRoutedAsAPurchase() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        BokeAdServing.reportAccountInfull(7, 1, "o1", "tel", "r", 2, 600);
        await("/api/v1/report", "\"msgType\":2", "\"appOrderNo\":\"o1\"", "\"payEntry\":1");
        await("/api/v2/report", "\"eventName\":\"infullSuccess\"", "\"amount\":600");
        // ReportServer answers every recharge with msg infull, which the adapter turns into a
        // purchase of the same amount.
        awaitLog("purchase", "amount=600");
        // The eighth argument sets payEntry, here 3 in place of the 1 sent by the shorter call.
        BokeAdServing.reportAccountInfull(7, 1, "o2", "tel", "r", 2, 600, 3);
        await("/api/v1/report", "\"appOrderNo\":\"o2\"", "\"payEntry\":3");
    }

    @Test
    public void infullRefusesBadAccountAmountOrOrder() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        // Account 0, amount 0, an empty order number and an 81-character order number are each
        // refused. Every refused call carries bad in a field, so any post from them would show in
        // seen.
        BokeAdServing.reportAccountInfull(0, 1, "bad1", "tel", "r", 2, 600);
        BokeAdServing.reportAccountInfull(7, 1, "bad2", "tel", "r", 2, 0);
        BokeAdServing.reportAccountInfull(7, 1, "", "tel", "bad3", 2, 600);
        BokeAdServing.reportAccountInfull(7, 1, new String(new char[81]).replace('\0', 'x'), "tel", "bad4", 2, 600);
        BokeAdServing.reportAccountInfull(7, 1, "good", "tel", "r", 2, 600);
        // Waiting first for the last call on both routes gives the earlier calls time to arrive,
        // if they were sent at all.
        await("/api/v1/report", "\"appOrderNo\":\"good\"");
        await("/api/v2/report", "\"appOrderNo\":\"good\"");
        assertFalse(seen.toString().contains("bad"));
    }

    @Test
    public void effectiveUserIsReported() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        BokeAdServing.reportEffectiveUserEvent(7);
        // The v1 post carries the user id as a number, and the v2 post carries it as a string.
        await("/api/v1/report", "\"msgType\":4", "\"userId\":7");
        await("/api/v2/report", "\"eventName\":\"effective\"", "\"appUserId\":\"7\"");
    }

    @Test
    public void customEventIsReportedAndAnEmptyNameRefused() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        BokeAdServing.reportMediaCustomEvent(7, "");
        BokeAdServing.reportMediaCustomEvent(7, "level2");
        await("/api/v1/report", "\"msgType\":3", "\"customName\":\"level2\"");
        await("/api/v2/report", "\"eventName\":\"custom\"", "\"customName\":\"level2\"");
        // An empty name must produce no post at all, so seen holds no empty customName.
        assertFalse(seen.toString().contains("\"customName\":\"\""));
    }

    @Test
    public void orionEventIsPostedAndNonJsonRefused() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        BokeAdServing.reportOrionEvent("not json");
        BokeAdServing.reportOrionEvent("{\"eventName\":\"mine\"}");
        await("/api/v2/report", "\"eventName\":\"mine\"", "\"appId\":\"app1\"");
        assertFalse(seen.toString().contains("not json"));
    }

    @Test
    public void exitCarriesTheLoggedInUser() throws Exception {
        login();
        BokeAdServing.reportAppExit();
        await("/api/v2/report", "\"eventName\":\"exit\"", "\"appUserId\":\"7\"", "\"loginType\":3");
    }

    @Test
    public void logoutReportsTheOnlinePeriodAndClearsTheLogin() throws Exception {
        login();
        // Backdated by 90 seconds, which is expected to come out as onlinePeriod 9 (and 30 seconds
        // as 3 below), so the period is counted in tens of seconds.
        DeviceUtil.getExtraData().put("loginTime", System.currentTimeMillis() / 1000 - 90);
        BokeAdServing.reportUserLogout();
        await("/api/v2/report", "\"eventName\":\"logout\"", "\"appUserId\":\"7\"", "\"onlinePeriod\":9");
        assertTrue(DeviceUtil.getExtraData().isEmpty());
        BokeAdServing.reportAppExit();
        // After logout, exit must go without the user: await returns the matching exit line, and
        // that line must lack appUserId.
        assertFalse(await("\"eventName\":\"exit\"").contains("appUserId"));
    }

    @Test
    public void resumeAndPauseSendSwitchEventsAndRunTheAdapter() throws Exception {
        login();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BokeAdServing.onResume(activity);
        // Resume reports switchType 1 with the logged-in user and also calls the adapter's
        // onResume.
        await("/api/v2/report", "\"eventName\":\"switch\"", "\"switchType\":1", "\"appUserId\":\"7\"");
        awaitLog("onResume");
        DeviceUtil.getExtraData().put("loginTime", System.currentTimeMillis() / 1000 - 30);
        BokeAdServing.onPause(activity);
        await("/api/v2/report", "\"switchType\":2", "\"onlinePeriod\":3");
        awaitLog("onPause");
    }

    @Test
    public void updateUrlReachesTheListenerOrItsFailure() throws Exception {
        BokeAdServing.init(app, "app1", "1.0");
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        AdServingRequestCallback listener = new AdServingRequestCallback() {
            @Override
            public void onSuccess(String data) {
                answers.add(data);
            }

            @Override
            public void onFail(int code, String message) {
                answers.add("fail " + code);
            }
        };
        BokeAdServing.getAppUpdateUrl(listener);
        // The update request goes to /api/v1/request as msgType 5, and ReportServer answers with a
        // URL built from the appId and appVersion.
        await("POST adserving.example/api/v1/request", "\"msgType\":5");
        // The listener gets the URL with its slash escaped as \/, so the answer was written out
        // again as JSON, not handed on as received.
        assertTrue(answers.poll(10, TimeUnit.SECONDS).contains("app1\\/1.0.apk"));
        ReportServer.stop();
        try {
            // With the server stopped the request fails, and onFail is expected with code 0.
            BokeAdServing.getAppUpdateUrl(listener);
            assertEquals("fail 0", answers.poll(10, TimeUnit.SECONDS));
        } finally {
            ReportServer.start();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void failedReportIsKeptAndSentOnceTheNetworkIsUp() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        // With no active network and no server, the activation report cannot go out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ReportServer.stop();
        try {
            BokeAdServing.init(app, "app1", "1.0");
            // Up to 200 rounds of 50 ms for the failed report to land in the queue's request_list.
            for (int i = 0; i < 200 && (RequestQueue.cache == null || RequestQueue.cache.get("request_list") == null); i++) {
                Thread.sleep(50);
            }
        } finally {
            ReportServer.start();
        }
        assertTrue(((List<String>) RequestQueue.cache.get("request_list")).get(0).contains("\"msgType\":0"));
        // Eleven seconds later, with the server back but still no network, the list must hold
        // exactly the one entry: nothing is sent and nothing is queued twice.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        Thread.sleep(1000);
        assertEquals(1, ((List<String>) RequestQueue.cache.get("request_list")).size());

        shadowOf(connectivity).setActiveNetworkInfo(up);
        // With the network restored, 61 seconds later the queued activation is expected to be sent
        // and removed from the list.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        await("POST adserving.example/api/v1/report", "\"msgType\":0");
        assertTrue(((List<String>) RequestQueue.cache.get("request_list")).isEmpty());
    }

    @Test
    public void initFailingAfterItsParamsPostsTheErrorLog() throws Exception {
        // getApplicationContext returns the wrapper itself, so the SDK cannot reach the real
        // application's assets around the throwing getAssets.
        Context broken = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no assets");
            }
        };
        BokeAdServing.init(broken, "app1", "1.0");
        // The failure comes after the params were taken, so the error log is posted under app1
        // with the exception's message and the app version.
        await("POST log.example/log/record/app1", "SDK init error: no assets", "\"appVersion\":\"1.0\"");
        assertFalse(ReportConfig.initialized);
    }
}
