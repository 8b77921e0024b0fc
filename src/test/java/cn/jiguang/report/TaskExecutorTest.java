/*
 * Checks that the shared executor runs a task, and that a task submitted after shutdownAll still
 * runs. Each task is awaited through a latch with a five-second limit.
 */
package cn.jiguang.report;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    @Test
    public void runsTasksBeforeAndAfterShutdownAll() throws Exception {
        TaskExecutor executor = TaskExecutor.getInstance();
        CountDownLatch first = new CountDownLatch(1);
        executor.execute(first::countDown);
        assertTrue(first.await(5, TimeUnit.SECONDS));

        executor.shutdownAll();
        CountDownLatch second = new CountDownLatch(1);
        executor.execute(second::countDown);
        assertTrue(second.await(5, TimeUnit.SECONDS));
    }
}
