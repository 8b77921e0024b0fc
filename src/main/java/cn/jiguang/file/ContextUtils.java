package cn.jiguang.file;

import android.content.Context;

public final class ContextUtils {

    private ContextUtils() {
    }

    /** The package and class of the context, or "" without one. */
    public static String describe(Context context) {
        if (context == null) {
            return "";
        }
        return context.getPackageName() + "/" + context.getClass().getName();
    }
}
