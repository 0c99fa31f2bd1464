/*
 * Stores the application Context from the first init call, which also calls AdIdHelper.getGAId;
 * later init calls do nothing, and getContext returns null until init has run.
 */
package app.tcm.support;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

public class AppContext {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static void init(@NonNull Context context) {
        if (AppContext.context != null) return;
        AppContext.context = context.getApplicationContext();
        AdIdHelper.getGAId();
    }

    public static Context getContext() {
        return context;
    }
}
