/*
 * Runs one app-revoke attempt inside a headless SmartWebView: it loads the service's revoke page,
 * injects the bridge and revoke script once that exact URL finishes loading, then polls the page
 * until the flow looks finished or runs out of polls, and reports one result to the execution
 * listener. All timers run on a main-looper Handler and share the flags revokeFlowCompleted and
 * waitForRevokeFlowCompletion, which decide whether late events still act. setAlertBean must be
 * called before initExecuter, since both initExecuter and showPage read the bean. Page JavaScript
 * reports back through RevokeListener, exposed as RevokeAPI.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.core.web.JavascriptStack;
import com.syvatro.core.web.SmartWebView;
import com.syvatro.core.web.UsesJavascript;
import com.syvatro.core.web.WebViewJavascriptAPI;
import com.syvatro.core.web.api.ScriptActionErrorHandler;
import com.syvatro.core.web.api.WebViewPageHandler;

public final class RevokeApplicationScriptExecuter extends
		JavaScriptExecuter<RevokeApplicationScriptExecuter.RevokeApplicationExecutionListener> {

	public static final String JS_Method_Revoke_OnApplicationRevoked = "MyPermissions_Revoke_onApplicationRevoked";
	private SmartWebView revokeWebView;
	private SocialAppBean bean;
	private Handler handler;
	/**
	 * Set once by onApplicationRevoked; after that the watchdog, page-load and poll callbacks
	 * return early, so the listener is told once.
	 */
	private volatile boolean revokeFlowCompleted;
	private volatile boolean appRevoked;
	private String appRevokePageUrl;
	/**
	 * Watchdog runnable: its first run loads the revoke URL, and a later run fails the flow unless
	 * page activity kept pushing it back.
	 */
	private Runnable loadUrl;
	/**
	 * Service revoke timeout, used as milliseconds by postDelayed; each poll waits 2 *
	 * (pageLoading / 4) with long division, e.g. 20000 gives 10000 ms.
	 */
	private long pageLoading;
	/**
	 * True once the script has been injected; it stops reloads and lets polls count toward the
	 * timeout.
	 */
	private boolean waitForRevokeFlowCompletion;
	private RevokeListener revokeListener = new RevokeListener();
	/**
	 * With 1, loadUrl loads the page when retries is 0 and fails the flow when retries is 1, so
	 * the page gets a single load attempt.
	 */
	private int MaxLoadingRetries = 1;
	private JavascriptStack.WebViewJavascriptStackAction revokeAction;
	private static final int MaxTimeoutIterations = 4;
	/**
	 * Polls counted after injection; the flow ends with the stored result when this exceeds 4,
	 * which is on the sixth counted poll.
	 */
	int iteration = 0;

	Runnable revokedFlowCompletedCheck = new Runnable() {

		@Override
		public void run() {
			checkIfAppHasRevoked();
		}
	};

	@Override
	protected void initExecuter() {
		logInfo("Starting Revoke App: " + bean.getAppId());
		handler = new Handler(Looper.getMainLooper());
		// Needs the bean from setAlertBean; the timeout sets the spacing between polls.
		pageLoading = getManager(SocialNetworksManager.class).getService(bean.getServiceKey()).getRevokeTimeout();
	}

	@Override
	protected void onPreExecution() {
		// Substitutes the app's revoke id for every <appId> placeholder before the script runs.
		script = script.replace("<appId>", bean.getRevokeId());
	}

	@Override
	public void showPage(final Object... params) {
		// The web view is created and driven on the main thread, so the setup is posted to the
		// main-looper handler.
		handler.post(new Runnable() {

			@Override
			public void run() {
				showPageImpl(params);
			}
		});
	}

	protected void showPageImpl(Object[] params) {
		try {
			revokeWebView = new SmartWebView(manager.getApplication());

			WebSettings settings = revokeWebView.getSettings();
			if (Build.VERSION.SDK_INT > 7) {
				settings.setPluginState(WebSettings.PluginState.ON);
			}
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			settings.setAppCacheEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportMultipleWindows(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			// params[0] is JSON holding the page url, the revoke js and the user agent.
			final WebParams webParams = gson.fromJson(params[0].toString(), WebParams.class);
			String bridge = CacheManager.BridgeScriptCacheDetails.getContentAsString();
			// The cached bridge script and the page-specific js run as one action; script errors
			// from it go to revokeListener.
			revokeAction = revokeWebView.createJavascriptAction("Revoke app with id: " + bean.getAppId(), bridge
					+ ";\n" + webParams.js, revokeListener);

			this.appRevokePageUrl = webParams.url;
			this.loadUrl = new Runnable() {

				int retries = 0;

				@Override
				public void run() {
					// Re-arms itself 12 s ahead before acting, then loads or fails according to
					// how many runs came before.
					postReloadUrl();
					reloadRevokePageUrl(retries++);
				}
			};

			Runnable r = new Runnable() {

				@Override
				public void run() {
					revokeWebView.getSettings().setUserAgentString(webParams.userAgent);
					revokeWebView.setScriptActionErrorHandler(revokeListener);
					revokeListener.appendToWebView(revokeWebView);
					revokeWebView.setPageHandler(new WebViewPageHandler() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return false;
						}

						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							logError("AppId: " + bean.getAppId() + " - Page loading error: " + failingUrl);
							onApplicationRevoked(false);
						}

						@Override
						public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							logInfo("AppId: " + bean.getAppId() + " - Page loading finished: " + url);
							onRevokePageLoaded(url);
						}

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							logInfo("AppId: " + bean.getAppId() + " - Page started: " + url);
							// Page starts and resource loads push the 12 s watchdog back, so
							// loadUrl fires only after 12 s without page activity.
							postReloadUrl();
						}

						@Override
						public void onLoadResource(WebView view, String url) {
							logInfo("AppId: " + bean.getAppId() + " - Load resource: " + url);
							postReloadUrl();
						}
					});

				}
			};
			// Setup is queued before loadUrl so the user agent and handlers are in place before
			// the first load.
			handler.post(r);
			handler.post(loadUrl);
		} catch (Throwable e) {
			injectedException = e;
			logError("Error executing JavaScript method 'MyPermissions_UI_showPage'", e);
		}
	}

	/**
	 * Called from page JavaScript through RevokeListener; it stores the result and replaces the
	 * delayed poll with one run as soon as the handler reaches it.
	 */
	private synchronized void waitForRevokeFlowCompletion(boolean success) {
		// called by JavaScript.
		logInfo("AppId: " + bean.getAppId() + " - Revoke button clicked");
		appRevoked = success;
		handler.removeCallbacks(revokedFlowCompletedCheck);
		handler.post(revokedFlowCompletedCheck);
	}

	private void clearAllCallbacks() {
		handler.removeCallbacks(revokedFlowCompletedCheck);
		handler.removeCallbacks(loadUrl);
	}

	private synchronized void reloadRevokePageUrl(int retries) {
		if (!revokeFlowCompleted && !waitForRevokeFlowCompletion) {
			if (retries >= this.MaxLoadingRetries) {
				onApplicationRevoked(false);
			} else {
				logInfo("AppId: " + bean.getAppId() + " - Retry loading url: " + appRevokePageUrl);
				revokeWebView.loadUrl(appRevokePageUrl);
			}
		}
	}

	protected synchronized void onRevokePageLoaded(String url) {
		// Only the first finish of the exact revoke URL injects the script; other URLs and repeat
		// finishes are ignored. From here reloads stop and polling starts.
		if (!revokeFlowCompleted && !waitForRevokeFlowCompletion && url.equals(appRevokePageUrl)) {
			waitForRevokeFlowCompletion = true;
			handler.removeCallbacks(loadUrl);
			runRevokeScript();
			handler.postDelayed(revokedFlowCompletedCheck, (int) (2 * (pageLoading / MaxTimeoutIterations)));
		}
	}

	private void runRevokeScript() {
		revokeWebView.executeJavascriptAction(revokeAction);
	}

	private synchronized void postReloadUrl() {
		if (!revokeFlowCompleted) {
			// Cancels the pending watchdog and re-arms it only before injection, so after
			// injection no reload fires.
			handler.removeCallbacks(loadUrl);
			if (!waitForRevokeFlowCompletion) {
				handler.postDelayed(loadUrl, 1000 * 12);
			}
		}
	}

	protected synchronized void checkIfAppHasRevoked() {
		if (!revokeFlowCompleted) {
			// Re-posts itself first, so polling continues until onApplicationRevoked clears the
			// callbacks.
			handler.postDelayed(revokedFlowCompletedCheck, (int) (2 * (pageLoading / MaxTimeoutIterations)));

			final String url = revokeWebView.getUrl();
			// Reaching the m.facebook.com apps list without a permissions or remove path counts as
			// the flow finishing; the stored script result is reported.
			if (url.startsWith("https://m.facebook.com/privacy/touch/apps/") && !url.contains("permissions")
					&& !url.contains("remove")) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						logInfo("AppId: " + bean.getAppId() + " - Revoke condition meet: " + url);
						onApplicationRevoked(appRevoked);
						revokeWebView.destroy();
					}
				});
			} else if (iteration > MaxTimeoutIterations) {
				logInfo("AppId: " + bean.getAppId() + " - Iteration exhausted: " + url);
				onApplicationRevoked(appRevoked);
			}

			// Only polls after injection count toward the timeout.
			if (waitForRevokeFlowCompletion) {
				iteration++;
			}
		}
	}

	protected synchronized void onApplicationRevoked(boolean appRevoked) {
		if (!revokeFlowCompleted) {
			revokeFlowCompleted = true;
			clearAllCallbacks();
			this.appRevoked = appRevoked;
			// Listener notification and web view teardown are kept on the main thread.
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						notifyApplicationRevoked();
					}
				});
			} else {
				notifyApplicationRevoked();
			}
		}
	}

	private void notifyApplicationRevoked() {
		logInfo("AppId: " + bean.getAppId() + " - Revoke flow " + ((appRevoked) ? "Completed" : "Failed"));
		executionListener.onApplicationRevoked(appRevoked);
		revokeWebView.destroy();
	}

	public void setAlertBean(SocialAppBean bean) {
		this.bean = bean;
	}

	public void setWebView(SmartWebView webView) {
		this.revokeWebView = webView;
	}

	public interface RevokeApplicationExecutionListener extends _ScriptExecutionListener, _UI_CallBacksListener {

		void onRevokeFailed(ScriptExecutionException e);

		void onApplicationRevoked(boolean appRevoked);

	}

	public static abstract class RevokeApplicationExecutionListenerImpl implements RevokeApplicationExecutionListener {

		@Override
		public void onRevokeFailed(ScriptExecutionException e) {
		}

		@Override
		public void onShowLoginRequested() {
		}

		@Override
		public void onShowPageRequested() {
		}

		@Override
		public void onScriptStarted() {
		}

		@Override
		public void onScriptEnded(int scriptDuration) {
		}

		@Override
		public void onError(ScriptExecutionException e) {
		}

		@Override
		public void onApplicationRevoked(boolean appRevoked) {
		}

	}

	/**
	 * Exposed to page JavaScript as RevokeAPI and also receives script errors raised by the revoke
	 * action.
	 */
	private class RevokeListener extends WebViewJavascriptAPI implements ScriptActionErrorHandler {

		protected RevokeListener() {
			super("RevokeAPI");
		}

		@UsesJavascript
		public void onApplicationRevoked(boolean appRevoked) {
			waitForRevokeFlowCompletion(appRevoked);
		}

		@Override
		public void onScriptExecutionError(WebView webView, String err) {
			// A script error fails the whole flow at once.
			clearAllCallbacks();
			RevokeApplicationScriptExecuter.this.onApplicationRevoked(false);
		}

		@UsesJavascript
		public void runAgain() {
			// Lets the page ask for the revoke action to run again, queued on the main thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					runRevokeScript();
				}
			});
		}

	}
}
