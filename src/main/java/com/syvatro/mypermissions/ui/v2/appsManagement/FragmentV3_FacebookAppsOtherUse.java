/*
 * Shows a remote privacy page listing what apps can see through the user's friends, and lets the
 * user uncheck all of its enabled checkboxes with one button. It first fetches an apps page with
 * the stored cookie, scrapes the link to the accessible-info page into a static URL, and
 * re-renders; render then loads that URL once per resume. On each page finish and each touch
 * release, scripts hide the header and collect the names of checked checkboxes. These come back
 * through AppsOthersUseAPI.onScanCompleted and set the count that drives the button. onPause
 * resets this state so the next render reloads and rescans.
 */
package com.syvatro.mypermissions.ui.v2.appsManagement;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.PreferencesManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpHeader;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_ViewPager;
import com.syvatro.core.web.JavascriptStack;
import com.syvatro.core.web.SmartWebView;
import com.syvatro.core.web.UsesJavascript;
import com.syvatro.core.web.WebViewJavascriptAPI;
import com.syvatro.core.web.api.WebViewPageHandler;

import java.io.IOException;

public class FragmentV3_FacebookAppsOtherUse extends FragmentV3_ViewPager {
	
	private static String FacebookAppsURL = "https://m.facebook.com/privacy/touch/apps/?locale=en_US";
	private static String FacebookAppsOthersUseURL = "/privacy/touch/apps/accessible_info/?gfid=";
	private static String FacebookAppsOthersUse_UserAgent = "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
	
	/**
	 * Static, so a scraped URL outlives this instance and later instances skip the fetch.
	 */
	private static String appsOthersUseUrl = null;
	
	private AppsOthersUseAPI api;
	
	private SmartWebView webView;
	private FontableTextView blockAllButton;
	private int enabledAppsCount;
	/**
	 * Comma-separated checkbox names ending with a comma, as built by the scan script, e.g.
	 * "a,b,".
	 */
	public String enabledAppsList;
	private JavascriptStack.WebViewJavascriptStackAction hideTitleAction;
	private JavascriptStack.WebViewJavascriptStackAction checkSelectedCategoriesAction;
	private boolean needToRefreshWebPage = true;
	
	private boolean haveShownPage;
	
	public FragmentV3_FacebookAppsOtherUse() {
		super(R.layout.fragment_facebook__apps_others_user);
		
		this.api = new AppsOthersUseAPI();
	}

	/**
	 * Builds a script that clicks the first element named by each entry, then calls
	 * onRemoveAllCompleted on the API. The loop stops at length-1 because the list ends with a
	 * comma: "a,b," splits in JavaScript to ["a","b",""], so only a and b are clicked.
	 */
	private JavascriptStack.WebViewJavascriptStackAction createUncheckAllFeaturesAction(String listOfItems) {
		String script = "";
		
		script += "var itemsAsList = '"+listOfItems+"';\n";
		script += "var items = itemsAsList.split(',');\n";
		
		script += "for ( var i = 0; i < items.length-1; i++) {\n";
		
		script += "    document.getElementsByName(items[i])[0].click();\n";
		
		script += "}\n";
		
		script += "onRemoveAllCompleted();\n";
		
		return this.webView.createJavascriptAction("Uncheck Selected Categories", script, this.api);
	}
	
	/**
	 * Gathers the names of checked checkbox inputs into a comma-terminated string and passes it to
	 * onScanCompleted; the "" + makes the argument a string.
	 */
	private void createCheckForFeaturesAction() {
		String script = "";
		
		script += "var nodeNames = '';\n";
		
		script += "var items = document.getElementsByTagName('input');\n";
		
		script += "for ( var i = 0; i < items.length; i++) {\n";
	
		script += "    if(items[i].getAttribute('type') != 'checkbox')\n";
		script += "        continue;\n";
	
		script += "    if(!items[i].checked)\n";
		script += "        continue;\n";
		
		script += "    nodeNames += items[i].getAttribute('name') + ',';\n";
		
		script += "}\n";
		
		script += "onScanCompleted(\"\" + nodeNames);\n";
		
		this.checkSelectedCategoriesAction = this.webView.createJavascriptAction("Fetch Selected Categories", script, this.api);
	}
	
	private void createHideTitleAction() {
		String script = "";
		
		script += "document.getElementById('header').style.display='none';\n";
		script += "var itemsToHide = document.getElementsByClassName('_52ja');\n";
		script += "for ( var i = 0; i < itemsToHide.length; i++) {\n";
		script += "    itemsToHide[i].style.display='none';\n";
		script += "}\n";
		
		// Created without the API object, as this script makes no calls back into Java.
		this.hideTitleAction = this.webView.createJavascriptAction("Hide Page Title", script);
	}

	@Override
	protected void onPostCreated(View view) {
		this.webView = (SmartWebView) view.findViewById(R.id.AppsOthersUseWebView);
		
		createHideTitleAction();
		createCheckForFeaturesAction();
		
		this.webView.getSettings().setUserAgentString(FacebookAppsOthersUse_UserAgent);
		this.webView.getSettings().setJavaScriptEnabled(true);
		
		// Only onPageFinished does any work: every finished page has its header hidden and is
		// rescanned.
		this.webView.setPageHandler(new WebViewPageHandler() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) { }

			@Override
			public void onPageFinished(WebView view, String url) {
				webView.executeJavascriptAction(hideTitleAction);
				webView.executeJavascriptAction(checkSelectedCategoriesAction);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				
			}
		});
		
		// Registers the API object with the WebView so the scan and uncheck scripts can call
		// onScanCompleted and onRemoveAllCompleted.
		this.api.appendToWebView(this.webView);
		
		this.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Rescans on each finger lift, since a tap may have toggled a checkbox; returning
				// false lets the WebView still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_UP)
					webView.executeJavascriptAction(checkSelectedCategoriesAction);
				
				return false;
			}
		});
		
		this.blockAllButton = ((FontableTextView) view.findViewById(R.id.BlockAll_Button));
		
		this.blockAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the list from the last scan; the click does nothing until a scan has found
				// at least one enabled item.
				if (enabledAppsCount != 0) {
					JavascriptStack.WebViewJavascriptStackAction removeAllAction = createUncheckAllFeaturesAction(enabledAppsList);
					webView.executeJavascriptAction(removeAllAction);
				}
			}
		});
		
		render();
	}
	
	@Override
	public void render() {
		// The button reflects the last scan. It is disabled and gray with the blocked text when
		// none are enabled or a scan is still pending.
		if (!isAnyCategoryEnabled()) {
			blockAllButton.setEnabled(false);
			blockAllButton.setBackgroundResource(R.color.TextGray);
			blockAllButton.setText(R.string.Text__Blocked);
		}
		else {
			blockAllButton.setBackgroundResource(R.color.V3_DarkRed);
			blockAllButton.setText(R.string.Text__BlockAll);
			blockAllButton.setEnabled(true);
		}
		
		// There are three cases. With no URL yet, it fetches the URL and shows progress. Once a
		// scan has completed, it hides progress. Otherwise it loads the page once, guarded by
		// haveShownPage until onPause clears it.
		if (appsOthersUseUrl == null) {
			getFinalURL();
			showGaugeOverlay();
		}
		else if (!needToRefreshWebPage) {
			dismissGaugeOverlay();
		}
		else { // here appsOthersUseURL != null, thus we can refresh the web page (load url)
			if (!haveShownPage)
			{
				haveShownPage = true;
				webView.loadUrl(appsOthersUseUrl);
				showGaugeOverlay();
				//always call render at the end
				super.render();
			}
		}
	}
	
	private boolean isAnyCategoryEnabled() {
		// needToRefreshWebPage stays true until the current page has been scanned, so the button
		// stays disabled until then.
		return enabledAppsCount > 0 && !needToRefreshWebPage;
	}

	/**
	 * Runs on the HTTP manager's sync queue and posts render to the UI thread on success. On
	 * failure it shows a connectivity dialog: retrying re-renders, which refetches because the URL
	 * is still null, and cancelling finishes the activity.
	 */
	protected void getFinalURL() {
		HttpManager.HttpRequest getAppsFriendsUrl = new HttpManager.HttpRequest();
		getAppsFriendsUrl.setUrl(FacebookAppsURL);
		
		// cookies
		String cookies = this.preferencesManager.getValue(new PreferencesManager.PreferenceType<>("Cookie_facebook"), null);
		
		logInfo("Processing Request with coockie");
		
		getAppsFriendsUrl.addHeader(new HttpHeader("Cookie", cookies));
		
		this.application.getManager(HttpManager.class).addRequestToSyncQueue(getAppsFriendsUrl, new HttpManager.HttpResponseListener() {
			@Override
			public void onRequestCompleted(HttpManager.HttpRequest request) throws IOException {
				String response = request.getResponseStreamAsString();
				int index = response.indexOf(FacebookAppsOthersUseURL);
				
				if (index == -1)
					throw new IOException("Could not find apps others use url in page.");
				
				// Takes the text from the match up to the next double quote, prefixes the host and
				// appends the locale. For example, a path ending in gfid=X followed by a quote
				// becomes host + path through gfid=X + "&locale=en_US".
				appsOthersUseUrl = "https://m.facebook.com" + response.substring(index, response.indexOf("\"", index+1)) + "&locale=en_US";
				
	    		getUI_Handler().post(new Runnable() {
					@Override
					public void run() {
						render();
					}
				});
			}
			
			@Override
			public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
				openServerConnectivityErrorDialog(new Runnable() {
					public void run() {
						render();
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finishActivity();
					}
				});
			}
		});
	}
	
	@Override
	public void onPause() {
		// Cleared so that a resumed fragment reloads the page and rescans before the button is
		// enabled again.
		this.enabledAppsCount = 0;
		needToRefreshWebPage = true;
		haveShownPage = false;
		super.onPause();
	}
	
	final class AppsOthersUseAPI extends WebViewJavascriptAPI {
		
		protected AppsOthersUseAPI() {
			super("AppsOthersUseAPI");
		}
		
		@JavascriptInterface
		@UsesJavascript
		public void onRemoveAllCompleted() {
			// Called from page JavaScript off the UI thread, so render is posted to the UI
			// handler.
			enabledAppsCount = 0;
			
			getUI_Handler().post(new Runnable() {
				@Override
				public void run() {
					render();
				}
			});
		}
		
		@JavascriptInterface
		@UsesJavascript
		public void onScanCompleted(String _enabledAppsList) {
			logInfo("onScanCompleted: " + _enabledAppsList);
			
			// Turns the list into a count. "a,b," splits to ["a","b"] because Java drops trailing
			// empty strings, giving 2. An empty string splits to [""], which is treated as 0.
			String[] enabledApps = _enabledAppsList.split(",");
			
			if (enabledApps == null || (enabledApps.length == 1 && enabledApps[0].length() == 0))
				enabledApps = new String[0];
		
			enabledAppsCount = enabledApps.length;
			enabledAppsList = _enabledAppsList;
			
			// Marks the page as scanned, which lets render enable the button and dismiss the
			// overlay.
			needToRefreshWebPage = false;
			
			getUI_Handler().post(new Runnable() {
				@Override
				public void run() {
					dismissGaugeOverlay();
					render();
				}
			});
		}
	}
}
