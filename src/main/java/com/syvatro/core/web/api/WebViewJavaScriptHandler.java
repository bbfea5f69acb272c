/*
 * Callback contract for the four JavaScript dialogs a WebView page can raise: alert, confirm,
 * prompt and before-unload, each given the dialog's result object and returning a boolean.
 */
package com.syvatro.core.web.api;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public interface WebViewJavaScriptHandler
{
	boolean onJsAlert(WebView view, String url, String message, JsResult result);
	boolean onJsConfirm(WebView view, String url, String message, JsResult result);
	boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);
	boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result);
}
