/*
 * Links the HTTP layer's JSON callback to the app's AdServingRequestCallback: a parsed body is
 * passed on as its text, a null body stays null, and a failure's code and message are passed on
 * unchanged.
 */
package app.callback;

import app.http.HttpCallback;

import com.dallatro.adserving.sdk.core.callback.AdServingRequestCallback;

import org.json.JSONObject;

/**
 * Hands an answer to the app's listener: its JSON text on success, else code and message.
 */
public class AdServingCallbackAdapter extends HttpCallback.JsonCallback {
    private final AdServingRequestCallback listener;

    public AdServingCallbackAdapter(AdServingRequestCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(JSONObject body) {
        listener.onSuccess(body == null ? null : body.toString());
    }

    @Override
    public void onFailure(int code, String msg) {
        listener.onFail(code, msg);
    }
}
