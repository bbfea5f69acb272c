/*
 * Runs HTTP requests over HttpURLConnection, either on the caller's thread or on background
 * threads, and hands each outcome to a listener. A request is built as an HttpRequest, wrapped
 * with its listener in an HttpTransaction and placed on a queue served by five worker threads, or
 * posted to one handler thread that runs requests in turn. Both routes meet in the private
 * executeRequest, which calls the public executeRequest to send the request and store the response
 * on the same HttpRequest, then reports success or an IOException. RetryingRequest sits between a
 * caller and its listener and resends failed requests after growing delays on the handler thread.
 */
package com.syvatro.mypermissions.managers;

import android.os.Handler;
import android.os.HandlerThread;

import com.syvatro.core.BL_Manager;
import com.syvatro.core.BaseManager;
import com.syvatro.core.consts.LoggingLevel;
import com.syvatro.core.utils.Queue;
import com.syvatro.mypermissions.managers.httpManager.HttpHeader;
import com.syvatro.mypermissions.managers.httpManager.HttpParameter;
import com.syvatro.mypermissions.managers.serverApi.BaseServerResponseListener;
import com.syvatro.mypermissions.utils.Tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public final class HttpManager extends BaseManager {
    /**
     * Carries one request's settings and, once it has run, its response code and bytes; the
     * listener reads the result back from this same object.
     */
    public static final class HttpRequest {
        public static final String Get = "GET";
        public static final String Post = "POST";

        private String url;
        private byte[] body;
        private String method = Get;
        private int responseCode;
        private byte[] responseByteArray;
        private HashMap<String, String> headers;
        private HashMap<String, String> parameters;
        /**
         * Passed to setInstanceFollowRedirects, so redirects are followed only when it is true; it
         * starts false.
         */
        private boolean autoRedirect;
        private Vector<HttpHeader> extraHeaders = new Vector<>();
        private Vector<HttpParameter> extraParameters = new Vector<>();
        /**
         * Connect timeout in milliseconds; the read timeout is fixed separately in executeRequest.
         */
        private int timeout = 15000;

        public final void addHeader(HttpHeader header) {
            extraHeaders.add(header);
        }

        public final void removeHeader(HttpHeader header) {
            extraHeaders.remove(header);
        }

        public final void addParameter(HttpParameter parameter) {
            extraParameters.add(parameter);
        }

        public final void removeParameter(HttpParameter parameter) {
            extraParameters.remove(parameter);
        }

        public final void setUrl(String url) {
            this.url = url;
        }

        public final void setMethod(String method) {
            this.method = method;
        }

        /**
         * Converts with the platform default charset; a non-null body also turns on output, and
         * the body is written after connecting.
         */
        public void setBody(String body) {
            this.body = body.getBytes();
        }

        public final int getResponseCode() {
            return responseCode;
        }

        /**
         * Wraps the stored bytes, so a response, or a cached one, must have been stored first.
         */
        public final InputStream getResponseStream() {
            return new ByteArrayInputStream(responseByteArray);
        }

        public final String getResponseStreamAsString() {
            return new String(responseByteArray);
        }

        public final byte[] getResponseStreamAsByteArray() {
            return responseByteArray;
        }

        public final String getUrl() {
            return url;
        }

        public final void setConnectTimeout(int connectedTimeout) {
            this.timeout = connectedTimeout;
        }

        public final int getConnectedTimeout() {
            return this.timeout;
        }

        public final String getBodyAsString() {
            return new String(body);
        }

        /**
         * Lists the headers added with addHeader first, then any entries of the headers map, in a
         * new array that is separate from the live vector.
         */
        public HttpHeader[] getExtraHeaders() {
            Vector<HttpHeader> vector = new Vector<>();
            vector.addAll(extraHeaders);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    vector.add(new HttpHeader(key, headers.get(key)));
                }
            }
            return vector.toArray(new HttpHeader[vector.size()]);
        }

        /**
         * Same merge as getExtraHeaders; executeRequest URL-encodes the names and values as it
         * joins them.
         */
        public HttpParameter[] getParameters() {
            Vector<HttpParameter> vector = new Vector<>();

            vector.addAll(extraParameters);

            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    vector.add(new HttpParameter(key, parameters.get(key)));
                }
            }

            return vector.toArray(new HttpParameter[vector.size()]);
        }

        public boolean hasBody() {
            return body != null;
        }

    }

    /**
     * Receives the outcome of a queued request; in the private executeRequest, a throw from
     * onRequestCompleted becomes a call to onOperationFailed for the same request.
     */
    public interface HttpResponseListener {
        void onRequestCompleted(HttpRequest request) throws Exception;

        void onOperationFailed(HttpRequest request, Exception exception);
    }

    private class HttpTransaction {
        HttpRequest request;
        HttpResponseListener responseListener;

        public HttpTransaction(HttpRequest request, HttpResponseListener responseListener) {
            this.request = request;
            this.responseListener = responseListener;
        }
    }

    /**
     * Worker body shared by the five threads started in init; each transaction it takes is run
     * through the private executeRequest.
     */
    private class HttpQueue extends Queue<HttpTransaction> {

        @Override
        protected void onExecutionError(HttpTransaction action, Exception e) {
            // Reached when running a transaction throws; the listener still gets an IOException,
            // with the original exception as its cause.
            action.responseListener.onOperationFailed(action.request, new IOException(e));
        }

        @Override
        protected void executeAction(HttpTransaction action) {
            executeRequest(action.request, action.responseListener);
        }

    }

    private static final LoggingLevel level = LoggingLevel.Full;
    private static final int ThreadCount = 5;
    private Handler asyncHandler;
    private HttpQueue httpQueue;

    @Override
    protected void init() {
        // One queue instance is handed to all five threads, so they all take work from the same
        // pool of transactions.
        this.httpQueue = new HttpQueue();
        for (int i = 0; i < ThreadCount; ++i)
            new Thread(httpQueue, "Http Thread Pool #" + i).start();
        // This is a single looper thread, so requests posted to asyncHandler run one at a time in
        // posting order; retry delays are also timed on it.
        HandlerThread handlerThread = new HandlerThread("Network Action Thread");
        handlerThread.start();

        asyncHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Gives a BaseServerResponseListener the handler for its retries before running, and calls its
     * onRequestEnded in the finally block whether the request succeeded or not.
     */
    private void executeRequest(HttpRequest request, HttpResponseListener responseListener) {

        try {
            if (responseListener instanceof BaseServerResponseListener) {
                ((BaseServerResponseListener) responseListener).setRetryHandler(asyncHandler);
            }
            executeRequest(request);
            responseListener.onRequestCompleted(request);
        } catch (Exception e) {
            IOException exception;
            // Any non-IO failure, including one thrown by the listener's onRequestCompleted, is
            // wrapped in an IOException with the original as cause and reported through
            // sendException, so onOperationFailed always receives an IOException.
            if (!(e instanceof IOException)) {
                exception = new IOException("SERIOUS ERROR IN API: ");
                exception.initCause(e);
                String message = "SERIOUS ERROR IN API: " + request.getUrl();
                sendException(message, e, false);
            } else {
                exception = (IOException) e;
            }

            responseListener.onOperationFailed(request, exception);
        } finally {
            if (responseListener instanceof BaseServerResponseListener) {
                ((BaseServerResponseListener) responseListener).onRequestEnded();
            }
        }
    }

    /**
     * Sends the request on the calling thread and stores the status code and body on it; it does
     * nothing and returns quietly when blManager's environment is null. I/O failures are logged
     * and rethrown after the streams are closed and the connection is dropped.
     */
    public final void executeRequest(HttpRequest request) throws IOException {
        BL_Manager blManager = application.getBL_Manager();

        if (blManager.getEnvironment() != null) {

            HttpURLConnection connection = null;
            OutputStream outputStream = null;
            InputStream outputReader = null;

            try {
                String urlText = request.url;

                // A URL that does not start with http, in any case, is treated as relative. It is
                // joined to the environment's base URL with exactly one slash, so "users" and
                // "/users" both become base + "/users", and the app's standard parameters are
                // appended; absolute URLs get none of them.
                if (!request.url.toLowerCase(Locale.US).startsWith("http")) {
                    urlText = blManager.getEnvironment().getBaseUrl() + (request.url.startsWith("/") ? "" : "/") + request.url;
                    request.addParameter(new HttpParameter("v", application.getVersionCode() + ""));
                    request.addParameter(new HttpParameter("locale", Locale.getDefault().toString()));
                    request.addParameter(new HttpParameter("lang", application.getResources().getConfiguration().locale.getLanguage()));
                    // The automated flag is added only when true, so it never appears as false.
                    if (application.isAutomated())
                        request.addParameter(new HttpParameter("automated", application.isAutomated() + ""));

                    request.addParameter(new HttpParameter("udid", getManager(MyPreferencesManager.class).getInstallationId()));
                    request.addParameter(new HttpParameter("platform", "android"));
                }

                HttpParameter[] parameters = request.getParameters();
                String data = "";
                // Parameters always go into the query string, even for POST. The separator is &
                // when the URL already has a query, so "a?x=1" with p=1 and q=2 becomes
                // "a?x=1&p=1&q=2".
                if (parameters.length > 0)
                    data += urlText.contains("?") ? "&" : "?";

                for (int i = 0; i < parameters.length; ++i) {
                    HttpParameter parameter = parameters[i];
                    // String.valueOf turns a null name or value into the text null rather than
                    // failing.
                    data += URLEncoder.encode(String.valueOf(parameter.name), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(parameter.value), "UTF-8");
                    if (i < parameters.length - 1)
                        data += "&";
                }

                urlText += data;

                URL url = new URL(urlText);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(request.method);
                connection.setInstanceFollowRedirects(request.autoRedirect);
                connection.setConnectTimeout(request.getConnectedTimeout());
                // The read timeout is fixed at 20 s, unlike the per-request connect timeout.
                connection.setReadTimeout(20 * 1000); // 20 seconds
                connection.setDoOutput(request.body != null);

                logVerbose("+----------- HTTP REQUEST -----------+");

                if (level == LoggingLevel.Full) {
                    logVerbose("+---- URL: " + url);
                    logVerbose("+---- Method: " + request.method);
                    logVerbose("+---- Connection-Timeout: " + request.timeout);
                    logVerbose("+---- Has output: " + (request.body != null));

                    if (request.body != null)
                        logVerbose("+---- Body: " + new String(request.body));
                }

                if (level == LoggingLevel.Brief)
                    logVerbose("+---- Http: " + request.url + ", Params=" + data + ", Body: " + (request.body != null ? new String(request.body) : "null"));

                // Asks for gzip explicitly; below, the response is unwrapped by hand when the
                // server reports gzip encoding.
                request.addHeader(new HttpHeader("accept-encoding", "gzip"));

                HttpHeader[] headers = request.getExtraHeaders();
                if (headers != null) {
                    if (level == LoggingLevel.Full)
                        logVerbose("+---- Headers: ");
                    for (HttpHeader header : headers) {
                        if (level == LoggingLevel.Full)
                            logVerbose("+-------  " + header.name + ": " + header.value);
                        // Headers with a null value are logged but not sent.
                        if (header.value != null)
                            connection.addRequestProperty(header.name, header.value);
                    }
                }

                connection.connect();

                // The body is written after connect and before the status code is read, since
                // getResponseCode completes the exchange.
                if (request.body != null) {
                    outputStream = connection.getOutputStream();
                    Tools.copyStreamFully(new ByteArrayInputStream(request.body), outputStream);
                    outputStream.flush();
                }

                // For error statuses of 400 and above, HttpURLConnection's getInputStream throws,
                // so the code is stored but the response bytes keep whatever they held before.
                request.responseCode = connection.getResponseCode();

                final String contentLengthField = "content-encoding";
                String contentLength = connection.getHeaderField(contentLengthField);

                outputReader = connection.getInputStream();

                // Only an exact, case-sensitive "gzip" value triggers decompression.
                if (contentLength != null && contentLength.equals("gzip"))
                    outputReader = new GZIPInputStream(outputReader);

                request.responseByteArray = Tools.readFullyAsByteArray(outputReader);

                logVerbose("+---- Response Code: " + request.responseCode);

                logVerbose("+---- Response Length: " + request.responseByteArray.length);
                // Logging the full body must not fail the request, so any error here is swallowed.
                try {
                    if (level == LoggingLevel.Full)
                        logVerbose("+---- Response: " + new String(request.responseByteArray));
                } catch (Exception ignored) {
                }
            } catch (IOException e) {
                logVerbose("+---- Error: " + e);
                throw e;
            } finally {
                logVerbose("+------------------------------------+");

                // Closing happens in finally, so a failed request still releases its streams and
                // connection; a failure to close would itself throw IOException.
                if (outputStream != null)
                    outputStream.close();
                if (outputReader != null)
                    outputReader.close();

                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Builds a request without sending it; a null data leaves the body unset, so no output stream
     * is opened.
     */
    public HttpRequest composeRequest(String method, String url, String data) {
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setUrl(url);
        if (data != null)
            request.setBody(data);
        return request;
    }

    /**
     * The cached response, if any, is the request's response until the request runs.
     */
    public HttpRequest composeRequest(String method, String url, String data, String cachedResponse) {
        HttpRequest request = composeRequest(method, url, data);
        if (cachedResponse != null)
            request.responseByteArray = cachedResponse.getBytes();
        return request;
    }

    /**
     * Posts the request to the single handler thread, so it runs after any earlier posts and never
     * at the same time as another request on this route.
     */
    public final void addRequestToSyncQueue(final HttpRequest request, final HttpResponseListener listener) {
        asyncHandler.post(new Runnable() {
            public void run() {
                executeRequest(request, listener);
            }
        });
    }

    public void addRequestToSyncQueue(String method, String path, String data, final HttpResponseListener httpResponseListener) {
        final HttpRequest request = composeRequest(method, path, data);
        addRequestToSyncQueue(request, httpResponseListener);
    }

    public void executeRequestAsyncHighPriority(String method, String path, String data, final HttpResponseListener httpResponseListener) {
        final HttpRequest request = composeRequest(method, path, data);
        httpQueue.addFirst(new HttpTransaction(request, httpResponseListener));
    }

    public void executeRequestAsync(String method, String path, String data, final HttpResponseListener httpResponseListener) {
        final HttpRequest request = composeRequest(method, path, data);
        httpQueue.addItem(new HttpTransaction(request, httpResponseListener));
    }

    public final void executeRequestAsync(HttpRequest request, HttpResponseListener listener) {
        httpQueue.addItem(new HttpTransaction(request, listener));
    }

    public final void executeRequestAsyncHighPriority(HttpRequest request, HttpResponseListener listener) {
        httpQueue.addFirst(new HttpTransaction(request, listener));
    }

    public void executeRequestAsyncWithRetry(String method, String path, String data, final HttpResponseListener httpResponseListener) {
        new RetryingRequest(method, path, data, httpResponseListener, false).send();
    }

    public void addRequestToSyncQueueWithRetry(String method, String path, String data, final HttpResponseListener httpResponseListener) {
        new RetryingRequest(method, path, data, httpResponseListener, true).send();
    }

    /**
     * Sends a freshly composed request again after a failure, waiting twice as long each time, up
     * to MaxRetries times; only the last failure reaches the listener.
     */
    private final class RetryingRequest implements HttpResponseListener, Runnable {
        private static final int MaxRetries = 3;
        private final String method;
        private final String path;
        private final String data;
        private final HttpResponseListener listener;
        private final boolean syncQueue;
        private int retries;
        /**
         * Doubled after each retry is scheduled, giving waits of 1, 2 and 4 seconds before retries
         * 1 to 3; a fourth failure goes to the listener.
         */
        private long delay = 1000;
        private boolean completed;

        RetryingRequest(String method, String path, String data, HttpResponseListener listener, boolean syncQueue) {
            this.method = method;
            this.path = path;
            this.data = data;
            this.listener = listener;
            this.syncQueue = syncQueue;
        }

        /**
         * A new request is composed each time because executeRequest appends the standard
         * parameters to the request it sends, and reusing one would repeat them in the query. Each
         * retry keeps the route the caller chose.
         */
        void send() {
            if (syncQueue)
                addRequestToSyncQueue(composeRequest(method, path, data), this);
            else
                httpQueue.addItem(new HttpTransaction(composeRequest(method, path, data), this));
        }

        @Override
        public void run() {
            // Runs on the handler thread after the delay and simply resends.
            send();
        }

        @Override
        public void onRequestCompleted(HttpRequest request) throws Exception {
            // Set before calling the listener. If the listener throws, the private executeRequest
            // reports that as a failure, and this flag sends the failure straight to the listener
            // instead of resending a request that already succeeded.
            completed = true;
            listener.onRequestCompleted(request);
        }

        @Override
        public void onOperationFailed(HttpRequest request, Exception exception) {
            if (!completed && retries < MaxRetries) {
                retries++;
                asyncHandler.postDelayed(this, delay);
                delay *= 2;
            } else {
                listener.onOperationFailed(request, exception);
            }
        }
    }
}
