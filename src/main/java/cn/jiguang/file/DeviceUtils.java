package cn.jiguang.file;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device and app facts. The telephony values need the phone-state permission:
 * without it they are the default, or null.
 */
public final class DeviceUtils {

    /** What the device summary starts with: the device's model. */
    public static String infoPrefix = Build.MODEL;

    private DeviceUtils() {
    }

    /** The device's Android id, or the default when there is none. */
    public static String getDeviceId(Context context, String defaultValue) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return StringUtils.isEmpty(id) ? defaultValue : id;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The versions of the SDK modules, as DeviceInfo lists them. */
    public static String buildSdkTypes(Context context, String versions) {
        return versions == null ? "" : versions.trim();
    }

    /** MCC and MNC of the network the device is on. */
    public static String getOperator(Context context) {
        try {
            return telephony(context).getNetworkOperator();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The SIM's serial number, or the default when it can't be read. */
    public static String getIccId(Context context, String defaultValue) {
        try {
            String iccId = telephony(context).getSimSerialNumber();
            return StringUtils.isEmpty(iccId) ? defaultValue : iccId;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The running app's version name, or "" when it has none. */
    public static String getAppVersion() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }

    public static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
