package app.tcm.support;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdHelper {
    private static String gaId;

    /**
     * The advertising id, kept once found; "" while the lookup fails, and each call until then
     * looks again.
     */
    public static synchronized String getGAId() {
        if (TextUtils.isEmpty(gaId)) {
            try {
                // Play services throws when this runs on the main thread; the catch then leaves
                // gaId unset and the call returns "".
                gaId = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext()).getId();
            } catch (Exception e) {
                TcmLogger.e("getGAId " + e);
            }
        }
        return gaId == null ? "" : gaId;
    }

    /**
     * Read from the current configuration on each call; 0 means no mobile country code is set.
     */
    public static int getMCC() {
        return AppContext.getContext().getResources().getConfiguration().mcc;
    }
}
