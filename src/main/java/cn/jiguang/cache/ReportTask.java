/*
 * Carries a context, a JSON array of records and an SDK name to DataCache.processReport, so that
 * work runs on whichever thread executes this task rather than on the caller's.
 */
package cn.jiguang.cache;

import android.content.Context;

import org.json.JSONArray;

/**
 * Runs one enqueued report on DataCache's executor.
 */
final class ReportTask implements Runnable {
    private final Context context;
    private final JSONArray array;
    private final String sdkName;

    ReportTask(Context context, JSONArray array, String sdkName) {
        this.context = context;
        this.array = array;
        this.sdkName = sdkName;
    }

    @Override
    public void run() {
        DataCache.processReport(context, array, sdkName);
    }
}
