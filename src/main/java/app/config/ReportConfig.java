/*
 * Holds the SDK's process-wide switches as plain static fields. The report and request URLs are
 * picked from testMode on every call, so a change to testMode takes effect on the next request.
 */
package app.config;

public class ReportConfig {
    /**
     * Set once init has succeeded; BokeAdServing refuses reports, and a second init, by it.
     */
    public static boolean initialized;
    /**
     * Set from AdServingConfig.stopReport(): reports are refused while it is on.
     */
    public static boolean stopReport;
    /**
     * Set from AdServingConfig.serverDebug(): the test hosts are used while it is on.
     */
    public static boolean testMode;
    /**
     * An init that fails after its params are set posts an error log while this is on.
     */
    public static boolean errorLogEnabled = true;

    public static String getReportUrl() {
        return testMode ? "http://adserving-test.example/api/v1/report" : "https://adserving.example/api/v1/report";
    }

    /**
     * Uses the same host choice as getReportUrl; only the last path segment differs.
     */
    public static String getRequestUrl() {
        return testMode ? "http://adserving-test.example/api/v1/request" : "https://adserving.example/api/v1/request";
    }
}
