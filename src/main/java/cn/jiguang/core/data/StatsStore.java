/*
 * Keeps per-key event counts in one SQLite table behind a process-wide helper. Callers open it
 * first, use exists to choose between insert and update, and read rows through cursors that
 * already stand on their first row. They can also sum succeeded or failed events and trim the
 * table once it is reported; close drops the handle.
 */
package cn.jiguang.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jiguang.log.Logger;

/**
 * The statistics store: one row per event key, in SQLite. State 0 is an event that succeeded;
 * only those are timed into the short, medium and large buckets.
 */
public final class StatsStore extends SQLiteOpenHelper {

    private static final String TAG = "StatsStore";
    private static final String DATABASE = "jiguang_stats.db";
    private static final String TABLE = "stats";
    /**
     * SQL expression for the succeeded events of a row, spliced into the WHERE clause of
     * queryDetails and into getCount's sum.
     */
    private static final String TIMED = "short_count + medium_count + large_count";
    /**
     * stat_key is the primary key, so a second insert for one key is refused;
     * SQLiteDatabase.insert reports that by returning -1 rather than throwing.
     */
    private static final String SCHEMA = "CREATE TABLE " + TABLE + " (stat_key TEXT PRIMARY KEY, identifier TEXT,"
            + " sdk_version TEXT, app_version TEXT, code TEXT, state_total INTEGER, count INTEGER,"
            + " short_count INTEGER, medium_count INTEGER, large_count INTEGER, reserved INTEGER)";
    /**
     * Order matters: values maps the texts to the first five names and the counts to the rest, and
     * read takes columns by these indexes.
     */
    private static final String[] COLUMNS = { "stat_key", "identifier", "sdk_version", "app_version", "code",
            "state_total", "count", "short_count", "medium_count", "large_count", "reserved" };

    private static StatsStore instance;
    private SQLiteDatabase db;

    private StatsStore(Context context) {
        // Schema version 1; raising it runs onUpgrade, which discards every stored row.
        super(context, DATABASE, null, 1);
    }

    /** The one store of this process. */
    public static synchronized StatsStore get(Context context) {
        // Returns null when no store exists and no context is given; later calls ignore their
        // context and return the first store, built on the application context.
        if (instance == null && context != null) {
            instance = new StatsStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(database);
    }

    public boolean open(boolean writable) {
        try {
            // Every query and write below uses db, which stays null until this succeeds and
            // becomes null again after close.
            db = writable ? getWritableDatabase() : getReadableDatabase();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "can't open the store: " + e);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    public boolean exists(String key) {
        return DatabaseUtils.queryNumEntries(db, TABLE, "stat_key = ?", new String[] { key }) > 0;
    }

    public void insert(String key, String identifier, String sdkVersion, String appVersion, String code,
            int stateTotal, int count, int shortCount, int mediumCount, int largeCount, int reserved) {
        db.insert(TABLE, null, values(key, identifier, sdkVersion, appVersion, code, stateTotal, count,
                shortCount, mediumCount, largeCount, reserved));
    }

    public void update(String key, String identifier, String sdkVersion, String appVersion, String code,
            int stateTotal, int count, int shortCount, int mediumCount, int largeCount, int reserved) {
        db.update(TABLE, values(key, identifier, sdkVersion, appVersion, code, stateTotal, count,
                shortCount, mediumCount, largeCount, reserved), "stat_key = ?", new String[] { key });
    }

    /**
     * The counts arrive in the order stateTotal, count, short, medium, large, reserved, so
     * counts[0] lands in COLUMNS[5], "state_total", and counts[5] lands in COLUMNS[10],
     * "reserved".
     */
    private static ContentValues values(String key, String identifier, String sdkVersion, String appVersion,
            String code, int... counts) {
        ContentValues values = new ContentValues();
        String[] texts = { key, identifier, sdkVersion, appVersion, code };
        for (int i = 0; i < texts.length; i++) {
            values.put(COLUMNS[i], texts[i]);
        }
        for (int i = 0; i < counts.length; i++) {
            values.put(COLUMNS[texts.length + i], counts[i]);
        }
        return values;
    }

    /** The row of the key, the cursor on it; null when there is none. */
    public Cursor query(String key) {
        return first(db.query(TABLE, COLUMNS, "stat_key = ?", new String[] { key }, null, null, null));
    }

    /** Every row, for the counts of each event. */
    public Cursor querySummaries() {
        return first(db.query(TABLE, COLUMNS, null, null, null, null, "code"));
    }

    /** The rows with timed (succeeded) events, for their duration buckets. */
    public Cursor queryDetails() {
        return first(db.query(TABLE, COLUMNS, TIMED + " > 0", null, null, null, "code"));
    }

    private static Cursor first(Cursor cursor) {
        // An empty result is closed and turned into null, so callers test for null and never hold
        // an open empty cursor.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /** The row the cursor stands on, or null. */
    public StatsRecord read(Cursor cursor) {
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        return new StatsRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                cursor.getInt(9), cursor.getInt(10));
    }

    /** How many events succeeded (true) or failed (false). */
    public int getCount(boolean succeeded) {
        // For a row with count 10 and buckets 3, 2 and 1, succeeded adds 6 and failed adds 10 - 6
        // = 4.
        String events = succeeded ? TIMED : "count - (" + TIMED + ")";
        // SUM over an empty table is NULL, which IFNULL turns into 0; the long total is then cut
        // to int.
        return (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(SUM(" + events + "), 0) FROM " + TABLE, null);
    }

    /** Drops the rows once they are reported. */
    public void trim() {
        // Removes every row, including any written after the last query.
        db.delete(TABLE, null, null);
    }
}
