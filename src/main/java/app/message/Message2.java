/*
 * Builds one report as a JSON envelope of msgType, mediaId and its two parts, each part turned
 * into a nested object by JsonMsg.toJsonObject.
 */
package app.message;

import app.message.base.BaseMsg;
import app.message.base.JsonMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report: msgType 0 DeviceActivate, 1 AccountActivate, 2 AccountInfull, 3 CustomEvent,
 * 4 EffectiveUser, 5 PackageUpdate.
 */
public class Message2 {
    public int msgType;
    public int mediaId;
    public BaseMsg baseMsg;
    public JsonMsg funcMsg;

    public String toJsonString() {
        try {
            return new JSONObject().put("msgType", msgType).put("mediaId", mediaId)
                    .put("baseMsg", baseMsg.toJsonObject()).put("funcMsg", funcMsg.toJsonObject()).toString();
        } catch (JSONException e) {
            // JSONException is wrapped in an unchecked exception so callers need no try block; a
            // null baseMsg or funcMsg throws NullPointerException here instead.
            throw new IllegalStateException(e);
        }
    }
}
