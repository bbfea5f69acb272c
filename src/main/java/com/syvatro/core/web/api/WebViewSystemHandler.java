/*
 * Callback contract for WebView key events and scale changes; only shouldOverrideKeyEvent returns
 * a value.
 */
package com.syvatro.core.web.api;

import android.view.KeyEvent;
import android.webkit.WebView;

public interface WebViewSystemHandler
{
	boolean shouldOverrideKeyEvent(WebView v, KeyEvent event);
	void onScaleChanged(WebView view, float oldScale, float newScale);
	void onUnhandledKeyEvent(WebView v, KeyEvent event);
}
