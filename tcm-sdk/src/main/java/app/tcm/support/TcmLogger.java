/*
 * Sends all SDK logging through one static LogHelper tagged "tcm_sdk", with debug and error calls
 * for objects or format strings.
 */
package app.tcm.support;

public class TcmLogger {

    /**
     * Built once at class load with the log, header and border switches all false.
     */
    private static LogHelper logger = new LogHelper.Builder()
            .setGlobalTag("tcm_sdk")
            .setLogSwitch(false)
            .setLogHeadSwitch(false)
            .setBorderSwitch(false).create();

    public static void d(Object msg) {
        logger.d(msg);
    }

    public static void e(Object msg) {
        logger.e(msg);
    }

    public static void e(String msg, Object... args) {
        logger.e(msg, args);
    }

    public static void d(String msg, Object... args) {
        logger.d(msg, args);
    }
}
