package com.transsion.api.gateway;

import android.content.Context;

import com.transsion.api.gateway.config.WorkMode;

/**
 * Stand-in for the gateway SDK's entry point, which can't be had here: its calls do nothing, so
 * that the TCM SDK's own code runs.
 */
public class GateWaySdk {

    public static void init(Context context, String appKey) {
    }

    public static void setWorkMode(WorkMode workMode) {
    }
}
