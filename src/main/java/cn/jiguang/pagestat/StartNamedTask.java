package cn.jiguang.pagestat;

import android.content.Context;

/**
 * A page given by name has started.
 */
final class StartNamedTask extends StartTask {
    StartNamedTask(PageTracker tracker, Context context) {
        super(tracker, context);
    }
}
