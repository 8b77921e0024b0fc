package cn.jiguang.core;

/**
 * Process-wide values that every report may carry.
 */
public final class Globals {

    /** Extra text added to every report when it is not empty. */
    public static String reportExtra;

    private Globals() {
    }
}
