// Stand-in for ByteDance's AppLog SDK (an ad-attribution service that no registry serves): it
// only logs what the SDK hands it, so that a run shows it.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    static final String TAG = "AppLogStandIn";

    public static void init(Context context, InitConfig config) {
        Log.i(TAG, "init appId=" + config.appId + " channel=" + config.channel + " uriConfig=" + config.uriConfig
                + " enablePlay=" + config.enablePlay + " abEnable=" + config.abEnable + " autoStart=" + config.autoStart);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }
}
