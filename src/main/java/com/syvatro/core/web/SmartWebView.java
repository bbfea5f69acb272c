package com.syvatro.core.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvatro.core.utils.Log;
import com.syvatro.core.web.api.ScriptActionErrorHandler;
import com.syvatro.core.web.api.WebViewPageHandler;

/**
 * A WebView that runs wrapped scripts one at a time through the {@link JavascriptStack} shared by
 * all SmartWebViews, and reports its page events to a {@link WebViewPageHandler}.
 */
public class SmartWebView extends WebView {

	private static final JavascriptStack javascriptStack = new JavascriptStack();

	private final String tag = getClass().getSimpleName();
	private final WebViewAPI webViewAPI = new WebViewAPI();
	private WebViewPageHandler pageHandler;
	private ScriptActionErrorHandler scriptActionErrorHandler;

	public SmartWebView(Context context) {
		super(context);
		init();
	}

	public SmartWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SmartWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		javascriptStack.initWebView(this);
		webViewAPI.appendToWebView(this);
		setWebViewClient(new PageClient());
	}

	public final void setScriptActionErrorHandler(ScriptActionErrorHandler scriptActionErrorHandler) {
		this.scriptActionErrorHandler = scriptActionErrorHandler;
	}

	public final void setPageHandler(WebViewPageHandler pageHandler) {
		this.pageHandler = pageHandler;
	}

	public final JavascriptStack.WebViewJavascriptStackAction createJavascriptAction(String actionName, String js, WebViewJavascriptAPI... APIs) {
		return javascriptStack.createJavascriptAction(this, actionName, js, APIs);
	}

	public final void executeJavascriptAction(JavascriptStack.WebViewJavascriptStackAction action) {
		javascriptStack.addItem(action);
	}

	/**
	 * Called by the wrapping script when a script throws, before the stack is released.
	 */
	public final class WebViewAPI extends WebViewJavascriptAPI {

		public WebViewAPI() {
			super("WebViewAPI");
		}

		@JavascriptInterface
		@UsesJavascript
		public final void onScriptErrorListener(String errorMessage) {
			Log.w(tag, "Script error: " + errorMessage);
			if (scriptActionErrorHandler != null)
				scriptActionErrorHandler.onScriptExecutionError(SmartWebView.this, errorMessage);
		}
	}

	/**
	 * Passes the page events to the page handler; without one the WebView's defaults apply.
	 */
	private final class PageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (pageHandler == null)
				return super.shouldOverrideUrlLoading(view, url);
			return pageHandler.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (pageHandler != null)
				pageHandler.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (pageHandler != null)
				pageHandler.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (pageHandler != null)
				pageHandler.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (pageHandler != null)
				pageHandler.onLoadResource(view, url);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			if (pageHandler != null)
				pageHandler.doUpdateVisitedHistory(view, url, isReload);
		}
	}
}
