/*
 * Callback contract for reporting a script execution failure inside a WebView.
 */
package com.syvatro.core.web.api;

import android.webkit.WebView;

public interface ScriptActionErrorHandler
{
	void onScriptExecutionError(WebView view, String errorMessage);
}
