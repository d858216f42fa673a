/*
 * Holds one process-wide log threshold, defaulting to DEBUG, and answers whether a given priority
 * passes it.
 */
package no.galdetec.tmc.logging;

import android.util.Log;

/**
 * Android log level settings.
 *
 */
public abstract class LogSetting {

    private static int mLevel = Log.DEBUG;

    public static void init(int level) {
        LogSetting.mLevel = level;
    }

    public static boolean isDebug() {
        return (mLevel <= Log.DEBUG);
    }

    public static boolean isInfo() {
        return (mLevel <= Log.INFO);
    }

    /**
     * Lower priorities are more verbose, so after init(Log.WARN) this stays true while isDebug and
     * isInfo become false.
     */
    public static boolean isWarn() {
        return (mLevel <= Log.WARN);
    }

    public static int getLevel() {
        return mLevel;
    }
}
