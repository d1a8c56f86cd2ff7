/*
 * Hands out one shared logger, created lazily, whose methods forward to Log.i and Log.e under the
 * fixed tag unless a tag is passed.
 */
package com.yr.gamesdk.utils.logger;

import android.util.Log;

/**
 * SDK 日志，写到 android.util.Log
 */
public class SDKLoggerUtil {

    private static final String TAG = "YRGameSDK";
    private static SDKLoggerUtil logger;

    public static SDKLoggerUtil getLogger() {
        // Not locked, so two threads can each create an instance. The instances hold no state, so
        // which one a caller gets makes no difference.
        if (logger == null) {
            logger = new SDKLoggerUtil();
        }
        return logger;
    }

    public void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * A call with exactly two strings resolves to this overload, not the varargs one, so the first
     * string becomes the tag rather than a format.
     */
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * String.format throws IllegalFormatException when the format doesn't fit the arguments, for
     * example "%d" with a string.
     */
    public void i(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void e(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public void printJson(String tag, String json) {
        // The tag argument becomes part of the message text, and the entry is written at info
        // level under the fixed tag.
        Log.i(TAG, tag + " " + json);
    }
}
