/*
 * Robolectric tests drive THttpClient against a local MockWebServer and check both what reaches
 * the server and what each listener reports. Every listener appends "success:result" to one shared
 * list, and send and await idle the paused main looper until the expected number of entries has
 * come, so results are checked in arrival order. The tests cover query, header, string and form
 * bodies, typed results, redirects and errors; downloads through a dot-prefixed cache file with
 * resume; and cancellation by tag, timeout and destroy.
 */
package com.transsion.api.widget.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class THttpClientTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fresh server per test, shut down in shutDown after each one.
     */
    private final MockWebServer server = new MockWebServer();
    /** What each listener got, as "success:result". */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Target for the JSON test; its field names match the keys "name" and "count" that the mock
     * body carries.
     */
    public static class Item {
        String name;
        int count;
    }

    @After
    public void shutDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void fetchesIntoMemory() throws Exception {
        server.enqueue(new MockResponse().setBody("hi"));
        send(new THttpRequest.Builder()
                .setUrl(server.url("/get").toString(), Collections.singletonMap("q", "a b&c=\u00e9"))
                .setHeader(Collections.singletonMap("X-Test", "yes"))
                .setListener(stringListener()), 1);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("a b&c=\u00e9", request.getRequestUrl().queryParameter("q"));
        assertEquals("yes", request.getHeader("X-Test"));
        assertEquals("true:hi", results.get(0));

        // A one-slot array, because the anonymous listener can only capture an effectively final
        // local and must still hand its result back.
        byte[][] bytes = new byte[1][];
        server.enqueue(new MockResponse().setBody("raw"));
        // A listener typed as byte[] must get the raw body bytes, so the result type follows the
        // listener's type parameter.
        send(new THttpRequest.Builder().setUrl(server.url("/string").toString()).setPostString("{\"k\":1}")
                .setListener(new THttpRequest.HttpListener<byte[]>() {
                    @Override
                    public void onResult(boolean success, byte[] result) {
                        bytes[0] = result;
                        results.add(success + ":bytes");
                    }
                }), 2);
        request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"k\":1}", request.getBody().readUtf8());
        assertArrayEquals("raw".getBytes(), bytes[0]);

        Item[] items = new Item[1];
        server.enqueue(new MockResponse().setBody("{\"name\":\"tcm\",\"count\":2}"));
        send(new THttpRequest.Builder().setUrl(server.url("/form").toString())
                .setPostParams(Collections.singletonMap("q", "a b&c"))
                .setListener(new THttpRequest.HttpListener<Item>() {
                    @Override
                    public void onResult(boolean success, Item result) {
                        items[0] = result;
                        results.add(success + ":item");
                    }
                }), 3);
        request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        // Form encoding turns the space into "+" and the ampersand into "%26", so the single value
        // cannot split into two fields.
        assertEquals("q=a+b%26c", request.getBody().readUtf8());
        assertEquals("tcm", items[0].name);
        assertEquals(2, items[0].count);

        // Two chained redirects are followed to the third reply; its body is the fourth entry in
        // results, index 3.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/moved"));
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/moved-again"));
        server.enqueue(new MockResponse().setBody("moved"));
        send(new THttpRequest.Builder().setUrl(server.url("/old").toString()).setListener(stringListener()), 4);
        assertEquals("true:moved", results.get(3));

        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        send(new THttpRequest.Builder().setUrl(server.url("/missing").toString()).setListener(stringListener()), 5);
        // A 404 is reported as a failure with a null result, not with the error body.
        assertEquals("false:null", results.get(4));
        assertEquals("[true:hi, true:bytes, true:item, true:moved, false:null]", results.toString());
    }

    @Test
    public void downloadsThroughTheCacheFileAndResumes() throws Exception {
        File file = new File(folder.getRoot(), "pkg.bin");
        // The cache file sits beside the target with a leading dot; the test expects it to be gone
        // once the download succeeds.
        File cache = new File(folder.getRoot(), ".pkg.bin");
        server.enqueue(new MockResponse().setBody("0123456789"));
        send(new THttpRequest.Builder().setUrl(server.url("/pkg").toString()).setDownloadFile(file)
                .setListener(stringListener()), 1);
        assertEquals("true:null", results.get(0));
        // A fresh download still sends a Range header, starting at byte 0 because no cache file
        // exists yet.
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(cache.exists());

        // A reply that starts where the partial file ends is appended.
        Files.write(cache.toPath(), "01234".getBytes());
        // The cache holds 5 bytes, so the client asks for "bytes=5-", and the 206 reply's range
        // 5-9 of 10 starts exactly there, so "56789" is appended to "01234".
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 5-9/10").setBody("56789"));
        send(new THttpRequest.Builder().setUrl(server.url("/pkg").toString()).setDownloadFile(file)
                .setListener(stringListener()), 2);
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Any other reply overwrites it.
        Files.write(cache.toPath(), "xxxxx".getBytes());
        // A plain 200 reply gives no range, so the stale "xxxxx" is discarded and the full body
        // written.
        server.enqueue(new MockResponse().setBody("abcdefghij"));
        send(new THttpRequest.Builder().setUrl(server.url("/pkg").toString()).setDownloadFile(file)
                .setListener(stringListener()), 3);
        assertEquals("abcdefghij", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("[true:null, true:null, true:null]", results.toString());
    }

    @Test
    public void cancelsByTagTimesOutAndDestroys() throws Exception {
        THttpClient client = THttpClient.getInstance();
        // Headers are held back for one second, so both requests are still in flight when "a" is
        // cancelled.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        client.request(new THttpRequest.Builder().setUrl(server.url("/a").toString()).setTag("a")
                .setListener(stringListener()).build());
        client.request(new THttpRequest.Builder().setUrl(server.url("/b").toString()).setTag("b")
                .setListener(stringListener()).build());
        // takeRequest blocks until each request reaches the server, so the cancel below is aimed
        // at live connections.
        server.takeRequest();
        server.takeRequest();
        client.cancelAll("a");
        // The list is checked without idling the looper, so the cancelled listener's failure must
        // already have been added during cancelAll.
        assertEquals("[false:null]", results.toString());
        await(2);
        // After "b" completes, the extra wait and idle give any late reply to "a" time to show up;
        // the list must still hold exactly two entries, so the cancelled request reports only
        // once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false:null, true:late]", results.toString());

        // A redirect that the connection leaves to the client can still be cancelled.
        results.clear();
        HttpURLConnection.setFollowRedirects(false);
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/d").toString()));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        client.request(new THttpRequest.Builder().setUrl(server.url("/r").toString()).setTag("r")
                .setListener(stringListener()).build());
        server.takeRequest();
        // The second request hitting /d shows the client issued the follow-up itself.
        assertEquals("/d", server.takeRequest().getPath());
        HttpURLConnection.setFollowRedirects(true);
        // The pause lets the follow-up be in flight when it is cancelled, and the cancel must
        // still give a single failure.
        Thread.sleep(200);
        client.cancelAll("r");
        assertEquals("[false:null]", results.toString());

        results.clear();
        // The reply is held for 3 seconds, well past the one-unit overtime set below.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        client.request(new THttpRequest.Builder().setUrl(server.url("/slow").toString()).setOvertime(1)
                .setListener(stringListener()).build());
        server.takeRequest();
        // The failure must not appear at 999 ms of main-looper time but must appear at 1000 ms, so
        // the timeout fires on the main looper exactly one second after the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[false:null]", results.toString());

        results.clear();
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        client.request(new THttpRequest.Builder().setUrl(server.url("/c").toString()).setTag("c")
                .setListener(stringListener()).build());
        server.takeRequest();
        // destroy must fail the in-flight request at once, with no looper idling before the check.
        THttpClient.destroy();
        assertEquals("[false:null]", results.toString());
    }

    /**
     * String concatenation turns a null result into "null", which is how failures read as
     * "false:null".
     */
    private THttpRequest.HttpListener<String> stringListener() {
        return new THttpRequest.HttpListener<String>() {
            @Override
            public void onResult(boolean success, String result) {
                results.add(success + ":" + result);
            }
        };
    }

    /** Sends the request and idles the main looper until count results have come. */
    private void send(THttpRequest.Builder builder, int count) {
        THttpClient.getInstance().request(builder.build());
        await(count);
    }

    /**
     * Up to 1000 passes of idling plus a 10 ms sleep, roughly ten seconds; listener results only
     * arrive while the main looper is idled.
     */
    private void await(int count) {
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // An exact match, so a missing result fails here, and so does any extra one that came in
        // before the loop stopped.
        assertEquals(count, results.size());
    }
}
