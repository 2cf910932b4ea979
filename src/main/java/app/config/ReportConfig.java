package app.config;

public class ReportConfig {
    /**
     * Set once init has succeeded; BokeAdServing refuses reports, and a second init, by it.
     */
    public static boolean pendingUpload;
    /**
     * Set from AdServingConfig.stopReport(): reports are refused while it is on.
     */
    public static boolean retryUpload;
    /**
     * Set from AdServingConfig.serverDebug(): the test hosts are used while it is on.
     */
    public static boolean testMode;
    /**
     * An init that fails after its params are set posts an error log while this is on.
     */
    public static boolean enabled = true;

    public static String getReportUrl() {
        return testMode ? "http://adserving-test.example/api/v1/report" : "https://adserving.example/api/v1/report";
    }

    public static String getRequestUrl() {
        return testMode ? "http://adserving-test.example/api/v1/request" : "https://adserving.example/api/v1/request";
    }
}
