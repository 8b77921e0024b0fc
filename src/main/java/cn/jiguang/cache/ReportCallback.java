package cn.jiguang.cache;

/**
 * Hears how DataCache.sendData ended: 0 when the server took the report, -1 otherwise.
 */
public interface ReportCallback {
    void onResult(int code);
}
