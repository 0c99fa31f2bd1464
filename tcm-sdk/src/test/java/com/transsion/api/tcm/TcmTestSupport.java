package com.transsion.api.tcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.transsion.api.tcm.config.WorkMode;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import tcm.stub.TcmStubServer;

/**
 * Plays Android's part for the SDK under test: runs each TcmService start as the host would and
 * idles the main looper; collects what reaches the app's receiver as "success", "fail:reason",
 * "close:reason" and "message:msgId:data".
 */
public class TcmTestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public final TcmStubServer server = new TcmStubServer();
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public ServiceController<TcmService> service;
    /**
     * Raised before every startCommand so each start gets its own id, as the host would give it.
     */
    private int startId;

    public final ITcmMessageReceiver receiver = new ITcmMessageReceiver() {
        @Override
        public void onMessageReceive(long msgId, String data) {
            events.add("message:" + msgId + ":" + data);
        }

        @Override
        public void onTcmConnectSuccess() {
            events.add("success");
        }

        @Override
        public void onTcmConnectFail(String reason) {
            // After a close that the client began, OkHttp may still report that socket as failed
            // when its writer loses the race with the reader that shuts the socket; that report
            // tells nothing of the connection under test.
            if (!"java.net.SocketException: Socket is closed".equals(reason)) {
                events.add("fail:" + reason);
            }
        }

        @Override
        public void onTcmConnectionClose(String reason) {
            events.add("close:" + reason);
        }
    };

    /**
     * Each instance starts its own stub server, so tests share no server state.
     */
    public TcmTestSupport() throws Exception {
        server.start();
    }

    /** Starts the SDK in this mode as an app does, with TCM on and a foreground service, and runs the service. */
    public void init(WorkMode mode) {
        TcmSdk.setWorkMode(mode);
        TcmSdk.registerMessageReceiver(app, receiver);
        TcmSdk.init(app, "app-1", "device-1", true, false);
        runNextService();
    }

    /** Switches TCM off as an app does, runs the service's CLOSE_TCM and waits for the socket to close. */
    public void closeTcm() throws InterruptedException {
        TcmSdk.closeTcm();
        runNextService();
        // This must be the first event after the close. Any other pending event would fail the
        // assertion.
        assertEquals("close:close by client", nextEvent());
    }

    /** Runs the next started TcmService intent: a new service unless one runs, destroyed if it stops itself. */
    public Intent runNextService() {
        Intent intent = await(() -> shadowOf(app).getNextStartedService());
        // The running service is reused so later intents reach the same instance. A new one is
        // built only after the last one stopped itself.
        if (service == null) {
            service = Robolectric.buildService(TcmService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        // A service that stopped itself is destroyed and cleared, so the next start creates a
        // fresh one. TcmSwitchTest relies on service being null after closeTcm.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return intent;
    }

    /** The next event that reaches the app's receiver. */
    public String nextEvent() {
        // Non-blocking poll. Receiver calls posted to the main looper arrive only once await idles
        // it.
        return await(events::poll);
    }

    /**
     * Idles the main looper before each check so posted work runs. It tries up to 1000 times, 10
     * ms apart, which is roughly ten seconds, and then fails.
     */
    public static <T> T await(Supplier<T> supplier) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
