package app.tcm.support;

import com.transsion.api.tcm.TcmSdk;

public class HostConfig {
    // Work mode ordinals: 0 = test, 1 = pre-release, 2 = release.
    public static String getHost() {
        // Depends on the enum's declaration order; reordering its constants changes which host is
        // picked.
        switch (TcmSdk.getWorkMode().ordinal()) {
            case 0:
                return "test-gateway.example";
            case 1:
                return "pre-gateway.example";
            case 2:
                return "gateway.example";
        }
        // Any other mode yields an empty host.
        return "";
    }

    public static String getWebSocketHost() {
        switch (TcmSdk.getWorkMode().ordinal()) {
            case 0:
                return "test-tcm.example:8443";
            case 1:
                return "pre-tcm.example:8443";
            case 2:
                return "tcm.example:8443";
        }
        return "";
    }

}
