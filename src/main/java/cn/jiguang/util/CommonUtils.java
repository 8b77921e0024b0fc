/*
 * Small static helpers for the package name, Base64, MD5 hex and connectivity; all but encode turn
 * a missing input or a failure into null or false instead of throwing.
 */
package cn.jiguang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class CommonUtils {

    private CommonUtils() {
    }

    /** The app's package name, or null without a context. */
    public static String getAppIdentifier(Context context) {
        return context == null ? null : context.getPackageName();
    }

    public static String encode(byte[] data) {
        // NO_WRAP leaves out the line breaks Base64 would otherwise add, so the result fits on one
        // header or JSON line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** MD5 of the UTF-8 bytes as lower-case hex; null for null or when MD5 is missing. */
    public static String hash(String str) {
        if (str == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking gives 0..255, so a byte of -1 prints as "ff" and a byte of 10 as "0a";
                // 16 MD5 bytes make 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            // A null context or a missing service also ends here as false.
            return false;
        }
    }
}
