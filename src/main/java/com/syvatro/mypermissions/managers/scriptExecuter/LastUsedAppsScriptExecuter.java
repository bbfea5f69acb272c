/*
 * Runs a page script inside a hidden WebView that is attached to the current activity's content
 * frame, and relays what the script reports back to the listener. showPage moves to the main
 * thread, builds and configures the WebView, and prepares a JavaScript action made of the cached
 * bridge script followed by the script from the parameters. A 12-second watchdog reloads the page
 * while loading stalls. Once a page under the target URL finishes, the script runs after one
 * second. The page calls back through UsedAppsAPI, and completion or any error removes and
 * destroys the WebView and then notifies the listener.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.core.web.JavascriptStack;
import com.syvatro.core.web.SmartWebView;
import com.syvatro.core.web.UsesJavascript;
import com.syvatro.core.web.WebViewJavascriptAPI;
import com.syvatro.core.web.api.ScriptActionErrorHandler;
import com.syvatro.core.web.api.WebViewPageHandler;

import java.lang.ref.WeakReference;

public final class LastUsedAppsScriptExecuter extends JavaScriptExecuter<LastUsedAppsScriptExecuter.LastUsedAppsScriptExecutionListener> {

	public interface LastUsedAppsScriptExecutionListener extends _ScriptExecutionListener, _UI_CallBacksListener {
		void onActionCompleted();
		void updateLastUsed(String appId, boolean isOld);
	}
	
	/**
	 * Gives empty defaults for every callback except updateLastUsed, so a subclass only has to
	 * implement that one.
	 */
	public static abstract class LastUsedAppsScriptExecutionListenerImpl implements LastUsedAppsScriptExecutionListener {
		@Override public void onScriptStarted() {}
		@Override public void onScriptEnded(int scriptDuration) {}
		@Override public void onError(ScriptExecutionException ex) {}
		@Override public void onShowPageRequested() {}
		@Override public void onShowLoginRequested() {}
		@Override public void onActionCompleted() {}
	}
	
	private Handler handler;
	private JavascriptStack.WebViewJavascriptStackAction lastUsedAppsJS_Action;
	private SmartWebView lastUsedAppsWebView;
	private WeakReference<BaseActivity> activityRef;
	private Runnable loadUrl;
	private String lastUsedAppsPageUrl;
	/**
	 * Becomes true once the target page has finished loading. After that, reloadPageUrl and
	 * postReloadUrl do nothing, so the scan can no longer be interrupted by a reload.
	 */
	private boolean waitForScanCompletion;
	private LastUsedAppsListener lastUsedAppsListener = new LastUsedAppsListener();
	/**
	 * With the value 1 the page loads at most twice: reloadPageUrl(0) and reloadPageUrl(1) load
	 * it, and reloadPageUrl(2) fails because 2 > 1.
	 */
	private int MaxLoadingRetries = 1;
	
	int iteration = 0;
	
	
	public void updateLastUsed(String packageName, boolean isOld) {
		executionListener.updateLastUsed(packageName, isOld);
	}
	
	
	@Override
	protected void initExecuter() {
		logInfo("Starting Last Apps Scan");
		// Every WebView operation and the watchdog go through this main-looper handler, which
		// keeps them on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	
	@Override
	public void showPage(final Object ...params) {
		manager.getApplication().postActivityAction(new ActivityStackAction() {
		    @Override
		    public void execute(final BaseActivity activity) {
		    	handler.post(new Runnable() {
					@Override
					public void run() {
						showPageOnUI(params, activity);
					}
		    	});
		    }
		});
	}
	
	@SuppressWarnings("deprecation")
	protected void showPageOnUI(final Object[] params, final BaseActivity activity) {
		try {
			// Held weakly so the activity is not kept alive. onExecutionEompleted skips removing
			// the view when the activity is already gone.
			activityRef = new WeakReference<BaseActivity>(activity);
			lastUsedAppsWebView = new SmartWebView(activity);
			FrameLayout v = (FrameLayout) activity.findViewById(android.R.id.content);
			v.addView(lastUsedAppsWebView);
			// The view is added to the layout so it loads and runs scripts, but it is never shown.
			lastUsedAppsWebView.setVisibility(View.INVISIBLE);
			
			WebSettings settings = lastUsedAppsWebView.getSettings();
			
			if (Build.VERSION.SDK_INT > 7)
				settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
			
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			settings.setAppCacheEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportMultipleWindows(true);
			
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// params[0] is parsed as JSON. Its url, js and userAgent fields drive loading and the
			// script.
			final WebParams webParams = gson.fromJson(params[0].toString(), WebParams.class); 
			String bridgeScript = CacheManager.BridgeScriptCacheDetails.getContentAsString();
			lastUsedAppsJS_Action = lastUsedAppsWebView.createJavascriptAction("Last Apps Scan", 
					bridgeScript + ";\n" + webParams.js, lastUsedAppsListener);
			lastUsedAppsPageUrl = webParams.url;

			loadUrl = new Runnable() {
				// The counter lives in this Runnable, so each showPageOnUI call starts again at
				// zero.
				int retries = 0;
				public void run() {
					// The watchdog is rescheduled before loading, so another attempt follows in 12
					// seconds unless the page reports progress.
					postReloadUrl();
					reloadPageUrl(retries++);
				}
			};
			
			Runnable prepareWebView = new Runnable() {
				@Override
				public void run() {
					lastUsedAppsWebView.getSettings().setUserAgentString(webParams.userAgent);
					lastUsedAppsWebView.setScriptActionErrorHandler(lastUsedAppsListener);
					lastUsedAppsListener.appendToWebView(lastUsedAppsWebView);
					lastUsedAppsWebView.setPageHandler(new WebViewPageHandler() {
						@Override
						public void onLoadResource(WebView view, String url) {
							logInfo("Last Apps Scan - Load resource: " + url);
							// Any resource or page-start event pushes the watchdog back another 12
							// seconds.
							postReloadUrl();
						}
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) { 
							return false; 
						}
						@Override
						public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {}
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							logInfo("Last Apps Scan - Page started: " + url);
							postReloadUrl();
						}
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							logError("Last Apps Scan - Page loading error: " + failingUrl);
							// The watchdog is cancelled first so that no reload fires after
							// teardown.
							clearAllCallbacks();
							dispatchScriptError("onReceivedError loading url: " + lastUsedAppsPageUrl);
						}
						@Override
						public void onPageFinished(WebView view, String url) {
							logInfo("Last Apps Scan - Page loading finished: " + url);
							onPageLoaded(url);
						}
					});
				}
			};
			
			// Both are posted in order on the same looper, so the handlers and the API are
			// attached before the first load.
			handler.post(prepareWebView);
			handler.post(loadUrl);
		}
		catch(Throwable ex) {
			// The failure is stored and logged. No listener callback is made from here.
			injectedException = ex;
			logError("Error executing JavaScript method 'MyPermissions_UI_showPage'", ex);			
		}
	}
	
	/**
	 * onError is always followed by teardown, so onActionCompleted also fires after an error.
	 */
	protected void dispatchScriptError(String err) {
		executionListener.onError(new ScriptExecutionException(err));
		onExecutionEompleted();
	}

	private void clearAllCallbacks() {
		handler.removeCallbacks(loadUrl);
	}
	
	synchronized private void reloadPageUrl(int retries) {
		if (waitForScanCompletion)
			return;
			
		if (retries > MaxLoadingRetries) {
			dispatchScriptError("Unable to load url: " + lastUsedAppsPageUrl);
			clearAllCallbacks();
		}
		else {
			logInfo("Last Apps Scan - Retry loading url: " + lastUsedAppsPageUrl);
			lastUsedAppsWebView.loadUrl(lastUsedAppsPageUrl);
		}
	}
	
	protected synchronized void onPageLoaded(String url) {
		// Ignores pages whose URL does not begin with the target URL, and ignores any repeat
		// finish once the scan has started.
		if (this.waitForScanCompletion || !url.startsWith(lastUsedAppsPageUrl))
			return;

		waitForScanCompletion = true;
		handler.removeCallbacks(loadUrl);
		executeScriptAction();
	}
	
	private void executeScriptAction() {
		// The script runs one second after the page finishes loading.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lastUsedAppsWebView.executeJavascriptAction(lastUsedAppsJS_Action);
			}
		}, 1000);
	}
	
	synchronized private void postReloadUrl() {
		// Removing the callback before posting it again debounces it: a reload happens only after
		// 12 seconds pass with no further events.
		handler.removeCallbacks(loadUrl);
		
		if (!waitForScanCompletion)
			handler.postDelayed(loadUrl, 12000);
	}



	/**
	 * Exposed to page JavaScript as "UsedAppsAPI" and attached to the WebView in prepareWebView.
	 */
	private class LastUsedAppsListener extends WebViewJavascriptAPI implements ScriptActionErrorHandler {
		protected LastUsedAppsListener() {
			super("UsedAppsAPI");
		}

		@UsesJavascript
		public void updateLastUsed(String packageName, boolean isOld) {
			executionListener.updateLastUsed(packageName, isOld);
		}		
		
		@UsesJavascript
		final public void onWebViewActionCompleted() {
			onExecutionEompleted();
		}
		
		@UsesJavascript
		final public String getItem(String key) {
			return (String) LastUsedAppsScriptExecuter.super.getItem(key);
		}

		@UsesJavascript
		public final void runAgain() {
			// Bridge calls arrive off the UI thread, so the action is posted back to the main
			// handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					executeScriptAction();
				}
			});
		}
		
		@Override
		public void onScriptExecutionError(WebView webView, String err) {
			clearAllCallbacks();
			dispatchScriptError(err);
		}

	}

	private synchronized void onExecutionEompleted() {
		// When called from a bridge thread, this method posts itself to the main thread, because
		// views may only be removed on the UI thread.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			handler.post(new Runnable() {
				public void run() {
					onExecutionEompleted();
				}
			});
		}
		else {
			BaseActivity activity = activityRef.get();
			if (activity != null) {
				FrameLayout v = (FrameLayout) activity.findViewById(android.R.id.content);
				v.removeView(lastUsedAppsWebView);
			}
			
			// The WebView is destroyed even when the activity is gone, and the listener is told
			// only after that.
			destroyWebView();
			executionListener.onActionCompleted();
		}
	}

	protected void destroyWebView() {
		lastUsedAppsWebView.destroy();
	}
}
