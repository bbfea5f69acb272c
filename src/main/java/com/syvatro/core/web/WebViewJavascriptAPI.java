/*
 * Subclasses expose their methods to a WebView's script under the name with an underscore in
 * front, and getAPI's one-line script aliases that object to the plain name, so name must be
 * usable as a JavaScript identifier.
 */
package com.syvatro.core.web;

import android.annotation.SuppressLint;
import android.webkit.WebView;

/**
 * A Java object exposed to the JavaScript of a WebView. It is added to the page as "_" + name,
 * and {@link #getAPI()} gives the script that makes it available to a wrapped script as name.
 */
public abstract class WebViewJavascriptAPI {

	private final String name;

	protected WebViewJavascriptAPI(String name) {
		this.name = name;
	}

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	public final void appendToWebView(WebView webView) {
		webView.addJavascriptInterface(this, "_" + name);
	}

	/**
	 * Example: the API named "JavaApi" gives "var JavaApi = _JavaApi;".
	 */
	public String getAPI() {
		return "var " + name + " = _" + name + ";";
	}
}
