/*
 * Runs a web login to one service and then starts an online scan of that service. After the login
 * URL loads with caching off, each navigation restarts a self-rescheduling poll on the UI handler
 * that reads the page's cookies. Login is confirmed in one of two ways: the service's login script
 * if it has one, or otherwise a match on its login cookie key. The loggedIn state moves from
 * NotLoggedIn to CheckingLogin to LoggedIn through synchronized accessors. On success the service
 * is assigned to the user and marked logged in, and a scan starts whose listener finishes the
 * activity on every outcome.
 */
package com.syvatro.mypermissions.ui.fragments.webView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.scriptExecuter.LoginScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionException;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.v3.scanners.OnlineServiceScanner;

public final class LoginWebFragment extends ServiceBasedWebFragment {

    /**
     * This is the process-wide WebView cookie store, obtained in onFragmentReady; the poll reads
     * from it and the relogin path writes to it.
     */
    protected CookieManager cookieManager;
    /**
     * The field is volatile and written only through synchronized methods, so onBackPressed can
     * read it directly without locking.
     */
    private volatile LoginState loggedIn = LoginState.NotLoggedIn;
    /**
     * This holds the cookie string from the most recent poll. When the WebView has no URL, the
     * previous value stays and is saved again.
     */
    protected String cookie;

    private ScriptExecutionManager scriptExecutionManager;

    @Override
    protected void onFragmentReady(View view) {
        // LOAD_NO_CACHE makes the login page come from the network on every load, so a cached page
        // cannot stand in for a fresh login form.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        cookieManager = CookieManager.getInstance();
        // With no configured user agent, the WebView keeps its default string.
        if (webParams.userAgent != null) {
            webView.getSettings().setUserAgentString(webParams.userAgent);
        }
        webView.loadUrl(webParams.url);
        scriptExecutionManager = application.getManager(ScriptExecutionManager.class);
        // The gauge stays visible until the load completes, the page finishes or an error is
        // reported; each of those callbacks dismisses it.
        showGaugeDialog("");
    }

    @Override
    protected void onLoadCompleted() {
        super.onLoadCompleted();
        dismissDialog();
    }

    @Override
    protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        dismissDialog();
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        dismissDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every page start pushes the login check back to 500 ms from now.
        postChceckLogin();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The method returns true only once the user is logged in, which stops the WebView from
        // loading further pages. Before that, navigation proceeds normally.
        postChceckLogin();
        return isLoggedIn();
    }

    private void postChceckLogin() {
        // Removing the callback before posting keeps at most one check pending, so a burst of
        // navigation events delays the check instead of stacking several copies.
        getUI_Handler().removeCallbacks(loginCheck);
        getUI_Handler().postDelayed(loginCheck, 500);
    }
    /**
     * The poll stops once the user is logged in or the activity is destroyed; otherwise it
     * reschedules itself. Without a cookie the next run comes after 200 ms. With a cookie and a
     * login script URL, it starts a script check and waits 1000 ms. With a cookie but no script,
     * it tries the cookie match and waits 500 ms.
     */
    private final Runnable loginCheck = new Runnable() {
        @Override
        public void run() {
            if(!isLoggedIn() && !activity.isDestroyed()) {
                String url = webView.getUrl();
                if (url != null) {
                    cookie = cookieManager.getCookie(url);
                }
                int delay = 200;
                if (cookie != null) {
                    // The cookie is stored under the service key on every poll that has one,
                    // before login is confirmed.
                    preferencesManager.putCookie(service.getKey(), cookie);
                    if (service.getLoginScriptUrl() != null) {
                        checkLoginWithScript();
                        delay = 1000;
                    } else {
                        checkLoginWithCookie();
                        delay = 500;
                    }
                }
                getUI_Handler().postDelayed(this, delay);
            }
        }
    };

    protected void checkLoginWithScript() {
        // While a script check is running, later polls skip starting another one. They still
        // refresh and store the cookie.
        if (!isCheckingLogin() && !isLoggedIn()) {
            setLoggedInState(LoginState.CheckingLogin);
            scriptExecutionManager.executeLoginScript(service, new LoginScriptExecuter.LoginExecutionListenerImpl() {
                @Override
                public void loginCheckResult(boolean isLoggedIn) {
                    logInfo("Login check response: " + (isLoggedIn ? "Logged In" : "NOT Logged In"));
                    // A negative result or an error returns the state to NotLoggedIn, so the next
                    // poll runs the script again.
                    if (!isLoggedIn) {
                        setLoggedInState(LoginState.NotLoggedIn);
                    } else {
                        onLoginToServiceCompleted();
                    }
                }

                @Override
                public void onError(ScriptExecutionException exception) {
                    setLoggedInState(LoginState.NotLoggedIn);
                    super.onError(exception);
                }

                @Override
                public void onScriptEnded(int lastKnownStage) {

                }
            });
        }
    }

    protected void checkLoginWithCookie() {
        // The cookie path only succeeds while the fragment is attached and one cookie part starts
        // with the service's login key.
        if (getActivity() != null && extractCookie(cookie)) {
            onLoginToServiceCompleted();
        }
    }

    private synchronized void setLoggedInState(LoginState checkingLogin) {
        this.loggedIn = checkingLogin;
    }

    private synchronized boolean isCheckingLogin() {
        return loggedIn == LoginState.CheckingLogin;
    }

    private synchronized boolean isLoggedIn() {
        return loggedIn == LoginState.LoggedIn;
    }


    /**
     * NotLoggedIn is the starting value; CheckingLogin exists only for the script path, since the
     * cookie path goes straight to LoggedIn.
     */
    private enum LoginState {NotLoggedIn, CheckingLogin, LoggedIn}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops any pending poll. The runnable also checks
        // activity.isDestroyed, which ends the loop if one run was already queued.
        getUI_Handler().removeCallbacks(loginCheck);
    }

    /**
     * Because this method is synchronized and checks isLoggedIn first, the assignment, the
     * logged-in call and the scan happen once, even if both the script and the cookie paths report
     * success.
     */
    private synchronized void onLoginToServiceCompleted() {
        if(!isLoggedIn()) {
            setLoggedInState(LoginState.LoggedIn);
            dismissDialog();
            application.getManager(UserManager.class).assignService(service);
            servicesManager.loggedIntoService(service);
            executeScanAfterLogin();
        }
    }

    private void executeScanAfterLogin() {
        // The analytics view and event are sent before the detach check, so they are recorded even
        // when no scan follows.
        sendView("/Service/LogIn/Completed/"+service.getKey());
        sendEvent("SOCIAL_SERVICE", "LOGIN", service.getKey(), 1);
        // The script callback may arrive off the UI thread, so dialog and scanner setup are moved
        // onto it. Nothing is shown when the fragment is already detached.
        Activity hostActivity = getActivity();
        if (hostActivity == null) {
            return;
        }
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String loadingText = getString(R.string.GuageDialogText__StartingScan);
                showGaugeDialog(loadingText);
                OnlineServiceScanner scanner = new OnlineServiceScanner(application,service);
                // Every listener outcome except onShowLoginRequested goes straight to
                // closeActivity, so the screen ends whether the scan starts, is skipped, fails or
                // ends.
                scanner.set(true,false,"AFTER_LOGIN_MANUAL_SCAN",new ScannerScriptExecuter.ScanningExecutionListenerImpl() {
                    @Override
                    public void onShowPageRequested() {
                        logWarning("SHOWING PAGE AFTER SUCCESSFUL LOGIN???");
                        closeActivity();
                    }

                    @Override
                    public void onShowLoginRequested() {
                        // When the script asks for a login again, this callback passes null to
                        // setCookie for the current URL, syncs the cookie store and sleeps 5
                        // seconds on the calling thread. It then disables the service and closes
                        // the screen.
                        String url = webView.getUrl();
                        if (url != null) {
                            cookieManager.setCookie(url, null);
                        }
                        CookieSyncManager.getInstance().sync();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            logError("Error", e);
                        }
                        logError("VERY BAD... AFTER SUCCESSFUL LOGIN A RELOGIN REQUESTED BY THE SCRIPT");
                        logError("DISABLING SERVICE '"+service.getDisplayName()+"'");
                        servicesManager.disableService(service);
                        closeActivity();
                    }

                    @Override
                    public void onError(ScriptExecutionException exception) {
                        closeActivity();
                    }

                    @Override
                    public void onSkipped() {
                        closeActivity();
                    }

                    @Override
                    public void onScanStarted() {
                        closeActivity();
                    }

                    // Posting to the UI handler makes finishActivity run on the UI thread,
                    // whichever thread delivers the scanner callback.
                    private void closeActivity() {
                        getUI_Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                finishActivity();
                            }
                        });
                    }

                    @Override
                    public void onScriptEnded(int lastKnownStage) {
                        closeActivity();
                    }
                });
                scanner.scanService();
            }
        });
    }

    /**
     * The cookie string is split on a semicolon followed by whitespace, and the method returns
     * true at the first part that starts with the login key; in that case the whole string is
     * saved. For example, "sid=1; auth=2" with key "auth" gives the parts "sid=1" and "auth=2", so
     * the result is true. A null cookie gives false.
     */
    private boolean extractCookie(String cookie) {
        boolean extractCookie = false;
        if (cookie != null) {
            String[] cookies = cookie.split(";\\s");
            for (String c : cookies) {
                String loginCookieKey = service.getLoginCookieKey();
                if (c.startsWith(loginCookieKey)) {
                    extractCookie = true;
                    preferencesManager.putCookie(service.getKey(), cookie);
                    break;
                }
            }
        }
        return extractCookie;
    }

    @Override
    public boolean onBackPressed() {
        // A cancel event is sent only when login has not completed; the method returns false in
        // every case.
        if (loggedIn!=LoginState.LoggedIn) {
            sendEvent("SOCIAL_SERVICE", "LOGIN_CANCELED", service.getKey(), 1);
        }
        return false;
    }
}
