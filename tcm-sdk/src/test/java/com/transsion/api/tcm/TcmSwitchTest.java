/*
 * Checks that closeTcm closes the socket, lets the service stop itself and turns the function off
 * with no new connection. It then checks that openTcm starts the service and connects again.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.transsion.api.tcm.config.WorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcmSwitchTest {

    @Test
    public void closeTcmDisconnectsForGoodAndOpenTcmConnectsAgain() throws Exception {
        TcmTestSupport t = new TcmTestSupport();
        t.init(WorkMode.MODE_TEST);
        assertEquals("success", t.nextEvent());
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));

        t.closeTcm();
        // The service stopped itself, so runNextService destroyed it and cleared the controller.
        assertNull(t.service);
        assertFalse(TcmSdk.isTcmFunctionOn());
        // A second with no upgrade shows nothing reconnected after the close.
        assertNull(t.server.upgrades.poll(1, TimeUnit.SECONDS));

        TcmSdk.openTcm();
        // Builds a new TcmService, since the old one was destroyed.
        t.runNextService();
        assertEquals("success", t.nextEvent());
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));
        assertTrue(TcmSdk.isTcmFunctionOn());
    }
}
