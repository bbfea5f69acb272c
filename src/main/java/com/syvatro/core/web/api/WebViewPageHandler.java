/*
 * Callback contract for page-level WebView events: URL loading decisions, page start and finish,
 * load errors, resource loads and history updates; only shouldOverrideUrlLoading returns a value.
 */
package com.syvatro.core.web.api;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewPageHandler
{
	boolean shouldOverrideUrlLoading(WebView view, String url);
	void onPageStarted(WebView view, String url, Bitmap favicon);
	void onPageFinished(WebView view, String url);
	void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	void onLoadResource(WebView view, String url);
	void doUpdateVisitedHistory(WebView view, String url, boolean isReload);
}
