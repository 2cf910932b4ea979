// Stand-in for ByteDance's AppLog SDK (see AppLog): logs each game event it is given.
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {

    /**
     * Only logs here; the AppLog SDK's method reports a register event to its service.
     */
    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(AppLog.TAG, "register method=" + method + " success=" + isSuccess);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        Log.i(AppLog.TAG, "purchase type=" + contentType + " name=" + contentName + " id=" + contentId
                + " number=" + contentNumber + " channel=" + paymentChannel + " currency=" + currency
                + " success=" + isSuccess + " amount=" + currencyAmount);
    }
}
