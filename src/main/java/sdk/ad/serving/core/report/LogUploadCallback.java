/*
 * Only logs the result of a log upload through DeviceUtil.logDebug: the body on success, the code
 * and message on failure, with no retry.
 */
package sdk.ad.serving.core.report;

import app.device.util.DeviceUtil;
import app.http.HttpCallback;

import org.json.JSONObject;

public class LogUploadCallback extends HttpCallback.JsonCallback {
    @Override
    public void onSuccess(JSONObject body) {
        DeviceUtil.logDebug("uploadLog onSuccess. response=" + body);
    }

    @Override
    public void onFailure(int code, String msg) {
        DeviceUtil.logDebug(String.format("uploadLog onFail. ret:%s msg:%s.", code, msg));
    }
}
