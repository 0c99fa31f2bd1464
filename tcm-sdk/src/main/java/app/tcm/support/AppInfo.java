package app.tcm.support;

public class AppInfo {

    /**
     * The embedding app's versionCode, or 0 when the package manager can't tell.
     */
    public static int getVersionCode() {
        try {
            // Reads the int versionCode field, so a versionCodeMajor set in the manifest is not
            // included.
            return AppContext.getContext().getPackageManager()
                    .getPackageInfo(AppContext.getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            TcmLogger.e("getVersionCode " + e);
        }
        return 0;
    }
}
