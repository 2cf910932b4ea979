/*
 * Passes an Activity's pause and resume on to an ad platform.
 */
package com.dallatro.adserving.sdk.apiadapter;

import android.app.Activity;

public interface IActivityAdapter {
    void onPause(Activity activity);

    void onResume(Activity activity);
}
