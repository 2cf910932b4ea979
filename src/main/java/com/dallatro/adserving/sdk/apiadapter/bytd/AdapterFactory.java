/*
 * Supplies the activity and report adapters, each created on first request and then reused.
 * initConfig must run before the first adReporter call, because the report adapter keeps the
 * config stored at that moment.
 */
package com.dallatro.adserving.sdk.apiadapter.bytd;

import com.dallatro.adserving.sdk.apiadapter.IActivityAdapter;
import com.dallatro.adserving.sdk.apiadapter.IAdapterFactory;
import com.dallatro.adserving.sdk.apiadapter.IReportAdapter;

import org.json.JSONObject;

public class AdapterFactory implements IAdapterFactory {
    private JSONObject config;
    private IReportAdapter reportAdapter;
    private IActivityAdapter activityAdapter;

    @Override
    public void initConfig(JSONObject config) {
        this.config = config;
    }

    @Override
    public IActivityAdapter adActivity() {
        if (activityAdapter == null) {
            activityAdapter = new ActivityAdapter();
        }
        return activityAdapter;
    }

    @Override
    public IReportAdapter adReporter() {
        if (reportAdapter == null) {
            // Later initConfig calls do not reach an adapter that already exists, since it is only
            // built once.
            reportAdapter = new ReportAdapter(config);
        }
        return reportAdapter;
    }
}
