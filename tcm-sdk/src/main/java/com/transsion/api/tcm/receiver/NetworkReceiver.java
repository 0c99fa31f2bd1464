package com.transsion.api.tcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tcm.support.NetworkUtils;
import app.tcm.support.ServiceStarter;

/**
 * Registered by TcmSdk for android.net.conn.CONNECTIVITY_CHANGE: connects TcmService when the
 * network is back and disconnects it when the network is gone.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // CONNECT events that repeat within 10 seconds are dropped by TcmService, not here.
        if (NetworkUtils.isNetworkConnected(context)) {
            ServiceStarter.startTcmService(context, "TCM_SERVICE_ACTION_CONNECT");
        } else {
            ServiceStarter.startTcmService(context, "TCM_SERVICE_ACTION_DISCONNECT");
        }
    }
}
