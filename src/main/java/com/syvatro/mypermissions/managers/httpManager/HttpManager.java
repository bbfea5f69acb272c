/*
 * Sends HTTP requests through HttpURLConnection, either blocking on the caller's thread or queued
 * for the worker threads that init creates. executeRequestAsync wraps a request and its listener
 * in a transaction. The queue's executeAction then either answers from the listener's mock
 * response or calls processRequest, which runs executeRequestImpl and maps the status code and
 * body to the listener's success or error callback. executeRequestImpl builds the final URL via
 * composeURL from the environment base URL, preference-driven substitutions and query parameters.
 * It then writes the body, stores the gzip-aware response and error bytes on the request, and
 * re-runs itself on a followed 307. The DebugLogs level decides how much of each exchange is
 * logged.
 */
package com.syvatro.mypermissions.managers.httpManager;

import android.os.Build;
import android.os.HandlerThread;

import com.google.gson.JsonSyntaxException;
import com.syvatro.core.consts.Environments;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.AndroidLogger;
import com.syvatro.core.utils.Queue;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.utils.TempLogger.TempLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * this class is responsible to initiate,execute and process both sync and async http requests<br>
 */
public final class HttpManager extends BaseManager {
    /**
     * Passed to createThreads in init as the worker count for the async queue.
     */
    private static final int ThreadCount = 5;
    /**
     * Byte threshold, 50 * 1024 = 51200, above which DebugLogs prints only a notice instead of a
     * request or response body.
     */
    public static final long MaxSizeToPrint = 50 * 1024;

    /**
     * Async transactions are added here and executed by the threads that init creates on it.
     */
    private HttpQueue httpAsyncedQueue = new HttpQueue();
    /**
     * Level used for every exchange; All prints basic data, headers, body size and full bodies up
     * to MaxSizeToPrint.
     */
    private DebugLogs debugLogLevel = DebugLogs.All;

    /**
     * Used by the one-argument executeRequestAsync: the response is parsed by Gson into a generic
     * Object and then dropped.
     */
    private final HttpResponseListener<Object> ignoreListener = new HttpResponseListener<Object>(Object.class) {
        @Override
        public void onRequestCompleted(Object response) {
            //do nothing...
        }
    };


    private HttpManager() {
        super();
    }

    @Override
    protected void init() {
        new HandlerThread("Network Action Thread").start();
        // Creates the worker threads that drain httpAsyncedQueue; queued transactions are executed
        // by these.
        httpAsyncedQueue.createThreads("Http Thread Pool", ThreadCount);
    }

    /**
     * executes a http request.<br>
     * its advised to run this function in a background thread
     *
     * @param request  - the request to execute - including url,method and body data
     * @param listener - the object to which the response need to be sent to
     */
    private <ResponseType> void processRequest(HttpRequest request, HttpResponseListener<ResponseType> listener) {
        // Any Throwable from the exchange stores the exception on the request and goes to onError,
        // and no parsing is attempted.
        try {
            executeRequestImpl(request);
        } catch (Throwable e) {
            logError("Error executing request", e);

            request.setException(e);
            // ConnectException is only logged and handed to the listener, while every other
            // failure is also reported through sendException with the request name, URL and final
            // URL.
            if (!(e instanceof ConnectException)) {
                sendException("Request failed(" + request.getName() + "): " + request.getUrl() + " finalUrl: " + request.finalUrl, e, false);
            }
            listener.onError(request);
            return;
        }

        //if succeeded... process the response
        if (request.responseCode < 200 || request.responseCode > 299) {
            // Any status outside 200..299, such as 404 or an unfollowed 307, reaches onError
            // without the success body being read.
            listener.onError(request);
        } else {
            // The body is read once as a string and reused for either the raw String path or Gson
            // parsing.
            final String cachedResponse = request.getResponseStreamAsString();
            ResponseType responseObj = null;
            // Identity check on the Class: only a listener declared exactly for String skips JSON
            // parsing.
            if (listener.responseType == String.class) {
                responseObj = (ResponseType) cachedResponse;
            } else {
                try {
                    // Gson maps the JSON to the listener's declared type; malformed JSON turns
                    // into onError instead of a completion.
                    responseObj = getGson().fromJson(cachedResponse, listener.responseType);
                } catch (JsonSyntaxException e) {
                    logError("Error parsing object of type: " + listener.responseType.getSimpleName(), e);
                    listener.onError(request);
                    return;
                }
            }
            try {
                // Exceptions thrown by the listener's own completion code are caught and turned
                // into onError, so one listener can see onRequestCompleted followed by onError.
                listener.onRequestCompleted(responseObj);
            } catch (Throwable e) {
                final String str = "Error processing response";
                logError(str, e);
                listener.onError(request);
                return;
            }
        }
    }

    /**
     * executes a http request on the same thread in a blocking way.
     *
     * @param request - the request to execute - including url,method and body data
     */
    public final void executeRequestSync(HttpRequest request) throws IOException {
        // Runs on the caller's thread and throws IOException directly. Results are left on the
        // request (responseCode, response and error bytes, headers) rather than delivered to a
        // listener.
        executeRequestImpl(request);
    }

    /**
     * Performs one exchange and records its outcome on the request object. When autoRedirect is
     * set, a 307 with a Location header restarts the whole exchange on the new URL.
     */
    private void executeRequestImpl(HttpRequest request) throws IOException {
        logInfo("sending request to:" + request.url);
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream responseStream = null;
        InputStream errorStream = null;

        try {
            //prepare input stream(body input stream or byte arr converted to input stream)
            InputStream input = null;
            {
                // A string body takes priority over bodyAsInputStream when both are set, and it is
                // encoded with the platform default charset.
                if (request.body != null)
                    input = new ByteArrayInputStream(request.body.getBytes());
                else if (request.bodyAsInputStream != null)
                    input = request.bodyAsInputStream;
            }

            // startTime is taken before the connection is prepared, so timeTook includes URL
            // composition and connect time; a redirect re-run resets it.
            request.startTime = System.currentTimeMillis();
            //prepare the connection (the connect() method is called later)
            connection = prepareConnection(request);
            connection.setUseCaches(false);


            if (input != null) {
                logInfo("+---- setFixedLengthStreamingMode: " + input.available());
                // Fixed-length streaming must be set before connect() below. available() is used
                // as the length, which for the ByteArrayInputStream built from body equals its
                // full byte count; for example, body "abc" gives 3.
                connection.setFixedLengthStreamingMode(input.available());
            }
            connection.connect();
            //write data (if there is any)
            if (input != null) {
                debugLogLevel.printRequestBody(this, request);
                output = connection.getOutputStream();
                // Copies the body in 1024-byte chunks; request.uploaded accumulates every byte
                // written across the whole upload.
                byte[] bufffer = new byte[1024];
                int count = 0;
                long sum = 0;
                //write to output stream
                while ((count = input.read(bufffer)) != -1) {
                    output.write(bufffer, 0, count);
                    sum += count;
                    request.uploaded += count;
                    //flush the output stream when we reach 1MB
                    if (sum >= (1024 * 1024)) {
                        // Every 1 MiB (1048576 bytes) since the last flush, the counter resets,
                        // the stream is flushed and a GC is requested; for example, a 2.5 MiB body
                        // triggers two such flushes before the final one.
                        sum = 0;
                        output.flush();
                        System.gc();
                    }
                }
                // The final flush pushes out the remainder left under 1 MiB.
                output.flush();
            }

            //READ RESPONSE
            //read the status code...
            request.responseCode = connection.getResponseCode();

            // Read once and applied to both the success and error streams; only the exact
            // lowercase value gzip triggers decompression.
            String contentEncoding = connection.getHeaderField("content-encoding");

            //check the status code's family
            if (request.responseCode < 200 || request.responseCode >= 300) {
                //if we have a redirect status code... and autoRedirect allows it... redirect
                if (request.autoRedirect && request.responseCode == 307) {
                    // Only a 307 is re-run manually here; a 307 without a Location header, like
                    // any other non-2xx code, falls through with no success body read.
                    String newLocation = connection.getHeaderField("Location");
                    if (newLocation != null) {
                        request.setUrl(newLocation);
                        // The same request object is reused, so the new Location replaces its url
                        // and composeURL runs again. This frame's finally still closes and
                        // disconnects the first connection after the nested call returns.
                        executeRequestImpl(request);
                        return;
                    }
                }
            } else {
                //read the response stream
                responseStream = connection.getInputStream();
                // The success body is wrapped in a gzip decoder only for gzip encoding; otherwise
                // the bytes are stored as received.
                if (responseStream != null) {
                    //if the response is gzip parse the stream
                    if (contentEncoding != null) {
                        if (contentEncoding.equals("gzip")) {
                            //wrap the stream with a gzip decoder
                            responseStream = new GZIPInputStream(responseStream);
                        }
                    }
                }
                //READ response
                request.responseByteArray = Tools.readFullyAsByteArray(responseStream);
            }

            //read the error stream (if there is one)
            errorStream = connection.getErrorStream();
            // HttpURLConnection returns an error stream only when the server sent an error body,
            // so this block is normally skipped for successful responses.
            if (errorStream != null) {
                //if the response is gzip parse the stream
                if (contentEncoding != null) {
                    if (contentEncoding.equals("gzip")) {
                        //wrap the stream with a gzip decoder
                        errorStream = new GZIPInputStream(errorStream);
                    }
                }

                request.errorResponseByteArray = Tools.readFullyAsByteArray(errorStream);
            }
            //get response headers
            request.setResponseHeaders(connection.getHeaderFields());

            //populate the response object
            request.timeTook = (int) (System.currentTimeMillis() - request.startTime);
            // Response logging happens only after the exchange completes; on IOException the catch
            // logs just the URL and the error.
            debugLogLevel.printResponse(this, request);

        } catch (IOException e) {
            // Logs to both TempLogger and the manager log, then rethrows the same exception so
            // processRequest or the sync caller sees it.
            TempLogger.l("http request failed:" + request.url);
            TempLogger.l(e);
            logInfo("sending request to: " + request.url);
            logInfo("+---- Error: " + e);

            throw e;
        } finally {
            logInfo("+-------------------------------------------------------------------------+");
            // Each close is guarded on its own, so a failing close does not prevent the others or
            // the disconnect.
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
            }
            try {
                if (responseStream != null)
                    responseStream.close();
            } catch (IOException e) {
            }
            try {
                if (errorStream != null)
                    errorStream.close();
            } catch (IOException e) {
            }

            // Disconnect runs on success and failure alike; after a redirect it releases the
            // original connection.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Opens the connection but does not connect it. It sets the method, the redirect flag and the
     * request's connect timeout, and enables output only when a string or stream body exists.
     */
    private HttpURLConnection prepareConnection(HttpRequest request) throws IOException {
        //set url, host, port, params

        URL url = composeURL(request);
        logInfo("Final URL: " + url.toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.method);
        connection.setInstanceFollowRedirects(request.autoRedirect);
        connection.setConnectTimeout(request.getConnectedTimeout());
        // The read timeout is fixed at 20000 ms regardless of the request's own timeout.
        connection.setReadTimeout(20000);

        connection.setDoOutput(request.body != null || request.bodyAsInputStream != null);
        // On API levels above 13 the request asks the server to close the connection after this
        // response.
        if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
            connection.setRequestProperty("Connection", "close");
        }
        //set headers
        request.addHeader(new HttpHeader("accept-encoding", "gzip"));
        HttpHeader[] headers = request.getExtraHeaders();
        for (HttpHeader header : headers) {
            // Headers with a null value are skipped rather than sent.
            if (header.value == null)
                continue;
            connection.addRequestProperty(header.name, header.value);
        }

        logInfo("+---------------------------- HTTP REQUEST ----------------------------+");
        debugLogLevel.printRequest(this, request);

        // The connection is kept on the request as well as returned to the caller.
        request.connection = connection;
        return connection;
    }

        /**
         * Literal, non-regex replacement of every occurrence of urlFrom with urlTo; an empty
         * urlFrom leaves the URL unchanged. For example, from ab to cd turns xaby into xcdy.
         */
        private String debugReplaceInURL(String urlPath,String urlFrom,String urlTo){
        logInfo("debugReplaceInURL request urlPath: "+urlPath+" urlFrom: "+urlFrom+ " urlTo: "+urlTo);
        


        if(!urlFrom.isEmpty()){
            urlPath = urlPath.replace(urlFrom,urlTo);
        }

        logInfo("debugReplaceInURL result: "+urlPath);

        return urlPath;
    }

    /**
     * Reroutes from four preference strings and returns the possibly changed URL. With both
     * from-values empty, nothing matches.
     */
    private String debugPortRouting(String urlPath,HttpRequest request){
        logInfo("debugPortRouting request urlPath: "+urlPath+ " request port: "+request.port);
        V4_PreferencesManager prefManager = getManager(V4_PreferencesManager.class);

        String urlFrom = prefManager.debugUrlRouteFrom.get();
        String urlTo = prefManager.debugUrlRouteTo.get();
        String portFrom = prefManager.debugPortRouteFrom.get();
        String portTo = prefManager.debugPortRouteTo.get();

        logInfo("debugPortRouting urlFrom: "+urlFrom+" urlTo: "+urlTo+ " portFrom: "+portFrom+" portTo: "+portTo);


        // A URL-only rule matches by prefix, a port-only rule by exact port string, and a combined
        // rule needs both. For example, urlFrom set, portFrom empty and a URL starting with
        // urlFrom is a match.
        boolean match = !(urlFrom.isEmpty() && portFrom.isEmpty()) && ( // no prefs state never matches
                (!urlFrom.isEmpty() && portFrom.isEmpty() && urlPath.startsWith(urlFrom)) || // url router case
                (!urlFrom.isEmpty() && !portFrom.isEmpty() && urlPath.startsWith(urlFrom) && portFrom.equals(request.port)) || // url and port routing case
                (urlFrom.isEmpty() && !portFrom.isEmpty() && portFrom.equals(request.port))); // port routing case

        logInfo("debugPortRouting match = "+match);

        if(match) {
            if (!urlTo.isEmpty()) {
                // On a match the whole URL is replaced by urlTo, not only the matched prefix, so
                // any path after that prefix is not kept.
                urlPath = urlTo;
            }
            if (!portTo.isEmpty()) {
                // The new port is written onto the request itself, so the change outlives this
                // call.
                request.port = portTo;
            }
            logInfo("debugPortRouting after match: request urlPath: "+urlPath+ " request port: "+request.port);

        }

        return urlPath;
    }

    /**
     * Builds and stores finalUrl in stages. A relative URL gets the environment base URL and
     * optional port, then three substitution pairs run, then query parameters are appended.
     */
    private URL composeURL(HttpRequest request) throws MalformedURLException {
        V4_PreferencesManager prefs = getManager(V4_PreferencesManager.class);
        Environments env = prefs.currentEnvironment.get();
        if (env == null) // none chosen: the signing certificate's own environment
            env = (Environments) MiniCyBuilder.getInstance().getCertificate().getEnvironment();
        String fullUrl = request.url;

        boolean isRelative = false;
        try {
            // The lowercase form is checked, so both http and https URLs count as absolute;
            // anything else is treated as relative to the environment.
            isRelative = !request.url.toLowerCase(Locale.US).startsWith("http");

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isRelative) {
            String host = env.getBaseUrl();
            if (request.port != null) {
                host += ":" + request.port;
            }
            // A slash is inserted only when the relative url lacks one; for example, base B, port
            // 8080 and url v1/x give B:8080/v1/x.
            fullUrl = host + (request.url.startsWith("/") ? "" : "/") + request.url;


            if (BaseApplicationHelper.getInstance().isAutomated()) {
                // Added only to relative URLs and only when automation is on, so the parameter
                // value is always the string true.
                request.addParameter(new HttpParameter("automated", "" + BaseApplicationHelper.getInstance().isAutomated()));
            }
        }

        // The three pairs apply in sequence, so a later pair sees the output of an earlier one;
        // they run on absolute and relative URLs alike.
        fullUrl = debugReplaceInURL(fullUrl, prefs.debugUrlSubstituteFrom1.get(), prefs.debugUrlSubstituteTo1.get());
        fullUrl = debugReplaceInURL(fullUrl, prefs.debugUrlSubstituteFrom2.get(), prefs.debugUrlSubstituteTo2.get());
        fullUrl = debugReplaceInURL(fullUrl, prefs.debugUrlSubstituteFrom3.get(), prefs.debugUrlSubstituteTo3.get());

        //add parameters
        HttpParameter[] params = request.getParameters();
        String paramStr = "";
        // Uses & when the URL already has a query and ? otherwise; for example, params a=1 and b=2
        // on x give x?a=1&b=2. Names and values are concatenated as given.
        if (params.length > 0)
            paramStr += fullUrl.contains("?") ? "&" : "?";
        for (int i = 0; i < params.length; i++) {
            HttpParameter param = params[i];
            paramStr += param.name + "=" + param.value;
            if (i < params.length - 1) {
                paramStr += "&";
            }
        }
        fullUrl += paramStr;

        // finalUrl is set only if the URL parses; a malformed result throws MalformedURLException
        // before any connection exists.
        return request.finalUrl = new URL(fullUrl);
    }

    /**
     * this function create a http request object.<br>
     * everything is set, ready to sent!
     *
     * @param method    - the request method
     * @param url       - the url
     * @param body      - the body string if there is one
     * @param cachedKey - the cached key (can be null)
     * @return a http request object
     */
    public HttpRequest composeRequest(String method, String url, String body, String cachedKey) {
        // The body is set only when non-null, while cachedKey is passed on even when null.
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setUrl(url);
        if (body != null)
            request.setBody(body);
        request.setCachedResponse(cachedKey);
        return request;
    }

    /**
     * async http request in a different thread!
     *
     * @param request  - the request to execute - including url,method and body data
     * @param listener - the object to which the response need to be sent to
     */
    public final void executeRequestAsync(HttpRequest request, HttpResponseListener listener) {
        // Returns immediately; the transaction is handled later by executeAction on the queue.
        httpAsyncedQueue.addItem(new HttpTransaction(request, listener));
    }

    public void executeRequestAsync(HttpRequest request) {
        // Variant with no listener: the response goes to ignoreListener.
        httpAsyncedQueue.addItem(new HttpTransaction(request, ignoreListener));
    }

    private class HttpQueue extends Queue<HttpTransaction> {

        @Override
        protected void onExecutionError(HttpTransaction object, Exception e) {
            // Reports the exception, then notifies the failed transaction's listener through
            // onError.
            sendException("Exception got to HttpQueue", e, false);
            object.responseListener.onError(object.request);
        }

        @Override
        protected void executeAction(HttpTransaction object) {
            // A listener carrying a mockResponse bypasses the network entirely.
            if (object.responseListener.mockResponse != null) {
                processMockRequest(object.request, object.responseListener);
            } else {
                processRequest(object.request, object.responseListener);
            }
        }

        private void processMockRequest(HttpRequest request, HttpResponseListener listener) {
            int code = listener.mockResponse.statusCode;
            // Mock codes 200 to 307 inclusive count as success, a wider range than the 200..299
            // used for real requests; for example, 304 completes and 404 errors.
            if (code < 200 || code > 307) {
                listener.onError(request);
            } else {
                // The mock object is passed straight to the listener without JSON parsing.
                listener.onRequestCompleted(listener.mockResponse.mockResponse);
            }
        }
    }

    /**
     * Each constant picks how much of an exchange is printed; All uses the default methods below
     * and the others override some of them.
     */
    enum DebugLogs {
        /**
         * Overrides only printRequest and printResponse, so printRequestBody keeps the default and
         * still prints the body at this level.
         */
        None {
            @Override
            public void printRequest(AndroidLogger logger, HttpRequest request) {

            }

            @Override
            public void printResponse(AndroidLogger logger, HttpRequest request) {

            }
        },
        /**
         * For requests it prints the URL, timeout and body size; for responses it prints basic
         * data plus the request body size, with no headers or bodies.
         */
        SuperSlim {
            @Override
            public void printRequest(AndroidLogger logger, HttpRequest request) {
                printBasicRequestData(logger, request);
                printRequestBodySize(logger, request);
            }

            @Override
            public void printResponse(AndroidLogger logger, HttpRequest request) {
                printBasicResponseData(logger, request);
                printRequestBodySize(logger, request);
            }

            @Override
            public void printRequestBody(AndroidLogger logger, HttpRequest request) {

            }
        },
        /**
         * Builds on SuperSlim by calling its methods and adding request and response headers;
         * bodies are not printed.
         */
        Slim {
            @Override
            public void printRequest(AndroidLogger logger, HttpRequest request) {
                SuperSlim.printRequest(logger, request);
                printRequestHeaders(logger, request);
            }

            @Override
            public void printResponse(AndroidLogger logger, HttpRequest request) {
                SuperSlim.printResponse(logger, request);
                printResponseHeaders(logger, request);
            }

            @Override
            public void printRequestBody(AndroidLogger logger, HttpRequest request) {

            }
        },
        /**
         * Relies entirely on the default implementations.
         */
        All;

        public void printRequest(AndroidLogger logger, HttpRequest request) {
            printBasicRequestData(logger, request);
            printRequestHeaders(logger, request);
            printRequestBodySize(logger, request);
        }

        /**
         * Logs nothing when there is no body, and an IOException from available() is ignored.
         */
        protected void printRequestBodySize(AndroidLogger logger, HttpRequest request) {
            if (request.body != null) {
                logger.logVerbose("+---- Body Length: " + request.body.length());
            } else if (request.bodyAsInputStream != null) {
                try {
                    logger.logVerbose("+---- Body Length: " + request.bodyAsInputStream.available());
                } catch (IOException e) {
                }
            }
        }

        public void printRequestBody(AndroidLogger logger, HttpRequest request) {
            if (request.body != null) {
                // The limit compares the encoded byte length, not the character count, against
                // MaxSizeToPrint.
                if (request.body.getBytes().length > MaxSizeToPrint) {
                    logger.logDebug("+---- Body: will not print body... too long > " + MaxSizeToPrint);
                } else {
                    logger.logVerbose("+---- Body: " + request.body);
                }
            } else if (request.bodyAsInputStream != null) {
                try {
                    // For a stream body only its available() count is logged, never the content.
                    logger.logDebug("+---- Body: byte-length" + request.bodyAsInputStream.available());
                } catch (IOException e) {
                }
            }
        }

        protected void printBasicRequestData(AndroidLogger logger, HttpRequest request) {
            logger.logInfo("+---- URL: " + request.method + " - " + request.url);
            logger.logDebug("+---- Connection-Timeout: " + request.timeout);
        }

        protected void printRequestHeaders(AndroidLogger logger, HttpRequest request) {
            logger.logVerbose("+---- Headers: ");
            for (HttpHeader header : request.getExtraHeaders()) {
                logger.logVerbose("+-------  " + header.name + ": " + header.value);
            }
        }

        /**
         * Any exception during response logging is swallowed, so it does not propagate out of
         * executeRequestImpl.
         */
        public void printResponse(AndroidLogger logger, HttpRequest request) {
            try {
                printBasicResponseData(logger, request);
                printResponseHeaders(logger, request);
                printResponseBody(logger, request);
            } catch (Exception e) {
            }
        }

        /**
         * A success body larger than MaxSizeToPrint is replaced by a notice, while a non-empty
         * error body is always printed in full at error level.
         */
        protected void printResponseBody(AndroidLogger logger, HttpRequest request) {
            if (request.responseByteArray != null) {
                if (request.responseByteArray.length > MaxSizeToPrint) {
                    logger.logDebug("+---- Response: will not print response... too long > " + MaxSizeToPrint);
                } else {
                    logger.logVerbose("+---- Response: " + new String(request.responseByteArray));
                }
            }

            if ((request.errorResponseByteArray != null) && (request.errorResponseByteArray.length > 0)) {
                logger.logError("+---- Error Response: " + new String(request.errorResponseByteArray));
            }
        }

        /**
         * HttpURLConnection maps the status line to a null key, so that entry is printed without a
         * header name.
         */
        protected void printResponseHeaders(AndroidLogger logger, HttpRequest request) {
            Map<String, List<String>> responseHeaders = request.getResponseHeaders();
            if (!responseHeaders.isEmpty()) {
                logger.logVerbose("+---- Response Headers: ");
                for (String headerName : responseHeaders.keySet()) {
                    List<String> headerVal = responseHeaders.get(headerName);
                    for (String name : headerVal) {
                        if (headerName == null) {
                            logger.logVerbose("+------- " + name);
                        } else {
                            logger.logVerbose("+------- " + headerName + ": " + name);
                        }
                    }
                }
            }
        }

        /**
         * The error body length is logged at error level only when that body is non-empty.
         */
        protected void printBasicResponseData(AndroidLogger logger, HttpRequest request) {
            logger.logDebug("+---- Request Name:" + request.getName());
            logger.logDebug("+---- Response Code: " + request.responseCode);
            logger.logDebug("+---- Request duration: " + request.timeTook);
            if (request.responseByteArray != null) {
                logger.logDebug("+---- Response Length: " + request.responseByteArray.length);
            }
            if ((request.errorResponseByteArray != null) && (request.errorResponseByteArray.length > 0)) {
                logger.logError("+---- Error Response Length: " + request.errorResponseByteArray.length);
            }
        }

    }
}
