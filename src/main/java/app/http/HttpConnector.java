/*
 * Opens, configures and reads single HttpURLConnection exchanges for HttpRequest. openConnection
 * sets the method and ten-second timeouts, applyHeaders copies caller headers, and readResponse
 * turns the reply into an HttpResult and then disconnects. Callers set currentUrl before
 * readResponse so that a redirect target can be resolved against it. Any I/O failure becomes an
 * HttpResult through toErrorResult.
 */
package app.http;

import app.device.util.DeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class HttpConnector {
    /**
     * The URL of this connector's request. It is set just before a connection opens and read here
     * for the redirect lookup.
     */
    public String currentUrl;

    public final HttpURLConnection openConnection(String url, String requestMethod) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(requestMethod);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10*1000);
        connection.setReadTimeout(10*1000);
        // Output is enabled here only for POST, the method whose body HttpRequest writes.
        if (requestMethod.equals("POST")) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    public final void applyHeaders(HttpURLConnection connection, Map<String,String> headers) {
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
    }

    public final HttpResult readResponse(HttpURLConnection connection) {
        HttpResult result = new HttpResult();
        try {
            result.code = connection.getResponseCode();
            if (DeviceUtil.isRedirectCode(result.code)) {
                result.location = DeviceUtil.getRedirectUrl(connection, currentUrl);
            }
            connection.getContentLength();
            InputStream inputStream;
            // Codes below 400, including 3xx, fill result from the input stream. Codes of 400 and
            // above fill errorMsg from the error stream, so a 404 page body ends up in errorMsg.
            if (result.code < 400) {
                inputStream = connection.getInputStream();
                result.result = DeviceUtil.readStream(inputStream);
            } else {
                inputStream = connection.getErrorStream();
                result.errorMsg = DeviceUtil.readStream(inputStream);
            }
        } catch (IOException ex) {
            // code stays 0 in this result, which HttpRequest treats as a failure to retry or
            // report.
            return toErrorResult(ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    public final HttpResult toErrorResult(Exception ex) {
        HttpResult result = new HttpResult();
        result.exception = ex;
        result.errorMsg = ex.getMessage();
        return result;
    }
}
