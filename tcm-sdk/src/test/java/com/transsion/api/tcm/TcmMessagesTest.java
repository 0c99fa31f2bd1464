/*
 * Pushes JSON frames from the stub server and checks which ones reach the app's receiver and which
 * the SDK acknowledges. Each ack frame echoes the pushed frame's msgId and id. Every frame is
 * checked before the next is pushed, except the bad ones. Their effect is judged through the good
 * frame that follows them.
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
public class TcmMessagesTest {

    @Test
    public void pushedMessagesReachTheAppAndAreAcked() throws Exception {
        TcmTestSupport t = new TcmTestSupport();
        t.init(WorkMode.MODE_TEST);
        assertEquals("success", t.nextEvent());

        // The ack carries the frame's own id as well as msgId, so two acks for msgId 101 differ by
        // id.
        t.server.push("{\"msgId\":101,\"id\":7,\"data\":\"hello\"}");
        assertEquals("message:101:hello", t.nextEvent());
        assertEquals("{\"type\":\"ack\",\"msgId\":101,\"id\":7}", t.server.received.poll(10, TimeUnit.SECONDS));

        t.server.push("{\"msgId\":202,\"id\":8,\"data\":\"world\"}");
        assertEquals("message:202:world", t.nextEvent());
        assertEquals("{\"type\":\"ack\",\"msgId\":202,\"id\":8}", t.server.received.poll(10, TimeUnit.SECONDS));

        // Already handled: acked again, not delivered again.
        t.server.push("{\"msgId\":101,\"id\":9,\"data\":\"hello\"}");
        assertEquals("{\"type\":\"ack\",\"msgId\":101,\"id\":9}", t.server.received.poll(10, TimeUnit.SECONDS));

        // New although its digits stand inside a handled id.
        t.server.push("{\"msgId\":1,\"id\":13,\"data\":\"one\"}");
        assertEquals("message:1:one", t.nextEvent());
        assertEquals("{\"type\":\"ack\",\"msgId\":1,\"id\":13}", t.server.received.poll(10, TimeUnit.SECONDS));

        // No data, or no positive msgId: neither delivered nor acked.
        t.server.push("{\"msgId\":303,\"id\":10}");
        t.server.push("{\"msgId\":0,\"id\":11,\"data\":\"zero\"}");
        // A good frame after the two bad ones: once its event and ack arrive, the frames before it
        // have been handled, so the empty polls below show they produced nothing.
        t.server.push("{\"msgId\":404,\"id\":12,\"data\":\"last\"}");
        assertEquals("message:404:last", t.nextEvent());
        assertEquals("{\"type\":\"ack\",\"msgId\":404,\"id\":12}", t.server.received.poll(10, TimeUnit.SECONDS));
        // Non-blocking polls, so nothing more was acked or delivered.
        assertNull(t.server.received.poll());
        assertNull(t.events.poll());
    }
}
