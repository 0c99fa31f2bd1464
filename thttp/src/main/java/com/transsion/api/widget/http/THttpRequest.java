/*
 * Describes one HTTP call: its URL, headers, form params or raw body, listener, overall timeout,
 * tag, logging and callback-thread flags, and an optional download target. Instances come from
 * Builder.build(), which copies the builder's fields; the maps are shared by reference rather than
 * copied. THttpClient reads everything through the getters, rewrites url on a redirect, and polls
 * the cancel flag while a transfer runs.
 */
package com.transsion.api.widget.http;

import android.net.Uri;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public class THttpRequest {

    /**
     * Protected so that THttpClient, in the same package, can replace it with a redirect's
     * Location header.
     */
    protected String url = null;

    private Map<String, String> headers    = null;
    private Map<String, String> postParams = null;

    private String       postString = null;
    private HttpListener listener   = null;

    /**
     * Overall timeout in seconds. Zero or less means the client's 15-second default.
     */
    private int     overtime;
    private Object  tag;
    /**
     * build() always overwrites this with the builder's value, and the builder's value defaults to
     * false.
     */
    private boolean loggable       = true;
    /**
     * Volatile: it is written by cancel() from other threads and polled by the worker's read loop.
     */
    private volatile boolean canceled       = false;

    private File downloadFile = null;

    private boolean executeOnMainThread = true;

    protected THttpRequest() {

    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getPostParams() {
        return postParams;
    }

    public String getPostString() {
        return postString;
    }

    public HttpListener getListener() {
        return listener;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isLoggable() {
        return loggable;
    }

    public boolean isExecuteOnMainThread() {
        return executeOnMainThread;
    }

    /**
     * Reports failure to the listener on the calling thread and then drops it. A second cancel
     * finds no listener, and neither does the worker's later notifyListener.
     */
    public void cancel() {
        this.canceled = true;

        if (listener != null) {
            listener.onResult(false, null);
            listener = null;
        }
    }

    public int getOvertime() {
        return overtime;
    }

    public File getDownloadFile() {
        return downloadFile;
    }

    /**
     * A new File is built on each call, so /d/a.zip becomes /d/.a.zip. This hidden sibling holds
     * partial data until the client moves it onto downloadFile.
     */
    public File getDownloadCacheFile() {
        if (downloadFile == null) {
            return null;
        }

        return new File(downloadFile.getParentFile(), "." + downloadFile.getName());
    }

    public static class Builder {

        private String url        = null;

        private Map<String, String> headers    = null;
        private Map<String, String> postParams = null;

        private String       postString = null;
        private HttpListener listener   = null;

        private int     overtime;
        private Object  tag;
        private boolean loggable;

        private File downloadFile = null;

        private boolean executeOnMainThread = true;

        public Builder() {

        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Appends each param encoded with Uri.encode, using '?' for the first one when the URL has
         * none and '&' after that. For example, s with {k=a b} becomes s?k=a%20b. A null URL or
         * map stores the URL unchanged.
         */
        public Builder setUrl(String url, Map<String, String> params) {
            if (url != null && params != null) {
                for (String key : params.keySet()) {
                    if (url.contains("?")) {
                        url += "&" + Uri.encode(key) + "=" + Uri.encode(params.get(key));
                    } else {
                        url += "?" + Uri.encode(key) + "=" + Uri.encode(params.get(key));
                    }
                }
            }

            this.url = url;
            return this;
        }

        public Builder setHeader(Map<String, String> header) {
            this.headers = header;
            return this;
        }

        public Builder setPostParams(Map<String, String> postParams) {
            this.postParams = postParams;
            return this;
        }

        public Builder setPostString(String postString) {
            this.postString = postString;
            return this;
        }

        public Builder setListener(HttpListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOvertime(int overtime) {
            this.overtime = overtime;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLoggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setExecuteOnMainThread(boolean executeOnMainThread) {
            this.executeOnMainThread = executeOnMainThread;
            return this;
        }

        public Builder setDownloadFile(File downloadFile) {
            this.downloadFile = downloadFile;
            return this;
        }

        public THttpRequest build() {
            THttpRequest request = new THttpRequest();

            request.url = this.url;
            request.headers = this.headers;
            request.postParams = this.postParams;
            request.postString = this.postString;
            request.listener = this.listener;
            request.tag = this.tag;
            request.overtime = this.overtime;
            request.loggable = this.loggable;
            request.downloadFile = this.downloadFile;
            request.executeOnMainThread = this.executeOnMainThread;

            return request;
        }
    }

    public abstract static class HttpListener<T> {

        public abstract void onResult(boolean success, T result);

        /**
         * Reads T from the subclass's generic superclass. The listener must therefore be a
         * subclass that fixes T to a class, such as an anonymous HttpListener<String>.
         */
        protected Class getResultType() {
            Type genericType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            return (Class) genericType;
        }
    }
}
