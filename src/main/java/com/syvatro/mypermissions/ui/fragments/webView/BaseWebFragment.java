/*
 * Hosts a WebView in a fragment and forwards its page-lifecycle events to overridable hook
 * methods. On creation it finds the view and turns on JavaScript. In debug simulation it also
 * enables web-content debugging through reflection. Unless the launching intent sets
 * KEEP_DEFAULT_CLIENT, it installs a client that routes each event to the hooks. On every page
 * start it loads a script that sets window.onload to call webviewScriptAPI.onLoad(), so a subclass
 * that registers an object under that name is told when the page has loaded. The
 * onLoadCompletedCalled flag is shared by the hooks and cleared whenever navigation is
 * intercepted.
 */
package com.syvatro.mypermissions.ui.fragments.webView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.core.utils.Log;

import java.lang.reflect.Method;

public abstract class BaseWebFragment extends MyPermissionsFragment {
	
	public static final String KEEP_DEFAULT_CLIENT = "KEEP_DEFAULT_CLIENT";
	public static final String WebViewJSON_Params = "WebViewJSON_Params";
	/**
	 * Read and written from more than one thread, so it is volatile, and onLoadCompleted is
	 * synchronized; it is cleared on each shouldOverrideUrlLoading.
	 */
	private volatile boolean onLoadCompletedCalled;
	
	private static final String SET_WEB_CONTENT_DEBUGGING_ENABLED = "setWebContentDebuggingEnabled";
	/**
	 * Looked up once when the class loads; it stays null if WebView lacks the method, and then the
	 * debugging step in onPostCreated is skipped.
	 */
	private static Method WebViewDebugging;
	
	static {
		// retrieving the setWebContentDebuggingEnabled method using reflection.
		try {
			WebViewDebugging = WebView.class.getDeclaredMethod(SET_WEB_CONTENT_DEBUGGING_ENABLED, boolean.class);
		} catch (NoSuchMethodException e) {
			Log.w("STATIC", "Could not find method:" + SET_WEB_CONTENT_DEBUGGING_ENABLED);
		} 
	}
	
	protected WebView webView;
	
	/**
	 * Finished in the constructor as a javascript: URL running a function that assigns
	 * window.onload. The onLoad call it makes only reaches Java once an object named
	 * webviewScriptAPI has been added to the WebView.
	 */
	protected String onLoadFunctionInjectionScript = "javascript:(\n    function() { \n";
	
	public BaseWebFragment() {
		super(R.layout.fragment_web_view_screen);
		
		onLoadFunctionInjectionScript += "        window.onload = function() {\n";
		onLoadFunctionInjectionScript += "            webviewScriptAPI.onLoad();\n";
		onLoadFunctionInjectionScript += "        };\n";
		onLoadFunctionInjectionScript += "    })();\n";
	}

	@Override
	public void handleIntent(Intent intent) {}
	
	@Override
	protected void onPostCreated(View view) {
		super.onPostCreated(view);
		
		this.webView = (WebView) view.findViewById(R.id.WebView);
		
		this.webView.setWebChromeClient(new WebChromeClient());
		
		if ((WebViewDebugging != null) && (application.getBL_Manager().isDebugSimulation())) {
			/*
			 * In debug simulation, this enables debugging under
			 * Chrome's dev tools!
			 */
			try {
				// Invoked reflectively; any failure is logged and the rest of the WebView setup
				// still runs.
				WebViewDebugging.invoke(webView, true);
			} catch (Exception e) {
				logError("Error", e);
			}
		}
		
		// Defaults to false, so the forwarding client is installed unless the launching intent
		// asks otherwise; with the default client none of the hook methods below are called.
		boolean keepDefaultClient = getActivity().getIntent().getBooleanExtra(KEEP_DEFAULT_CLIENT, false);
		
		if (!keepDefaultClient) {
			this.webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					logDebug("Loading URL: " + url);
					BaseWebFragment.this.onPageStarted(view, url, favicon);
					super.onPageStarted(view, url, favicon);
					// Loaded on every page start because each new document loses the window.onload
					// handler set on the previous one.
					webView.loadUrl(onLoadFunctionInjectionScript);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					BaseWebFragment.this.shouldOverrideUrlLoading(view, url);
					// Cleared so that completion of the page being navigated to is recorded
					// afresh.
					BaseWebFragment.this.onLoadCompletedCalled = false;
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					BaseWebFragment.this.onPageFinished(view, url);
					super.onPageFinished(view, url);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					logError("error code:" + errorCode);
					
					BaseWebFragment.this.onReceivedError(view, errorCode, description, failingUrl);
					
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			});
			
		}

		final WebSettings webSettings = this.webView.getSettings();

		// Stops the WebView from storing passwords and form entries for the pages shown here.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
	    webSettings.setJavaScriptEnabled(true);
	    
	    this.webView.requestFocus(View.FOCUS_DOWN);
	}
	
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {}
	
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
	
	/**
	 * By default a finished page counts as load completion; a subclass that overrides this without
	 * calling super must signal completion some other way.
	 */
	protected void onPageFinished(WebView view, String url) {
		onLoadCompleted();
	}
	
	protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
	
	/**
	 * Can be reached both from the page-finished callback and from the page's onLoad call, so it
	 * is synchronized. The flag is set at most once per navigation.
	 */
	protected synchronized void onLoadCompleted() {
		if (!onLoadCompletedCalled) {
			onLoadCompletedCalled = true;
		}
	}
}
