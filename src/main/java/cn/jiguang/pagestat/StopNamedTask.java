package cn.jiguang.pagestat;

import android.content.Context;

/**
 * A page given by name has stopped.
 */
final class StopNamedTask extends StopTask {
    StopNamedTask(PageTracker tracker, Context context) {
        super(tracker, context);
    }
}
