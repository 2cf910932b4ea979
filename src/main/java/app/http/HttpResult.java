/*
 * Plain holder for one HTTP exchange, filled by HttpConnector. code stays 0 when no response
 * arrived, and toString prints each field, with an empty string when there is no exception.
 */
package app.http;

import java.util.Locale;

public class HttpResult {
    public String result;
    public String errorMsg;
    public String location;
    public int code;
    public Exception exception;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "code:%d\n" +
                        "result:%s\n" +
                        "location:%s\n" +
                        "errorMsg:%s\n" +
                        "exception:%s",
                code, result, location, errorMsg, (exception != null ? exception.getMessage() : ""));
    }
}
