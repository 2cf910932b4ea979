/*
 * A singleton entry point that sets up ad reporting. init copies config flags into the static
 * ReportConfig and DeviceUtil state, stores the context and app parameters, and runs initOrion for
 * the event dispatcher. It then loads an adapter factory named in ad_config.json, prepares
 * RequestQueue, starts two handler threads and queues a device-activation report. Reports go
 * through enqueueReport to ReportHandler, which attaches device info on its own thread and posts
 * the message. Failed posts are appended to a cached request list, which CacheReportHandler drains
 * one entry per pass. getMediaId and getDeviceInfo read params, which only init creates, so init
 * must run first.
 */
package sdk.adserving.init;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dallatro.adserving.sdk.apiadapter.AdapterFactoryRegistry;
import com.dallatro.adserving.sdk.apiadapter.IAdapterFactory;
import com.dallatro.adserving.sdk.core.config.AdServingConfig;

import app.http.HttpCallback;
import sdk.ad.common.util.storage.DiskCacheFactory;
import app.config.ReportConfig;
import app.queue.RequestQueue;
import sdk.ad.serving.core.report.LogUploadCallback;
import app.message.Message2;
import app.message.base.BaseMsg;
import app.message.impl.AccountActivateMsg;
import app.message.impl.DeviceActivateMsg;
import tracking.sdk.core.impl.base.cache.holder.CacheHolder;
import app.device.util.DeviceUtil;
import app.event.EventDispatcher;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * sdk入口类
 */
public class AdServingSdk {

    /**
     * Holds the application context weakly. It is set only by init, and not when stopReport ends
     * init early.
     */
    public WeakReference<Context> contextRef = null;
    /**
     * Keys are appId, appVersion and mediaId from init, plus msaIdInfo, which getDeviceInfo
     * caches. getMediaId may overwrite mediaId with a resolved value.
     */
    public HashMap<String, Object> params = null;

    public static AdServingSdk instance = null;
    /**
     * The second null check runs under the class lock, so threads that race past the first check
     * still construct only one instance.
     */
    public static AdServingSdk getInstance(){
        if (instance == null) {
            synchronized (AdServingSdk.class){
                if (instance == null){
                    instance = new AdServingSdk();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null before init has stored a context, or once the weak referent has been collected.
     */
    public Context getContext() {
        if (contextRef == null) {
            return null;
        }
        return contextRef.get();
    }

    /**
     * sdk初始化
     */
    public void init(Context context,
                     AdServingConfig config,
                     String appId,
                     String appVer,
                     int mediaId) {

        // Any exception thrown by the steps below sets ReportConfig.initialized to false and may
        // post an error log. initOrion catches its own failures, so they never reach this handler.
        try {
            if (config != null) {
                ReportConfig.stopReport = config.stopReport();
                ReportConfig.testMode = config.serverDebug();

                // printLog drives both debug and exception logging. initOrion later writes these
                // flags again from the same config.
                DeviceUtil.debugEnabled = config.printLog();
                DeviceUtil.exceptionLogEnabled = config.printLog();

            }
            // With stopReport, the flags above are set, but no context, params or worker threads
            // are created, and ReportConfig.initialized is left as it was.
            if (config != null && config.stopReport()) {
                // 停止上报，则直接返回
                return;
            }
            // 上下文
            contextRef = new WeakReference<>(context.getApplicationContext());
            // 参数初始化
            params = new HashMap<>();
            // mediaId is stored boxed. getMediaId unboxes it and falls back to ad_config.json when
            // it is negative.
            params.put("appId", appId);
            params.put("appVersion", appVer);
            params.put("mediaId", mediaId);

            // 初始化Orion SDK
            initOrion(context, config, appId, appVer);

            // 加载适配器工厂
            try {
                // The inner catch keeps a malformed asset from failing the whole init. A missing
                // asset or missing mediaName key only logs and leaves DeviceUtil.adapterFactory
                // unchanged.
                JSONObject jsonObject = DeviceUtil.readJsonAsset(context, "ad_config.json");
                if (jsonObject != null && jsonObject.has("mediaName")) {
                    String mediaName = jsonObject.getString("mediaName");
                    // An unknown mediaName gives null here. The factory is later used in
                    // ReportHandler's success callback.
                    DeviceUtil.adapterFactory = AdapterFactoryRegistry.get(mediaName);
                    if (DeviceUtil.adapterFactory != null) {
                        DeviceUtil.adapterFactory.initConfig(jsonObject);
                    } else {
                        Log.e("AdServing", "adapterFactory is null!");
                    }
                } else {
                    Log.e("AdServing", "ad_config.json" + " or mediaName is not exist!");
                }
            } catch (Exception e) {
                DeviceUtil.logException(e);
            }

            // 初始化上报请求队列
            RequestQueue.init(context);

            // 启动上报线程
            startWorkers();

            // 设备激活信息上报
            reportDeviceActivate();
            // Reached only when every step above returned without throwing.
            ReportConfig.initialized = true;
            Log.i("AdServing", "SDK init success.");
        } catch (Exception e) {
            e.printStackTrace();
            ReportConfig.initialized = false;
            String reportLog = "SDK init error: " + e.getLocalizedMessage();
            // appid stays null unless params already holds appId. An exception thrown before
            // params is filled therefore skips the error upload, because the isEmpty check below
            // fails.
            String appid = null, appVersion = "";
            int level = 1, platform = 1;

            // 建立反馈Log对象
            if (ReportConfig.errorLogEnabled) {
                if (params != null && params.containsKey("appId")) {
                    appid = (String) params.get("appId");
                }
                if (!TextUtils.isEmpty(appid)) {
                    try {
                        JSONObject logObj = new JSONObject();
                        logObj.put("level", level);
                        if (params.containsKey("appVersion"))
                            appVersion = String.valueOf(params.get("appVersion"));
                        logObj.put("platform", platform);
                        logObj.put("appVersion", appVersion);
                        logObj.put("sdkVersion", "1.1.0");
                        logObj.put("content", reportLog);

                        // 发送Log反馈
                        LogUploadCallback logUploadCallback = new LogUploadCallback();

                        try {
                            // The endpoint depends on ReportConfig.testMode, with appid appended
                            // as the last path segment.
                            DeviceUtil.postData(logObj.toString(),
                                    ReportConfig.testMode ? "http://log-test.example/log/record/" + appid : "https://log.example/log/record/" + appid,
                                    0, logUploadCallback);
                        } catch (Exception ex) {
                            DeviceUtil.logException(ex);
                        }
                    } catch (Exception ex) {
                        DeviceUtil.logException(ex);
                    }
                }
            }

        }
    }

    /**
     * Validation stops at the first failing check, in this order: already initialized, null
     * context, empty appId, empty appVer. On failure it only logs and returns. A second init call
     * therefore skips the dispatcher setup, while init itself carries on.
     */
    public final void initOrion(Context context,
                          AdServingConfig config,
                          String appId,
                          String appVer) {

        boolean serverDebug = config != null && config.serverDebug();
        boolean printLog = config != null && config.printLog();
        int channelId = 0;
        // getMediaId is called before the checks, so params must already exist. init meets this by
        // filling params first.
        int mediaId = getMediaId();
        // printLog
        Log.i("Orion","VERSION: 1.0.0");

        boolean valid = true;
        // 检查
        if (DeviceUtil.initialized){
            Log.e("Orion", "注意！请勿重复初始化SDK");
            valid = false;
        } else if(context == null){
            Log.e("Orion", "param error! context can't be null");
            valid = false;
        } else if(TextUtils.isEmpty(appId)){
            Log.e("Orion","param error! appId is empty");
            valid = false;
        } else if(TextUtils.isEmpty(appVer)){
            Log.e("Orion","param error! appVersion is empty");
            valid = false;
        } else {
            if (serverDebug) {
                Log.e("Orion", "注意！您打开了ORION-SDK的测试模式，请上线前一定关闭测试模式");
            }
        }
        if (!valid) {
            return;
        }

        EventDispatcher dispatcher = EventDispatcher.getInstance();
        try {
            // The dispatcher gets the context that was passed in, not the application context that
            // init stores.
            dispatcher.contextRef = new WeakReference<>(context);
            DeviceUtil.debugMode = serverDebug;
            DeviceUtil.exceptionLogEnabled = printLog;
            DeviceUtil.debugEnabled = printLog;
            dispatcher.params = new HashMap<>();
            dispatcher.params.put("appId", appId);
            dispatcher.params.put("appVer", appVer);
            // channelId is always 0 here.
            dispatcher.params.put("channelId", channelId);
            dispatcher.params.put("mediaId", mediaId);
            // 磁盘缓存
            if (CacheHolder.cache == null) {
                CacheHolder.cache = DiskCacheFactory.create(context, "orionCache");
            }
            dispatcher.start();
            // Set only after dispatcher.start returns. The catch resets it to false, so a later
            // call can try again.
            DeviceUtil.initialized = true;
            Log.i("Orion", "SDK init success.");
        } catch (Exception e) {
            Log.i("Orion", "SDK init error.");
            e.printStackTrace();
            DeviceUtil.initialized = false;
        }
    }

    /**
     * Builds a fresh BaseMsg from DeviceUtil lookups on every call. It needs params to exist, and
     * uses getContext, which may be null.
     */
    public final BaseMsg getDeviceInfo(boolean queryMsaIds) {
        Context context = this.getContext();

        BaseMsg detail = new BaseMsg();
        String[] deviceIds = DeviceUtil.getDeviceIds(context);

        // 设备唯一识别码
        detail.muid = deviceIds[0];

        // 设备MAC
        String mac = DeviceUtil.getMacAddress(context);
        // For example, "aa:bb:cc:dd:ee:ff" gives mac "AABBCCDDEEFF" and mac1 "AA:BB:CC:DD:EE:FF".
        detail.mac = mac.replace(":", "").toUpperCase();
        detail.mac1 = mac.toUpperCase();

        // 统一ID
        String msaIdInfoStr = null;
        // After the first lookup the string is cached in params and reused. When queryMsaIds is
        // false and nothing is cached, null is passed to parseOaidJson.
        if (this.params.get("msaIdInfo") != null)
            msaIdInfoStr = String.valueOf(this.params.get("msaIdInfo"));
        if (queryMsaIds && msaIdInfoStr == null) {
            msaIdInfoStr = DeviceUtil.getMsaIds(context);
            this.params.put("msaIdInfo", msaIdInfoStr);
        }
        Object[] info = DeviceUtil.parseOaidJson(msaIdInfoStr);
        // Only element 1 of the parsed array is used. String.valueOf turns a null element into the
        // text "null".
        detail.oaid = String.valueOf(info[1]);

        // ANDROID ID
        detail.androidId = DeviceUtil.getAndroidId(context);

        // IP
        detail.clientIp = DeviceUtil.getIpAddress(context);

        // 网络
        detail.network = DeviceUtil.getNetworkType(context);

        // 平台信息
        detail.platform = 1;
        detail.version = "1.1.0";
        // String.valueOf yields "null" as text if the key is absent.
        detail.appVersion = String.valueOf(this.params.get("appVersion"));
        detail.appId = String.valueOf(this.params.get("appId"));

        return detail;
    }

    // 设备激活信息上报
    public final void reportDeviceActivate() {
        // msgType 0 marks device activation; reportAccountActivate uses 1.
        Message2 message2=new Message2();
        message2.msgType = 0;
        message2.mediaId = getMediaId();

        DeviceActivateMsg msg = new DeviceActivateMsg();
        msg.brand = android.os.Build.BRAND;
        msg.model = android.os.Build.MODEL;
        msg.product = android.os.Build.PRODUCT;
        // Serial and IMSI are read on the calling thread, which during init is the thread that
        // called init.
        msg.serial = DeviceUtil.getSerialNumber(this.getContext());
        msg.imsi = DeviceUtil.getSubscriberId(this.getContext());
        msg.osSystem = android.os.Build.VERSION.RELEASE;
        message2.funcMsg = msg;

        // baseMsg is left unset here; ReportHandler fills it in before posting.
        enqueueReport(message2);
    }

    /**
     * Wraps the caller's message the same way. Exceptions are logged and never reach the caller.
     */
    public final void reportAccountActivate(AccountActivateMsg message) {
        try {
            Message2 message2=new Message2();
            message2.msgType = 1;
            message2.mediaId = getMediaId();
            message2.funcMsg = message;

            enqueueReport(message2);
        } catch (Exception ex) {
            DeviceUtil.logException(ex);
        }
    }

    public final void enqueueReport(Message2 message) {
        try {
            // Only obj is set. ReportHandler ignores the other Message fields.
            Message msg=new Message();
            msg.obj = message;
            reportHandler.sendMessage(msg);
        } catch (Exception e) {
            DeviceUtil.logException(e);
        } finally {
            // This runs even if sending to the handler fails. Before startWorkers has run,
            // reportHandler is null; the exception is logged and trackMessage is still called.
            DeviceUtil.trackMessage(message);
        }
    }

    /**
     * Resolves the id in this order: the params value if it is zero or more; otherwise mediaId
     * from ad_config.json; otherwise 0. For example, params -1 with an asset holding mediaId 12
     * gives 12. The result is written back to params, so the asset is read at most once while the
     * value stays non-negative.
     */
    public int getMediaId() {
        final String mediaIdField = "mediaId";
        int mediaId = -1;
        if (this.params.containsKey(mediaIdField)) {
            // The cast unboxes an Integer; a value of any other type throws ClassCastException.
            mediaId = (int) this.params.get(mediaIdField);
        }

        if (mediaId < 0) {
            String adJsonFile = "ad_config.json";
            JSONObject jsonObject = DeviceUtil.readJsonAsset(this.getContext(), adJsonFile);
            if (jsonObject != null && jsonObject.has(mediaIdField)) {
                mediaId = jsonObject.optInt(mediaIdField);
            } else {
                DeviceUtil.logDebug(adJsonFile + " or " + mediaIdField + " is not exist!");
                mediaId = 0;
            }
            this.params.put(mediaIdField, mediaId);
        }
        return mediaId;
    }

    /**
     * Each thread and handler is created only when its field is null, so repeated calls reuse what
     * already exists.
     */
    public final void startWorkers(){
        if(reportThread == null){
            reportThread = new HandlerThread("adHandlerThread");
            reportThread.start();
        }
        if(reportHandler == null){
            reportHandler = new ReportHandler(reportThread.getLooper());
        }
        if(cacheThread == null){
            cacheThread = new HandlerThread("adCacheHandlerThread");
            cacheThread.start();
        }
        if(cacheHandler == null){
            cacheHandler = new CacheReportHandler(cacheThread.getLooper());
            // Schedules the first retry pass 10 s after start. After that, CacheReportHandler
            // reschedules itself.
            cacheHandler.sendEmptyMessageDelayed(0,10*1000);
        }
    }

    public HandlerThread reportThread;
    public ReportHandler reportHandler;
    /**
     * Runs on adHandlerThread and handles queued reports one at a time, in the order they were
     * sent.
     */
    public static class ReportHandler extends Handler {
        public ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            //report
            try {
                Message2 message=(Message2) msg.obj;
                // A message with no payload is dropped without a post.
                if(message==null)return;
                // Device info is built here on the report thread with queryMsaIds true, so the
                // synchronous lookup in getDeviceInfo never runs on the caller's thread.
                message.baseMsg=AdServingSdk.getInstance().getDeviceInfo(true);
                // Captured for the log text: a msgName of "X" logs "reportX onSuccess".
                final String msgName = message.funcMsg.getMsgName();
                HttpCallback.JsonCallback reportCallback = new HttpCallback.JsonCallback() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        DeviceUtil.logDebug(String.format("report%s onSuccess. response=%s", msgName, response.toString()));

                        IAdapterFactory adapterFactory = DeviceUtil.adapterFactory;
                        if (adapterFactory != null) {
                            // Passes the raw response and the function message's JSON to the
                            // adapter's reporter. With no factory loaded, the response is only
                            // logged.
                            adapterFactory.adReporter().handlerEvent(AdServingSdk.getInstance().getContext(), response, message.funcMsg.toJsonString());
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // Serializes the whole message, including the baseMsg filled in above, so
                        // a later retry posts the same body.
                        String requestCode = message.toJsonString();
                        // 上报失败的请求存入缓存，稍后重试
                        if (RequestQueue.cache != null && !TextUtils.isEmpty(requestCode)) {
                            try {
                                // Reads the stored list, appends one entry and saves it back. If
                                // no list is stored yet, a new one is started.
                                LinkedList<String> requestList = (LinkedList<String>)RequestQueue.cache.get("request_list");
                                if (requestList == null)
                                    requestList = new LinkedList<>();
                                requestList.add(requestCode);
                                RequestQueue.saveRequestList(requestList);
                            } catch (Exception ex) {
                                DeviceUtil.logException(ex);
                            }
                        }
                        DeviceUtil.logDebug(String.format("report%s onFail. ret:%s msg:%s.", msgName, code, msg));
                    }
                };

                try {
                    DeviceUtil.postData(message.toJsonString(),ReportConfig.getReportUrl(),3,reportCallback);
                } catch (Exception e) {
                    DeviceUtil.logException(e);
                }
            } catch (Exception ex) {
                DeviceUtil.logException(ex);
            }
        }
    }

    public HandlerThread cacheThread;
    public CacheReportHandler cacheHandler;
    /**
     * Drains the retry list on adCacheHandlerThread. With no Wi-Fi or mobile network it waits 1
     * minute without popping. With an empty list it waits 5 minutes. After posting one entry it
     * waits 500 ms. For example, three cached requests are sent about 500 ms apart, followed by a
     * 5 minute wait.
     */
    public static class CacheReportHandler extends Handler {
        public CacheReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            HttpCallback.JsonCallback cacheUploadCallback = null;
            try {
                Context context = AdServingSdk.getInstance().getContext();
                if(!(DeviceUtil.isWifiNetwork(context) || DeviceUtil.isMobileNetwork(context))){
                    this.sendEmptyMessageDelayed(0,1*60*1000);
                    return;
                }
                // The entry is removed before the post. onFailure below only logs, so an entry
                // that fails again is not put back.
                String requestCode = RequestQueue.popRequestCode();
                if (TextUtils.isEmpty(requestCode)) {
                    this.sendEmptyMessageDelayed(0,5*60*1000);
                    return;
                }

                cacheUploadCallback = new HttpCallback.JsonCallback() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        DeviceUtil.logDebug("reportAdEventCache onSuccess. response = " + response.toString());
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        DeviceUtil.logDebug(String.format("reportAdEventCache onFail. ret:%s msg:%s.", code, msg));
                    }
                };

                try {
                    DeviceUtil.postData(requestCode,ReportConfig.getReportUrl(),0,cacheUploadCallback);
                } catch (Exception e) {
                    DeviceUtil.logException(e);
                }
            }catch (Exception ex){
                DeviceUtil.logException(ex);
            }
            // The early returns above skip this line, so each pass leaves one pending message:
            // after a post attempt or an exception, the next pass runs in 500 ms.
            this.sendEmptyMessageDelayed(0,500);
        }
    }
}
