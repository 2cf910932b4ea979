/*
 * Forwards app events to the AppLog analytics library. handlerEvent first makes sure AppLog is
 * initialized from the constructor's config, then splits the media setting's msg field on "|" and,
 * for each token, reports the JSON in data as a register or a purchase. A successful init happens
 * once per instance, guarded by inited. Every failure is printed and swallowed, so callers never
 * see an exception.
 */
package com.dallatro.adserving.sdk.apiadapter.bytd;

import android.content.Context;
import android.text.TextUtils;

import com.dallatro.adserving.sdk.apiadapter.IReportAdapter;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;

import org.json.JSONObject;

public class ReportAdapter implements IReportAdapter {
    /**
     * Set only after AppLog.init returns without throwing, so a failed init is tried again on the
     * next event.
     */
    private boolean inited;
    private JSONObject config;

    public ReportAdapter(JSONObject config) {
        this.config = config;
    }

    @Override
    public void handlerEvent(Context context, JSONObject mediaSetting, String data) {
        if (context == null || mediaSetting == null || TextUtils.isEmpty(data)) {
            return;
        }
        try {
            if (TextUtils.isEmpty(mediaSetting.optString("msg"))) {
                return;
            }
            // Uses the constructor's config rather than mediaSetting; with a null config init
            // throws inside its own try, leaves inited false, and reporting still goes ahead.
            this.init(context, config);
            // Example: msg "register|infull" gives two tokens, so one data string is reported both
            // as a register and as a purchase; unknown tokens are skipped and a repeated token
            // reports twice.
            String[] msg = mediaSetting.optString("msg").split("\\|");
            for (String m: msg) {
                switch (m) {
                    case "register":
                        this.reportRegister(data);
                        break;
                    case "infull":
                        this.reportPurchase(data);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(Context context, JSONObject config) {
        try {
            if (inited) {
                return;
            }
            String appId = config.optString("appId");
            String channel = config.optString("channel");

            InitConfig initConfig = new InitConfig(appId, channel);
            initConfig.setUriConfig(0);
            initConfig.setEnablePlay(true);
            initConfig.setAbEnable(false);
            initConfig.setAutoStart(true);

            AppLog.init(context, initConfig);
            inited = true;
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void reportRegister(String data) {
        try {
            // data is parsed again for each report; missing keys fall back to the opt defaults
            // (empty string or false).
            JSONObject obj = new JSONObject(data);
            GameReportHelper.onEventRegister(obj.optString("regType"), obj.optBoolean("success"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportPurchase(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            // count and amount are read with optInt, so fractional values are truncated and
            // missing ones become 0.
            GameReportHelper.onEventPurchase(obj.optString("productType"), obj.optString("productName"), obj.optString("productId"), obj.optInt("count"), obj.optString("payType"), obj.optString("currency"), obj.optBoolean("success"), obj.optInt("amount"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
