/*
 * Singleton that passes debug and error messages, with their tags, straight to Android's Log.
 */
package com.mitetor.utils;

import android.util.Log;

public class Logger {
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
