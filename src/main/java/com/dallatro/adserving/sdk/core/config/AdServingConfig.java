/*
 * Holds three switches read by the SDK entry point: skip reporting, server debug mode and log
 * printing. The nested builder starts with all three false, and each of its methods only turns one
 * on, so the builder methods cannot turn a switch off; build copies the current values into a new
 * config.
 */
package com.dallatro.adserving.sdk.core.config;

import androidx.annotation.Keep;

@Keep
public class AdServingConfig {
    /**
     * 跳过上传不执行
     */
    @Keep
    public boolean stopReport;
    /**
     * 测试模式
     */
    @Keep
    public boolean serverDebug;

    @Keep
    public boolean printLog;

    @Keep
    public AdServingConfig(boolean stopReport, boolean serverDebug, boolean printLog) {
        this.stopReport = stopReport;
        this.serverDebug = serverDebug;
        this.printLog = printLog;
    }

    @Keep
    public boolean printLog() {
        return printLog;
    }

    /**
     * 是否打开测试模式
     */
    @Keep
    public boolean serverDebug() {
        return serverDebug;
    }

    /**
     * 是否跳过上传不执行
     */
    @Keep
    public boolean stopReport() {
        return stopReport;
    }

    /**
     * The builder's fields are public, so they can also be set directly before build, including
     * back to false.
     */
    @Keep
    public static class builder {
        @Keep
        public boolean stopReport;
        @Keep
        public boolean serverDebug;

        @Keep
        public boolean printLog;

        @Keep
        public AdServingConfig build() {
            return new AdServingConfig(stopReport, serverDebug, printLog);
        }

        @Keep
        public builder stopReport() {
            stopReport = true;
            return this;
        }

        @Keep
        public builder openDebugMode() {
            serverDebug = true;
            return this;
        }

        @Keep
        public builder printLog() {
            printLog = true;
            return this;
        }
    }
}
