/*
 * Gives request failures one fixed code and message, read through its public final fields.
 */
package app.error;

public enum ErrorCode {
    REQUEST_ERROR(1001, "request error");

    public final int code;
    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
