/*
 * Reports gateway connection events (acknowledgements, connect attempts and handled messages)
 * through GatewayTracker. Each public method builds a fresh Bundle with the app id, the
 * "gateway_client" database name and a metricsName naming the event kind. Each one tracks it under
 * the same event name and numeric argument. Connect attempts first reduce their raw error text to
 * a code string with getErrorType, so results can be grouped by cause.
 */
package app.tcm.support;

import android.os.Bundle;
import android.text.TextUtils;

import com.transsion.api.gateway.analytics.GatewayTracker;
import com.transsion.api.tcm.TcmSdk;

public class ConnectionMetrics {
    public static void trackAck(long duration) {
        Bundle bundle = new Bundle();

        bundle.putInt("ack", 1);
        bundle.putString("appName", TcmSdk.getAppId());
        bundle.putString("metricsName", "ack");
        bundle.putString("db", "gateway_client");
        GatewayTracker.getInstance().track("gw_con_result", bundle,
                5778L);

    }

    /**
     * Checks run in order and the first matching substring wins, so
     * "java.net.SocketTimeoutException: Read timed out" yields "1003", not "1010". Null or empty
     * text, and text matching no pattern, both yield "1014". Only the whole string "success",
     * ignoring case, yields "1000".
     */
    private static String getErrorType(String errorStr) {
        String errorType;
        if (TextUtils.isEmpty(errorStr))
            errorType = "1014";
        else if (errorStr.equalsIgnoreCase("success"))
            errorType = "1000";
        else if (errorStr.contains("Unable to resolve host"))
            errorType = "1001";
        else if (errorStr.contains("SSL handshake timed out"))
            errorType = "1002";
        else if (errorStr.contains("Read timed out"))
            errorType = "1003";
        else if (errorStr.contains("fail to connect"))
            errorType = "1004";
        else if (errorStr.contains("Connection reset"))
            errorType = "1005";
        else if (errorStr.contains("SSL handshake aborted"))
            errorType = "1006";
        else if (errorStr.contains("Software caused connection abort"))
            errorType = "1007";
        else if (errorStr.contains("Connection closed by peer"))
            errorType = "1008";
        else if (errorStr.contains("Trust anchor for"))
            errorType = "1009";
        else if (errorStr.contains("SocketTimeoutException"))
            errorType = "1010";
        else if (errorStr.contains("didn't receive pong"))
            errorType = "1011";
        else if (errorStr.contains("no valid ip"))
            errorType = "1012";
        else if (errorStr.contains("no network"))
            errorType = "1013";
        else
            errorType = "1014";

        return errorType;
    }

    public static void trackConnect(boolean successful, String error) {
        Bundle bundle = new Bundle();

        bundle.putString("appName", TcmSdk.getAppId());
        bundle.putString("metricsName", "connect");
        bundle.putString("db", "gateway_client");
        // The flag travels beside the error code, so a successful connect passed an empty error is
        // still coded "1014" unless the caller passes "success".
        bundle.putBoolean("connect_tcm", successful);
        bundle.putString("error_type", getErrorType(error));
        GatewayTracker.getInstance().track("gw_con_result", bundle,
                5778L);

    }

    public static void trackMessage(boolean success, String msgId) {
        Bundle bundle = new Bundle();
        bundle.putString("appName", TcmSdk.getAppId());
        bundle.putInt("receive_msg", 1);
        bundle.putString("metricsName", "sent");
        bundle.putString("db", "gateway_client");
        bundle.putBoolean("is_handled", success);

        GatewayTracker.getInstance().track("gw_con_result", bundle,
                5778L);

    }
}
