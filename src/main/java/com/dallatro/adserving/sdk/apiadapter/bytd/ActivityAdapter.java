/*
 * Passes each pause and resume straight to AppLog's static calls with the same Activity, and keeps
 * no state of its own.
 */
package com.dallatro.adserving.sdk.apiadapter.bytd;

import android.app.Activity;

import com.bytedance.applog.AppLog;
import com.dallatro.adserving.sdk.apiadapter.IActivityAdapter;

public class ActivityAdapter implements IActivityAdapter {
    @Override
    public void onPause(Activity activity) {
        AppLog.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        AppLog.onResume(activity);
    }
}
