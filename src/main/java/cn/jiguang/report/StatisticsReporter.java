/*
 * Aggregates timed event outcomes into a local StatsStore, one row per combination of app
 * identifier, event code, SDK version and app version, then uploads the rows as JSON. recordEvent
 * either inserts a new row with count 1 or adds the new event's counters to the existing row.
 * reportAll uploads first and then trims the store. The methods that touch the store are static
 * synchronized, so they share the class lock and do not interleave. uploadStatistics does nothing
 * when CoreSettings reports that reporting is disabled.
 */
package cn.jiguang.report;

import android.content.Context;
import android.database.Cursor;

import cn.jiguang.cache.DataCache;
import cn.jiguang.core.data.CoreSettings;
import cn.jiguang.core.data.StatsRecord;
import cn.jiguang.core.data.StatsStore;
import cn.jiguang.file.DeviceUtils;
import cn.jiguang.file.StringUtils;
import cn.jiguang.log.Logger;
import cn.jiguang.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatisticsReporter {

    /**
     * Index 16 is the log tag used throughout; the other entries are JSON keys and log messages.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }


    public static void reportAll(Context context) {
        if (context == null) {
            return;
        }

        uploadStatistics(context);
        trimCache(context);
    }


    /**
     * Example: code 7 with duration 2500 and state 0 adds one medium-duration hit to that key's
     * row. The same call with state 2 adds no duration bucket, but it still raises the count by 1
     * and the state total by 2.
     */
    public static synchronized void recordEvent(Context context, int code, long duration, int state) {
        Logger.debug(strings[16], strings[22]);

        String identifier = CommonUtils.getAppIdentifier(context);
        String sdkVer = CoreSettings.getSdkVersion() == null ? "" : CoreSettings.getSdkVersion();
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(identifier);
        keyBuilder.append("");
        keyBuilder.append(code);
        keyBuilder.append("");
        keyBuilder.append(sdkVer);
        keyBuilder.append("");
        keyBuilder.append(DeviceUtils.getAppVersion());

        String key = keyBuilder.toString();
        StringBuilder msg = new StringBuilder();
        msg.append(strings[26]);
        msg.append(key);
        msg.append(strings[28]);
        msg.append(duration);
        Logger.verbose(strings[16], msg.toString());

        // Durations are bucketed only when state is 0: up to 1000 is short, over 1000 up to 3000
        // is medium, and over 3000 is large. At most one bucket gets 1.
        int shortDuration = 0;
        int mediumDuration = 0;
        int largeDuration = 0;
        if (state == 0) {
            if (duration <= 1000) {
                shortDuration++;
            }
            if (duration > 1000 && duration <= 3000) {
                mediumDuration++;
            }
            if (duration > 3000) {
                largeDuration++;
            }
        }

        StatsStore store = StatsStore.get(context);
        if (store == null) {
            return;
        }

        // If the open fails, the method logs and returns without calling close.
        if (!store.open(true)) {
            Logger.error(strings[16], strings[14]);
            return;
        }
        // A new key takes the insert branch, which closes the store and returns immediately. Only
        // an existing key reaches the cursor-based update below.
        if (store.exists(key)) {
            Logger.debug(strings[16], new StringBuilder(strings[21]).append(key).append(strings[24]).toString());
        } else {
            Logger.debug(strings[16], new StringBuilder(strings[21]).append(key).append(strings[25]).toString());
            // The row starts with count 1, the given state as its state total, the bucket flags
            // computed above, and 0 for the reserved field.
            store.insert(key, identifier, sdkVer, DeviceUtils.getAppVersion(), "" + code, state, 1, shortDuration,
                    mediumDuration, largeDuration, 0);
            store.close();
            return;
        }
        Cursor cursor = null;
        try {
            cursor = store.query(key);
            if (cursor == null) {
                Logger.info(strings[16], strings[27]);
            }
            StatsRecord record = store.read(cursor);
            if (record != null) {
                // Each counter is the stored value plus this event's contribution. Example: a
                // stored count of 4 and short count of 3, plus a short event, becomes 5 and 4.
                store.update(key, identifier, sdkVer, DeviceUtils.getAppVersion(), "" + code,
                        record.getStateTotal() + state, record.getCount() + 1,
                        record.getShortDurationCount() + shortDuration, record.getMediumDurationCount() + mediumDuration,
                        record.getLargeDurationCount() + largeDuration, record.getReserved() + 0);
            } else {
                Logger.info(strings[16], strings[23]);
            }
        } catch (Exception e) {
            // Any failure while reading or updating is logged, and the finally block still closes
            // the cursor before the store is closed.
            Logger.logThrowable(strings[16], strings[23], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        store.close();
    }


    /**
     * Sends one JSON object, holding the uid, a fixed label, the formatted CoreSettings timestamp,
     * the two store counts and the summary and detail arrays. It is wrapped in a one-element
     * JSONArray for DataCache.sendData.
     */
    private static synchronized void uploadStatistics(Context context) {
        if (!CoreSettings.isReportEnabled()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        StatsStore store = StatsStore.get(context);
        Cursor cursor = null;
        try {
            jsonObject.put(strings[13], CoreSettings.getUid());
            jsonObject.put(strings[12], strings[10]);
            jsonObject.put(strings[5], new SimpleDateFormat(strings[6]).format(new Date(CoreSettings.getTimestamp())));

            // On this early return, the finally block still closes the store.
            if (!store.open(false)) {
                Logger.error(strings[16], strings[14]);
                return;
            }
            jsonObject.put(strings[15], store.getCount(true));
            jsonObject.put(strings[11], store.getCount(false));

            JSONArray summaryArray = new JSONArray();
            // The do-while reads the cursor's current position before the first moveToNext. Rows
            // whose record is null or has an empty key are logged and left out of the array.
            cursor = store.querySummaries();
            if (cursor != null) {
                do {
                    StatsRecord record = store.read(cursor);
                    if (record == null || StringUtils.isEmpty(record.getKey())) {
                        Logger.verbose(strings[16], strings[9]);
                    } else {
                        summaryArray.put(toJsonBasic(record));
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            jsonObject.put(strings[8], summaryArray);

            JSONArray detailArray = new JSONArray();
            // The cursor variable is reassigned here, so the finally block only ever closes the
            // most recently opened cursor.
            cursor = store.queryDetails();
            if (cursor != null) {
                do {
                    StatsRecord record = store.read(cursor);
                    if (record == null || StringUtils.isEmpty(record.getKey())) {
                        Logger.verbose(strings[16], strings[9]);
                    } else {
                        detailArray.put(toJsonFull(record));
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
            jsonObject.put(strings[7], detailArray);
            // The store is closed before the network handoff, and the finally block closes it
            // again on every path.
            store.close();
            DataCache.sendData(context, new JSONArray().put(jsonObject), null);
        } catch (JSONException e) {
            Logger.error(strings[16], "");
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error(strings[16], "");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (store != null) {
                store.close();
            }
        }

    }


    /**
     * The result of open is not checked, so trim and close run whether or not the open succeeded.
     */
    private static synchronized void trimCache(Context context) {
        StatsStore store = StatsStore.get(context);
        if (store != null) {
            store.open(true);
            store.trim();
            store.close();
        }
    }


    /**
     * Holds the five shared fields: identifier, SDK version, app version, code and count. On a
     * JSONException, the stack trace is printed and the partly filled object is still returned.
     */
    private static JSONObject toJsonBasic(StatsRecord record) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[4], record.getIdentifier());
            jsonObject.put(strings[3], record.getSdkVersion());
            jsonObject.put(strings[1], record.getAppVersion());
            jsonObject.put(strings[0], record.getCode());
            jsonObject.put(strings[2], record.getCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Holds the same five fields as toJsonBasic, plus a nested object with the short, medium and
     * large duration counts under strings[17].
     */
    private static JSONObject toJsonFull(StatsRecord record) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[4], record.getIdentifier());
            jsonObject.put(strings[3], record.getSdkVersion());
            jsonObject.put(strings[1], record.getAppVersion());
            jsonObject.put(strings[0], record.getCode());
            jsonObject.put(strings[2], record.getCount());
            JSONObject durationObject = new JSONObject();
            durationObject.put(strings[20], record.getShortDurationCount());
            durationObject.put(strings[19], record.getMediumDurationCount());
            durationObject.put(strings[18], record.getLargeDurationCount());
            jsonObject.put(strings[17], durationObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
