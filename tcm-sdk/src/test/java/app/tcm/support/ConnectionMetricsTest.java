/*
 * Checks how ConnectionMetrics.trackConnect turns a connect outcome and error text into a
 * gw_con_result event, reading the tracker's line back from Robolectric's captured log under the
 * GatewayTracker tag.
 */
package app.tcm.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMetricsTest {

    @Test
    public void connectResultsMapToErrorCodes() {
        // A success code of 1000 comes from the flag, or from the text "success" in any case.
        assertErrorType(true, "success", "1000");
        assertErrorType(false, "SUCCESS", "1000");
        // A null error gets the default code 1014.
        assertErrorType(false, null, "1014");
        assertErrorType(false, "java.net.UnknownHostException: Unable to resolve host \"tcm.example\"", "1001");
        assertErrorType(false, "java.net.SocketException: Connection reset", "1005");
        assertErrorType(false, "no valid ip", "1012");
        // The first phrase in the list wins; phrases other than success match case exactly.
        assertErrorType(false, "Read timed out after Connection reset", "1003");
        assertErrorType(false, "unable to resolve host", "1014");
        assertErrorType(false, "closed by remote", "1014");
    }

    /**
     * Only the newest GatewayTracker line is read, so each check sees the event its own call just
     * logged, with fields written as key=value.
     */
    private static void assertErrorType(boolean successful, String error, String code) {
        ConnectionMetrics.trackConnect(successful, error);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GatewayTracker");
        String last = logs.get(logs.size() - 1).msg;
        assertTrue(last, last.startsWith("gw_con_result") && last.contains("connect_tcm=" + successful)
                && last.contains("error_type=" + code));
    }
}
