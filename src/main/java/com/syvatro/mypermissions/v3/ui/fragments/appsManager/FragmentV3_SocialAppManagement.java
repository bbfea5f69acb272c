/*
 * Base for app-list pages that act on social-network and native apps: it keeps a multi-selection
 * and revokes, trusts, distrusts or reports apps, then re-renders the activity's fragments.
 * revokeApplication uninstalls native apps through AndroidAppsManager and otherwise runs the
 * service's revoke script, bringing each outcome back to the main thread and into
 * onApplicationRevoked. It also remembers the app being revoked so that showRevokedDialog can open
 * the revoked dialog once afterwards. trustApplication sends the change to the server, sets each
 * bean's trusted flag on success, and finishes in onTrustCompleted, which refreshes the apps cache
 * and shows a toast. The animations and the DB handler are only set once onPostCreated has run.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.utils.AnimationListenerProxy;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.scriptExecuter.RevokeApplicationScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionException;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_ViewPager;
import com.syvatro.mypermissions.v3.ui.fragments.protectionBars.FragmentV3_ProtectionBar;
import com.syvatro.mypermissions.v3.ui.renderer.SocialAppBaseRenderer;

import java.io.IOException;
import java.util.Vector;

public abstract class FragmentV3_SocialAppManagement extends FragmentV3_ViewPager implements SocialAppBaseRenderer.AppActionListenerV3
{
    public final static String ExtraKey__RequestedFilters = "Requested Filters";
    /**
     * Passed on to the report screen so it knows which screen it was opened from.
     */
    private String originScreen;

    protected SocialAppsDB_Handler socialAppsDB_Handler;
    protected Animation expandToFullAnim;
    protected Animation shrinkToMiddleAnim;
    /**
     * Both flip animations share this one listener proxy.
     */
    protected AnimationListenerProxy animationListenerCenter = new AnimationListenerProxy();

    /**
     * Membership and removal go through SocialAppBean equality via contains and remove.
     */
    private Vector<SocialAppBean> selectedApps = new Vector<SocialAppBean>();
    /**
     * The last non-native app sent for revoking; read and cleared by showRevokedDialog.
     */
    private SocialAppBean revokeAppBean;

    protected SocialAppBean revokingNativeApp;

    public FragmentV3_SocialAppManagement(int layoutId, String originScreen)
    {
        super(layoutId);
        this.originScreen = originScreen;
    }

    protected boolean isSelected(SocialAppBean app)
    {
        return selectedApps.contains(app);
    }

    protected SocialAppBean[] getSelectedApps()
    {
        // Returns a snapshot array, so later selection changes do not affect it.
        return selectedApps.toArray(new SocialAppBean[selectedApps.size()]);
    }

    public void selectApp(SocialAppBean app, boolean selected)
    {
        // Deselecting always removes; selecting adds only if the app is not already selected and
        // its service is signed in, else a login-expired toast names the service.
        if (!selected)
        {
            selectedApps.remove(app);
        }
        else if (!isSelected(app))
        {
            SocialService service = servicesManager.getService(app.getServiceKey());
            if (!service.isSignedIn())
            {
                toastShort(R.string.Notification__LoginExpired__Body, service.getDisplayName());
            }
            else
                selectedApps.add(app);
        }
    }

    protected int getSelectedCount()
    {
        return selectedApps.size();
    }

    public SocialAppBean getSelectedApp(int index)
    {
        return selectedApps.get(index);
    }

    @Override
    protected void onPostCreated(View fragmentContentView)
    {
        socialAppsDB_Handler = application.getManager(DB_Manager.class).getSocialAppAlertDB_Handler();

        shrinkToMiddleAnim = AnimationUtils.loadAnimation(application, R.animator.to_middle);
        expandToFullAnim = AnimationUtils.loadAnimation(application, R.animator.from_middle);
        shrinkToMiddleAnim.setAnimationListener(animationListenerCenter);
        expandToFullAnim.setAnimationListener(animationListenerCenter);

        // Sets the protection bar to close on picker use while this page is shown.
        getFragmentByType(FragmentV3_ProtectionBar.class).closeOnPicker(true);
    }

    @Override
    public void reportApplication(SocialAppBean app)
    {
        // The event label is the app id as a string, with a value of 1.
        sendEvent("APPS_ALERTS", "REPORT", app.getAppId() + "", 1l);
        sendView("/AppDetails/Report/" + getAppAnalyticsString(app));
        MyPermissionsApplication.openReportSocialAppScreen(app, originScreen);

    }

    protected String getAppAnalyticsString(SocialAppBean app)
    {
        // Builds serviceKey/appId/appName, e.g. "fb/123/Game" for service key fb, id 123, name
        // Game.
        return app.getServiceKey() + "/" + app.getAppId() + "/" + app.getAppName();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void revokeApplication(final String origin, final SocialAppBean app, final boolean dialogAutomation)
    {
        // Native apps are uninstalled instead: no dialog, no analytics event and no revokeAppBean.
        if (app.isNative())
        {
            application.getManager(AndroidAppsManager.class).uninstallApp(app);
            return;
        }
        else
        {
            // The sign-in check runs only with dialogAutomation; an expired login shows a toast,
            // starts a scan of that service and stops the revoke.
            if (dialogAutomation)
            {
                SocialService service = servicesManager.getService(app.getServiceKey());
                if (!service.isSignedIn())
                {
                    toastShort(R.string.Notification__LoginExpired__Body, service.getDisplayName());
                    startScan(service);
                    return;
                }
            }
        }

        if (dialogAutomation)
        {
            showGaugeDialog(application.getString(R.string.GuageDialogText__Loading));
        }
        // Stored before the script runs; showRevokedDialog later checks wasRevoked() on this bean.
        revokeAppBean = app;

        sendEvent("APPS_ALERTS", "REVOKE", app.getAppId() + "", 1l);
        servicesManager.revokeSocialApp(app, new RevokeApplicationScriptExecuter.RevokeApplicationExecutionListenerImpl()
        {
            @Override
            public void onError(ScriptExecutionException whyNot)
            {
                onRevokeFailed(whyNot);
            }

            @Override
            public void onApplicationRevoked(boolean success)
            {
                // Only a successful revoke notifies SocialNetworksManager and logs a view under
                // the given origin.
                if (success)
                {
                    application.getManager(SocialNetworksManager.class).onApplicationRevoked(app);
                    sendView("/" + origin + "/Revoke/"  + getAppAnalyticsString(app));
                }
                onRevokeFlowCompleted(success);
            }

            private void onRevokeFlowCompleted(final boolean success)
            {
                // Called off the main thread, it re-posts itself through the UI handler; on the
                // main thread it dismisses the dialog and hands the result to the outer
                // onApplicationRevoked.
                if (Thread.currentThread() != Looper.getMainLooper().getThread())
                {
                    getUI_Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onRevokeFlowCompleted(success);
                        }


                    });
                }
                else
                {
                    dismissDialog();
                    FragmentV3_SocialAppManagement.this.onApplicationRevoked(app, success);
                }

            }

            @Override
            public void onShowPageRequested()
            {
                // Once the service page is shown, the loading dialog is dismissed.
                dismissDialog();
            }

            @Override
            public void onRevokeFailed(ScriptExecutionException whyNot)
            {
                // An IOException cause also triggers the breakRevokeOperation hook; every failure
                // then completes the flow with success false.
                if (whyNot.getCause() != null && whyNot.getCause() instanceof IOException)
                {
                    breakRevokeOperation();
                }
                onRevokeFlowCompleted(false);
            }

            @Override
            public void onScriptStarted()
            {

            }

            @Override
            public void onScriptEnded(int seconds)
            {

            }

        });

    }

    /**
     * Empty hook for subclasses, called when a revoke fails on an IOException.
     */
    protected void breakRevokeOperation()
    {
    }

    /**
     * On success, SocialNetworksManager is told of the revoke; the activity's fragments are
     * re-rendered in both cases.
     */
    protected void onApplicationRevoked(SocialAppBean app, boolean success)
    {
        if (success)
        {
            SocialNetworksManager sm = application.getManager(SocialNetworksManager.class);
            sm.onApplicationRevoked(app);
        }
        activity.renderFragments();
    }


    @Override
    public boolean onBackPressed()
    {
        boolean out;
        // With a selection, back clears it and consumes the press; otherwise the superclass
        // decides.
        if (getSelectedCount() > 0)
        {
            unselectAllApps();
            selectedApps.clear();
            out = true;
        }
        else
            out = super.onBackPressed();
        return out;
    }

    protected void unselectAllApps()
    {
        selectedApps.clear();
    }

    /**
     * key goes into the analytics paths; apps may hold one or many beans, all trusted or
     * distrusted in one server call.
     */
    @Override
    public void trustApplication(final String origin, final String key, final boolean trust, final SocialAppBean... apps)
    {
        showGaugeDialog(getString(R.string.GuageDialogText__Updating));
        UserManager userManager = application.getManager(UserManager.class);
        userManager.trustApplication(apps, trust, new ServerResponseListener()
        {
            @Override
            protected void processServerResponseOk(GeneralResponseBean responseBean)
            {
                // Beans are only changed after the server answers OK; on failure their trusted
                // flags stay as they were.
                for (SocialAppBean app : apps)
                {
                    app.setTrusted(trust);
                    sendView("/" + origin + "/" + key + "/" + getAppAnalyticsString(app));
                }

                if (trust)
                {
                    // The extra analytics event is sent for trusting only, not distrusting.
                    application.getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore(key, apps);
                }
                _onTrustCompleted(trust, true, apps);
                dismissDialog();
            }

            protected void _onTrustCompleted(final boolean trust, final boolean success, final SocialAppBean... apps)
            {
                // Reports the result on the UI handler, whichever thread called back.
                getUI_Handler().post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        onTrustCompleted(apps, success, trust);
                    }
                });
            }

            @Override
            public void onOperationFailed(HttpManager.HttpRequest request, Exception e)
            {
                _onTrustCompleted(trust, false, apps);
            }
        });
    }

    protected void onTrustCompleted(final SocialAppBean[] apps, final boolean success, final boolean trust)
    {
        dismissDialog();
        // Refreshes the apps cache after both success and failure.
        application.getManager(SocialAppsCache.class).refreshAppsCache();
        getUI_Handler().post(new Runnable()
        {


            @Override
            public void run()
            {
                if (!success)
                {
                    toastLong(trust ? R.string.Toast__ErrorTrustingApps : R.string.Toast__ErrorDistrustingApps);
                }
                else
                {
                    int toastId;
                    int length = apps.length;
                    // Three trusted apps give Toast__AppsTrusted with 3; one distrusted app gives
                    // Toast__AppDistrust with 1.
                    toastId = length == 1 ? R.string.Toast__AppTrusted : R.string.Toast__AppsTrusted;
                    int distrustToastId = length == 1 ? R.string.Toast__AppDistrust : R.string.Toast__AppsDistrust;
                    toastId = trust ? toastId : distrustToastId;
                    toastLong(toastId, length);

                    // The selection is cleared only after a successful change.
                    unselectAllApps();
                    activity.renderFragments();
                }
            }
        });
    }


    public final boolean showRevokedDialog()
    {
        boolean out = false;
        // Returns true and schedules the dialog only when the last revoke target reports
        // wasRevoked(); clearing the field makes it fire once per revoke.
        if (revokeAppBean != null  && revokeAppBean.wasRevoked())
        {
            // A local copy is needed because the field is set to null before the posted action
            // runs.
            final SocialAppBean revokedAppBean = revokeAppBean;
            application.postActivityAction(new ActivityStackAction()
            {
                @Override
                public void execute(BaseActivity activity)
                {
                    MyPermissionsApplication.openSocialAppRevokedDialog(revokedAppBean);
                }
            });
            revokeAppBean = null;
            out = true;
        }
        return out;
    }
}
