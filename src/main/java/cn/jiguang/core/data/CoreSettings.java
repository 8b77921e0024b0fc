/*
 * Holds the library's identity and switches in static volatile fields, so a value set on one
 * thread is seen by the next read on any other thread. No two fields are updated together
 * atomically.
 */
package cn.jiguang.core.data;

import cn.jiguang.file.StringUtils;

/**
 * The one settings holder of the library. The user id, app key, secret and default
 * report host come from the app and its registration, handed in through the setters.
 */
public final class CoreSettings {

    public static final String SDK_VERSION = "1.0.0";

    private static volatile long uid;
    private static volatile String appKey;
    private static volatile String secret;
    private static volatile String defaultHost;
    /**
     * Reporting is on until setReportEnabled(false) is called.
     */
    private static volatile boolean reportEnabled = true;
    private static volatile String deviceId;
    private static volatile String imsi;
    private static volatile String iccId;

    private CoreSettings() {
    }

    public static long getUid() {
        return uid;
    }

    public static void setUid(long value) {
        uid = value;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String value) {
        appKey = value;
    }

    public static String getSecret() {
        return secret;
    }

    public static void setSecret(String value) {
        secret = value;
    }

    public static String getDefaultHost() {
        return defaultHost;
    }

    public static void setDefaultHost(String value) {
        defaultHost = value;
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }

    public static void setReportEnabled(boolean value) {
        reportEnabled = value;
    }

    /** The identity has been handed in. */
    public static boolean isReady() {
        // Both parts are needed: uid 123456 with an app key of "" or null is not ready, and
        // neither is uid 0 with any key.
        return uid != 0 && !StringUtils.isEmpty(appKey);
    }

    /**
     * Wall-clock milliseconds, so the value jumps when the device clock is changed.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static String getSdkVersion() {
        // A compile-time constant, the same value ReportInfo and SdkVersionCache use for the core
        // version.
        return SDK_VERSION;
    }

    public static void setDeviceId(String value) {
        deviceId = value;
    }

    public static void setImsi(String value) {
        imsi = value;
    }

    public static void setIccId(String value) {
        iccId = value;
    }
}
