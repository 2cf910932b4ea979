/*
 * Lets the SDK set up one ad platform from its config, then get that platform's activity and
 * report adapters.
 */
package com.dallatro.adserving.sdk.apiadapter;

import org.json.JSONObject;

/** An ad platform's adapters, named by "mediaName" in ad_config.json. */
public interface IAdapterFactory {
    void initConfig(JSONObject config);

    IActivityAdapter adActivity();

    IReportAdapter adReporter();
}
