package cn.jiguang.api;

/**
 * The SDK modules that report through this library.
 */
public enum SdkType {
    JPUSH, JANALYTICS, JSHARE
}
