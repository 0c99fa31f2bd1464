package tcm.stub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the TCM server, which can't be had here: over HTTPS with the key store named by
 * javax.net.ssl.trustStore (stubs/tcm-stub.p12), port 443 answers the address list with this
 * server's own socket address, and port 8443 accepts the WebSocket at /websocket. It sends only
 * what its caller asks it to and records what the client sends.
 */
public class TcmStubServer {
    private final MockWebServer gateway = new MockWebServer();
    private final MockWebServer socket = new MockWebServer();

    /** Address list requests, in order. */
    public final BlockingQueue<RecordedRequest> listRequests = new LinkedBlockingQueue<>();
    /** WebSocket upgrade requests, in order, with their x-ims-* headers. */
    public final BlockingQueue<RecordedRequest> upgrades = new LinkedBlockingQueue<>();
    /** Text frames the client sent. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private volatile int listStatus = 200;
    private volatile boolean emptyList;
    private final AtomicInteger upgraded = new AtomicInteger();
    private final AtomicInteger opened = new AtomicInteger();
    private volatile WebSocket webSocket;

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        gateway.useHttps(sslContext.getSocketFactory(), false);
        socket.useHttps(sslContext.getSocketFactory(), false);

        gateway.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/tcm/api/v1/address/list".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                listRequests.add(request);
                if (listStatus != 200) {
                    return new MockResponse().setResponseCode(listStatus);
                }
                String address = InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getPort();
                return new MockResponse().setBody(emptyList ? "[]" : "[\"" + address + "\"]");
            }
        });
        socket.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/websocket".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                upgrades.add(request);
                upgraded.incrementAndGet();
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        TcmStubServer.this.webSocket = webSocket;
                        opened.incrementAndGet();
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        received.add(text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, reason);
                    }
                });
            }
        });
        gateway.start(InetAddress.getLoopbackAddress(), 443);
        socket.start(InetAddress.getLoopbackAddress(), 8443);
    }

    /** Answers the address list with an error status, or with an empty array. */
    public void answerList(int status, boolean empty) {
        listStatus = status;
        emptyList = empty;
    }

    /** Pushes a text frame on the newest socket. */
    public void push(String text) throws InterruptedException {
        newest().send(text);
    }

    /** Closes the newest socket with this code and reason. */
    public void close(int code, String reason) throws InterruptedException {
        newest().close(code, reason);
    }

    // The client may see the upgrade before this side has opened its end: wait for that, briefly.
    private WebSocket newest() throws InterruptedException {
        for (int i = 0; i < 500 && opened.get() < upgraded.get(); i++) {
            Thread.sleep(10);
        }
        return webSocket;
    }
}
