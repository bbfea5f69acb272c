/*
 * Hosts a service's login page in a web view, injects a script after each page load, and detects a
 * finished login so the service's accounts can be scanned. The LoginParams go through the
 * arguments as JSON and are parsed in onCreate, so loginParams and service are set before
 * onViewCreated configures the view and loads loginParams.url. WebViewPageHandlerImpl injects the
 * bridge plus loginParams.js on a background thread; the script calls JavaApi, and
 * startLoginCheckForService schedules LoginChecker on the UI thread. LoginChecker asks
 * ScriptManager to scan the account, and its callbacks show, feed and dismiss the scanning dialog.
 * The loggedIn flag and the retry counter are shared across these inner classes.
 */
package com.syvatro.mypermissions.v4.ui.serviceLogin;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.web.JavascriptStack;
import com.syvatro.core.web.SmartWebView;
import com.syvatro.core.web.UsesJavascript;
import com.syvatro.core.web.WebViewJavascriptAPI;
import com.syvatro.core.web.api.WebViewPageHandler;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.interfaces.MP4_Threads;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.dialog.DialogBuilder;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.multiUninstall.ScanningDialog;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_ScanNewServiceAnim;
import com.syvatro.mypermissions.v4.ui.scanDevice.ScanningDialogType;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;
import com.syvatro.mypermissions.v4.ui.servicePicker.ServiceScanCompletedListener;

import java.io.IOException;
import java.util.Locale;

public class FragmentV4_ServiceLoginWebView extends BaseFragment implements
                                                                 MP4_Threads
{
   /**
    * Argument key holding the LoginParams as JSON text.
    */
   public static final String LOGIN_DETAILS = "loginDetails";

   private final JavaApi javaApi = new JavaApi();
   private final WebViewPageHandlerImpl pageLoadingHandler = new WebViewPageHandlerImpl();
   private final LoginChecker loginChecker = new LoginChecker();
   private SmartWebView  webView;
   private ServiceType   service;
   private ScanningDialogType scanningDialog;
   private ScriptManager.LoginParams loginParams;
   /**
    * Written by onPageStarted and read by JavaApi methods; JavascriptInterface methods are called
    * on a separate thread, hence volatile.
    */
   private volatile String currentPageUrl;

   public FragmentV4_ServiceLoginWebView()
   {
      super(R.layout.v4_fragment__login_to_service);
   }

   /**
    * The params are stored in the arguments rather than a field, so a fragment recreated through
    * the no-argument constructor still finds them in onCreate.
    */
   @SuppressLint("ValidFragment")
   public FragmentV4_ServiceLoginWebView(ScriptManager.LoginParams account)
   {
      this();
      Bundle bundle = new Bundle();
      bundle.putString(LOGIN_DETAILS,
                       MiniCyBuilder.getInstance().getGson().toJson(account));
      setArguments(bundle);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Bundle bundle = getArguments();
      this.loginParams = getGson().fromJson(bundle.getString(LOGIN_DETAILS),
                                            ScriptManager.LoginParams.class);
      // Resolves the service from the key carried in the params; service is used for analytics
      // paths and account lookups throughout.
      this.service = ServiceType.getServiceTypeByKey(this.loginParams.serviceKey);
   }


   @Override
   protected void onViewCreated(View view)
   {
      webView = (SmartWebView) view.findViewById(R.id.webPage);
      webView.setPageHandler(this.pageLoadingHandler);

      String serviceKey = this.loginParams.serviceKey;

      // The disclaimer text is formatted with the raw service key.
      String htmlText = getString(R.string.V4_LoginScreen_Disclaimer,
                                  serviceKey);
      TextView tv     = (TextView) view.findViewById(R.id.please_note_tv);
      tv.setText(htmlText);

      //Configure webview
      WebSettings settings = webView.getSettings();
      // No cache, no saved passwords and no saved form data for the login page; JavaScript must be
      // on for the injected login script to run.
      settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
      settings.setSavePassword(false);
      settings.setSaveFormData(false);
      settings.setBuiltInZoomControls(true);
      settings.setJavaScriptEnabled(true);
      webView.requestFocus(View.FOCUS_DOWN);
      // The page keeps the web view's default user agent unless the params supply one.
      if (this.loginParams.userAgent != null)
      {
         settings.setUserAgentString(this.loginParams.userAgent);
      }

      //Register event
      this.javaApi.appendToWebView(this.webView);

      //Load URL
      webView.loadUrl(loginParams.url);

      // Posted rather than called directly so the dialog is shown after the current view setup
      // finishes.
      postOnUI(new Runnable()
      {
         @Override
         public void run()
         {
            showInfoDialog();
         }
      });

      sendView(String.format("/v4/PM/ServiceLogin/%s", service.getKey()));
   }

   /**
    * Only the "CheckBox" variant shows a dialog; null or any other value shows nothing.
    */
   private void showInfoDialog()
   {
      if (this.loginParams.showInfoDialog == null)
      {
         return;
      }
      if (this.loginParams.showInfoDialog.equals("CheckBox"))
      {
         DialogBuilder builder = new DialogBuilder("Dialog/RealTime");
         builder.setTitleId(R.string.V4_LoginInfoDialog__CheckBox_Title);
         builder.setBodyId(R.string.V4_LoginInfoDialog__CheckBox_Body);
         builder.setButtonOkId(R.string.V4_Text__OK);
         builder.setDialogType(V4_DialogsIds.RealtimeInfo);
         builder.show(getActivityFragmentController(),
                      R.id.DialogFrame);
      }
   }

   /**
    * Removing any pending check before posting keeps at most one LoginChecker run queued; the
    * delay is in milliseconds.
    */
   private void postCheckLogin(int timeInMillis)
   {
      removeFromUI(loginChecker);
      postOnUI(loginChecker,
               timeInMillis);
   }

   /**
    * The null check stops a second dialog from stacking. Depending on application type the scan
    * screen either replaces the content in the root frame or is added over the dialog frame.
    */
   private void showScanningDialog(ServiceType serviceType)
   {
      if (scanningDialog != null)
      {
         return;
      }
      if (ApplicationType.getType().isWorldWideOrMyPrivacy())
      {
         scanningDialog = FragmentV4_ScanNewServiceAnim.newInstance(serviceType,
                                                                    loginParams.userId);
         getActivityFragmentController().replaceFragment(scanningDialog.getFragment(),
                                                         R.id.RootFrame,
                                                         true,
                                                         AnimationType.FADE);
      }
      else
      {
         scanningDialog = ScanningDialog.createDialog(serviceType);
         getActivityFragmentController().addFragment(scanningDialog.getFragment(),
                                                     R.id.DialogFrame,
                                                     true,
                                                     AnimationType.FADE);
      }
   }

   /**
    * Only acts for application types that are not world-wide or MyPrivacy; for those it does
    * nothing and scanningDialog keeps its value.
    */
   private void dismissScanningDialog()
   {
      if (!ApplicationType.getType().isWorldWideOrMyPrivacy())
      {
         if (scanningDialog == null)
         {
            return;
         }
         // Runs as an activity action: removes the dialog fragment, clears the reference so
         // showScanningDialog can open a new one, then dismisses back to the service picker.
         postActivityAction(new ActivityStackAction()
         {
            @Override
            public void execute(BaseActivity baseActivity)
            {
               getActivityFragmentController().removeFragment(scanningDialog.getFragment());
               scanningDialog = null;
               getActivityFragmentController().dismissUpToFragmentByTag(FragmentV4_ServicePicker.class);
            }
         });
      }
   }

   @Override
   public void onDestroyView()
   {
      // The web view is destroyed here, before the keyboard is hidden and the superclass tears the
      // view down.
      this.webView.destroy();
      hideKeyboard();
      super.onDestroyView();
   }

   @Override
   public void onDestroy()
   {
      this.webView.destroy();
      super.onDestroy();
   }

   final class WebViewPageHandlerImpl implements WebViewPageHandler
   {
      /**
       * Stays true until the first script injection has run; until then navigations do not reset
       * the login retry counter.
       */
      boolean firstTime = true;
      boolean loggedIn;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view,
                                              String url)
      {
         // After the first injection, each new navigation gives LoginChecker a fresh set of three
         // attempts.
         if (!this.firstTime)
         {
            loginChecker.resetCounter();
         }
         // Returns false before login so navigation is left to the view; once LoginChecker sets
         // loggedIn the handler answers true for every URL.
         return loggedIn;
      }

      @Override
      public void onPageStarted(WebView view,
                                String url,
                                Bitmap favicon)
      {
         // Recorded for fetchCookieFromPlatform, which decides by the page being loaded.
         currentPageUrl = url;
      }

      @Override
      public void onPageFinished(WebView view,
                                 String url)
      {
         // Do nothing if Logged in or activity is destroyed
         if (this.loggedIn || baseActivity.isDestroyed())
         {
            // After login no further scripts are injected into later pages.
            return;
         }

         // Resolving the bridge can throw IOException, so the work runs on the ScriptManager
         // background thread rather than the page callback.
         getManager(ScriptManager.class).postOnBackground(new Runnable()
         {
            @Override
            public void run()
            {
               // Resolve JavaScript bridge code
               String bridge = null;
               try
               {
                  bridge = getManager(ScriptManager.class).resolveJavaScriptBridge();
               }
               catch (IOException e)
               {
                  e.printStackTrace();
               }

               // Add bridge to service-specific login code
               final String code = bridge + loginParams.js;

               // Create a JavaScript action
               JavascriptStack.WebViewJavascriptStackAction action = webView.createJavascriptAction(loginParams.serviceKey + " Login",
                                                                                                    code,
                                                                                                    javaApi);
               // Execute JS bridge code
               webView.executeJavascriptAction(action);
               // Set only after the script has been handed to the web view, which is what enables
               // counter resets in shouldOverrideUrlLoading.
               firstTime              = false;
            }
         });
      }

      @Override
      public void onLoadResource(WebView view,
                                 String url)
      {

      }

      @Override
      public void onReceivedError(WebView view,
                                  int errorCode,
                                  String description,
                                  String failingUrl)
      {

      }

      @Override
      public void doUpdateVisitedHistory(WebView view,
                                         String url,
                                         boolean isReload)
      {

      }
   }

   /**
    * Posted to the UI thread as a Runnable to start an account scan, and also passed to
    * ScriptManager as the listener that receives the scan's results.
    */
   final class LoginChecker extends BridgeListenerImpl implements
                                                                     Runnable
   {
      final int MaxLoginCheckRetries = 3;

      /**
       * Counts runs since the last reset; run stops starting scans once it reaches
       * MaxLoginCheckRetries.
       */
      int counter;

      void resetCounter()
      {
         this.counter = 0;
      }

      @Override
      public void run()
      {
         // Example: three posts without a reset start three scans; the fourth run returns here
         // until resetCounter sets the count back to 0.
         if (this.counter >= MaxLoginCheckRetries)
         {
            return;
         }

         // Count retries
         this.counter++;

         // Start scanning service accounts
         getManager(ScriptManager.class).scanServices(this,
                                                      new ScriptManager.DB_AccountUniqueId(service,
                                                                                           loginParams.userId));
      }

      @Override
      public void onLoginRequested(ScriptManager.LoginParams loginParams)
      {
         // Reacts almost immediately with a 1 ms delay; this path does not reset the counter, so
         // it uses up retries.
         postCheckLogin(1);
      }

      @Override
      public void onAccountLoginCompleted(final DB_Account account)
      {
         // Cancels any queued check, marks the page handler as logged in, and sets the counter to
         // the limit so a run already queued returns at once.
         removeFromUI(loginChecker);
         pageLoadingHandler.loggedIn = true;
         this.counter                = 3;

         // For an account not scanned yet, also reports the total stored accounts minus one.
         if (!account.hasScanned())
         {
            DB_Account[] accounts =
               getManager(V4_StorageManager.class).getAccounts(new DB_AccountQueryBuilder());
            sendView("/v4/PM/ServiceLogIn/%s/Completed/%s",
                     service.getKey(),
                     (accounts.length - 1) + "");
         }

         sendView("/v4/PM/ServiceLogIn/%s/Completed",
                  service.getKey());
         // Show the scanning dialog
         postOnUI(new Runnable()
         {
            @Override
            public void run()
            {
               toastDebug("Login-Showing Dialog");
               // Runs on the UI thread because it adds fragments; the dialog is for the service of
               // the account that logged in.
               FragmentV4_ServiceLoginWebView.this.showScanningDialog(account.getService());
            }
         });
      }

      @Override
      public void onScanCompleted()
      {
         postOnUI(new Runnable()
         {
            @Override
            public void run()
            {
               toastDebug("Login-Scanning Completed!!!");
               dismissScanningDialog();
            }
         });
      }

      @Override
      public void onError(Throwable throwable)
      {
         // The open scan dialog is cancelled right away; its removal is posted to the UI thread
         // below.
         if (scanningDialog != null)
         {
            scanningDialog.cancel();
         }
         FragmentV4_ServiceLoginWebView.this.logError("error:",
                                                      throwable);
         postOnUI(new Runnable()
         {
            @Override
            public void run()
            {
               toastDebug("Login-Scanning ERROR!!!");
               dismissScanningDialog();
            }
         });
      }

      @Override
      public void onAccountScanned(final DB_Account account)
      {
         super.onAccountScanned(account);
         toastDebug("Login-AccountScanned");
         // The runtime filter is switched to the scanned account's service before listeners are
         // told the scan finished.
         getManager(V4_RuntimeManager.class).setFilterBy(account.getService());
         dispatchEvent(ServiceScanCompletedListener.class,
                       new Processor<ServiceScanCompletedListener>()
                       {
                          @Override
                          public void process(ServiceScanCompletedListener serviceScanCompletedListener)
                          {
                             serviceScanCompletedListener.onServiceScanCompleted(service);
                             // Hands the scanned account to the scan dialog opened in
                             // onAccountLoginCompleted.
                             scanningDialog.scanAccount(account);
                          }
                       });
      }
   }

   /**
    * Methods the injected page script calls through the bridge; the JavascriptInterface annotation
    * is what makes each one callable from JavaScript.
    */
   final class JavaApi extends WebViewJavascriptAPI
   {

      protected JavaApi()
      {
         super("JavaApi");
      }

      @JavascriptInterface
      @UsesJavascript
      public final void log(String message)
      {
         FragmentV4_ServiceLoginWebView.this.logDebug(message);
      }

      @JavascriptInterface
      @UsesJavascript
      public final void logV(String message)
      {
         FragmentV4_ServiceLoginWebView.this.logVerbose(message);
      }

      @JavascriptInterface
      @UsesJavascript
      public final void logD(String message)
      {
         FragmentV4_ServiceLoginWebView.this.logDebug(message);
      }

      @JavascriptInterface
      @UsesJavascript
      public final void logI(String message)
      {
         FragmentV4_ServiceLoginWebView.this.logInfo(message);
      }

      @JavascriptInterface
      @UsesJavascript
      public final void logW(String message)
      {
         FragmentV4_ServiceLoginWebView.this.logWarning(message);
      }

      @JavascriptInterface
      @UsesJavascript
      public final void logE(String message)
      {
         FragmentV4_ServiceLoginWebView.this.logError(message);
      }

      @JavascriptInterface
      @UsesJavascript
      public final String fetchCookieFromPlatform(String url)
      {
         // Cookies are given only to script running on a page of the login's site.
         if (!isLoginDomain(currentPageUrl))
         {
            return null;
         }
         return CookieManager.getInstance().getCookie(url);
      }

      /**
       * Accepts the login site itself and any subdomain of it, comparing hosts in lower case; a
       * null URL or host returns false.
       */
      private boolean isLoginDomain(String url)
      {
         if (url == null || loginParams.url == null)
         {
            return false;
         }
         String host      = Uri.parse(url).getHost();
         String loginHost = Uri.parse(loginParams.url).getHost();
         if (host == null || loginHost == null)
         {
            return false;
         }
         host      = host.toLowerCase(Locale.US);
         loginHost = loginHost.toLowerCase(Locale.US);
         // The site is the login host without its first label, e.g. www.x.com gives x.com.
         int firstDot = loginHost.indexOf('.');
         String site = loginHost.indexOf('.', firstDot + 1) > 0 ? loginHost.substring(firstDot + 1) : loginHost;
         return host.equals(site) || host.endsWith("." + site);
      }

      @JavascriptInterface
      @UsesJavascript
      public final void removeItem(String key)
      {
         try
         {
            V4_PreferencesManager preferencesManager =
               FragmentV4_ServiceLoginWebView.this.getManager(V4_PreferencesManager.class);
            preferencesManager.new StringPreference(key,
                                                    null,
                                                    V4_PreferencesManager.PreferencesType.Scripts).delete();
         }
         catch (Throwable e)
         {
            FragmentV4_ServiceLoginWebView.this.logError("Error executing JavaScript method 'ObjectExtension.removeItem(" + key + ")'",
                                                         e);
         }
      }

      @JavascriptInterface
      @UsesJavascript
      public final void setItem(String key,
                                String value)
      {
         try
         {
            V4_PreferencesManager preferencesManager =
               FragmentV4_ServiceLoginWebView.this.getManager(V4_PreferencesManager.class);
            preferencesManager.new StringPreference(key,
                                                    null,
                                                    V4_PreferencesManager.PreferencesType.Scripts).set(value);
         }
         catch (Throwable e)
         {
            // The stored value may hold session data, so only the key is logged
            FragmentV4_ServiceLoginWebView.this.logError("Error executing JavaScript method 'ObjectExtension.setItem(" + key + ", ...)'",
                                                         e);
         }
      }

      @JavascriptInterface
      @UsesJavascript
      public final void startLoginCheckForService()
      {
         // Restart the login check
         loginChecker.resetCounter();
         postCheckLogin(500);
      }

      @JavascriptInterface
      @UsesJavascript
      public String getPlatform()
      {
         // Always "android", so shared scripts can tell which platform they are running on.
         return "android";
      }
   }
}
