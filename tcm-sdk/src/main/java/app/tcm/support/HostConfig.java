/*
 * Picks the backend hosts for the SDK's current work mode: getHost gives a gateway host name and
 * getWebSocketHost gives a host with port 8443, for test, pre or online mode.
 */
package app.tcm.support;

import com.transsion.api.tcm.TcmSdk;

public class HostConfig {
    public static String getHost() {
        switch (TcmSdk.getWorkMode()) {
            case MODE_TEST:
                return "test-gateway.example";
            case MODE_PRE:
                return "pre-gateway.example";
            case MODE_ONLINE:
                return "gateway.example";
        }
        // Any other mode gets an empty host.
        return "";
    }

    public static String getWebSocketHost() {
        switch (TcmSdk.getWorkMode()) {
            case MODE_TEST:
                return "test-tcm.example:8443";
            case MODE_PRE:
                return "pre-tcm.example:8443";
            case MODE_ONLINE:
                return "tcm.example:8443";
        }
        return "";
    }

}
