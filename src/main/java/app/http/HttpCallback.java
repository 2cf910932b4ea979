/*
 * Delivers request outcomes: onSuccess gets the parsed body and onFailure a code and message,
 * while JsonCallback fixes the body type to the JSONObject that HttpRequest passes.
 */
package app.http;

import android.text.TextUtils;

import org.json.JSONObject;

public abstract class HttpCallback<T> {

    public abstract static class JsonCallback extends HttpCallback<JSONObject> {}
    public abstract void onSuccess(T body);
    public abstract void onFailure(int code, String msg);

    public void reportError(HttpResult httpResult) {
        String msg;
        // The message is picked in this order: body text, then error-stream text, then the
        // exception message. For example, a 404 with an error page reports that page.
        if (!TextUtils.isEmpty(httpResult.result)) {
            msg = httpResult.result;
        } else if (!TextUtils.isEmpty(httpResult.errorMsg)) {
            msg = httpResult.errorMsg;
        } else if (httpResult.exception != null) {
            msg = httpResult.exception.getMessage();
        } else {
            msg = "unknown error";
        }
        onFailure(httpResult.code, msg);
    }
}
