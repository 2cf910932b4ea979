package com.dallatro.adserving.sdk.main;

import static org.junit.Assert.*;

import org.junit.Test;

public class BokeAdServingTest extends SdkTestBase {

    @Test
    public void initReportsDeviceActivationAndAppStart() throws Exception {
        BokeAdServing.init(app, new com.dallatro.adserving.sdk.core.config.AdServingConfig(false,false,true), "app1", "1.0");
        await("POST adserving.example/api/v1/report", "\"msgType\":0");
        await("POST report.example/api/v2/report", "\"eventName\":\"appStart\"", "\"appId\":\"app1\"");
    }
}
