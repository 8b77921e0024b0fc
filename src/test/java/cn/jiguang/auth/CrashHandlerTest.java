/*
 * Checks that installing the crash handler keeps the default uncaught-exception handler that was
 * set before it: a recorder is set first, and an exception thrown on a new thread must reach the
 * recorder as the same object.
 */
package cn.jiguang.auth;

import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionReachesThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The recorder is set before install, so the handler that install finds and keeps is this
        // one.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
        try {
            CrashHandler.getInstance().install(RuntimeEnvironment.getApplication());
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The join is capped at ten seconds, so a thread that never ends cannot hang the test.
            thread.join(10000);
            assertSame(crash, handedOn.get());
        } finally {
            // Puts back the handler that was in place before the test, so later tests in the same
            // process do not run with the recorder.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
