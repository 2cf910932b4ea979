/*
 * Covers the report side of an ad platform: it is set up with a context and a config, then handed
 * registration, purchase and server-answer data as strings.
 */
package com.dallatro.adserving.sdk.apiadapter;

import android.content.Context;

import org.json.JSONObject;

public interface IReportAdapter {
    /**
     * Gets the report server's answer and the report's function message.
     */
    void handlerEvent(Context context, JSONObject mediaSetting, String data);

    void init(Context context, JSONObject config);

    void reportRegister(String data);

    void reportPurchase(String data);
}
