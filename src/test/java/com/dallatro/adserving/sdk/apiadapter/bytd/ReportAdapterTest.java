/*
 * Checks how ReportAdapter turns the msg field of a server answer into AppLog calls. No msg, or
 * only an unknown token, logs nothing, not even init. A msg splits on | into tokens, and register
 * and infull each give one call, infull as a purchase. AppLog.init runs once, ahead of the first
 * routed event.
 */
package com.dallatro.adserving.sdk.apiadapter.bytd;

import static org.junit.Assert.*;

import com.dallatro.adserving.sdk.main.SdkTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ReportAdapterTest extends SdkTestBase {

    /**
     * First word of each line under the AppLog log tag, which names the call that was made.
     */
    private static List<String> appLog() {
        return ShadowLog.getLogsForTag("AppLogStandIn").stream().map(item -> item.msg.split(" ")[0]).collect(Collectors.toList());
    }

    @Test
    public void msgRoutesEachTokenAndInitsOnce() throws Exception {
        ReportAdapter adapter = new ReportAdapter(new JSONObject().put("appId", "a1").put("channel", "c1"));
        String data = "{\"regType\":\"2\",\"amount\":5}";
        adapter.handlerEvent(app, new JSONObject(), data);
        adapter.handlerEvent(app, new JSONObject().put("msg", "other"), "");
        assertTrue(appLog().isEmpty());
        adapter.handlerEvent(app, new JSONObject().put("msg", "register|infull|other"), data);
        adapter.handlerEvent(app, new JSONObject().put("msg", "register"), data);
        assertEquals(List.of("init", "register", "purchase", "register"), appLog());
    }
}
