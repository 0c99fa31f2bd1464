/*
 * Runs HTTP GET and POST requests described by THttpRequest on ApiManager's shared executor. Each
 * response is either read into memory for the listener or written into a hidden cache file, which
 * resumes a partial download. request() adds the request to pendingRequests, and then a worker
 * builds the connection, writes any body, checks the status and hands the result to
 * notifyListener. A Handler on the main looper does two jobs: it cancels requests whose timeout
 * message fires, and it posts listener callbacks to the main thread. The worker's finally block
 * clears the timeout message, the pending entry and the connection on every exit.
 */
package com.transsion.api.widget.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.transsion.api.ApiManager;
import com.transsion.api.utils.FileUtils;
import com.transsion.api.utils.IOUtils;
import com.transsion.api.widget.TLog;
import com.transsion.api.widget.Tson;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * getInstance() returns one shared instance, but the public constructor also lets callers make
 * separate clients, each with its own pending list and handler.
 */
public class THttpClient {

    private static volatile THttpClient instance = null;

    /**
     * Milliseconds. It is used for the connect and read timeouts, and as the overall timeout when
     * a request's overtime is zero or negative.
     */
    private final int    defaultTimeout = 15 * 1000;
    private final String logTag         = THttpClient.class.getSimpleName();

    /**
     * Requests that have been submitted but have not finished. The list is copy-on-write, so
     * cancelAll iterates a snapshot while workers remove entries.
     */
    private CopyOnWriteArrayList<THttpRequest> pendingRequests;

    /**
     * Bound to the main looper. It is null after destroy(), and both the worker and notifyListener
     * check for that before using it.
     */
    private Handler timeoutHandler;

    public THttpClient() {

        pendingRequests = new CopyOnWriteArrayList<>();

        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Timeout messages carry the request itself. cancel() sets the flag that the
                // worker's read loops poll, and it reports failure to the listener at once.
                if (msg.obj != null && msg.obj instanceof THttpRequest) {
                    THttpRequest request = (THttpRequest) msg.obj;
                    request.cancel();

                    if (request.isLoggable()) {
                        TLog.i(logTag, "http request overtime, url=" + request.getUrl());
                    }
                }
            }
        };
    }

    /**
     * Double-checked creation. The field is volatile, so other threads see only a fully built
     * instance.
     */
    public static THttpClient getInstance() {
        if (instance == null) {
            synchronized (THttpClient.class) {
                if (instance == null) {
                    instance = new THttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * A null tag cancels every pending request. Dropping the handler then stops workers that are
     * still running from delivering callbacks.
     */
    public static void destroy() {
        instance.cancelAll(null);
        instance.pendingRequests.clear();
        instance.timeoutHandler = null;
        instance = null;
    }

    /**
     * @param request 请求体Request
     */
    public void request(THttpRequest request) {
        // A request already in the list is ignored, so submitting the same object twice while it
        // runs starts only one worker.
        if (request == null || pendingRequests.contains(request)) {
            return;
        }

        if (request.isLoggable()) {
            TLog.i(logTag, "http url=" + request.getUrl());
        }

        // The request is added before the task is queued, so cancelAll can reach it even before
        // the worker starts.
        pendingRequests.add(request);
        ApiManager.getInstance().getGlobalExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Background priority keeps this network work behind UI threads on the shared
                // executor.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                HttpURLConnection connection = null;
                boolean redirected = false;
                try {
                    // A request canceled while it waits in the queue never opens a connection, and
                    // finally still removes it from the list.
                    if (request.isCanceled()) {
                        return;
                    }

                    URL url = new URL(request.getUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(defaultTimeout);
                    connection.setReadTimeout(defaultTimeout);
                    connection.setDoInput(true);
                    connection.setRequestProperty("User-Agent", buildUserAgent());

                    // When resuming a download, only the bytes past what the cache file holds are
                    // requested: a 1024-byte cache file sends Range bytes=1024-. Downloads get no
                    // overall timeout message, only the connect and read timeouts.
                    if (request.getDownloadCacheFile() != null) {
                        connection.setRequestProperty("Range", "bytes=" + request.getDownloadCacheFile().length() + "-");
                    } else {
                        // Overtime is in seconds, so 5 gives a 5000 ms delay, while 0 or less
                        // falls back to 15000 ms. The message's what is the request's hash code,
                        // which lets finally remove it.
                        Message message = new Message();
                        message.what = request.hashCode();
                        message.obj = request;

                        timeoutHandler.sendMessageDelayed(message, request.getOvertime() <= 0 ? defaultTimeout : request.getOvertime() * 1000);
                    }

                    // Only URLs that start with https are cast to HttpsURLConnection and given the
                    // shared SSL settings.
                    if (request.getUrl().startsWith("https")) {
                        configureSsl((HttpsURLConnection) connection);
                    }

                    if (request.getHeaders() != null) {
                        for (String k : request.getHeaders().keySet()) {
                            connection.setRequestProperty(k, request.getHeaders().get(k));
                        }
                    }

                    // Any post data makes this a POST. When both are set, the raw post string is
                    // used instead of the form params.
                    if (request.getPostParams() != null || request.getPostString() != null) {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        TLog.i(logTag, "set method post");

                        if (request.getPostString() != null) {  //提交body
                            if (request.isLoggable()) {
                                TLog.i(logTag, "body=" + request.getPostString());
                            }
                            // The string is turned into bytes with the platform default charset.
                            connection.getOutputStream().write(request.getPostString().getBytes());
                        } else {
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                            // Values are URL-encoded as UTF-8, but keys are not. Pairs are joined
                            // with '&' in map iteration order and the trailing '&' is removed, so
                            // {a=1 2, b=x} gives a=1+2&b=x.
                            StringBuilder body = new StringBuilder();
                            for (String k : request.getPostParams().keySet()) {
                                body.append(k).append("=");
                                body.append(URLEncoder.encode(request.getPostParams().get(k), "UTF-8"));
                                body.append("&");
                            }
                            if (body.length() > 0) {
                                body.deleteCharAt(body.length() - 1);
                            }

                            if (request.isLoggable()) {
                                TLog.i(logTag, "encoded body=" + body.toString());
                            }

                            connection.getOutputStream().write(body.toString().getBytes());    //提交参数
                        }
                    } else {
                        connection.setRequestMethod("GET");
                        TLog.i(logTag, "set method get");
                    }

                    // Each call to getResponseCode is the same cached status after the first. On a
                    // redirect the request is resubmitted with the Location URL at the end of
                    // finally, once this attempt's timeout message, pending entry and connection
                    // are gone (request() ignores requests still in the list).
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {   //连接重定向
                        request.url = connection.getHeaderField("Location");
                        redirected = true;
                        return;
                    } else if (connection.getResponseCode() > HttpURLConnection.HTTP_BAD_REQUEST) {
                        throw new IllegalArgumentException("error http code = " + connection.getResponseCode());
                    }

                    byte[] buffer = new byte[4096];
                    int size;
                    InputStream inputStream = connection.getInputStream();
                    // The in-memory path reads in 4 KB chunks until the end of the stream or until
                    // cancellation. A canceled request returns without notifying, because cancel()
                    // has already reported failure.
                    if (request.getDownloadCacheFile() == null) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        do {
                            size = inputStream.read(buffer);
                            if (size > 0) {
                                output.write(buffer, 0, size);
                            }
                        } while (size >= 0 && !request.isCanceled());

                        if (request.isCanceled()) {
                            return;
                        }

                        // The listener's declared type picks the conversion: raw bytes, a String
                        // decoded with the platform charset, or, for any other class, an object
                        // parsed from JSON by Tson.
                        if (request.getListener() != null) {
                            if (byte[].class.equals(request.getListener().getResultType())) {
                                notifyListener(request, true, output.toByteArray());
                            } else if (String.class.equals(request.getListener().getResultType())) {
                                String body = new String(output.toByteArray());

                                if (request.isLoggable()) {
                                    TLog.i(logTag, "result=" + body);
                                }

                                notifyListener(request, true, body);
                            } else {
                                String json = new String(output.toByteArray());

                                if (request.isLoggable()) {
                                    TLog.json(logTag, json);
                                }

                                notifyListener(request, true, Tson.fromJsonString(json, request.getListener().getResultType()));
                            }
                        }
                    } else {
                        // The parent directory of the hidden cache file is created first when it
                        // is missing.
                        if (!request.getDownloadCacheFile().getParentFile().exists()) {
                            request.getDownloadCacheFile().getParentFile().mkdirs();
                        }

                        FileOutputStream localStream = null;

                        // The file is appended to only when the server's Content-Range mentions
                        // the cached length followed by '-', such as 1024-. Otherwise the server
                        // sent the whole body, so the cache file is rewritten from the start.
                        String reponseContentRange = connection.getHeaderField("Content-Range");
                        if (reponseContentRange != null && reponseContentRange.contains(request.getDownloadCacheFile().length() + "-")) {
                            localStream = new FileOutputStream(request.getDownloadCacheFile(), true);
                        } else {
                            localStream = new FileOutputStream(request.getDownloadCacheFile());
                        }

                        try {
                            do {
                                size = inputStream.read(buffer);
                                if (size > 0) {
                                    localStream.write(buffer, 0, size);
                                }
                            } while (size >= 0 && !request.isCanceled());

                            if (request.isCanceled()) {
                                return;
                            }

                            // The stream is closed before the move so the cache file is complete
                            // on disk. Success passes a null result, because the output is the
                            // file itself.
                            localStream.close();
                            localStream = null;

                            FileUtils.move(request.getDownloadCacheFile(), request.getDownloadFile());

                            notifyListener(request, true, null);
                        } catch (Exception e) {
                            TLog.e(logTag, e);
                            notifyListener(request, false, null);
                        } finally {
                            IOUtils.closeQuietly(localStream);
                            localStream = null;
                        }
                    }
                } catch (Exception e) {
                    // Failures such as a status above 400, a malformed URL or a JSON parse error
                    // reach the listener as (false, null).
                    TLog.e(logTag, e);
                    notifyListener(request, false, null);
                } finally {
                    // This cleanup runs on every exit, including the early returns for
                    // cancellation and redirect.
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(request.hashCode());
                    }

                    pendingRequests.remove(request);
                    try {
                        if (connection != null) {
                            // getInputStream may itself throw on error responses. That is caught
                            // and logged below, and the connection is disconnected there.
                            connection.getInputStream().close();
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        TLog.e(logTag, e);
                        connection.disconnect();
                    }

                    if (redirected) {
                        request(request);
                    }
                }
            }
        });
    }

    /**
     * Nothing is delivered after destroy() or when the listener is null, which is also the case
     * after cancel(). In both branches, a listener that throws is called once more with (false,
     * null), and a cancellation seen at delivery time suppresses the call.
     */
    private void notifyListener(final THttpRequest request, final boolean success, final Object result) {
        if (timeoutHandler != null && request.getListener() != null) {
            if (request.isExecuteOnMainThread()) {
                timeoutHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.isCanceled()) {
                            try {
                                request.getListener().onResult(success, result);
                            } catch (Exception e) {
                                TLog.e(logTag, e);

                                try {
                                    request.getListener().onResult(false, null);
                                } catch (Exception e2) {
                                    TLog.e(logTag, e2);
                                }
                            }
                        }
                    }
                });
            } else if (!request.isCanceled()) {
                try {
                    request.getListener().onResult(success, result);
                } catch (Exception e) {
                    TLog.e(logTag, e);

                    try {
                        request.getListener().onResult(false, null);
                    } catch (Exception e2) {
                        TLog.e(logTag, e2);
                    }
                }
            }
        }
    }

    /**
     * Otherwise only requests whose tag equals the given one are canceled. Canceled requests stay
     * in the list until their worker's finally removes them.
     */
    public void cancelAll(Object tag) {
        for (THttpRequest request : pendingRequests) {
            if (request != null && (tag == null || tag.equals(request.getTag()))) {
                request.cancel();
            }
        }
    }

    /**
     * Fills the template with the OS release (or 1.0 when it is empty), the locale as lowercase
     * language-country, the device model on release builds only, and the build ID. For example, it
     * gives 9; en-us; M1 Build/X1.
     */
    private String buildUserAgent() {
        String template = "Mozilla/5.0 (Linux; Android %s;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/55.0.2883.91 Mobile Safari/537.36";
        Locale locale = Locale.getDefault();
        StringBuffer buffer = new StringBuffer();

        String version = Build.VERSION.RELEASE;
        if (version.length() > 0) {
            buffer.append(version);
        } else {
            buffer.append("1.0");
        }

        buffer.append("; ");

        String language = locale.getLanguage();
        if (language != null) {
            buffer.append(language.toLowerCase());
            String country = locale.getCountry();
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            buffer.append("en");
        }

        // A codename of REL marks a release build, and only then is the model added.
        if ("REL".equals(Build.VERSION.CODENAME)) {
            final String model = Build.MODEL;
            if (model.length() > 0) {
                buffer.append("; ");
                buffer.append(model);
            }
        }

        String id = Build.ID;
        if (id.length() > 0) {
            buffer.append(" Build/");
            buffer.append(id);
        }

        return String.format(template, buffer.toString());
    }

    /**
     * Both are created on the first HTTPS request and then shared by every client instance.
     */
    private static HostnameVerifier hostnameVerifier;
    private static SSLSocketFactory sslSocketFactory;

    // Uses the platform's default hostname and certificate verification.
    private void configureSsl(HttpsURLConnection connection) {
        if (hostnameVerifier == null) {
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        connection.setHostnameVerifier(hostnameVerifier);

        if (sslSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // With null key and trust managers, the context uses the default ones.
                context.init(null, null, new SecureRandom());

                sslSocketFactory = context.getSocketFactory();
            } catch (Exception e) {
                TLog.e(logTag, e);
            }
        }

        connection.setSSLSocketFactory(sslSocketFactory);
    }
}
