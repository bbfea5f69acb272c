/*
 * Specialises the web fragment for a social service. It reads a service key and JSON WebParams
 * from the launching intent and resolves the service, then either proceeds or redirects to the
 * splash screen carrying the original intent. Once ready, it applies the params' cache mode,
 * registers ObjectExtension as webviewScriptAPI so the onload script can call back, and loads that
 * script. Each load-completed signal posts injectJavaScript to the UI thread. That method runs the
 * cached bridge script followed by webParams.js in the page, then dismisses any dialog.
 */
package com.syvatro.mypermissions.ui.fragments.webView;

import android.content.Intent;
import android.view.View;
import android.webkit.ConsoleMessage;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JavaScriptExecuter;
import com.syvatro.mypermissions.managers.socialService.SocialService;

public abstract class ServiceBasedWebFragment extends BaseWebFragment {
	
	protected SocialService service;
	
	protected JavaScriptExecuter.WebParams webParams;
	private static final long RevokeTimeout = 20000;
	
	@Override
	public void onPostCreated(View view) {
		super.onPostCreated(view);

		Intent intent = getActivity().getIntent();
		
		// Only the first element of the SERVICE_KEY array extra is used.
		String serviceKey = intent.getStringArrayExtra("SERVICE_KEY")[0];
		
		this.service = this.servicesManager.getService(serviceKey);
		
		String params = intent.getStringExtra(WebViewJSON_Params);
		
		// Parsed with Gson; later steps read requestType, cache, js, userAgent and url from it.
		this.webParams = getGson().fromJson(params, JavaScriptExecuter.WebParams.class);
		
		//allow ignoring of the service key
		if (service != null ||
				serviceKey != null && serviceKey.equals("ignore service")){
			
			onFragmentReady(view);
			
		} else {
			Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
			
			splashScreenIntent.putExtra("DELEGATION_INTENT", getActivity().getIntent());
			
			getActivity().startActivity(splashScreenIntent);
			
			finishActivity();
		}
	}
	
	protected void onFragmentReady(View view) {
		
		// Reports a screen view: for service key k, requestType "ShowApps" gives "/Manage/k" and
		// any other type T gives "/T/k".
		if (webParams.requestType != null) {
			if (service == null){
				this.logError("BAAAAAAAABAAAAAAAABAAAAAAAABAAAAAAAA, why is the service null????!!!!");
			}
			else if (webParams.requestType.equals("ShowApps")){
				sendView("/Manage/"+service.getKey());
			}
			else {
				sendView("/" + this.webParams.requestType + "/" + service.getKey());			
			}
		}
		
		this.webView.getSettings().setCacheMode(this.webParams.cache);
		// Must be registered before a page loads so that the onload script's
		// webviewScriptAPI.onLoad() call reaches ObjectExtension.onLoad.
		this.webView.addJavascriptInterface(new ObjectExtension(), "webviewScriptAPI");
		
		this.webView.loadUrl(this.onLoadFunctionInjectionScript);
	}
	
	/**
	 * Its public methods are callable from page JavaScript under the name webviewScriptAPI.
	 */
	final class ObjectExtension {
		public final void closeActivity() {
			logInfo("Close Activity()");
			finishActivity();
		}
		
		public final void log(String log) {
			logInfo(log);
		}
		
		public final void setItem(String key, String value) {
			try {
				MyPreferencesManager storageManager = application.getManager(MyPreferencesManager.class);
				
				// Stores a key/value pair from the page into preferences. Any Throwable is logged
				// and swallowed, so nothing propagates back into the calling script.
				storageManager.putScriptValue(key.toString(), value == null ? null : value.toString());
			} catch (Throwable e) {
				logError("Error executing JavaScript method 'ObjectExtension.setItem(" + key + ", " + value + ")'", e);
			}
		}
		
		public boolean onConsoleMessage(ConsoleMessage cm) {
			logDebug("WEBVIEW: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
			return true;
		}
		
		public void onLoad() {
			logInfo("onLoadCompleted");
			onLoadCompleted();
		}
	}
	
	@Override
	protected void onLoadCompleted() {
		super.onLoadCompleted();
		
		// Posted to the UI thread because WebView.loadUrl must run there, while this method may be
		// reached from the JavaScript bridge.
		getUI_Handler().post(new Runnable() {
			@Override
			public void run() {
				injectJavaScript();
			}
		});
	}
	
	
	protected void injectJavaScript() {
		
		if (webParams.js != null && getActivity() != null) {
			application.getManager(CacheManager.class);
			
			String bridgeJS = CacheManager.BridgeScriptCacheDetails.getContentAsString();
			
			// Both scripts run inside one anonymous function, the bridge script first, separated
			// by a semicolon.
			String fulljs = "javascript:(function() { " + bridgeJS + ";" + webParams.js + "})()";
			
			logInfo("loading JavaScript to webview.");
			
			this.webView.loadUrl(fulljs);
		}
		
		// Runs whether or not there was a script to inject, so any progress dialog closes on every
		// load completion.
		dismissDialog();
	}
}
