package cn.jiguang.pagestat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.jiguang.StubServer;
import cn.jiguang.core.data.CoreSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {
    @Rule
    public final StubServer server = new StubServer();

    @Before
    public void pointAtServer() {
        server.useForReports();
    }

    @Test
    public void pagesAndSessionsAreReported() throws Exception {
        PageTracker tracker = PageTracker.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the Application context is refused
        tracker.onPageStart(RuntimeEnvironment.getApplication());
        assertFalse(PageTracker.sStartCalled);

        tracker.onPageStart(activity);
        assertEquals(1, server.awaitReports(1).size());
        Thread.sleep(20);
        tracker.onPageStop(activity);
        tracker.onPageStartByName(activity, "settings");
        tracker.flush(activity);
        tracker.onPageStopByName(activity, "settings");
        for (int i = 0; i < 100 && tracker.cacheJson == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(tracker.pageRecords.size() >= 2);
        // the blank key table leaves the last field put in the cached JSON: the plugin's version
        assertEquals(CoreSettings.getSdkVersion(), tracker.cacheJson.optString(""));

        // a start after the session timeout reports a new session with the cached records
        tracker.timeoutSeconds = 0;
        Thread.sleep(20);
        tracker.onPageStart(activity);
        assertEquals(2, server.awaitReports(2).size());
        assertTrue(tracker.pageRecords.isEmpty());

        // a second start before the stop is refused, and so is a stop with no start
        long start = tracker.startTime;
        Thread.sleep(20);
        tracker.onPageStart(activity);
        assertEquals(start, tracker.startTime);
        tracker.onPageStop(activity);
        assertEquals(1, tracker.pageRecords.size());
        tracker.onPageStop(activity);
        assertEquals(1, tracker.pageRecords.size());
    }
}
