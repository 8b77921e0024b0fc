/*
 * Gathers the device's maker, model, Android release and API level into a new map of strings, and
 * adds the app's package name only when a context is given.
 */
package cn.jiguang.auth;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The device facts a crash report carries beside its records.
 */
final class ExtraInfo {

    private ExtraInfo() {
    }

    static Map<String, String> collect(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        // The API level is stored as text, e.g. "33".
        info.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        if (context != null) {
            info.put("package", context.getPackageName());
        }
        return info;
    }
}
