/*
 * A concrete service web fragment. After the base setup it applies the params' user agent and
 * loads the params' URL. For "ShowApps" requests it also shows a progress dialog, which closes
 * after script injection or on a load error. Back presses step through the WebView history first.
 */
package com.syvatro.mypermissions.ui.fragments.webView;

import android.view.View;
import android.webkit.WebView;

public class ServiceWebFragment extends ServiceBasedWebFragment {
	
	
	@Override
	public void onPostCreated(View view) {
		super.onPostCreated(view);
		
		this.webView.getSettings().setUserAgentString(webParams.userAgent);
		this.webView.loadUrl(webParams.url);
		
		if (this.webParams.requestType != null &&  this.webParams.requestType.equals("ShowApps")) {
			showGaugeDialog("");
		}
	}

	
	@Override
	protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {	
    	super.onReceivedError(view, errorCode, description, failingUrl);
    	dismissDialog();
	}

	/**
	 * @return Whether BackKey was handled
	 */
	@Override
	public boolean onBackPressed() {
		boolean ret = false;
		
		// Returns false when there is no history, leaving the back press to the caller.
		if (this.webView.canGoBack()) {
			this.webView.goBack();
			ret = true;
		}
		
		return ret;
	}
}
