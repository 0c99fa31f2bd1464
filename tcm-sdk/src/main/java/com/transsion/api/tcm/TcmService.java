/*
 * Android service that holds the long-lived connection through SocketManager, started by TcmSdk
 * with an action string in its intent. On creation it can move itself to the foreground and, if
 * the network is up, starts the socket. Each start command then maps CONNECT, DISCONNECT or
 * CLOSE_TCM to a SocketManager call. Socket work goes through TaskExecutor's single thread, so
 * these calls run in submission order off the main thread.
 */
package com.transsion.api.tcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.executor.ScheduledTask;
import app.executor.TaskExecutor;
import app.tcm.support.NetworkUtils;
import app.tcm.support.PrefsManager;
import app.tcm.support.TcmLogger;
import tcm.socket.SocketManager;

/**
 * 主要启动与服务器的长连接
 *
 */
public class TcmService extends Service {

    /**
     * Time in milliseconds of the last accepted reconnect. It starts at 0, so the first CONNECT
     * always passes the throttle.
     */
    public long lastReconnectTime;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        TcmLogger.d("oncreate service");
        // The service goes to the foreground unless the backgroud_service preference saved by
        // TcmSdk.init is true.
        if (!PrefsManager.getInstance().getBoolean("backgroud_service")) {
            setForegroundService();
        }
        // With no network the socket is not started here, and a later CONNECT start command is
        // what starts it.
        if (!NetworkUtils.isNetworkConnected(this)) {
            TcmLogger.d("network is not connected");
            return;
        }

        TaskExecutor.getInstance().execute(new ScheduledTask() {
            @Override
            public void run() {
                SocketManager.getInstance().start();
            }
        });

    }

    private void handleAction(Intent intent) {

        // A START_STICKY restart delivers a null intent, which lands here and is ignored, so only
        // onCreate's start runs after such a restart.
        if (intent == null) {
            return;
        }
        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        String action = intent.getAction();
        if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CONNECT")) {
            if (!NetworkUtils.isNetworkConnected(this)) {
                TcmLogger.d("network is not connected");
                return;
            }

            //防止网络频繁切换引起较大耗电
            if ((Math.abs(lastReconnectTime - System.currentTimeMillis()) < 10 * 1000L)) {
                TcmLogger.d("do not reconnect to avoid power consumption");
                return;
            }
            // Only accepted reconnects move the stamp. Example: last at 100000 ms and now 105000
            // gives a difference of 5000, which is below 10000, so the call is dropped; at 111000
            // it passes and the stamp becomes 111000. The abs also drops requests when the clock
            // has moved backwards.
            lastReconnectTime = System.currentTimeMillis();
            TaskExecutor.getInstance().execute(new ScheduledTask() {
                @Override
                public void run() {
                    SocketManager.getInstance().reConnect(true);
                }
            });
        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_DISCONNECT")) {
            TaskExecutor.getInstance().execute(new ScheduledTask() {
                @Override
                public void run() {
                    SocketManager.getInstance().destroy();
                }
            });

        }else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CLOSE_TCM")) {
            // closeFunction is queued before stopSelf, and stopSelf leads to onDestroy, which
            // calls destroy directly on the calling thread rather than through the executor.
            TaskExecutor.getInstance().execute(new ScheduledTask() {
                @Override
                public void run() {
                   SocketManager.getInstance().closeFunction();
                }
            });
            try {
                stopSelf();
            } catch (Exception e) {
            }
        }
    }

    //设置前台服务
    private void setForegroundService() {
        // Android 8.0 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The package name serves as the channel ID for both the channel and the builder. The
            // ID 1110 identifies the notification passed to startForeground. Below Android 8.0
            // nothing is done, so the service stays in the background.
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), "tcm_test", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("tcm");
            Notification.Builder builder = new Notification.Builder(this, getPackageName());
            builder.setSmallIcon(android.R.drawable.ic_delete).setContentTitle("tcm").setContentText("tcm service is running");
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            startForeground(1110, builder.build());
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        SocketManager.getInstance().destroy();
    }

}
