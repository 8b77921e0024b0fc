/*
 * A Runnable that, when run, has PageTracker save the tracker's page records with the given
 * context; FlushTask and StopNamedTask inherit this run unchanged.
 */
package cn.jiguang.pagestat;

import android.content.Context;

/**
 * A page has stopped: save the page records.
 */
class StopTask implements Runnable {
    private final PageTracker tracker;
    private final Context context;

    StopTask(PageTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageTracker.savePageRecords(tracker, context);
    }
}
