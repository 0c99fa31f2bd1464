/*
 * Drives the SDK against the stub server. It checks that an empty address list is reported as "no
 * valid ip". It then checks that switching TCM off and on again connects once the list names the
 * stub's socket. Last, it checks that every server close of a good connection is followed by a new
 * connection.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.transsion.api.tcm.config.WorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcmFailuresTest {

    @Test
    public void failsWithNoAddressAndReconnectsAfterAClose() throws Exception {
        TcmTestSupport t = new TcmTestSupport();
        // Status 200 with an empty JSON array.
        t.server.answerList(200, true);
        t.init(WorkMode.MODE_TEST);
        // Once from the new service's start, once from its CONNECT.
        assertEquals("fail:no valid ip", t.nextEvent());
        assertEquals("fail:no valid ip", t.nextEvent());

        // The list names the stub's socket only after the service has run the off switch.
        TcmSdk.closeTcm();
        t.runNextService();
        t.server.answerList(200, false);
        TcmSdk.openTcm();
        t.runNextService();
        assertEquals("success", t.nextEvent());
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));

        // Each close that follows a good connection is retried, however many came before.
        for (int i = 0; i < 6; i++) {
            // 4000 lies in the close-code range open to applications; its reason reaches the
            // receiver unchanged.
            t.server.close(4000, "server going away");
            assertEquals("close:server going away", t.nextEvent());
            assertEquals("success", t.nextEvent());
            assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));
        }
    }
}
