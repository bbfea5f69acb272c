package com.syvatro.core.web;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Logger;
import com.syvatro.core.utils.Queue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Queue of JavaScript actions. The class offers:
 * * The execution is done on a different thread (except for the UI Thread)
 * * Stack API: This API is used to notify the Executer when a script execution is complete
 * * Log API: This API is used to allow logging in the JavaScript (v, d, i, w, e)
 */
public final class JavascriptStack extends Queue<Runnable> implements Logger{

	// Attributes - Tag, Monitor, APIs, Application
	private final String tag = getClass().getSimpleName();
	private final Object Monitor = new Object();
	private boolean scriptReported;
	private final LogAPI logAPI = new LogAPI();
	private final StackAPI stackAPI = new StackAPI();
	private Application application;
	private Thread executer;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	
	
	// The base wrapping script: injects the APIs and reports completion or failure to the stack
	private static final String BaseWrappingScript =  "javascript:(\n"+
            "    function() {\n" +
			"/* --------- APIS BEGIN --------- */\n" +
			"${APIs}\n" +
			"/* ---------- APIS END ---------- */\n" +
			"        try {\n"+
            "            var scriptToExecute = function() {\n" +
            "                ${SCRIPT}" +
            "            };\n" +
            "            scriptToExecute();\n" +
            "            _StackAPI.onScriptCompleted();\n" +
            "        } catch(err) {\n" +
            "            _WebViewAPI.onScriptErrorListener('' + err);\n" +
            "            _StackAPI.onScriptError('' + err);\n" +
            "        }\n" +
            "    }\n" +
            ")();\n";
	

	/**
	 * Constructor
	 */
	public JavascriptStack() {
		super();
		// The executer thread is created once here, so every action in this stack runs one after
		// another on that single thread.
		createThreads("WebViews JS queue executer");
	}
	
	@Override
	protected void onExecutionError(Runnable action, Exception e) {
		logError(e);
	}


	@Override
	protected void executeAction(Runnable action) throws Exception {
		// Run the action
		synchronized (Monitor) {
			scriptReported = false;
		}
		action.run();
		
		// Then lock this thread. The lock will be released when the script
		// reports completion or failure through the StackAPI, or when the
		// timeout expires. Remember that the unlocking will be done on the
		// JavaScript interface thread
		synchronized (Monitor) {
			// The wait ends once the StackAPI reports or after 10000 ms, whichever
			// comes first, so a script that never reports back holds the queue for at most 10
			// seconds before the next action starts.
			final long deadline = System.currentTimeMillis() + 10000;
			long left = 10000;
			while (!scriptReported && left > 0) {
				Monitor.wait(left); // Timeout if a script execution takes more than 10s
				left = deadline - System.currentTimeMillis();
			}
		}
	}
	
	
	/**
	 * Initialise a web view to interact with this stack. It does so by
	 * appending the Log API and the Stack API to the supplied WebView.
	 *
	 * @param webview the WebView to initialise
     */
	public final void initWebView(WebView webview) {
		// Save the application of the WebView if there isn't aldready one
		if (application == null) 
			this.application = (Application) webview.getContext().getApplicationContext();
		
		// Add the interfaces to WebView
		logAPI.appendToWebView(webview);
		// Both APIs must be attached before any wrapped script runs, since the wrapper calls the
		// Stack API to report completion or failure.
		stackAPI.appendToWebView(webview);
	}
	
	/**
	 * Create a JavaScript action for this stack
	 * @param webview the WebView to inject the JavaScript into
	 * @param actionName the dubug name to assign for this action
	 * @param js JavaScript to be run
	 * @param APIs The APIs required by the javascript
	 * @return the wrapped JavaScript action
	 */
	public WebViewJavascriptStackAction createJavascriptAction(SmartWebView webview, String actionName, String js, WebViewJavascriptAPI... APIs) {
			// The caller's script is spliced in verbatim with String.replace, so a script that
			// itself contains the text "${APIs}" would also get the API block, since that
			// placeholder is replaced second.
			return new WebViewJavascriptStackAction(actionName,
											BaseWrappingScript
											.replace("${SCRIPT}", js)
											.replace("${APIs}", getApisAsString(APIs,stackAPI,logAPI)),
											webview
											);
	}

	/**
	 * Get stack's APIs
	 * @return the JavaScript of the given APIs, one per line
	 */
	private String getApisAsString(WebViewJavascriptAPI[] apis, WebViewJavascriptAPI... mandatoryAPIs) {
		final List<WebViewJavascriptAPI> list = new ArrayList<>();
		// An empty array of caller APIs gives an empty list here, and the block then holds only
		// the two mandatory APIs.
		list.addAll(Arrays.asList(apis));
		list.addAll(Arrays.asList(mandatoryAPIs));
				
		// Each API's script sits on its own line in list order, with the caller's APIs first and
		// the Stack and Log APIs always last.
		String ret = "";
		for(final WebViewJavascriptAPI api : list) {
			ret += api.getAPI() + "\n";
		}
		
		return ret;
	}
	
	// Logs implementation
	@Override
	public final void logVerbose(String message) {
		Log.v(tag, message);
	}
	@Override
	public final void logDebug(String message) {
		Log.d(tag, message);
	}
	@Override
	public final void logInfo(String message) {
		Log.i(tag, message);
	}
	@Override
	public final void logWarning(String message) {
		Log.w(tag, message);
	}
	@Override
	public final void logError(String message) {
		Log.e(tag, message);
	}
	@Override
	public final void logError(String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
	@Override
	public final void logWarning(String message, Throwable throwable) {
		Log.w(tag, message, throwable);
	}
	@Override
	public final void logError(Throwable throwable) {
		Log.e(tag, throwable);
	}
	/**
	 * These formatted variants are empty, so calls that pass parameters are dropped and nothing is
	 * logged for them.
	 */
	@Override
	public void logDebug(String message, Object... params) {}
	@Override
	public void logError(String message, Object... params) {}
	@Override
	public void logInfo(String message, Object... params) {}
	@Override
	public void logVerbose(String message, Object... params) {}
	@Override
	public void logWarning(String message, Object... params) {}

    /**
     * Stack API is used for JS->Android report of script completion or failure
     */
    public final class StackAPI extends WebViewJavascriptAPI {
		private static final String API_Name = "StackAPI";
		
		// C'tor
		public StackAPI() {
			super(API_Name);
		}
		
		@JavascriptInterface
		@UsesJavascript
		public final void onScriptCompleted() {
			// Update the Java side script engine that the JavaScript execution is done
			JavascriptStack.this.logDebug("Script execution completed!");
			// Releasing here lets the executer move to the next queued script without waiting out
			// its timeout.
			releaseJavaScriptExecutionThread();
		}
		
		@JavascriptInterface
		@UsesJavascript
		/**
		 * Sleep the calling thread.
		 * @param milseconds How long to wait, in milliseconds
		 */
		public final void delay(int milseconds) {
			try {
				// This runs on the JavaScript interface thread, so the sleep blocks that thread,
				// not the UI thread or the queue's executer.
				Thread.sleep(milseconds);
				JavascriptStack.this.logDebug("Delay script... " + milseconds + "ms");
			} catch (InterruptedException e) {
				JavascriptStack.this.logError(e);
			}
		}

		@JavascriptInterface
		@UsesJavascript
		public final void trackEvent(String eventAction, String eventName,  String eventType, long eventValue) {
			// The event goes straight to the application helper's manager with its four values
			// unchanged.
			BaseApplicationHelper.getInstance().getBL_Manager().sendEvent(eventAction, eventName, eventType, eventValue);
		}

		@JavascriptInterface
		@UsesJavascript
		public final void onScriptError(String errorMessage) {
			// As the execution failed, we will log and release the executer
			JavascriptStack.this.logError("Script Execution Failure: " + errorMessage);
			// A failing script still releases the executer, so one bad action never stalls the
			// queue past its own run.
			releaseJavaScriptExecutionThread();
		}
		
		private void releaseJavaScriptExecutionThread() {
			// Unlock the executer so it can move to next action
			synchronized (Monitor) {
				// Only one executer thread waits on the monitor, so a single notify is enough to
				// let it take the next action.
				scriptReported = true;
				Monitor.notify();
			}
		}
	}

	/**
	 * WebView API is used for JS->Android logging of warnings, errors, info, etc
	 */
	public final class LogAPI extends WebViewJavascriptAPI {
		private static final String API_Name = "LogAPI";

		// C'tor
		public LogAPI() {
			super(API_Name);
		}

		@JavascriptInterface
		@UsesJavascript
		public final void logV(String message) {
			JavascriptStack.this.logVerbose(message);
		}

		@JavascriptInterface
		@UsesJavascript
		public final void logD(String message) {
			JavascriptStack.this.logDebug(message);
		}

		@JavascriptInterface
		@UsesJavascript
		public final void logI(String message) {
			JavascriptStack.this.logInfo(message);
		}

		@JavascriptInterface
		@UsesJavascript
		public final void logW(String message) {
			JavascriptStack.this.logWarning(message);
		}

		@JavascriptInterface
		@UsesJavascript
		public final void logE(String message) {
			JavascriptStack.this.logError(message);
		}
	}
	
	/**
	 * A runnable which execute a JavaScript on the javascript page. In addition
	 * to the two fields that held this action name and the script itself, this
	 * class is wrapping the JS with a commstack JS to allow the execution of
	 * onScriptCompleted. This function can later be called to notify the
	 * JavascriptExecuter that the execution of this JavaScript is complete
	 */
	public final class WebViewJavascriptStackAction implements Runnable {
		
		// Attributes - Action's JavaScript and name, and the page to run on
		private String script, action, scriptName;
		private WebView pageWebView;
		
		/**
		 * Constructor
		 * @param name the action name
		 * @param js the wrapped script
		 * @param pageWebView the WebView to run the script on
		 */
		private WebViewJavascriptStackAction(String name, String js, WebView pageWebView) {
			super();
			
			// Initialise members
			this.scriptName = name;
			this.script = js;
			this.pageWebView = pageWebView;
		}
		
		@Override
		/**
		 * Execute the WebVeiw's javascript action
		 */
		public void run() {

			// Dispatch the execute to UI thread
			if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
				// The handler is bound to the main looper, so the posted action runs again there
				// and passes this check.
				uiHandler.post(this);
				return;
			}
			
			logDebug("ExecutingScript: " + scriptName);
			logVerbose(script);
			// The script starts with "javascript:", so loading it as a URL runs it in the current
			// page instead of navigating away.
			pageWebView.loadUrl(script);

		}
		
		public final void replaceText(String search, String replacement) {
			// Every occurrence of the search text is replaced, not just the first one.
			script = script.replace(search, replacement);
		}
		
		public final WebViewJavascriptStackAction duplicate() {
			return duplicate(pageWebView);
		}
		
		/**
		 * Copy this action to run on a specific webview
		 * @param webview the WebView for the copy
		 * @return the copied action
		 */
		public final WebViewJavascriptStackAction duplicate(WebView webview) {
			// The copy keeps the script text as it is now, including any replaceText changes
			// already made, and gets its own name and WebView fields.
			return new WebViewJavascriptStackAction(scriptName, script, webview);
		}

		public void setScript(String script) {
			this.script = script;
		}
	}
	
	
}
