/*
 * Sends HTTP requests on the shared RequestExecutor pool and delivers the outcome to an
 * HttpCallback on that worker thread. Construction starts the work at once: the body constructor
 * and the POST branch go through request, and the GET branch goes through getAsync. Each attempt
 * is a new task with its own HttpConnector. A 200 or 204 reply is parsed as a JSONObject for
 * onSuccess. A redirect is followed once per instance, because the redirected flag is shared by
 * all attempts. Other results are retried until the count runs out and then reported through
 * reportError.
 */
package app.http;

import android.text.TextUtils;

import app.device.util.DeviceUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    /**
     * Shared across every attempt of this instance, so once it is set, a later 3xx is handled like
     * any other failure.
     */
    public boolean redirected = false; // a redirect is followed only once

    /**
     * Sends body as it is. A non-empty body is labelled as UTF-8 JSON, and an empty one sends no
     * payload.
     */
    public HttpRequest(String url, String body, Map<String,String> headers, int retry, HttpCallback callback) {
        request(url, null, body, headers, retry, callback);
    }

    /**
     * For POST, params are form-encoded into the body. With null params and the empty body,
     * nothing is sent. For GET, params go into the query string.
     */
    public HttpRequest(HttpMethod method, String url, Map<String,String> params, Map<String,String> headers, int retry, HttpCallback callback) {
        switch (method) {
            case POST:
                request(url, params, "", headers, retry, callback);
                break;
            case GET:
                getAsync(url, params, headers, retry, callback);
                break;
        }
    }

    /**
     * Always opens the connection with POST. retry counts total attempts: retry 3 gives remain 2,
     * then retries with 2 and with 1, so there are three attempts before reportError. A retry of 1
     * or less means a single attempt.
     */
    public final void request(final String url, final Map<String,String> params, final String body, final Map<String,String> headers, final int retry, final HttpCallback callback) {
        final int remain = retry - 1;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                String payload = null;
                BufferedWriter bufferedWriter = null;
                // params take precedence over body. Each pair is URL-encoded in UTF-8 and joined
                // with '&' in map order, so {q="a b", n="1"} gives "q=a+b&n=1".
                if (params != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                        boolean first = true;
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            if (first) {
                                first = false;
                            } else {
                                stringBuilder.append("&");
                            }
                            stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            stringBuilder.append("=");
                            stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                        payload = stringBuilder.toString();
                    } catch (UnsupportedEncodingException e) {
                        payload = null;
                    }
                } else {
                    if (TextUtils.isEmpty(body)) {
                        payload = null;
                    } else {
                        payload = body;
                    }
                }

                String contentType = null;
                // Only a non-empty raw body gets the JSON Content-Type; a form payload relies on
                // caller headers.
                if (params == null && !TextUtils.isEmpty(body)) {
                    contentType = "application/json;charset=utf-8";
                }

                HttpConnector connector = new HttpConnector();
                HttpURLConnection connection = null;
                HttpResult result;
                try {
                    // Set before opening so readResponse can pass it to the redirect lookup.
                    connector.currentUrl = url;
                    connection = connector.openConnection(url, HttpMethod.POST.name());
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // This is set before applyHeaders, so a caller-supplied Content-Type replaces
                    // it.
                    if (!TextUtils.isEmpty(contentType)) {
                        connection.setRequestProperty("Content-Type", contentType);
                    }
                    if (headers != null) {
                        connector.applyHeaders(connection, headers);
                    }
                    connection.connect();

                    // The payload is written and flushed before readResponse, which asks for the
                    // response code and so completes the request.
                    if (!TextUtils.isEmpty(payload)) {
                        bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                        bufferedWriter.write(payload);
                        bufferedWriter.flush();
                    }

                    result = connector.readResponse(connection);
                } catch (Exception e) {
                    // readResponse disconnects on its own paths; this covers failures before or
                    // during the write.
                    result = connector.toErrorResult(e);
                    if (connection != null) {
                        connection.disconnect();
                    }
                } finally {
                    try {
                        //关闭流
                        if (bufferedWriter != null) {
                            bufferedWriter.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // json stays null when the body does not parse, for example an empty 204 reply,
                // and onSuccess still runs.
                if (result.code == 200 || result.code == 204) {
                    if (callback != null) {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(result.result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccess(json);
                    }
                } else if (!redirected && DeviceUtil.isRedirectCode(result.code)) {
                    redirected = true;
                    HttpRequest.this.request(result.location, params, body, headers, retry, callback);
                } else {
                    // Retries are queued as new pool tasks rather than looped, so other requests
                    // can run between attempts.
                    if (remain > 0) {
                        HttpRequest.this.request(url, params, body, headers, remain, callback);
                    } else {
                        if (callback != null) {
                            callback.reportError(result);
                        }
                    }
                }
            }
        };
        RequestExecutor.getExecutor().execute(run);
    }

    /**
     * Uses the same retry counting as request; GetRequestTask does the work.
     */
    public final void getAsync(final String url, final Map<String,String> params, final Map<String,String> headers, final int retry, final HttpCallback callback){
        final int remain = retry - 1;
        GetRequestTask asyncTask = new GetRequestTask(url, params, headers, retry, remain, callback);
        RequestExecutor.getExecutor().execute(asyncTask);
    }

    /**
     * Holds one GET attempt. remainingRetries is passed to the next attempt, and retries is kept
     * so that a redirect restarts with the full count.
     */
    private class GetRequestTask implements Runnable {
        private final String url;
        private final Map<String,String> params;
        private final Map<String,String> headers;
        private final int retries;
        private final int remainingRetries;
        private final HttpCallback callback;

        GetRequestTask(String url, Map<String, String> params, Map<String, String> headers, int retries, int remainingRetries, HttpCallback callback) {
            this.url = url;
            this.params = params;
            this.headers = headers;
            this.retries = retries;
            this.remainingRetries = remainingRetries;
            this.callback = callback;
        }

        @Override
        public void run() {
            String url;
            if (this.url != null && params != null) {
                String urlWithParams;
                if (!this.url.contains("?")) {
                    urlWithParams = this.url + "?";
                } else {
                    urlWithParams = this.url + "&";
                }
                for (String key : params.keySet()) {
                    urlWithParams += (key + "=" + params.get(key) + "&");
                }
                url = urlWithParams.substring(0, urlWithParams.length() - 1);
            } else {
                url = this.url;
            }

            HttpConnector connector = new HttpConnector();
            HttpURLConnection httpURLConnection;
            HttpResult result;
            try {
                connector.currentUrl = url;
                httpURLConnection = connector.openConnection(url, HttpMethod.GET.name());
                if (headers != null) {
                    connector.applyHeaders(httpURLConnection, headers);
                }
                httpURLConnection.connect();

                result = connector.readResponse(httpURLConnection);
            } catch (Exception e) {
                result = connector.toErrorResult(e);
            }

            if (result.code == 200 || result.code == 204) {
                if (callback != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(result.result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(json);
                }
            } else if (!redirected && DeviceUtil.isRedirectCode(result.code)) {
                redirected = true;
                HttpRequest.this.getAsync(result.location, params, headers, retries, callback);
            } else {
                if (remainingRetries > 0) {
                    // Retries start from the bare this.url, so the query string is rebuilt rather
                    // than appended twice.
                    HttpRequest.this.getAsync(this.url, params, headers, remainingRetries, callback);
                } else {
                    if (callback != null) {
                        callback.reportError(result);
                    }
                }
            }
        }
    }
}
