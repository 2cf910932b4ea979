/*
 * Keeps a lazily made singleton that owns one background HandlerThread. Each message's obj is an
 * event JSON string: the handler parses it, writes every entry of the shared params map into it,
 * and sends it through DeviceUtil.sendReport with 3 as the second argument. Responses are only
 * logged. handler stays null until start runs, and params is read for every message, so both must
 * be set before anything is posted.
 */
package app.event;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.device.util.DeviceUtil;
import app.http.HttpCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts each event JSON that DeviceUtil.dispatchEvent hands its handler, with the app's params
 * (appId, appVer, channelId, mediaId) put into it.
 */
public class EventDispatcher {

    public static EventDispatcher instance = null;
    public static EventDispatcher getInstance() {
        // Double-checked: once instance is set, the outer test skips the lock, and the inner test
        // stops two threads that both saw null from each making an instance.
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }
        return instance;
    }

    public WeakReference<Context> contextRef = null;
    public HashMap<String, Object> params = null;
    public Handler handler = null;

    /**
     * Starts the event thread once; later calls keep it.
     */
    public synchronized void start() {
        // Because start is synchronized and checks for an existing handler, calling it again never
        // starts a second thread.
        if (handler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("eventHandlerThread");
        thread.start();
        // The handler is bound to the new thread's looper, so handleMessage runs on that thread
        // and not on the caller's.
        handler = new EventHandler(thread.getLooper());
    }

    public class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                JSONObject event = new JSONObject((String) msg.obj);
                // put replaces a key that is already there, so params override event fields of the
                // same name; for example {"appId":"x"} with appId "y" in params is sent with "y".
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    event.put(param.getKey(), param.getValue());
                }
                // The name is copied into a final local before the send, so the callbacks can
                // still log it after handleMessage has returned.
                final String eventName = event.optString("eventName");
                DeviceUtil.sendReport(event.toString(), 3, new HttpCallback.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject body) {
                        DeviceUtil.logDebug(String.format("event %s onSuccess. response=%s", eventName, body));
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        DeviceUtil.logDebug(String.format("event %s onFail. ret:%s msg:%s.", eventName, code, message));
                    }
                });
            } catch (Exception e) {
                // A bad JSON string, an obj that is not a String, or a null params map ends up
                // here: the error is logged and the event is dropped, with no retry.
                DeviceUtil.logException(e);
            }
        }
    }
}
