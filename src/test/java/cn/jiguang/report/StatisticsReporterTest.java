/*
 * Records events into the StatsStore through StatisticsReporter and checks the summary rows, then
 * uploads them to the stub server. Before each test the store is opened, trimmed and closed, so
 * each test starts with no rows. The reporting tests check that a report is sent only once and the
 * store is then trimmed, and that nothing is sent when reports are turned off.
 */
package cn.jiguang.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import cn.jiguang.StubServer;
import cn.jiguang.core.data.CoreSettings;
import cn.jiguang.core.data.StatsRecord;
import cn.jiguang.core.data.StatsStore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsReporterTest {
    @Rule
    public final StubServer server = new StubServer();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Trimming here gives each test an empty store; the upload test shows a trimmed store returns
     * no summaries.
     */
    @Before
    public void emptyStore() {
        server.useForReports();
        StatsStore store = StatsStore.get(context);
        store.open(true);
        store.trim();
        store.close();
    }

    @Test
    public void recordEventSumsCountsAndBuckets() {
        // Worked example: code 7 is recorded twice, with durations 500 and 2000 and states 0 and
        // 1, and code 8 once with 5000. This should give two rows: 7 with a count of 2 and a state
        // total of 1, and 8 with a count of 1.
        StatisticsReporter.recordEvent(context, 7, 500, 0);
        StatisticsReporter.recordEvent(context, 7, 2000, 1);
        StatisticsReporter.recordEvent(context, 8, 5000, 0);

        StatsStore store = StatsStore.get(context);
        store.open(false);
        Map<String, StatsRecord> rows = new HashMap<>();
        Cursor cursor = store.querySummaries();
        // querySummaries returns a cursor already on its first row, and null when there are none,
        // so the loop reads a row before it calls moveToNext.
        do {
            StatsRecord record = store.read(cursor);
            rows.put(record.getCode(), record);
        } while (cursor.moveToNext());
        cursor.close();
        assertEquals(2, rows.size());
        StatsRecord seven = rows.get("7");
        assertEquals(2, seven.getCount());
        assertEquals(1, seven.getStateTotal());
        // Of code 7's durations, only 500 counts as short, and neither 500 nor 2000 counts as
        // medium. Code 8's 5000 falls in the large bucket.
        assertEquals(1, seven.getShortDurationCount());
        assertEquals(0, seven.getMediumDurationCount());
        StatsRecord eight = rows.get("8");
        assertEquals(1, eight.getCount());
        assertEquals(1, eight.getLargeDurationCount());
        // For these three events in two codes, getCount gives 2 when passed true and 1 when passed
        // false.
        assertEquals(2, store.getCount(true));
        assertEquals(1, store.getCount(false));
        store.close();
    }

    @Test
    public void reportAllUploadsOnceThenTrims() throws Exception {
        StatisticsReporter.recordEvent(context, 7, 500, 0);
        StatisticsReporter.reportAll(context);
        assertEquals(1, server.reports().size());
        StatsStore store = StatsStore.get(context);
        store.open(false);
        // A null cursor means the upload trimmed every summary row.
        assertNull(store.querySummaries());
        store.close();
    }

    @Test
    public void reportAllSendsNothingWhenReportsAreOff() throws Exception {
        StatisticsReporter.recordEvent(context, 7, 500, 0);
        // The event is recorded before reports are turned off, so the store has a row, and an
        // empty server shows that the setting alone stopped the upload.
        CoreSettings.setReportEnabled(false);
        StatisticsReporter.reportAll(context);
        assertEquals(0, server.reports().size());
    }
}
