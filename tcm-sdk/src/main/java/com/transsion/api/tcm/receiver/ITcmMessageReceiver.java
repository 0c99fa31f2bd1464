/*
 * Base broadcast receiver that apps extend to get TCM messages and connection events. It
 * dispatches on the intent action to one of four abstract callbacks and ignores any other action.
 */
package com.transsion.api.tcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.tcm.support.TcmLogger;

public abstract class ITcmMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TcmLogger.d(context.getPackageName() + " tcm messahe receiver action:" + intent.getAction());
        if ("TCM_RECEIVER_ACTION_MESSAGE".equals(intent.getAction())) {
            // The default is -1 when the extra is missing. A message with no ID, or with null or
            // empty data, is logged and dropped before onMessageReceive, and so is a real ID of
            // -1.
            long msgId = intent.getLongExtra("TCM_RECEIVER_MESSAGE_ID", -1L);
            String data = intent.getStringExtra("TCM_RECEIVER_MESSAGE_DATA");
            if (msgId == -1L || TextUtils.isEmpty(data)) {
                TcmLogger.e("invalid message, msgId or data is null, not delivered");
                return;
            }
            onMessageReceive(msgId, data);
        }else if ("TCM_CONNECTION_SUCCESS".equals(intent.getAction())) {
            onTcmConnectSuccess();
        }else if ("TCM_CONNECTION_FAIL".equals(intent.getAction())) {
            // The reason is null when the extra is missing and is passed on unchecked; the same
            // holds for the close branch below.
            String  reason = intent.getStringExtra("TCM_FAIL_REASON");
            onTcmConnectFail(reason);
        }else if ("TCM_CONNECTION_CLOSE".equals(intent.getAction())) {
            String  reason = intent.getStringExtra("TCM_FAIL_REASON");
            onTcmConnectionClose(reason);
        }
    }

    public abstract void onMessageReceive(long msgId, String data);

    public abstract void onTcmConnectSuccess();

    public abstract void onTcmConnectFail(String reason);

    public abstract void onTcmConnectionClose(String reason);

}
