package com.transsion.api.gateway.analytics;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the gateway SDK's analytics tracker, which can't be had here: instead of reporting,
 * it writes each event's name and the bundle's contents to android.util.Log under "GatewayTracker".
 */
public class GatewayTracker {
    private static final GatewayTracker INSTANCE = new GatewayTracker();

    public static GatewayTracker getInstance() {
        return INSTANCE;
    }

    public void track(String event, Bundle bundle, long id) {
        StringBuilder builder = new StringBuilder(event);
        for (String key : bundle.keySet()) {
            builder.append(' ').append(key).append('=').append(bundle.get(key));
        }
        Log.i("GatewayTracker", builder.toString());
    }
}
