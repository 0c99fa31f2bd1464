/*
 * Checks that MODE_PRE uses its own gateway and socket hosts. It checks that a second start in the
 * same mode connects without a list request. It then checks that switching to MODE_TEST asks that
 * mode's gateway and uses its socket host.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.transsion.api.tcm.config.WorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcmWorkModeTest {

    @Test
    public void preModeUsesPreHostsAndCachesItsListPerMode() throws Exception {
        TcmTestSupport t = new TcmTestSupport();
        t.init(WorkMode.MODE_PRE);
        assertEquals("success", t.nextEvent());
        assertEquals("pre-gateway.example", t.server.listRequests.poll(10, TimeUnit.SECONDS).getHeader(":authority"));
        // Host carries the mode's socket host and port, while the stub answers on loopback.
        assertEquals("pre-tcm.example:8443", t.server.upgrades.poll(10, TimeUnit.SECONDS).getHeader("Host"));

        // A second start within four hours takes the list from the cache.
        t.closeTcm();
        TcmSdk.openTcm();
        t.runNextService();
        assertEquals("success", t.nextEvent());
        // Non-blocking poll: the second start made no list request at all.
        assertNull(t.server.listRequests.poll());
        assertEquals("pre-tcm.example:8443", t.server.upgrades.poll(10, TimeUnit.SECONDS).getHeader("Host"));

        // Another mode has its own list.
        t.closeTcm();
        // Set while TCM is off, so the next openTcm connects under the new mode.
        TcmSdk.setWorkMode(WorkMode.MODE_TEST);
        TcmSdk.openTcm();
        t.runNextService();
        assertEquals("success", t.nextEvent());
        assertEquals("test-gateway.example", t.server.listRequests.poll(10, TimeUnit.SECONDS).getHeader(":authority"));
        assertEquals("test-tcm.example:8443", t.server.upgrades.poll(10, TimeUnit.SECONDS).getHeader("Host"));
    }
}
