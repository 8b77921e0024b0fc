/*
 * Gathers device and telephony identifiers from an Android Context into one shared instance and
 * keeps them in fields for later reads. init calls collect only while the initialized flag is
 * unset and the context is non-null, then sets the flag. collect can also be called directly to
 * refresh the values. collect pushes the device ID, IMSI and ICCID into CoreSettings and builds a
 * summary string from operator, device ID, IMSI, ICCID and serial, with any blank part replaced by
 * a single space. The getters return null until collect has run.
 */
package cn.jiguang.report;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.cache.PhoneInfo;
import cn.jiguang.core.cache.SdkVersionCache;
import cn.jiguang.core.data.CoreSettings;
import cn.jiguang.file.DeviceUtils;
import cn.jiguang.file.StringUtils;
import cn.jiguang.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceInfo {

    private static DeviceInfo instance;
    /**
     * Indexes 0 to 4 serve as the Settings.Secure key, the summary separator, a log message, a
     * serial value treated as blank, and a log tag.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private String sdkTypes;
    private String imsi;
    private String imei;
    private String deviceId;
    private String secureSetting;
    private String deviceSummary;
    /**
     * Only init reads and sets this flag, so calling collect directly neither checks nor sets it.
     */
    private transient AtomicBoolean initialized = new AtomicBoolean(false);


    private DeviceInfo() {
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }


    public final void init(Context context) {
        if (initialized.get() || context == null) {
            return;
        }
        collect(context);
        initialized.set(true);
    }


    public final void collect(Context context) {
        if (context == null) {
            Logger.warn(strings[4], strings[2]);
            return;
        }

        // The previous deviceId is passed as the fallback, so a failed lookup can keep the earlier
        // value.
        deviceId = DeviceUtils.getDeviceId(context, deviceId);

        // Any exception from the settings lookup is swallowed, leaving the earlier value in place;
        // a null or empty result is then normalised to an empty string.
        try {
            secureSetting = Settings.Secure.getString(context.getContentResolver(), strings[0]);
        } catch (Exception ignored) {

        }
        if (TextUtils.isEmpty(secureSetting)) {
            secureSetting = "";
        }
        imei = PhoneInfo.getImei(context);
        imsi = DeviceUtils.getImsi(context);
        SdkVersionCache.init();
        // Each of the three SdkType lookups falls back to a single space, so a missing version
        // still adds one character to the string.
        StringBuilder sdkTypeBuilder = new StringBuilder();
        sdkTypeBuilder.append(SdkVersionCache.get(SdkType.JPUSH.name(), " "));
        sdkTypeBuilder.append(SdkVersionCache.get(SdkType.JANALYTICS.name(), " "));
        sdkTypeBuilder.append(SdkVersionCache.get(SdkType.JSHARE.name(), " "));
        sdkTypes = DeviceUtils.buildSdkTypes(context, sdkTypeBuilder.toString());

        String operator = DeviceUtils.getOperator(context);
        operator = StringUtils.isEmpty(operator) ? " " : operator;

        // Unlike the raw imsi field above, this copy has a blank replaced by a space, because it
        // feeds CoreSettings and the summary.
        String imsiValue = DeviceUtils.getImsi(context);
        imsiValue = StringUtils.isEmpty(imsiValue) ? " " : imsiValue;

        String iccId = DeviceUtils.getIccId(context, " ");
        iccId = StringUtils.isEmpty(iccId) ? " " : iccId;

        String deviceIdValue = DeviceUtils.getDeviceId(context, " ");
        deviceIdValue = StringUtils.isEmpty(deviceIdValue) ? " " : deviceIdValue;

        String ser = Build.SERIAL;
        // A serial that is empty or equals strings[3] (ignoring case) becomes a space, so the
        // summary never holds that value.
        ser = StringUtils.isEmpty(ser) || strings[3].equalsIgnoreCase(ser) ? " " : ser;

        // CoreSettings receives the space-substituted values, so a missing identifier is stored as
        // " " and is never null.
        CoreSettings.setDeviceId(deviceIdValue);
        CoreSettings.setImsi(imsiValue);
        CoreSettings.setIccId(iccId);

        // With separator S and every lookup blank, the result is infoPrefix + S + " " + S + " " +
        // S + " " + S + " " + S + " ", which always has five separators.
        StringBuilder info = new StringBuilder();
        info.append(DeviceUtils.infoPrefix);
        info.append(strings[1]);
        info.append(operator);
        info.append(strings[1]);
        info.append(deviceIdValue);
        info.append(strings[1]);
        info.append(imsiValue);
        info.append(strings[1]);
        info.append(iccId);
        info.append(strings[1]);
        info.append(ser);
        deviceSummary = info.toString();
    }

    public final String getSdkTypes() {
        return sdkTypes;
    }


    public final String getImsi() {
        return imsi;
    }

    public final String getImei() {
        return imei;
    }

    public final String getDeviceSummary() {
        return deviceSummary;
    }
}
