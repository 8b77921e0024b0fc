package cn.jiguang.core.cache;

import android.content.Context;

import cn.jiguang.file.DeviceUtils;

public final class PhoneInfo {

    private PhoneInfo() {
    }

    /** The device's IMEI, or null without the phone-state permission. */
    public static String getImei(Context context) {
        try {
            return DeviceUtils.telephony(context).getImei();
        } catch (Exception e) {
            return null;
        }
    }
}
