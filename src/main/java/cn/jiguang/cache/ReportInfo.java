package cn.jiguang.cache;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.cache.SdkVersionCache;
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

    /** The core SDK's version and the analytics plugin's, as "core|plugin". */
    public static String getVersionString() {
        return CoreSettings.getSdkVersion() + "|" + SdkVersionCache.get(SdkType.JANALYTICS.name(), CoreSettings.getSdkVersion());
    }

    public void appendTo(JSONObject json) throws JSONException {
        json.put("sdk_ver", CoreSettings.getSdkVersion());
        json.put("platform", "android");
    }
}
