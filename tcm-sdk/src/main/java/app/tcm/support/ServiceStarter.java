/*
 * Starts TcmService with the given action, as a foreground service on Android O and later unless
 * the backgroud_service preference is set; any failure is only logged.
 */
package app.tcm.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.transsion.api.tcm.TcmService;

public class ServiceStarter {
    public static void startTcmService(Context context, String action) {
        try {
            Intent intent = new Intent(context, TcmService.class);
            intent.setAction(action);
            // An unset flag or unavailable preferences reads as false, so a foreground start is
            // the default on O and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PrefsManager.getInstance().getBoolean("backgroud_service")) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            TcmLogger.e("start service fail, e:" + e.getMessage());
        }
    }
}
