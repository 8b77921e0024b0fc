/*
 * Holds a single-thread executor for one-off tasks and a single-thread scheduler, both created
 * when the class loads, behind one eagerly built instance. execute runs tasks one at a time in
 * submission order. If the executor has been shut down, execute first replaces it with a new one,
 * but it never replaces the scheduler. shutdownAll cancels every scheduled future still reachable
 * through the weak-reference list, empties the list, shuts down both executors, and waits up to
 * timeoutSeconds for each.
 */
package cn.jiguang.report;

import cn.jiguang.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    private static final String[] strings = {
            decode(""), decode("")
    };

    private static TaskExecutor instance = new TaskExecutor();

    /**
     * Weak references let finished futures be garbage-collected; a cleared reference is skipped
     * during cancellation.
     */
    private ArrayList<WeakReference<ScheduledFuture<?>>> futures = new ArrayList<>();
    private ExecutorService executor;
    private ScheduledExecutorService scheduler;

    /**
     * The wait applies to each executor separately, so shutdownAll can block for up to about 10
     * seconds in total.
     */
    private long timeoutSeconds = 5L;

    private TaskExecutor() {
        this.executor = Executors.newSingleThreadExecutor();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    public static TaskExecutor getInstance() {
        return instance;
    }


    public final void execute(Runnable task) {
        // This replacement makes execute usable again after shutdownAll; without it, the executor
        // would reject the task.
        if (executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        this.executor.execute(task);
    }


    public final void shutdownAll() {
        try {
            for (WeakReference<ScheduledFuture<?>> futureRef : futures) {
                ScheduledFuture<?> future = futureRef.get();
                if (future != null) {
                    // cancel(false) stops pending runs but lets a task that is already running
                    // finish.
                    future.cancel(false);
                }
            }
            futures.clear();

            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }

            // Any exception here, including an interruption during the wait, is caught below, and
            // only its message is logged.
            executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
            scheduler.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.info(strings[0], new StringBuilder(strings[1]).append(e.getMessage()).toString());
        }
    }

}
