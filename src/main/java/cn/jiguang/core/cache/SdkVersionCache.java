/*
 * Maps SdkType names to version strings in a thread-safe map that init fills with the core version
 * for JPUSH and JANALYTICS. Lookups of any other name, or lookups made before init, fall back to
 * the caller's default.
 */
package cn.jiguang.core.cache;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.data.CoreSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The versions of the SDK modules this library holds, by SdkType name.
 */
public final class SdkVersionCache {

    private static final Map<String, String> versions = new ConcurrentHashMap<>();

    private SdkVersionCache() {
    }

    public static void init() {
        versions.put(SdkType.JPUSH.name(), CoreSettings.getSdkVersion());
        versions.put(SdkType.JANALYTICS.name(), CoreSettings.getSdkVersion());
    }

    public static String get(String name, String defaultValue) {
        String version = versions.get(name);
        return version == null ? defaultValue : version;
    }
}
