/*
 * Thin logging wrappers over android.util.Log; errors log the throwable's string form as the
 * message, and JSON logs as plain info.
 */
package com.transsion.api.widget;

import android.util.Log;

public class TLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void json(String tag, String json) {
        Log.i(tag, json);
    }
}
