/*
 * Runs JavaScript snippets in WebViews one at a time from a background queue.
 * createJavascriptAction wraps a caller's script in a template that first injects API code (the
 * caller's APIs, then StackAPI, then LogAPI) and then reports completion or an error back to Java.
 * Each queued action posts itself to the main thread to load its script. executeAction then blocks
 * the queue thread on Monitor until onScriptCompleted or onScriptError notifies it, or ten seconds
 * pass. initWebView prepares a WebView for the APIs and also supplies the application object that
 * trackEvent uses.
 */
package com.syvatro.mypermissions.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvatro.core.BaseApplication;
import com.syvatro.mypermissions.interfaces.Logger;
import com.syvatro.mypermissions.utils.Log;
import com.syvatro.mypermissions.utils.Queue;

import java.util.ArrayList;
import java.util.Arrays;

public final class JavascriptStack extends Queue<Runnable> implements Logger
{
    private final String tag = this.getClass().getSimpleName();
    /**
     * Shared between the queue thread waiting in executeAction and the JavaScript bridge calls
     * that notify it.
     */
    private final Object Monitor = new Object() ;

    private BaseApplication application ;
    private final LogAPI logAPI = new LogAPI();
    private final StackAPI stackAPI = new StackAPI();

    private Thread executer ;


    /**
     * Bound to the main looper, so anything posted here runs on the UI thread, where WebView calls
     * are made.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public JavascriptStack()
    {
        // The queue is handed to a thread started at construction, so each instance begins with
        // its own worker thread.
        executer = new Thread(this , "WebViews JS queue executer");
        executer.start();
    }

    @Override
    protected void onExecutionError(Runnable data, Exception e)
    {
        this.logError(e);
    }

    /**
     * The action returns right after posting to the UI thread, so this wait is what holds the next
     * script back until the page reports in; a script that never reports holds the queue for at
     * most 10000 ms.
     */
    @Override
    protected void executeAction(Runnable executable) throws Exception
    {
        executable.run();

        synchronized (Monitor)
        {
            Monitor.wait(10000);
        }
    }

    /**
     * Initializes the web view so that all APIs are ready to use
     * @param webView the WebView to initialize
     */
    public final void initWebView(WebView webView)
    {
        // The application object comes from the first WebView passed in and is kept for every
        // later call.
        if(application == null)
            application =   (BaseApplication)webView.getContext().getApplicationContext();

        logAPI.appendToWebView(webView);
        stackAPI.appendToWebView(webView);
    }

    public WebViewJavascriptStackAction createJavascriptAction(SmartWebView pageWebView, String scriptName, String script, WebViewJavascriptAPI... apis  )
    {
        // ${SCRIPT} is substituted before ${APIs}, so a literal ${APIs} inside the caller's script
        // is replaced as well.
        String _script = BaseWrappingScript
                .replace("${SCRIPT}", script) ;

        String apisAsString = getApisAsString(apis, stackAPI, logAPI) ;

        _script = _script.replace("${APIs}", apisAsString);

        String finalScript = _script ;

        return new WebViewJavascriptStackAction(scriptName, finalScript, pageWebView);

    }

    /**
     * Joins API code in this order: the caller's APIs, then stackAPI, then logAPI, each followed
     * by a newline; with two caller APIs the result holds four blocks, and getAPI is called once
     * per entry.
     */
    private String getApisAsString(WebViewJavascriptAPI [] apis, WebViewJavascriptAPI... moreApis)
    {
        ArrayList<WebViewJavascriptAPI> apisList = new ArrayList<>() ;
        apisList.addAll(Arrays.asList(apis));
        apisList.addAll(Arrays.asList(moreApis));
        String toRet = "";

        for(WebViewJavascriptAPI api : apisList)
            toRet += api.getAPI() + "\n" ;

        return toRet ;
    }

    public final class WebViewJavascriptStackAction implements Runnable
    {
        private String scriptName ;
        private String script ;
        private WebView pageWebView ;
        private WebViewJavascriptStackAction(String scriptName, String script, WebView pageWebView)
        {
            this.scriptName = scriptName ;
            this.script = script ;
            this.pageWebView = pageWebView;
        }

        @Override
        public void run()
        {
            // Off the main thread, the action posts itself and returns; the posted run then passes
            // this check and loads the script.
            if (Thread.currentThread() != Looper.getMainLooper().getThread())
            {
                uiHandler.post(this);
            }
            else
            {
                logInfo("ExecutingScript: " + scriptName );
                // Loading a javascript: URL runs the wrapped script in the page the WebView
                // currently shows.
                pageWebView.loadUrl(script);
            }
        }

        /**
         * Replaces specified string pattern in the script with the provided replacement string.
         * @param pattern the pattern that needs to be replaced
         * @param replacement the string that will replace the pattern when found
         */
        public final void replaceText(String pattern, String replacement)
        {
            // Changes only this action's script, so the edit applies to later runs and to any
            // duplicates made afterwards.
            script = script.replace(pattern,replacement);
        }

        public final WebViewJavascriptStackAction duplicate()
        {
            return duplicate(pageWebView);
        }

        /**
         * Copies the name and the current script, including earlier replaceText edits, but targets
         * the given WebView.
         */
        public final WebViewJavascriptStackAction duplicate(WebView otherTarget)
        {
            return new WebViewJavascriptStackAction(scriptName, script, otherTarget);
        }
    }

    /**
     * Template for every action: ${APIs} becomes the injected API code and ${SCRIPT} the body of
     * the inner function; after a normal return the template calls onScriptCompleted, and on a
     * thrown error it calls onScriptErrorListener and then onScriptError with the error text.
     */
    private static final String BaseWrappingScript = "javascript:(\n" +
        "    function() {\n" +
        "/* --------- APIS BEGIN --------- */\n" +
        "${APIs}\n" +
        "/* ---------- APIS END ---------- */\n" +
        "        try {\n" +
        "            var scriptToExecute = function() {\n" +
        "                ${SCRIPT}" +
        "            };\n" +
        "            scriptToExecute();\n" +
        "            onScriptCompleted();\n" +
        "        } catch(err) {\n" +
        "            onScriptErrorListener('' + err);\n" +
        "            onScriptError('' + err);\n" +
        "        }\n" +
        "    }\n" +
        ")();\n" ;

    public final class StackAPI extends WebViewJavascriptAPI
    {
        private static final String API_Name = "stackAPI" ;

        public StackAPI() {
            super(API_Name);
        }

        /**
         * Sleeps the thread that delivers this bridge call for the given number of milliseconds
         * and logs afterwards; an interrupt is logged instead.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void delay(int delay)
        {
            try {
                Thread.sleep(delay);
                logInfo("Delay script... " + delay + "ms");
            } catch (InterruptedException e) {
                logError(e);
            }
        }

        /**
         * Wakes the waiting queue thread so the next action can start.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void onScriptCompleted()
        {
            logInfo("Script execution completed!");
            releaseJavaScriptExecutionThread();
        }

        /**
         * application is set only in initWebView, so initWebView must run before a page calls
         * this.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void trackEvent(String category, String action, String label, long value)
        {
            application.sendEvent(category, action, label, value);
        }

        /**
         * An error releases the queue the same way completion does, so a failing script does not
         * stall the scripts after it.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void onScriptError(String err)
        {
            logError("Script Execution Failure: " + err);
            releaseJavaScriptExecutionThread();
        }

        private void releaseJavaScriptExecutionThread()
        {
            synchronized (Monitor)
            {
                // notify wakes one waiter; the only wait on Monitor in this class is in
                // executeAction.
                Monitor.notify();
            }
        }
    }

    /**
     * Lets page scripts write under this class's log tag at five levels, each forwarding to the
     * matching logger method of the outer stack.
     */
    public final class LogAPI extends WebViewJavascriptAPI
    {
        private static final String API_Name = "logAPI" ;

        public LogAPI() {
            super(API_Name);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void logV(String logMessage)
        { JavascriptStack.this.logVerbose(logMessage);}

        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void logD(String logMessage)
        {JavascriptStack.this.logDebug(logMessage);}

        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void logI(String logMessage)
        {JavascriptStack.this.logInfo(logMessage);}

        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void logW(String logMessage)
        {JavascriptStack.this.logWarning(logMessage);}

        @SuppressWarnings("unused")
        @JavascriptInterface
        @UsesJavascript
        public final void logE(String logMessage)
        {JavascriptStack.this.logError(logMessage);}

    }

    @Override
    public final void logVerbose(String data) {
        Log.v(tag, data);
    }

    @Override
    public final void logDebug(String data) {
        Log.d(tag,data);
    }

    @Override
    public final void logInfo(String data) {
        Log.i(tag,data);
    }

    @Override
    public final void logWarning(String data) {
        Log.w(tag,data);
    }

    @Override
    public final void logError(String data) {
        Log.e(tag,data);
    }

    @Override
    public final void logError(String data, Throwable throwable) {
        Log.e(tag,data,throwable);
    }

    @Override
    public final void logWarning(String data, Throwable throwable)
    {
        Log.w(tag,data,throwable);
    }

    @Override
    public final void logError(Throwable throwable)
    {
        Log.e(tag,throwable);
    }

    /**
     * These varargs overloads discard their message and arguments, so only the plain-string and
     * throwable forms produce output.
     */
    @Override
    public void logVerbose(String data, Object... objects)
    {
        //Do nothing
    }

    @Override
    public void logDebug(String data, Object... objects)
    {
        //Do nothing

    }

    @Override
    public void logInfo(String data, Object... objects)
    {
        //Do nothing
    }

    @Override
    public void logWarning(String data, Object... objects)
    {
        //Do nothing
    }

    @Override
    public void logError(String data, Object... objects)
    {
        //Do nothing
    }
}
