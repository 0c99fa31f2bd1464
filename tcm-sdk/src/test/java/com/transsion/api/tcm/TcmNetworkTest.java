/*
 * Checks how the SDK follows connectivity broadcasts. With no active network, init makes no list
 * request. A broadcast once the network is back starts TcmService with CONNECT and connects. A
 * second broadcast while connected replaces the socket exactly once. One with no network starts
 * DISCONNECT, closes the socket and clears isTcmConnected.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.transsion.api.tcm.config.WorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcmNetworkTest {

    @Test
    public void connectsWhenTheNetworkComesAndDisconnectsWhenItGoes() throws Exception {
        TcmTestSupport t = new TcmTestSupport();
        ConnectivityManager manager = (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline start.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        t.init(WorkMode.MODE_TEST);
        // A second with no list request shows the offline start made no connect attempt.
        assertNull(t.server.listRequests.poll(1, TimeUnit.SECONDS));

        shadowOf(manager).setActiveNetworkInfo(network);
        // Robolectric delivers this to the NetworkReceiver that TcmSdk registered, which starts
        // the service; runNextService runs that start.
        t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("TCM_SERVICE_ACTION_CONNECT", t.runNextService().getAction());
        assertEquals("success", t.nextEvent());
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));

        // A change while connected: one new socket takes the old one's place, and stays.
        t.service.get().lastReconnectTime = 0;
        t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("TCM_SERVICE_ACTION_CONNECT", t.runNextService().getAction());
        // Compared as a set because the old socket's close and the new socket's success may arrive
        // in either order.
        assertEquals(new HashSet<>(Arrays.asList("close:close by client", "success")),
                new HashSet<>(Arrays.asList(t.nextEvent(), t.nextEvent())));
        assertNotNull(t.server.upgrades.poll(10, TimeUnit.SECONDS));
        // No second upgrade within a second: the change opened exactly one new socket.
        assertNull(t.server.upgrades.poll(1, TimeUnit.SECONDS));
        assertTrue(TcmSdk.isTcmConnected());

        shadowOf(manager).setActiveNetworkInfo(null);
        t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("TCM_SERVICE_ACTION_DISCONNECT", t.runNextService().getAction());
        // The close reason is the one for a close the client began.
        assertEquals("close:close by client", t.nextEvent());
        assertFalse(TcmSdk.isTcmConnected());
    }
}
