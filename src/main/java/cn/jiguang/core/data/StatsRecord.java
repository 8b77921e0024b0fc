/*
 * Immutable snapshot of one stats row, which can only be built inside its package; StatsStore.read
 * fills it from a cursor in column order. Its count covers both outcomes, while the three duration
 * buckets hold only succeeded events, so failures are count minus the bucket sum.
 */
package cn.jiguang.core.data;

/**
 * One row of the statistics store: the counts of one event code for one app and SDK version.
 */
public final class StatsRecord {
    private final String key;
    private final String identifier;
    private final String sdkVersion;
    private final String appVersion;
    private final String code;
    private final int stateTotal;
    /**
     * Every event of this code, succeeded or failed; e.g. count 10 with buckets 3, 2 and 1 means 6
     * succeeded and 4 failed.
     */
    private final int count;
    private final int shortDurationCount;
    private final int mediumDurationCount;
    private final int largeDurationCount;
    private final int reserved;

    /**
     * Parameters follow StatsStore's column order, which read relies on when it passes cursor
     * columns 0 to 10.
     */
    StatsRecord(String key, String identifier, String sdkVersion, String appVersion, String code, int stateTotal,
            int count, int shortDurationCount, int mediumDurationCount, int largeDurationCount, int reserved) {
        this.key = key;
        this.identifier = identifier;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
        this.code = code;
        this.stateTotal = stateTotal;
        this.count = count;
        this.shortDurationCount = shortDurationCount;
        this.mediumDurationCount = mediumDurationCount;
        this.largeDurationCount = largeDurationCount;
        this.reserved = reserved;
    }

    public String getKey() {
        return key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCode() {
        return code;
    }

    public int getStateTotal() {
        return stateTotal;
    }

    public int getCount() {
        return count;
    }

    public int getShortDurationCount() {
        return shortDurationCount;
    }

    public int getMediumDurationCount() {
        return mediumDurationCount;
    }

    public int getLargeDurationCount() {
        return largeDurationCount;
    }

    public int getReserved() {
        return reserved;
    }
}
