/*
 * Keeps long and string values in one private SharedPreferences file, looked up anew from the
 * given context on each call, so the singleton holds no state of its own. Writes use apply(),
 * which updates the in-memory values at once and saves to disk in the background.
 */
package cn.jiguang.analytics.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Page-tracking values kept in the app's SharedPreferences. A value read as another type
 * than it was stored with gives the default.
 */
public final class ConfigStore {

    private static final String PREFS = "cn.jiguang.analytics.config";
    private static final ConfigStore instance = new ConfigStore();

    private ConfigStore() {
    }

    public static ConfigStore getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public long getLong(Context context, String key, long defaultValue) {
        // SharedPreferences throws ClassCastException when the key holds a string; that case, like
        // an absent key, yields the default.
        try {
            return prefs(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public String getString(Context context, String key, String defaultValue) {
        try {
            return prefs(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
