package cn.jiguang.pagestat;

import android.content.Context;

/**
 * The open page is flushed: save the page records.
 */
final class FlushTask extends StopTask {
    FlushTask(PageTracker tracker, Context context) {
        super(tracker, context);
    }
}
