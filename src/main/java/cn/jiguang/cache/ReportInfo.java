package cn.jiguang.cache;

import cn.jiguang.core.data.CoreSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's version and platform, which every report carries.
 */
public final class ReportInfo {

    private static final ReportInfo instance = new ReportInfo();

    private ReportInfo() {
    }

    public static ReportInfo getInstance() {
        return instance;
    }

    public static String getVersionString() {
        return CoreSettings.getSdkVersion();
    }

    public void appendTo(JSONObject json) throws JSONException {
        json.put("sdk_ver", getVersionString());
        json.put("platform", "android");
    }
}
