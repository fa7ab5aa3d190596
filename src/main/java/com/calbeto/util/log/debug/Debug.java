/*
 * Holds a single shared logger that writes to android.util.Log at four levels: log is debug, plus
 * info, warn and error. Each one-argument method uses the tag ADK. The two-argument form lets a
 * caller choose its own tag.
 */
package com.calbeto.util.log.debug;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under a tag.
 */
public class Debug {
    private static final String TAG = "ADK";
    /**
     * Created when the class loads; get hands out this same object every time.
     */
    private static final Debug INSTANCE = new Debug();

    public static Debug get() {
        return INSTANCE;
    }

    public void log(final String message) {
        log(message, TAG);
    }

    public void log(final String message, final String tag) {
        Log.d(tag, message);
    }

    public void info(final String message) {
        info(message, TAG);
    }

    public void info(final String message, final String tag) {
        Log.i(tag, message);
    }

    public void warn(final String message) {
        warn(message, TAG);
    }

    public void warn(final String message, final String tag) {
        Log.w(tag, message);
    }

    public void error(final String message) {
        error(message, TAG);
    }

    public void error(final String message, final String tag) {
        Log.e(tag, message);
    }
}
