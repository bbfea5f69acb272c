/*
 * Logs the user into a social web service inside a web view, then starts a first online scan of
 * that service. The service key and the JSON web parameters come from the launching intent; an
 * unknown key hands that intent to the splash screen instead. After each navigation and each
 * finished page, a debounced loginCheck loop on the UI handler polls the page cookie. It confirms
 * login either through the service's login script or by finding the service's login cookie key.
 * Completion runs once, guarded by the loggedIn state. It records the login, assigns the service
 * and starts an OnlineServiceScanner, and any scanner outcome closes the activity. JavaApi exposes
 * close, log and storage calls to the page's script.
 */
package com.syvatro.mypermissions.v3.ui.fragments.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JavaScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.LoginScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionException;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.scanners.OnlineServiceScanner;
import com.syvatro.core.web.JavascriptStack;
import com.syvatro.core.web.SmartWebView;
import com.syvatro.core.web.WebViewJavascriptAPI;
import com.syvatro.core.web.api.WebViewPageHandler;

/**
 * A WebViewFragment for logging into social web services.
 */
public final class FragmentV3_LoginWebFragment extends MyPermissionsFragment
{
	
	private SocialService service;
	private JavaApi javaApi;
	private JavaScriptExecuter.WebParams webParams;
	/**
	 * Moves from NotLoggedIn to CheckingLogin while a script check is pending, and then to
	 * LoggedIn. It is read by the polling runnable, the page handler and the script listener
	 * callbacks, which is why the accessors are synchronized.
	 */
	private volatile LoginState loggedIn;	
	
	private JavascriptStack.WebViewJavascriptStackAction javascriptAction;
	
	private ScriptExecutionManager scriptExecutionManager;
	
	public FragmentV3_LoginWebFragment()
	{
		super(R.layout.v3_fragment_layout__login_web_view);
		loggedIn = LoginState.NotLoggedIn; 
		javaApi = new JavaApi();
	}	

	@Override
	protected void onPostCreated(View currentRoot)
	{
		super.onPostCreated(currentRoot);
			
		Intent intent = getActivity().getIntent();
		// Only the first element of the string array extra is used as the key.
		String serviceKey = intent.getStringArrayExtra("SERVICE_KEY")[0];
		service = servicesManager.getService(serviceKey);
		
		String params = intent.getStringExtra("WebViewJSON_Params");
		webParams = getGson().fromJson(params, JavaScriptExecuter.WebParams.class);
		
		// The key "ignore service" lets the page load without a known service. In that case
		// loginCheck never checks or stores cookies, because it requires a non-null service.
		if(service == null && !(serviceKey != null && serviceKey.equals("ignore service"))) 
		{
			Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
			splashScreenIntent.putExtra("DELEGATION_INTENT", getActivity().getIntent());
			getActivity().startActivity(splashScreenIntent);
			finishActivity();
		}
		else
		{	
			scriptExecutionManager = application.getManager(ScriptExecutionManager.class);
			cookieManager = CookieManager.getInstance();

			smartWebView = (SmartWebView) currentRoot.findViewById(R.id.LoginWebView);
			javaApi.appendToWebView(smartWebView);
			
			if(webParams.js != null && getActivity() != null)
			{
				String bridge = CacheManager.BridgeScriptCacheDetails.getContentAsString();
				// The bridge script and the service script go into one immediately invoked
				// function, so the bridge's definitions exist before webParams.js runs.
				String fulljs = "javascript:(function() { " + bridge + ";" + webParams.js + "})()";
				// The action is named after the service key, or after the raw intent key when no
				// service was found, with "Login" appended.
				javascriptAction = smartWebView.createJavascriptAction((service != null ? service.getKey() : serviceKey) + "Login", fulljs, javaApi);
			}
			
			smartWebView.setPageHandler(new WebViewPageHandler()
			{
				@Override
		    public boolean shouldOverrideUrlLoading(WebView webView, String url)
		    {
		    	postChceckLogin();
		    	return isLoggedIn();
		    }
				
				@Override
  			public void onPageStarted(WebView view, String url, Bitmap favicon)
  			{			
  			}
  			
  			@Override
  			public void onPageFinished(WebView view, String url)
  			{
  				// The script is injected and polling restarts only while not logged in and while
  				// the host activity is still alive.
  				if(!isLoggedIn() && !activity.isDestroyed())
  				{
	    			smartWebView.executeJavascriptAction(javascriptAction);
	    			dismissDialog();	
	    			postChceckLogin();
  				}
  			}

  			@Override
  			public void onLoadResource(WebView view, String url)
  			{			
  			}
  			
  			@Override
  			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  			{
  				dismissDialog();
  			}
  			
  			@Override
  			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
  			{ 				
  			}
			});
			
			WebSettings webSettings = smartWebView.getSettings();
			// No caching and no saved passwords or form data, so every login starts from a fresh
			// page.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setSavePassword(false);
	    webSettings.setSaveFormData(false);
	    webSettings.setJavaScriptEnabled(true);
	    if(webParams.userAgent != null)
	    {
	    	webSettings.setUserAgentString(webParams.userAgent);
	    }
			
			smartWebView.requestFocus(View.FOCUS_DOWN);
	    smartWebView.loadUrl(webParams.url);
			
	    // The loading dialog is dismissed by onPageFinished or by onReceivedError.
	    showGaugeDialog(getString(R.string.GuageDialogText__Loading));
	  }
	}	
	
	
	/**
	 * Removing the pending loginCheck before posting keeps a single polling chain alive. Without
	 * the removal, each navigation would start another chain.
	 */
	private void postChceckLogin()
	{
		getUI_Handler().removeCallbacks(loginCheck);
		getUI_Handler().postDelayed(loginCheck, 500);
	}
	
	
	/**
	 * Reschedules itself until logged in or until the fragment is no longer alive. With no cookie
	 * yet it waits 200 ms. With a cookie and a login script URL it launches the script check and
	 * waits 1300 ms. With a cookie and no script it checks the cookie and waits 500 ms. While a
	 * script check is still pending, checkLoginWithScript does nothing, so those polls only wait.
	 */
	private final Runnable loginCheck = new Runnable()
	{
		@Override
		public void run()
		{
			if(!isLoggedIn() && isAlive())
			{
				int nextCheckDelay;
			  String url = smartWebView.getUrl();
	  		if(url != null)
	  		{
	  			// When the web view has no URL, the previous cookie value is kept.
	  			cookie = cookieManager.getCookie(url);
	  		}

	  		nextCheckDelay = 200;
				if(cookie != null && service != null)
				{
					// The cookie is saved on every poll, even before login is confirmed.
					preferencesManager.putCookie(service.getKey(), cookie);
					
					if(service.getLoginScriptUrl() != null)
					{
						checkLoginWithScript();
						nextCheckDelay = 1300;
					}
					else
					{
						checkLoginWithCookie();
						nextCheckDelay = 500;
					}
				}
				getUI_Handler().postDelayed(loginCheck, nextCheckDelay);
			}
		}
	};
	
	protected void checkLoginWithScript()
	{
		if(!isCheckingLogin() && !isLoggedIn())
		{
			// CheckingLogin is set before the asynchronous call so later polls do not launch
			// duplicate scripts. A negative result or an error resets the state to NotLoggedIn,
			// and the next poll tries again.
			loggedIn = LoginState.CheckingLogin;
			scriptExecutionManager.executeLoginScript(service, new LoginScriptExecuter.LoginExecutionListenerImpl()
			{
				@Override
				public void loginCheckResult(boolean loggedIn)
				{
					logInfo("Login check response: " + (loggedIn ? "Logged In" : "NOT Logged In"));
					if(!loggedIn)
					{
						FragmentV3_LoginWebFragment.this.setLoggedInState(LoginState.NotLoggedIn);
					}
					else
					{
						onLoginToServiceCompleted();
					}
				}
				
				@Override
				public void onError(ScriptExecutionException e)
				{
					setLoggedInState(LoginState.NotLoggedIn);
					super.onError(e);
				}
				
				@Override
				public void onScriptEnded(int scriptDuration)
				{
				}
			});
		}
	}
	
	protected void checkLoginWithCookie()
	{
		if(getActivity() != null)
		{
			// For example, the cookie "sid=1; a=2" with login cookie key "sid" matches the first
			// entry and completes the login.
			if(extractCookie(cookie))
			{
				onLoginToServiceCompleted();
			}
		}
	}

	private synchronized void setLoggedInState(LoginState newState)
	{
		this.loggedIn = newState;
	}


	private synchronized boolean isCheckingLogin()
	{
		return loggedIn == LoginState.CheckingLogin;
	}


	private synchronized boolean isLoggedIn()
	{
		return loggedIn == LoginState.LoggedIn;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getUI_Handler().removeCallbacks(loginCheck);
	}


	/**
	 * Synchronized check-then-set, so completion runs once even if a script result and a cookie
	 * poll both report success. The state is set before the side effects so a second caller skips
	 * them.
	 */
	private synchronized void onLoginToServiceCompleted()
	{
		if(!isLoggedIn())
		{
			setLoggedInState(LoginState.LoggedIn);
		
			application.getManager(MyPreferencesManager.class).loginNotificationShown(service);
			dismissDialog();
			application.getManager(UserManager.class).assignService(service);
			
			servicesManager.loggedIntoService(service);
			executeScanAfterLogin();
		}
	}

	
	private void executeScanAfterLogin()
	{
		sendView("/Service/LogIn/Completed/" + service.getKey());
		sendEvent("SOCIAL_SERVICE", "LOGIN", service.getKey(), 1L);
		// Nothing is shown when the fragment is already detached.
		Activity hostActivity = getActivity();
		// When the fragment is detached, the analytics are still sent but no scan is started.
		if (hostActivity == null)
		{
			return;
		}
		hostActivity.runOnUiThread(new Runnable()
		{	
			@Override
			public void run()
			{
				showGaugeDialog(getString(R.string.GuageDialogText__StartingScan));
				OnlineServiceScanner scanner = new OnlineServiceScanner(application, service);
				// Every listener outcome ends by closing the activity. A relogin request disables
				// the service first.
				scanner.set(true, false, "AFTER_LOGIN_MANUAL_SCAN", new ScannerScriptExecuter.ScanningExecutionListenerImpl()
				{					
					@Override
					public void onShowPageRequested()
					{			
						logWarning("SHOWING PAGE AFTER SUCCESSFUL LOGIN???");
						closeActivity();
					}
					
					@Override
					public void onShowLoginRequested()
					{
						logError("VERY BAD... AFTER SUCCESSFUL LOGIN A RELOGIN REQUESTED BY THE SCRIPT"); 
						logError("DISABLING SERVICE '" + service.getDisplayName() + "'");
						servicesManager.disableService(service);
						closeActivity();
					}
					
					@Override
					public void onSkipped()
					{
						closeActivity();
					}
					
					@Override
					public void onScanStarted()
					{
						closeActivity();
					}
					
					@Override
					public void onError(ScriptExecutionException e)
					{
						closeActivity();
					}
					
					@Override
					public void onScriptEnded(int duration)
					{
						closeActivity();
					}
					
					private void closeActivity()
					{
						// Posted to the UI handler so finishActivity runs there whatever thread
						// the scanner's callback uses.
						getUI_Handler().post(new Runnable()
						{					
							@Override
							public void run()
							{
								FragmentV3_LoginWebFragment.this.finishActivity();
							}
						});
					}
				});
				scanner.scanService();
			}
		});
	}

	private boolean extractCookie(String cookie)
	{
		boolean result = false;
		if(cookie != null)
		{
			// Splits on a semicolon followed by whitespace, which is how the cookie manager's
			// string is matched here.
			String[] cookies = cookie.split(";\\s");
			for (String cookieElement : cookies)
			{
				if(cookieElement.startsWith(service.getLoginCookieKey()))
				{
					// The whole cookie string is stored, not only the matching entry.
					preferencesManager.putCookie(service.getKey(), cookie);
					return true;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Attached to the web view in onPostCreated. The page reaches it under the name passed to the
	 * constructor, and the injected login script calls it too.
	 */
	final class JavaApi extends WebViewJavascriptAPI
	{
		protected JavaApi()
		{
			super("webviewScriptAPI");
		}
		/**
		 * Javascript usage: webviewScriptAPI.closeActivity();
		 */
		@SuppressWarnings("unused")
		public final void closeActivity()
		{
			logInfo("Close Activity()");
			FragmentV3_LoginWebFragment.this.finishActivity();
		}
		
		@SuppressWarnings("unused")
		public final void log(String log)
		{
			logInfo(log);
		}
		
		@SuppressWarnings("unused")
		public final void setItem(String key, String value)
		{
			try 
			{
				MyPreferencesManager storageManager = application.getManager(MyPreferencesManager.class);				
				// Failures are logged rather than thrown, so an error in storage does not reach
				// the calling page script.
				storageManager.putScriptValue(key.toString(), (value == null) ? null : value.toString());
			}
			catch(Throwable e)
			{ 
				logError("Error executing JavaScript method 'ObjectExtension.setItem(" + key + ", " + value + ")'", e);
			}
			
		}
		
	}
	
	
	private enum LoginState
	{
		NotLoggedIn,
		CheckingLogin,
		LoggedIn
	}

	
	
	
	protected String cookie;
	private SmartWebView smartWebView;
	protected CookieManager cookieManager;
	
	
	
	@Override
	public boolean onBackPressed()
	{
		// The cancel event is sent only when login has not completed and the service is known. The
		// method returns false, unlike the tutorial screen, which returns true.
		if(loggedIn != LoginState.LoggedIn && service != null)
		{
			sendEvent("SOCIAL_SERVICE", "LOGIN_CANCELED", service.getKey(), 1L);
		}
		return false;
	}
	
}
