/*
 * Tracks how long each page stays open, groups those visits into sessions and caches them for
 * later upload. Start and stop calls run on the caller's thread: they timestamp the page, add a
 * PageRecord on stop, and queue a task on a single background thread. The static checkSession
 * decides whether a new session began and, if so, sends a session report plus any cached records.
 * The static savePageRecords persists stop times and writes the accumulated records into the cache
 * file. Fields are shared between callers and queued tasks, and lock guards pageRecords and
 * cacheJson.
 */
package cn.jiguang.pagestat;

import android.app.Application;
import android.content.Context;

import cn.jiguang.analytics.config.ConfigStore;
import cn.jiguang.cache.DataCache;
import cn.jiguang.cache.ReportInfo;
import cn.jiguang.core.data.CoreSettings;
import cn.jiguang.file.FileUtil;
import cn.jiguang.file.StringUtils;
import cn.jiguang.log.Logger;
import cn.jiguang.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageTracker {
    /**
     * Volatile so the double-checked creation in getInstance never hands out a partly built
     * object.
     */
    private static volatile PageTracker sInstance = null;
    /**
     * One worker thread runs queued tasks one at a time in submission order, so a start's work
     * finishes before the following stop's work.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Class name or caller-given name of the open page; a stop only records time when it matches
     * this value.
     */
    private String currentPage = null;
    // 本次会话的id
    String sessionHash = null;

    // 缓存中每条页面记录的格式: {页面名: 停留秒数}
    ArrayList<PageRecord> pageRecords = new ArrayList<PageRecord>();

    // 会话超时时间(秒), 默认30秒
    long timeoutSeconds = 30;
    // 页面start/stop产生的时间
    long startTime = 0, endTime = 0;
    // 是否开始了新的会话
    boolean reportPending = false;
    // 第一次启动SDK
    boolean firstLaunch = true;
    // 首次保存前需合并缓存中的页面记录
    boolean cacheLoaded = true;
    // 页面是否被打开
    private boolean inPage = false;
    /**
     * When false, isValidContext rejects every start and stop call.
     */
    private boolean enabled = true;
    // onPageStart作为一个页面的起始时间
    long lastStartTime = 0;

    private WeakReference<JSONObject> cacheRef = null;
    JSONObject cacheJson = null;
    Object lock = new Object();

    /**
     * Set by onPageStart and onPageStop once the context passes validation, even when the call is
     * then ignored as out of order.
     */
    public static boolean sStartCalled = false, sStopCalled = false;

    private PageTracker() {
    }

    /**
     * Double-checked locking: the synchronized block runs only while no instance exists, and the
     * second null check stops two racing threads from each creating one.
     */
    public static PageTracker getInstance() {
        if (sInstance == null) {
            synchronized (PageTracker.class) {
                if (sInstance == null) {
                    sInstance = new PageTracker();
                }
            }
        }
        return sInstance;
    }

    /**
     * Persists the session start time and a new session id, then builds the session report, or
     * returns null if core settings are not ready or JSON fails. The ConfigStore writes happen
     * even when null is returned.
     */
    private JSONObject buildReport(Context context, long timestamp) {
        ConfigStore.getInstance().put(context, strings[4], startTime);
        StringBuilder builder = new StringBuilder();
        String processName = FileUtil.getProcessName(context);
        if (!StringUtils.isEmpty(processName)) {
            builder.append(processName);
        }
        String appName = FileUtil.getAppName(context);
        if (!StringUtils.isEmpty(appName)) {
            builder.append(appName);
        }
        builder.append(timestamp);
        // The id hashes process name, app name and the start timestamp, with empty names skipped,
        // so two sessions in one process differ by their start time.
        sessionHash = CommonUtils.hash(builder.toString());
        ConfigStore.getInstance().put(context, strings[6], sessionHash);

        JSONObject json = new JSONObject();
        try {
            if (!CoreSettings.isReady()) {
                Logger.info(strings[1], strings[7]);
                return null;
            }
            putProcessInfo(json);
            json.put(strings[9], CoreSettings.getAppKey());
            json.put(strings[6], sessionHash);
            json.put(strings[8], strings[5]);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    // 判断是否开始新的会话, 是则上报会话信息与缓存的页面记录
    static void checkSession(PageTracker tracker, Context context) {
        // A new session starts when the gap since the last stop exceeds timeoutSeconds. For
        // example, with the default 30, a start at 100000 ms after a stop at 60000 ms gives a
        // 40000 ms gap, which is over 30000, so this is a new session.
        boolean newSession = false;
        if (!CoreSettings.isReady()) {
            Logger.info(strings[1], strings[23]);
        } else {
            // On the first start after launch there is no in-memory endTime, so the stop time
            // persisted by savePageRecords is used. A missing value (-1) always counts as a new
            // session.
            if (tracker.firstLaunch) {
                tracker.firstLaunch = false;
                Logger.debug(strings[1], strings[20]);
                long lastTime = ConfigStore.getInstance().getLong(context, strings[18], -1L);
                long interval = tracker.startTime - lastTime;
                if (lastTime == -1L || interval > tracker.timeoutSeconds * 1000L) {
                    newSession = true;
                }
            } else if (tracker.startTime - tracker.endTime > tracker.timeoutSeconds * 1000L) {
                newSession = true;
            }
            // savePageRecords reads this flag to skip merging old cached records into a session
            // that has just been reported.
            tracker.reportPending = newSession;
            if (tracker.reportPending) {
                Logger.debug(strings[1], strings[22]);
                JSONArray reports = new JSONArray();
                JSONObject sessionJson = tracker.buildReport(context, tracker.startTime);
                if (sessionJson != null) {
                    reports.put(sessionJson);
                }
                JSONObject cached;
                // Cache read and reset happen under the lock so a concurrent save cannot write
                // records that would then be wiped.
                synchronized (tracker.lock) {
                    cached = tracker.getCacheJson(context);
                    if (cached != null && cached.length() > 0) {
                        try {
                            cached.put(strings[8], strings[21]);
                            cached.put(strings[9], CoreSettings.getAppKey());
                        } catch (Exception e) {
                        }
                        // Clearing the file, cacheJson and pageRecords together means reported
                        // records are not sent again and the next getCacheJson call rereads the
                        // emptied file.
                        DataCache.writeCacheFile(context, strings[14], null);
                        tracker.cacheJson = null;
                        tracker.pageRecords = new ArrayList<PageRecord>();
                    }
                }
                if (cached != null && cached.length() > 0) {
                    reports.put(cached);
                }
                // The session report and cached records go out as one array, in that order; either
                // entry may be absent.
                DataCache.sendData(context, reports, null);
            } else {
                // Same session: restore the id saved by buildReport so new records stay tagged
                // with it.
                tracker.sessionHash = ConfigStore.getInstance().getString(context, strings[6], null);
            }
        }
    }

    /**
     * Expects the version string to have at least two '|'-separated parts; for example, "a|b"
     * stores "a" and "b" under two keys.
     */
    private static void putProcessInfo(JSONObject json) throws JSONException {
        String versionStr = ReportInfo.getVersionString();
        String newSdkVersion = versionStr.split("\\|")[0];
        String plugsVersion = versionStr.split("\\|")[1];
        json.put(strings[3], newSdkVersion);
        json.put(strings[2], plugsVersion);
    }

    // 保存页面停止时间, 并把页面记录写入缓存
    static void savePageRecords(PageTracker tracker, Context context) {
        int i = 0;
        if (context != null) {
            synchronized (tracker.lock) {
                // The stop time is stored under two keys. One of them is the value checkSession
                // reads on the first launch to measure the gap.
                ConfigStore.getInstance().put(context, strings[18], tracker.endTime);
                ConfigStore.getInstance().put(context, strings[16], tracker.endTime);
                // Merging runs once per tracker. Records cached by an earlier run come first,
                // followed by those added in memory since, so the cache file keeps the full
                // ordered list.
                if (tracker.cacheLoaded) {
                    tracker.cacheLoaded = false;
                    if (!tracker.reportPending && tracker.getCacheJson(context) != null) {
                        JSONArray cachedRecords = tracker.getCacheJson(context).optJSONArray(strings[19]);
                        if (cachedRecords != null) {
                            ArrayList<PageRecord> merged = new ArrayList<PageRecord>();
                            for (int index = 0; index < cachedRecords.length(); index++) {
                                try {
                                    JSONObject record = cachedRecords.optJSONObject(index);
                                    if (record != null) {
                                        Iterator<String> keys = record.keys();
                                        // Each cached record is a single-key object {name:
                                        // seconds}, so only its first key is read. A malformed
                                        // entry is logged and skipped.
                                        if (keys.hasNext()) {
                                            String name = keys.next();
                                            long duration = record.getLong(name);
                                            merged.add(new PageRecord(name, duration));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.verbose(strings[1], e.getMessage());
                                }
                            }
                            merged.addAll(tracker.pageRecords);
                            tracker.pageRecords = new ArrayList<PageRecord>();
                            tracker.pageRecords.addAll(merged);
                        }
                    }
                }
                // Reuses the cached object so keys written earlier, such as the session id,
                // survive, and only the records array is replaced.
                JSONObject json = tracker.getCacheJson(context);
                if (json == null) {
                    json = new JSONObject();
                }
                JSONArray records = new JSONArray();
                for (; i < tracker.pageRecords.size(); i++) {
                    PageRecord pageRecord = tracker.pageRecords.get(i);
                    JSONObject record = new JSONObject();
                    try {
                        record.put(pageRecord.name, pageRecord.duration);
                        records.put(record);
                    } catch (JSONException e) {
                    }
                }
                if (records.length() > 0) {
                    try {
                        json.put(strings[19], records);
                    } catch (JSONException e) {
                    }
                }
                // An empty object with no records and no earlier keys is not written.
                if (json.length() > 0) {
                    try {
                        long savedStart = ConfigStore.getInstance().getLong(context, strings[4], 0L);
                        long duration = 10L;
                        // With no saved session start, duration falls back to the last page's
                        // time, and that start is saved so later saves measure from it. For
                        // example, lastStartTime 5000 and endTime 17500 give 12 seconds. A zero or
                        // negative gap keeps the default of 10.
                        if (savedStart == 0L) {
                            long elapsed = tracker.endTime - tracker.lastStartTime;
                            if (elapsed > 0L) {
                                duration = elapsed / 1000L;
                            }
                            ConfigStore.getInstance().put(context, strings[4], tracker.lastStartTime);
                        } else {
                            // Session length in whole seconds from the start saved by buildReport
                            // to this stop.
                            duration = (tracker.endTime - savedStart) / 1000L;
                        }
                        json.put(strings[17], duration);
                        json.put(strings[9], CoreSettings.getAppKey());
                        json.put(strings[6], tracker.sessionHash);
                        putProcessInfo(json);
                    } catch (Exception e) {
                    }
                    // Kept in memory so the next save and checkSession use it without rereading
                    // the file.
                    tracker.cacheJson = json;
                    if (tracker.cacheJson != null) {
                        try {
                            // Passes the UTF-style byte size of the JSON to DataCache before
                            // writing. Encoding or other errors are caught so the write below
                            // still happens.
                            DataCache.trimCache(context, tracker.cacheJson.toString().getBytes(strings[15]).length);
                        } catch (UnsupportedEncodingException e) {
                        } catch (Exception e) {
                            Logger.verbose(strings[1], e.getMessage());
                        }
                    }
                    DataCache.writeCacheFile(context, strings[14], json);
                }
            }
        }
    }

    /**
     * Accepts only a non-null, non-Application context while tracking is enabled. Each rejection
     * logs a reason, and tag names the calling method in the Application warning.
     */
    private boolean isValidContext(Context context, String tag) {
        if (!enabled) {
            Logger.error(strings[1], strings[25]);
            return false;
        }
        if (context == null) {
            Logger.error(strings[1], strings[24]);
            return false;
        }
        // Application contexts are refused because their class name would not identify a page.
        if (context instanceof Application) {
            Logger.warn(strings[1], new StringBuilder(strings[26]).append(tag).toString());
            return false;
        }
        return true;
    }

    /**
     * Loads the cache file lazily on first use or after cacheJson was cleared. Callers that modify
     * the result hold lock.
     */
    final JSONObject getCacheJson(Context context) {
        if (cacheJson == null) {
            cacheJson = DataCache.readCacheFile(context, strings[14]);
        }
        return cacheJson;
    }

    public final void onPageStart(Context context) {
        if (isValidContext(context, strings[13])) {
            sStartCalled = true;
            // A second start before a stop is ignored, so the first page's start time is kept.
            if (inPage) {
                Logger.warn(strings[1], strings[12]);
                return;
            }
            inPage = true;
            this.startTime = System.currentTimeMillis();
            // The context's class name becomes the page name, which onPageStop later compares
            // against its own context.
            currentPage = context.getClass().getName();
            try {
                executor.execute(new StartTask(this, context));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same as onPageStart but with a caller-given page name. It checks neither the context nor the
     * enabled flag.
     */
    public final void onPageStartByName(Context context, String pageName) {
        if (inPage) {
            Logger.warn(strings[1], strings[0]);
        } else {
            inPage = true;
            currentPage = pageName;
            this.startTime = System.currentTimeMillis();
            try {
                executor.execute(new StartNamedTask(this, context));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Records the open page's time only if the stopping context is the same class that started it.
     * On a mismatch the page is still marked closed, but no time is recorded.
     */
    public final void onPageStop(Context context) {
        if (isValidContext(context, strings[28])) {
            sStopCalled = true;
            if (!inPage) {
                Logger.warn(strings[1], strings[27]);
            } else {
                inPage = false;
                if (this.currentPage != null && this.currentPage.equals(context.getClass().getName())) {
                    this.endTime = System.currentTimeMillis();
                    // Whole seconds, truncated: a start at 1000 ms and a stop at 3999 ms give 2.
                    long intervalSeconds = (this.endTime - this.startTime) / 1000;
                    PageRecord pageRecord = new PageRecord(this.currentPage, intervalSeconds);
                    synchronized (lock) {
                        pageRecords.add(pageRecord);
                    }
                    // Saved for savePageRecords, which uses it when no session start has been
                    // persisted.
                    lastStartTime = startTime;
                    try {
                        executor.execute(new StopTask(this, context));
                    } catch (Exception e) {

                    }
                } else {
                    Logger.error(strings[1], strings[29]);
                }
            }
        }
    }

    /**
     * Named counterpart of onPageStop; pageName must equal the name given to onPageStartByName.
     */
    public final void onPageStopByName(Context context, String pageName) {
        if (!inPage) {
            Logger.warn(strings[1], strings[11]);
        } else {
            inPage = false;
            // A wrong name clears inPage without recording time, so the page's visit is lost.
            if (this.currentPage != null && currentPage.equals(pageName)) {
                this.endTime = System.currentTimeMillis();
                long intervalSeconds = (this.endTime - startTime) / 1000;
                PageRecord pageRecord = new PageRecord(currentPage, intervalSeconds);
                synchronized (lock) {
                    pageRecords.add(pageRecord);
                }
                try {
                    executor.execute(new StopNamedTask(this, context));
                } catch (Exception e) {

                }
            } else {
                Logger.warn(strings[1], strings[10]);
            }
        }
    }

    /**
     * Records the time spent so far on the open page without closing it, so a later stop records
     * another record for the same page measured from the original start.
     */
    public final void flush(Context context) {
        try {
            if (this.currentPage != null && inPage) {
                endTime = System.currentTimeMillis();
                long intervalSeconds = (endTime - startTime) / 1000;
                PageRecord pageRecord = new PageRecord(currentPage, intervalSeconds);
                synchronized (lock) {
                    pageRecords.add(pageRecord);
                }
                // Exceptions here, including a rejected task, are swallowed so flush never throws
                // to the caller.
                executor.execute(new FlushTask(this, context));
            }
        } catch (Exception e) {
        }
    }

    /**
     * String table filled once by the static block below and indexed by position throughout the
     * class.
     */
    static final String[] strings;

    // 解码字符串表: 每个字符按位置与密钥异或
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] args = new String[30];
        for (int i = 0; i < encoded.length; i++) {
            char[] c = encoded[i].toCharArray();
            int j = 0;
            while (j < c.length) {
                int key;
                // The key cycles with period five over each string's characters, so character j is
                // XORed with the key for j % 5.
                switch (j % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 118;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 100;
                        break;
                }
                c[j] = (char) (key ^ c[j]);
                j++;
            }
            // Interned, so equal table entries share one String instance.
            args[i] = new String(c).intern();
        }
        strings = args;
    }

}
