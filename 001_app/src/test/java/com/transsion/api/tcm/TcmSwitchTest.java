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
        TcmSdk.setWorkMode(WorkMode.MODE_TEST);
        TcmSdk.registerMessageReceiver(t.app, t.receiver);
        TcmSdk.init(t.app, "app-1", "device-1", true, false);
        t.runNextService();
        assertEquals("success", t.nextEvent());
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));

        TcmSdk.closeTcm();
        assertEquals("TCM_SERVICE_ACTION_CLOSE_TCM", t.runNextService().getAction());
        assertNull(t.service);
        assertEquals("close:close by client", t.nextEvent());
        assertFalse(TcmSdk.isTcmFunctionOn());
        assertNull(t.server.upgrades.poll(1, TimeUnit.SECONDS));

        TcmSdk.openTcm();
        t.runNextService();
        assertEquals("success", t.nextEvent());
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));
        assertTrue(TcmSdk.isTcmFunctionOn());
    }
}
