/*
 * Static entry point that keeps the app ID, device ID and work mode, saves the TCM on/off and
 * service-mode flags, and drives TcmService through action strings. init, openTcm and closeTcm do
 * their preference writes, receiver registration and service start on a background thread through
 * ThreadUtils. Callers therefore return at once, and the flags may not be saved yet when init
 * returns. The connectivity receiver and the one app-supplied message receiver are kept in static
 * fields so a later call can replace or remove them.
 */
package com.transsion.api.tcm;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.transsion.api.gateway.GateWaySdk;
import com.transsion.api.tcm.config.WorkMode;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;
import com.transsion.api.tcm.receiver.NetworkReceiver;

import app.tcm.support.AppContext;
import app.tcm.support.PrefsManager;
import app.tcm.support.ServiceStarter;
import app.tcm.support.TcmLogger;
import app.tcm.support.ThreadUtils;
import tcm.socket.SocketManager;

public class TcmSdk {

    /***
     * 发布环境为MODE_ONLINE，测试环境为MODE_TEST
     */

    private static WorkMode workMode = WorkMode.MODE_ONLINE;

    //应用ID
    private static String sAppId;

    //设备ID
    private static String sDeviceId;

    private static ITcmMessageReceiver messageReceiver;

    private static NetworkReceiver networkReceiver;


    /**
     * The mode is mirrored into GateWaySdk. Only MODE_TEST maps to gateway test mode, so MODE_PRE
     * and MODE_ONLINE both set the gateway to online.
     */
    public static void setWorkMode(WorkMode workMode) {
        TcmSdk.workMode = workMode;
        if (TcmSdk.workMode == WorkMode.MODE_TEST) {
            GateWaySdk.setWorkMode(com.transsion.api.gateway.config.WorkMode.MODE_TEST);
        } else {
            GateWaySdk.setWorkMode(com.transsion.api.gateway.config.WorkMode.MODE_ONLINE);
        }

    }

    public static WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * @param applicationContext  上下文
     * @param appId 应用ID
     * @param openTcm 是否开启TCM功能
     * @param backgroudService 是否后台启动服务，为true启动后台服务，false启动前台服务
     */
    public static void init(Context applicationContext, String appId, boolean openTcm, boolean backgroudService) {
        // The logged duration covers only the synchronous part, because the background runnable is
        // queued and not awaited.
        long time = System.currentTimeMillis();
        AppContext.init(applicationContext);
        GateWaySdk.init(applicationContext, "YOUR_GATEWAY_APP_KEY");
        // This is set before the background work, so getAppId returns the new value at once, even
        // before the preference is written.
        sAppId = appId;
        ThreadUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                PrefsManager.getInstance().saveString("app_id", appId);
                PrefsManager.getInstance().saveBoolean("open_tcm", openTcm);
                PrefsManager.getInstance().saveBoolean("backgroud_service", backgroudService);
                // When openTcm is false, the false flag is still saved, so isTcmFunctionOn reports
                // false.
                if (openTcm) {
                    registerNetoworkReceiver();
                    //开启TCM服务
                    ServiceStarter.startTcmService(AppContext.getContext(), "TCM_SERVICE_ACTION_CONNECT");
                }
            }
        });
        TcmLogger.d("init duration" + (System.currentTimeMillis() - time));
    }

    /**
     * Returns an empty string, not null, before init runs or when init was given a null or empty
     * ID.
     */
    public static String getAppId() {
        if (!TextUtils.isEmpty(sAppId)) {
            return sAppId;
        }
        return "";
    }

    /**
     * 记录设备ID后初始化
     * @param applicationContext 上下文
     * @param appId 应用ID
     * @param deviceId 设备ID
     * @param openTcm 是否开启TCM功能
     * @param backgroudService 是否后台启动服务，为true启动后台服务，false启动前台服务
     */
    public static void init(Context applicationContext, String appId, String deviceId, boolean openTcm, boolean backgroudService) {
        // The device ID is set before the call below, so it is already in place when the queued
        // background work runs.
        sDeviceId = deviceId;
        init(applicationContext, appId, openTcm, backgroudService);

    }

    public static String getDeviceId() {
        return sDeviceId;
    }

    public static void openTcm() {
        ThreadUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                PrefsManager.getInstance().saveBoolean("open_tcm", true);
                registerNetoworkReceiver();
                ServiceStarter.startTcmService(AppContext.getContext(), "TCM_SERVICE_ACTION_CONNECT");
            }
        });
    }

    /**
     * Unregisters any earlier receiver first, so repeated init or openTcm calls replace the
     * registration instead of adding another. Any exception from unregistering is swallowed.
     */
    private static void registerNetoworkReceiver() {
        //监听网络变化
        if (networkReceiver != null) {
            try {
                AppContext.getContext().unregisterReceiver(networkReceiver);
            } catch (Exception e) {

            }
        }
        networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.setPriority(999);
        AppContext.getContext().getApplicationContext().registerReceiver(networkReceiver, filter);

    }

    public static void closeTcm() {
        ThreadUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // The flag is persisted before the close action is sent, in the same background
                // runnable.
                PrefsManager.getInstance().saveBoolean("open_tcm", false);
                ServiceStarter.startTcmService(AppContext.getContext(), "TCM_SERVICE_ACTION_CLOSE_TCM");
                try {
                    AppContext.getContext().unregisterReceiver(networkReceiver);
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Reads the persisted flag, so right after openTcm or closeTcm it can still show the old value
     * until their background work has run.
     */
    public static boolean isTcmFunctionOn() {
        return PrefsManager.getInstance().getBoolean("open_tcm");
    }

    public static boolean isTcmConnected() {
        return SocketManager.getInstance().isConnected();
    }

    /**
     * Only one message receiver is kept at a time, and the previous one is unregistered through
     * the context passed here. The field is assigned before registering, so it holds the new
     * receiver even if registering throws. That exception is swallowed, and the caller gets no
     * signal.
     */
    public static void registerMessageReceiver(Context context, ITcmMessageReceiver receiver) {
        if (messageReceiver != null) {
            unregisterMessageReceiver( context, messageReceiver);
        }
        try {
            TcmLogger.d("registerReceiver ");
            IntentFilter filter = new IntentFilter();
            filter.addAction("TCM_RECEIVER_ACTION_MESSAGE");
            filter.addAction("TCM_CONNECTION_SUCCESS");
            filter.addAction("TCM_CONNECTION_CLOSE");
            filter.addAction("TCM_CONNECTION_FAIL");
            TcmSdk.messageReceiver = receiver;
            // On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
            // within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Below API 33 a receiver can't be registered unexported: only holders of this
                // signature permission, which the manifest grants to the app itself, reach it.
                context.getApplicationContext().registerReceiver(messageReceiver, filter, context.getPackageName() + ".permission.TCM_RECEIVER", null);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Unregistering a receiver that is not registered throws on Android, and that exception is
     * swallowed here.
     */
    public static void unregisterMessageReceiver(Context context, ITcmMessageReceiver receiver) {
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception e) {
        }

    }

}
