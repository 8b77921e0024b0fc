package cn.jiguang.pagestat;

import android.content.Context;

/**
 * A page has started: check whether a new session begins.
 */
class StartTask implements Runnable {
    private final PageTracker tracker;
    private final Context context;

    StartTask(PageTracker tracker, Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    public void run() {
        PageTracker.checkSession(tracker, context);
    }
}
