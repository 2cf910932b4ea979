/*
 * Static entry point for the SDK: it validates init arguments and hands them to AdServingSdk, then
 * gates each report call on the initialized and stopReport flags in ReportConfig. Reports take two
 * routes: typed messages are built as Message2 with a numeric msgType and passed to enqueueReport
 * or reportAccountActivate, while session events (switch, exit, logout) are built as JSON and sent
 * through DeviceUtil.dispatchEvent. onResume, onPause, reportAppExit and reportUserLogout share
 * the map from DeviceUtil.getExtraData, where loginTime is kept in seconds. Bad input is logged
 * and the call returns.
 */
package com.dallatro.adserving.sdk.main;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.dallatro.adserving.sdk.core.callback.AdServingRequestCallback;
import com.dallatro.adserving.sdk.core.config.AdServingConfig;

import app.config.ReportConfig;
import app.callback.AdServingCallbackAdapter;
import app.device.util.DeviceUtil;
import app.error.ErrorCode;
import app.message.Message2;
import app.message.impl.AccountActivateMsg;
import app.message.impl.AccountInfullMsg;
import app.message.impl.CustomEventMsg;
import app.message.impl.EffectiveUserMsg;
import app.message.impl.PackageUpdateMsg;
import sdk.adserving.init.AdServingSdk;

import java.util.Map;

import org.json.JSONObject;

@Keep
public class BokeAdServing {

    private static final String TAG = "BokeAdServing";

    /**
     * Returns true when init must stop: already initialized, null context, or empty appId or
     * appVersion. stopReport and serverDebug only warn and never make the result true; stopReport
     * wins, so with both set only the stop warning is logged and no toast is shown.
     */
    public static boolean checkParamsInvalid(Context context, AdServingConfig config, String appId, String appVersion) {
        // A second init call is refused while initialized is set.
        if (ReportConfig.initialized) {
            Log.e(TAG, "注意：请勿重复初始化SDK！！！");
            return true;
        }

        if (context == null) {
            Log.e(TAG, "param error! context can't be null");
            return true;
        }

        // The context is already known to be non-null here, which the toast below needs.
        if (config != null && config.stopReport()) {
            Log.e(TAG, "注意：您配置的SDK已关闭数据上报服务！！！");
        } else if (config != null && config.serverDebug()) {
            Log.e(TAG, "注意！您打开了AdServing-SDK的测试模式，请上线前一定关闭测试模式");
            Toast.makeText(context, "注意！您打开了AdServing-SDK的测试模式，请上线前一定关闭测试模式", Toast.LENGTH_LONG).show();
        }

        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG, "param error! appId is null or empty.");
            return true;
        }

        if (TextUtils.isEmpty(appVersion)) {
            Log.e(TAG, "param error! appVersion is null or empty.");
            return true;
        }

        return false;
    }

    /**
     * Shared guard used by every report method; it logs the reason before returning true.
     */
    public static boolean checkSDKConfigInvalid() {
        // Reports are refused when stopReport is set or initialized is not.
        if (ReportConfig.stopReport) {
            Log.e(TAG, "error! SDK is disabled.");
            return true;
        }

        if (!ReportConfig.initialized) {
            Log.e(TAG, "error! SDK need init.");
            return true;
        }

        return false;
    }

    /**
     * Sends a type 5 package-update request, carrying device info, to the configured request URL,
     * and the listener gets the response through AdServingCallbackAdapter. It checks only
     * initialized, so it still runs when stopReport is set.
     */
    @Keep
    public static void getAppUpdateUrl(AdServingRequestCallback listener) {
        if (!ReportConfig.initialized) {
            Log.e(TAG, "error! sdk need init.");
            return;
        }

        if (listener == null) {
            Log.e(TAG, "error! listener is null.");
            return;
        }

        AdServingSdk instance = AdServingSdk.getInstance();

        try {
            int mediaId = instance.getMediaId();
            Message2 message = new Message2();
            message.msgType = 5;
            message.mediaId = mediaId;
            message.baseMsg = instance.getDeviceInfo(false);
            message.funcMsg = new PackageUpdateMsg();

            // A failure while posting is only logged and the listener is not told; only failures
            // while building the message reach the outer catch and call onFail with REQUEST_ERROR.
            try {
                DeviceUtil.postData(message.toJsonString(), ReportConfig.getRequestUrl(), 0, new AdServingCallbackAdapter(listener));
            } catch (Exception e) {
                DeviceUtil.logException(e);
            }
        } catch (Exception e) {
            DeviceUtil.logException(e);
            ErrorCode errorCode = ErrorCode.REQUEST_ERROR;
            listener.onFail(errorCode.code, errorCode.message);
        }
    }

    /**
     * Returns 0 before init instead of asking AdServingSdk.
     */
    @Keep
    public static int getMediaId() {
        if (!ReportConfig.initialized) {
            Log.e(TAG, "error! sdk need init.");
            return 0;
        }

        return AdServingSdk.getInstance().getMediaId();
    }

    /**
     * Overload without a config; checkParamsInvalid accepts the null config and it is passed on to
     * AdServingSdk.
     */
    @Keep
    public static void init(Context context, String appId, String appVersion) {
        //noinspection ConstantConditions
        init(context, null, appId, appVersion);
    }

    @Keep
    public static void init(Context context, AdServingConfig config, String appId, String appVersion) {
        Log.i(TAG, "VERSION: 1.1.0");

        boolean isInvalid = checkParamsInvalid(context, config, appId, appVersion);

        if (isInvalid) {
            return;
        }

        // -1 is passed as the media id when the caller gives none; initWithMediaId passes the
        // caller's id instead.
        AdServingSdk.getInstance().init(context, config, appId, appVersion, -1);
    }

    @Keep
    public static void initWithMediaId(Context context, String appId, String appVersion, int mediaId) {
        //noinspection ConstantConditions
        initWithMediaId(context, null, appId, appVersion, mediaId);
    }

    @Keep
    public static void initWithMediaId(Context context, AdServingConfig config, String appId, String appVersion, int mediaId) {
        Log.i(TAG, "VERSION: 1.1.0");

        boolean isInvalid = checkParamsInvalid(context, config, appId, appVersion);

        if (isInvalid) {
            return;
        }

        // Checked only after the shared validation, so on a repeated init a bad mediaId logs just
        // the repeat warning. Example: 0 is rejected and 1 passes.
        if (mediaId < 1) {
            Log.e(TAG, "param error! mediaId is less than 1.");
            return;
        }

        AdServingSdk.getInstance().init(context, config, appId, appVersion, mediaId);
    }

    /**
     * Account ids must be 1 or more; 0 and negatives log an error and return true.
     */
    public static boolean isAccountIdInvalid(int accountId) {
        if (accountId < 1) {
            Log.e(TAG, "params error! accountId is less than 1.");
            return true;
        }

        return false;
    }

    /**
     * Null and empty names both count as invalid.
     */
    public static boolean isUserNameInvalid(String userName) {
        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "params error! userName is null or empty.");
            return true;
        }

        return false;
    }

    @Keep
    public static void onPause(Activity activity) {
        if (!ReportConfig.initialized) {
            return;
        }

        // The platform adapter factory may be absent; when present, its activity hook runs before
        // the switch event is built.
        if (DeviceUtil.adapterFactory != null) {
            DeviceUtil.adapterFactory.adActivity().onPause(activity);
        }

        try {
            Map<String, Object> params = DeviceUtil.getExtraData();
            String userId = (String) params.get("userId");
            long loginTime = params.get("loginTime") == null ? 0 : (long) params.get("loginTime");
            long logoutTime = System.currentTimeMillis();
            // loginTime is stored by onResume in seconds, so the current millis are divided by
            // 1000 before subtracting. Example: login at 1000 s and a pause at 1,060,000 ms gives
            // 60; no user id or no login time gives 0.
            long onlinePeriod = (TextUtils.isEmpty(userId) || loginTime == 0) ? 0 : (logoutTime/1000 - loginTime);

            JSONObject jsonObject = new JSONObject();
            // switchType is 2 on pause and 1 on resume; switchTime and eventTime are in
            // milliseconds.
            jsonObject.put("eventName", "switch")
                    .put("appUserId", userId)
                    .put("switchType", 2)
                    .put("switchTime", logoutTime)
                    .put("onlinePeriod", onlinePeriod)
                    .put("eventTime", System.currentTimeMillis());
            DeviceUtil.dispatchEvent(jsonObject.toString());
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Mirrors onPause: checks only initialized, not stopReport, then calls the activity hook and
     * sends a switch event.
     */
    @Keep
    public static void onResume(Activity activity) {
        if (!ReportConfig.initialized) {
            return;
        }

        if (DeviceUtil.adapterFactory != null) {
            DeviceUtil.adapterFactory.adActivity().onResume(activity);
        }

        try {
            Map<String, Object> params = DeviceUtil.getExtraData();
            String userId = (String) params.get("userId");
            // Records the session start, in seconds, in the shared map; onPause and
            // reportUserLogout read it back to compute onlinePeriod, and each resume overwrites
            // the earlier value.
            params.put("loginTime", System.currentTimeMillis()/1000);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventName", "switch")
                    .put("appUserId", userId)
                    .put("switchType", 1)
                    .put("switchTime", System.currentTimeMillis())
                    .put("eventTime", System.currentTimeMillis());
            DeviceUtil.dispatchEvent(jsonObject.toString());
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Validates, then queues a type 2 recharge message: accountId and amount must be at least 1,
     * and orderId must be non-empty and at most 80 characters.
     */
    @Keep
    public static void reportAccountInfull(int accountId, int infullType, String orderId,
                                           String tel, String remark, int payType,
                                           int amount, int payEntry) {
        if (checkSDKConfigInvalid() || isAccountIdInvalid(accountId)) {
            return;
        }

        if (amount < 1) {
            Log.e(TAG, "params error! amount is less than 1.");
            return;
        }

        // Example: an 81-character orderId is rejected and an 80-character one passes.
        if (TextUtils.isEmpty(orderId) || orderId.length() > 80) {
            Log.e(TAG, "params error! orderNo is empty or length > 80.");
            return;
        }

        AdServingSdk instance = AdServingSdk.getInstance();

        try {
            Message2 message = new Message2();
            message.msgType = 2;
            message.mediaId = instance.getMediaId();
            // AccountInfullMsg receives remark before tel, the reverse of this method's parameter
            // order.
            AccountInfullMsg accountInfullMsg = new AccountInfullMsg(
                    accountId,
                    infullType,
                    orderId,
                    remark,
                    tel,
                    payType,
                    amount,
                    payEntry);
            message.funcMsg = accountInfullMsg;

            instance.enqueueReport(message);
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Overload that sets payEntry to 1.
     */
    @Keep
    public static void reportAccountInfull(int accountId, int infullType, String orderId,
                                           String tel, String remark, int payType,
                                           int amount) {
        reportAccountInfull(accountId, infullType, orderId, tel, remark, payType, amount, 1);
    }

    /**
     * Login and register both go through reportAccountActivate; login passes 2 as the first
     * argument and register passes 1, and only login carries isFirst.
     */
    @Keep
    public static void reportAccountLogin(int accountId, String accountName, int loginType, boolean isFirst) {
        // The checks short-circuit, so only the first failing one logs.
        if (checkSDKConfigInvalid() || isAccountIdInvalid(accountId) || isUserNameInvalid(accountName)) {
            return;
        }

        AdServingSdk instance = AdServingSdk.getInstance();

        AccountActivateMsg accountActivateMsg = new AccountActivateMsg(2, accountId, accountName, loginType, isFirst);
        instance.reportAccountActivate(accountActivateMsg);
    }

    @Keep
    public static void reportAccountRegister(int accountId, String accountName, int registerType) {
        if (checkSDKConfigInvalid() || isAccountIdInvalid(accountId) || isUserNameInvalid(accountName)) {
            return;
        }

        AdServingSdk instance = AdServingSdk.getInstance();

        AccountActivateMsg accountActivateMsg = new AccountActivateMsg(1, accountId, accountName, registerType);
        instance.reportAccountActivate(accountActivateMsg);
    }

    @Keep
    public static void reportAppExit() {
        // Runs only when reporting is enabled and the SDK is initialized, unlike onPause and
        // onResume.
        if (checkSDKConfigInvalid()) {
            return;
        }

        try {
            Map<String, Object> params = DeviceUtil.getExtraData();
            String userId = (String) params.get("userId");
            // loginType defaults to 0 when absent; unlike logout, the shared map is left intact
            // after the exit event.
            int loginType = params.get("loginType") == null ? 0 : (int) params.get("loginType");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventName", "exit")
                    .put("appUserId", userId)
                    .put("loginType", loginType)
                    .put("exitType", 1)
                    .put("exitTime", System.currentTimeMillis())
                    .put("eventTime", System.currentTimeMillis());
            DeviceUtil.dispatchEvent(jsonObject.toString());
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Queues a type 4 effective-user message for an account id of at least 1.
     */
    @Keep
    public static void reportEffectiveUserEvent(int accountId) {
        if (checkSDKConfigInvalid() || isAccountIdInvalid(accountId)) {
            return;
        }

        AdServingSdk instance = AdServingSdk.getInstance();

        try {
            Message2 message = new Message2();
            message.msgType = 4;
            message.mediaId = instance.getMediaId();
            EffectiveUserMsg effectiveUserMsg = new EffectiveUserMsg(
                    accountId);
            message.funcMsg = effectiveUserMsg;

            instance.enqueueReport(message);
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * accountId is not range-checked here, unlike the other account reports, so any value is
     * queued with the type 3 custom event; only eventName must be non-empty.
     */
    @Keep
    public static void reportMediaCustomEvent(int accountId, String eventName) {
        if (checkSDKConfigInvalid()) {
            return;
        }

        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "params error! eventName is null or empty.");
            return;
        }

        AdServingSdk instance = AdServingSdk.getInstance();

        try {
            Message2 message = new Message2();
            message.msgType = 3;
            message.mediaId = instance.getMediaId();
            CustomEventMsg customEventMsg = new CustomEventMsg(
                    accountId,
                    eventName);
            message.funcMsg = customEventMsg;

            instance.enqueueReport(message);
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Sends a caller-built event string to the same dispatchEvent sink that the session events
     * use.
     */
    @Keep
    public static void reportOrionEvent(String eventMsg) {
        if (checkSDKConfigInvalid()) {
            return;
        }

        try {
            // eventMsg is dispatched unchanged, with no null or empty check.
            DeviceUtil.dispatchEvent(eventMsg);
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }

    /**
     * Builds the logout event from the shared map, then empties the map.
     */
    @Keep
    public static void reportUserLogout() {
        if (checkSDKConfigInvalid()) {
            return;
        }

        try {
            Map<String, Object> params = DeviceUtil.getExtraData();
            String userId = (String) params.get("userId");
            int loginType = params.get("loginType") == null ? 0 : (int) params.get("loginType");
            long loginTime = params.get("loginTime") == null ? 0 : (long) params.get("loginTime");
            long logoutTime = System.currentTimeMillis();
            // Uses the same period formula as onPause: the current seconds minus the stored
            // loginTime, or 0 without a user id or login time.
            long onlinePeriod = (TextUtils.isEmpty(userId) || loginTime == 0) ? 0 : (logoutTime/1000 - loginTime);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventName", "logout")
                    .put("appUserId", userId)
                    .put("loginType", loginType)
                    .put("logoutTime", logoutTime)
                    .put("onlinePeriod", onlinePeriod)
                    .put("eventTime", System.currentTimeMillis());
            DeviceUtil.dispatchEvent(jsonObject.toString());
            // Clearing runs only after a successful dispatch; it drops userId, loginType and
            // loginTime, so later pause or logout events carry no user and a zero online period
            // until new values are stored.
            params.clear();
        } catch (Exception e) {
            DeviceUtil.logException(e);
        }
    }
}
