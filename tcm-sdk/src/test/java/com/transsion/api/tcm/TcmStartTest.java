/*
 * Checks init from an app's context. The first init, with a last argument of false, starts
 * TcmService once through startForegroundService. That service posts a foreground notification,
 * asks the test gateway for the list, and upgrades with the device and app ids in x-ims-* headers.
 * A second init with the last argument true makes no further foreground start, and a service built
 * from its intent shows no foreground notification.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import com.transsion.api.tcm.config.WorkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class TcmStartTest {

    @Test
    public void initStartsTheServiceAndConnects() throws Exception {
        TcmTestSupport t = new TcmTestSupport();
        // The app's context, with the foreground starts it is asked for noted down.
        List<Intent> foregroundStarts = new ArrayList<>();
        // Returning the wrapper itself means starts the SDK makes on the application context still
        // pass through the overrides here.
        ContextWrapper context = new ContextWrapper(t.app) {
            @Override
            public android.content.Context getApplicationContext() {
                return this;
            }

            @Override
            public ComponentName startForegroundService(Intent service) {
                foregroundStarts.add(service);
                // The start is still passed on, so Robolectric queues it for runNextService.
                return super.startForegroundService(service);
            }
        };
        TcmSdk.setWorkMode(WorkMode.MODE_TEST);
        TcmSdk.registerMessageReceiver(context, t.receiver);
        TcmSdk.init(context, "app-1", "device-1", true, false);

        Intent intent = t.runNextService();
        assertEquals("TCM_SERVICE_ACTION_CONNECT", intent.getAction());
        assertEquals(1, foregroundStarts.size());
        assertNotNull(Shadows.shadowOf(t.service.get()).getLastForegroundNotification());
        // The list request names the test mode's gateway host although the stub listens on
        // loopback.
        assertEquals("test-gateway.example", t.server.listRequests.poll(10, TimeUnit.SECONDS).getHeader(":authority"));
        RecordedRequest upgrade = t.server.upgrades.poll(10, TimeUnit.SECONDS);
        assertEquals("device-1", upgrade.getHeader("x-ims-id"));
        assertEquals("app-1", upgrade.getHeader("x-ims-appid"));
        assertEquals("success", t.nextEvent());
        assertTrue(TcmSdk.isTcmConnected());
        assertTrue(TcmSdk.isTcmFunctionOn());

        TcmSdk.init(context, "app-1", "device-1", true, true);
        // Read straight from the started-service queue rather than through runNextService, so the
        // running service is left as it is.
        intent = TcmTestSupport.await(() -> Shadows.shadowOf(t.app).getNextStartedService());
        assertEquals(1, foregroundStarts.size());
        // A service built fresh from the second intent has no foreground notification after
        // create.
        assertNull(Shadows.shadowOf(Robolectric.buildService(TcmService.class, intent).create().get())
                .getLastForegroundNotification());
    }
}
