// The example: a host app's part, under Robolectric as its host. It is no test: the README's start
// command runs it, with the report-server stand-in (stubs/server) and the hosts mapping (stubs/hosts).
package example;

import android.app.Activity;
import android.app.Application;

import com.dallatro.adserving.sdk.core.callback.AdServingRequestCallback;
import com.dallatro.adserving.sdk.core.config.AdServingConfig;
import com.dallatro.adserving.sdk.main.BokeAdServing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so the lines printed under printLog() can
        // be read there.
        ShadowLog.stream = System.out;
        // ReportServer is started before any SDK call, so the first reports already have something
        // to receive them.
        ReportServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the Activity through its lifecycle to resumed, and the same instance is
        // later passed to onResume and onPause.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // init comes before every report call, since ReportConfig.initialized is what
        // BokeAdServing checks before it accepts a report.
        BokeAdServing.init(app, new AdServingConfig.builder().openDebugMode().printLog().build(), "164001", "1.0.0");
        BokeAdServing.reportAccountRegister(1001, "player1001", 1);
        BokeAdServing.reportAccountLogin(1001, "player1001", 1, true);
        BokeAdServing.reportAccountInfull(1001, 1, "order-1001-1", "13800000000", "first recharge", 2, 600);
        BokeAdServing.reportMediaCustomEvent(1001, "tutorialDone");
        BokeAdServing.reportEffectiveUserEvent(1001);
        // The answer comes back later, from the SDK's own thread, so the two println calls run
        // while the wait loop below is going on.
        BokeAdServing.getAppUpdateUrl(new AdServingRequestCallback() {
            @Override
            public void onSuccess(String data) {
                System.out.println("getAppUpdateUrl answer: " + data);
            }

            @Override
            public void onFail(int code, String message) {
                System.out.println("getAppUpdateUrl failed: " + code + " " + message);
            }
        });
        BokeAdServing.onResume(activity);
        BokeAdServing.onPause(activity);
        BokeAdServing.reportUserLogout();
        BokeAdServing.reportAppExit();

        // Waits for the SDK's threads: 7 reports and 10 events reach the stand-in.
        for (int i = 0; i < 300 && ReportServer.received.size() < 17; i++) {
            // Each pass runs the messages waiting on Robolectric's main looper, so work the SDK
            // posts there moves on; the loop stops at 17 received requests or after 300 passes of
            // 50 ms, about 15 seconds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // An extra half second lets late callbacks and log lines print after the count has been
        // reached.
        Thread.sleep(500);
        System.out.println(ReportServer.received.size() + " requests reached the report-server stand-in.");
    }
}
