/*
 * Drives the launch sequence and notification entry as a small state machine over LaunchingState.
 * currentState is the screen set already shown and nextState is the one queued, and continueFlow
 * renders nextState through renderState until Dashboard is reached. onResume is the gate: a
 * mandatory upgrade or an upgrade from MP3 holds everything, and otherwise continueResuming either
 * opens the screens a notification intent asks for or starts or resumes the flow. startFlow goes
 * through Splash, then startFlowAfterSplash picks ScanAndroid or Dashboard, and
 * onDeviceScanCompleted later moves on to Dashboard. isPaused holds back rendering while paused,
 * and currentState and the drawer fragment survive recreation through the saved Bundle.
 */
package com.syvatro.mypermissions.v4.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.core.MPBaseActivity;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.ui.v0.FragmentV0_DebugFloatingBug;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.HandlerV4_WhatsNew;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_Notifications;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;
import com.syvatro.mypermissions.v4.ui.drawerRoot.FragmentV4_DrawerRoot;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_OnBoardingScanDevice;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_ScanDevice;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;
import com.syvatro.mypermissions.v4.ui.splash.FragmentV4_SplashScreen;
import com.syvatro.mypermissions.v4.ui.upgrade.FragmentV4_UpgradeFromMp3;
import com.syvatro.mypermissions.v4.ui.upgrade.FragmentV4_UpgradeMandatory;
import com.syvatro.mypermissions.v4.ui.upgrade.OnUpgradeFromMp3CompletedListener;

/**
 * Root activity that manages the launching flow of the screens
 * and the handling of notification entries.
 */
public class MP4BaseActivity extends MPBaseActivity implements
        FragmentV4_ScanDevice.OnDeviceScannedListener, IntentKeys,
        OnUpgradeFromMp3CompletedListener {

    /************************************************************************
     *                      Public Members, properties and enums             *
     ************************************************************************/

    /**
     * the current Launching state
     */
    protected LaunchingState currentState = LaunchingState.None;

    /**
     * the next launching state
     */
    protected LaunchingState nextState;

    /************************************************************************
     *                              Ctor, Inits and Loaders                  *
     ************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set root background color before anything else
        getWindow().setBackgroundDrawableResource(R.color.V4_GrayLighter);

        super.onCreate(savedInstanceState);

        logVerbose("onCreate() called with: " + "savedInstanceState = [" + savedInstanceState + "]"); //$NON-NLS-1$

        setContentView(R.layout.v4_activity__root);

        //<editor-fold desc="Start screen flow by Splash">
        if (savedInstanceState == null) {
            // Only on a fresh start: on recreation super.onCreate has already restored the
            // previous fragments, so adding the splash again would stack a second one.
            getFragmentController().replaceFragment(new FragmentV4_SplashScreen(), R.id.RootFrame, false, null);
        }

        // Nothing in this class unlocks the drawer, so it stays closed for the whole launch flow.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        //Closed by default
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //</editor-fold>

        //do the state restoration after loading the splash
        restoreStateIfNeeded(savedInstanceState);

        // The installed apps lists are refreshed on every create, recreations included, whatever
        // the launch state is.
        getManager(V4_AndroidAppsManager.class).updateInstalledAppsLists();

        //Init the loader view
        initLoaderView();

        //Add a floating debug button over all the views on non production builds; a restored
        //activity gets it back with its other fragments
        if (savedInstanceState == null) {
            addBugButton();
        }

		if ("worldwide".equals("myprivacy")) {
			overridePendingTransition(R.anim.myprivacy_securitycenter_slide_up, R.anim.myprivacy_securitycenter_stay);
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Flush pending analytics events
        getManager(AnalyticsManager.class).flush();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
		if ("worldwide".equals("myprivacy")) {
			overridePendingTransition(R.anim.myprivacy_securitycenter_stay, R.anim.myprivacy_securitycenter_slide_down);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();

		//Clear the what's new notification
        getManager(V4_NotificationManager.class).getNotificationHandler(HandlerV4_WhatsNew.class).cancelNotification();

        //Handle coming back from android settings
        getManager(PermissionsManager.class).handleReturnFromAndroidSettings();

        // A mandatory upgrade takes priority over everything: its screen is shown and the rest of
        // resume, notification handling and the launch flow included, is skipped on every resume
        // while it holds.
        if (getManager(UpgradeManager.class).isUpgradeMandatory()) {
            showUpgradeMandatoryScreen();
            return;
        }

        // isPaused is cleared here because continueResuming, which normally clears it, is not
        // reached in this branch; startFlowAfterSplash, run from onUpgradeFromMp3Completed, can
        // then render at once instead of stopping.
        if (getManager(UpgradeManager.class).isUpgradeFromMp3()) {
            isPaused = false;
            showUpgradeFromMp3IfNeeded();
            return;
        }

        // Subclasses can veto the rest of resume through shouldContinueResuming; this class always
        // continues.
        if(shouldContinueResuming()){
            continueResuming();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logVerbose("Paused at state: " + currentState + " -> " + nextState);
        // While set, onDeviceScanCompleted and startFlowAfterSplash only record nextState without
        // rendering it; continueResuming picks it up on the next resume.
        isPaused = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //the Drawer root
        if (drawerRoot != null) {
            // The drawer is stored under its own tag, while restoreStateIfNeeded reads it back
            // under the class's simple name, so that tag and that name have to match for the
            // drawer to be recovered.
            getFragmentController().
                    getFragmentManager().putFragment(outState, drawerRoot.getTag(), drawerRoot);
        }

        // Only currentState is saved; nextState is not, so after recreation it stays null until
        // something sets it, and renderState ignores a null state.
        outState.putString(StateCurrentState, currentState.name());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs a second time after onCreate has already restored state; the drawerRoot null
        // check inside keeps the instance restored first, and currentState is simply read again.
        restoreStateIfNeeded(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logVerbose("onNewIntent() called with: " + "intent = [" + intent + "]"); //$NON-NLS-1$
        sendCrashlyticsLog("onNewIntent() called with: intent extras = [" + intent.getExtras() + "]"); //$NON-NLS-1$
        // Replacing the activity's intent lets the next onResume hand the new notification extras
        // to handleNotifications.
        setIntent(intent);
    }

    /************************************************************************
     *                              Implemented Interfaces and overrides     *
     ************************************************************************/

    @Override
    public void onUpgradeFromMp3Completed() {
        sendCrashlyticsLog("onUpgradeFromMp3Completed()");
        //notify the filter listeners
        dispatchEvent(FragmentV4_ServiceFilter.OnFilterChangesListener.class,
                new Processor<FragmentV4_ServiceFilter.OnFilterChangesListener>() {
                    @Override
                    public void process(FragmentV4_ServiceFilter.OnFilterChangesListener listener) {
                        listener.onFilterChanged();;
                    }
                });

        //Reset flow into continue flow state!!
        startFlowAfterSplash();

        // Removal waits 1000 ms, so the upgrade screen stays over the screens the restarted flow
        // has just added instead of disappearing before them.
        postOnUI(new Runnable() {

            @Override
            public void run() {
                //Remove the upgrade from MP3 fragment
                getFragmentController().removeFragment((BaseFragment) getFragmentController().
                        findFragmentByTag(FragmentV4_UpgradeFromMp3.class.getSimpleName()), AnimationType.FADE);
            }
        }, 1000);
    }

    @Override
    public void onDeviceScanCompleted() {
        sendCrashlyticsLog("onDeviceScanCompleted(), currentState:%s", currentState.name());
        // Scan completion always queues Dashboard; while paused it is only recorded, and
        // continueResuming renders it on the next resume.
        setNextState(LaunchingState.Dashboard);
        if (!isPaused) {
            continueFlow();
        }
    }

    /************************************************************************
     *                              Public Methods                           *
     ************************************************************************/
    public void showLoader(final boolean show) {
        // The visibility change is posted through postOnUI rather than applied inline; the last
        // posted call decides, and GONE also takes the loader out of layout.
        postOnUI(new Runnable() {
            @Override
            public void run() {
                mLoader.setVisibility((show) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /************************************************************************
     *                              Protected Methods                           *
     ************************************************************************/


    /**
     * start the flow from the splash state
     */
    protected void startFlow() {
       logVerbose("Starting flow...");
        // Rendering Splash shows nothing, since renderState has no case for it, but it moves
        // currentState off None, so a later resume continues rather than restarts. Example: None
        // to Splash, then startFlowAfterSplash queues ScanAndroid on an unscanned device and
        // continueFlow shows the scan screen.
        setNextState(LaunchingState.Splash);
        continueFlow();

        startFlowAfterSplash();
    }

    /**
     * continue resuming activity flow
     */
    protected void continueResuming() {
        //handle notifications stuff
        if (handleNotifications(getIntent())) {
            sendCrashlyticsLog("Handled notification!");//$NON-NLS-1$
            logVerbose("Handled notification!");//$NON-NLS-1$
            // Marking Dashboard ends the launch flow, so later continueFlow calls render nothing
            // and leave the notification screens in place.
            currentState = LaunchingState.Dashboard;
            return;
        }
        // A null state falls back to None, which restarts the flow from Splash.
        if (currentState == null) {
            logVerbose("currState is null! fallback to LaunchingState.None");
            currentState = LaunchingState.None;
        }

        // None means the flow has not started in this instance; any other state continues from
        // nextState, which may have been recorded while paused.
        if (currentState == LaunchingState.None) {
            startFlow();
        } else {
            continueFlow();
        }
        // Cleared only after the flow step above; until then isPaused keeps the value set in
        // onPause.
        isPaused = false;
    }

    /**
     * remove all fragments, logging the stack before and after
     */
    protected void removeAllFragments() {
        sendCrashlyticsLog("fragments on the stack:" + getFragmentController().getListOfVisibleFragmentsAsString());
        //remove all fragments
        getFragmentController().removeAllFragments();

        sendCrashlyticsLog("fragments on the stack after all fragments are removed:" + getFragmentController().getListOfVisibleFragmentsAsString());
    }

    /**
     * Handle notifications.
     * <p/>
     * if user clicked on notification, we open the matching screen
     *
     * @return true if a notification was handled
     */
    protected boolean handleNotifications(Intent intent) {
        // -1 marks a missing type extra.
        int type = intent.getIntExtra("Key_NotificationType", -1);

        //if no notification type extra on the intent we dont handle any notification
        if (type == -1 || intent.getExtras() == null) {
            return false;
        }

        // The extra is used as the ordinal of a V4_Notifications constant, so the sender and the
        // order of this enum must agree.
        V4_Notifications notificationType = V4_Notifications.values()[type];

        long accountId = intent.getLongExtra("Key_LoginExpiredAccountDbId", -1);
        long[] appDbIds = intent.getLongArrayExtra("Key_AppsDBIds");

        String appIdsStr = "";
        if(appDbIds != null){
            appIdsStr = appDbIds.toString();
        }

        sendCrashlyticsLog("handleNotifications: notificationType:" + notificationType +" accountId:"+accountId+ " appDbIds:"+ appIdsStr);

        //Remove old extras!
        intent.removeExtra("Key_AppsDBIds");
        // The extras are removed and the intent stored back because continueResuming checks
        // getIntent() on every resume; without this the same notification would reopen its screens
        // each time the activity returns.
        intent.removeExtra("Key_LoginExpiredAccountDbId");
        intent.removeExtra("Key_NotificationType");
        setIntent(intent);
        // Only these three types open screens; any other type returns false and the normal launch
        // flow runs, with its extras already removed.
        switch (notificationType) {
            case LoginExpired://expired credentials
                showLoginExpired(accountId);
                return true;
            case AppAccessNewPermissions://new permission requested
                openMatchingScreen(appDbIds, FragmentV4_AppsList.AppsListState.NewPermissions);
                return true;
            case NewAppWithoutAlternatives://new app installed
                openMatchingScreen(appDbIds, FragmentV4_AppsList.AppsListState.Latest);
                return true;
            default:
                return false;
        }
    }

    /**
     * Continue the launching flow by rendering the next state,
     * unless the flow is on the Dashboard or the next state is
     * already the current one
     */
    protected void continueFlow() {
        logVerbose("Continue flow: " + nextState);
        sendCrashlyticsLog(
                "continueFlow() nextState:%s, currentState:%s ",
                nextState, currentState);
        // Renders only while the flow is not finished and the queued state differs. Example:
        // current Splash with next ScanAndroid shows the scan screen; current and next both
        // ScanAndroid does nothing; once current is Dashboard nothing renders, whatever nextState
        // holds.
        if (currentState != LaunchingState.Dashboard && nextState != currentState) {
            renderState(nextState);
            return;
        }

        //finished state
        sendCrashlyticsLog(
                "continueFlow():finish flow on currentState:%s, nextState:%s",
                currentState, nextState);
    }

    /**
     * start a new scan on device screen
     */
    protected void startScanDevice() {
        // The onboarding scan screen replaces whatever RootFrame holds, with a fade.
        replaceFragment(
                FragmentV4_OnBoardingScanDevice.newInstance(),
                R.id.RootFrame, false, AnimationType.FADE);
    }

    /************************************************************************
     *                              Private Methods                           *
     ************************************************************************/

    private void restoreStateIfNeeded(final Bundle state) {
        logInfo("state is:" + state);
        // A null Bundle means a fresh start, so nothing is restored.
        if (state != null) {
            FragmentManager manager = getFragmentController().getFragmentManager();

            // The drawer is fetched from the Bundle only once, so the second call from
            // onRestoreInstanceState keeps the instance already held.
            if (drawerRoot == null) {
                //Restore fragment
                drawerRoot = (FragmentV4_DrawerRoot)
                        manager.getFragment(state, FragmentV4_DrawerRoot.class.getSimpleName());
            }

            // A Bundle without the key yields Dashboard, so the flow counts as finished instead of
            // restarting; the saved string must be a constant name, or valueOf throws
            // IllegalArgumentException.
            currentState = LaunchingState.
                    valueOf(state.getString(StateCurrentState,
                                    LaunchingState.Dashboard.name())
                    );
            logInfo("currentState:" + currentState.name());
            sendCrashlyticsLog("currentState :%s", currentState.name());
        }
    }


    /**
     * bug icon over all views
     */
    private void addBugButton() {
        V4_RuntimeManager runtimeManager = getManager(V4_RuntimeManager.class);
        // The debug fragment is added only when V4_RuntimeManager reports a non-production build.
        if (V4_RuntimeManager.isNotProduction()) {
            getFragmentController().addFragment(new FragmentV0_DebugFloatingBug(),
                    R.id.DebugFrame, false, null);
        }
    }

    /**
     * Open the drawer screen
     */
    private void openDrawerScreen() {
        // The held drawer is used first, then one found under the class-name tag; a new drawer is
        // created and added only when both are missing.
        if (drawerRoot == null) {
            drawerRoot = (FragmentV4_DrawerRoot) getFragmentController()
                    .findFragmentByTag(FragmentV4_DrawerRoot.class.getSimpleName());
        }

        //If still null, then create a new one!
        if (drawerRoot == null) {
            sendCrashlyticsLog("openDrawerScreen()");
            drawerRoot = new FragmentV4_DrawerRoot();
            getFragmentController().addFragment(drawerRoot, false);
        }
    }

    private void startFlowAfterSplash() {
        // The onboarding branch is reached only in subclasses, since shouldShowOnboardingScreen
        // returns false here, and it leaves nextState as it was.
        if (shouldShowOnboardingScreen()) {
            openDrawerScreen();
            onShowOnboardingScreen();
        }
        else if (!hasAndroidScanned()) {
            // A device whose apps were never scanned goes to the scan screen;
            // onDeviceScanCompleted then queues Dashboard.
            setNextState(LaunchingState.ScanAndroid);
        }
        else {
            // Apps already scanned: an online scan is scheduled and the flow heads straight to
            // Dashboard.
            getManager(ScriptManager.class).scheduleOnlineScan();
            setNextState(LaunchingState.Dashboard);
            logVerbose("Loading data...");
        }

        // While paused only nextState is recorded; continueResuming renders it on the next resume.
        if (isPaused) {
            logVerbose("Stopping flow at state:" + currentState.name());
            sendCrashlyticsLog("startFlow application is in paused state");
            return;
        }
        continueFlow();
    }


    /**
     * Show the upgrade from MP3 screen if need be
     */
    private void showUpgradeFromMp3IfNeeded() {
        // onResume calls this on every resume during the upgrade, so the tag check keeps the
        // upgrade fragment to a single instance.
        if (getFragmentController().findFragmentByTag
                (FragmentV4_UpgradeFromMp3.class.getSimpleName()) != null) {
            return;
        }

        if (getManager(UpgradeManager.class).isUpgradeFromMp3()) {
            sendCrashlyticsLog("showUpgradeFromMp3IfNeeded()");
            getFragmentController().addFragment(new FragmentV4_UpgradeFromMp3(),
                    R.id.DialogFrame, false, null);
        }

    }

    private void showUpgradeMandatoryScreen() {
        // Same single-instance guard, needed because every resume calls this while the upgrade is
        // mandatory.
        if (getFragmentController().findFragmentByTag
                (FragmentV4_UpgradeMandatory.class.getSimpleName()) != null) {
            return;
        }
        sendCrashlyticsLog("showUpgradeMandatoryScreen()");
        // All fragments are cleared first and the upgrade screen is added in a posted runnable, so
        // it is added after the removal call has returned rather than during it.
        removeAllFragments();

        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                getFragmentController().addFragment(new FragmentV4_UpgradeMandatory(),
                        R.id.DialogFrame, false, null);
            }
        });
    }

    private void openAppDetails(long appId,boolean newPermissions) {
        sendCrashlyticsLog(" openAppDetails(appId:%d, boolean newPermissions:%s)",appId,newPermissions);
        //Open the details screen with default permissions list state,
        replaceFragment(new FragmentV4_AppDetails(appId, null,newPermissions),
                R.id.RootFrame, true, null);
    }

    private void openDashboard() {
        sendCrashlyticsLog("openDashboard()");
        //Open the apps list
        replaceFragment(new FragmentV4_AppsList(null), R.id.RootFrame, false, null);
    }

    private void openServicePicker(long accountDBId) {
        sendCrashlyticsLog("openServicePicker(accountDbId:%d)",accountDBId);
        replaceFragment(new FragmentV4_ServicePicker(accountDBId), R.id.RootFrame, true, null);
    }


    /**
     * open the matching screen for the notification (mainly called when clicking
     * v4 notifications)
     */
    private void openMatchingScreen(long[] appDbIds, FragmentV4_AppsList.AppsListState state){
        sendCrashlyticsLog( "openMatchingScreen(%s, %s)", appDbIds, state);
        //Clear the filter
        getManager(V4_RuntimeManager.class).setFilterBy(null);
        // Any exception while choosing the screen, including one from a missing id array, is
        // caught and only logged.
        try {
            // Exactly one id opens that app's details if it is still stored and the dashboard
            // otherwise; zero or several ids open the apps list in the state the notification
            // gives.
            if (appDbIds.length == 1) {
                //if the app is no longer stored, stay at the apps list
                if(getManager(V4_StorageManager.class).getAppBy(appDbIds[0]) == null) {
                    sendCrashlyticsLog("opened app that is not there from recent applications, stay at apps list");
                    loadDefaultScreens();
                    return;
                }
                showAppDetailsScreenWithAppId(appDbIds[0],true);
            }
            else {
                showAppList(null, state);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logWarning("Error showing notification: ",e);
        }
    }

    /**
     * Show apps list based on the notification category and active page
     */
    private void showAppList(PermissionsCategoryType type, FragmentV4_AppsList.AppsListState state){
        //reset to the default screens first
        loadDefaultScreens();

        openAppsListWithParams(type,state);
     }

    private void openAppsListWithParams(PermissionsCategoryType category, FragmentV4_AppsList.AppsListState state){
        sendCrashlyticsLog( "openAppsListWithParams(PermissionsCategoryType:%s, AppsListState:%s)",category,state);

        FragmentV4_AppsList fragment = new FragmentV4_AppsList(category, state);
        replaceFragment(fragment,R.id.RootFrame, true, null);
    }

    /**
     * Show app details screen with app id
     */
    private void showAppDetailsScreenWithAppId(long appId,boolean newPermissions){
        sendCrashlyticsLog("showAppDetailsScreenWithAppId(%d, %s)",appId,newPermissions);
        // The Unmanaged apps list is built first, so the details screen sits on top of the
        // dashboard and that list.
        showAppList(null, FragmentV4_AppsList.AppsListState.Unmanaged);
        openAppDetails(appId, newPermissions);
    }

    private void loadDefaultScreens() {
        sendCrashlyticsLog("loadDefaultScreens()");
        // Resets to the base screen set: every fragment is cleared, the drawer is ensured and the
        // apps list goes into RootFrame; notification screens are then added on top of it.
        removeAllFragments();
        openDrawerScreen();
        openDashboard();
    }


    /**
     * called from notifications with specific login id to fix
     */
    private void showLoginExpired(long accountDBId) {
        sendCrashlyticsLog( "showLoginExpired(%d)",accountDBId);
        loadDefaultScreens();

        // The service picker for the expired account opens over the freshly reset dashboard.
        openServicePicker(accountDBId);
    }

    /**
     * set the next launching state
     */
    private void setNextState(LaunchingState state) {
        logVerbose("Set Next State: " + state);

        sendCrashlyticsLog("setNextState(%s)", state);

        // Only records the state; rendering happens in continueFlow.
        nextState = state;

    }

    /**
     * @return true if the android device apps were scanned
     */
    private boolean hasAndroidScanned() {
        return getManager(V4_RuntimeManager.class).hasAndroidScanned();
    }


    /**
     * Render a given state by showing its screens,
     * then mark it as the current state
     */
    private void renderState(LaunchingState state) {
        // A null state, as after recreation when nextState was never set, is logged and leaves
        // currentState unchanged.
        if(state == null){
            sendCrashlyticsLog("trying to render null state!");
            return;
        }
        sendCrashlyticsLog("renderState(%s)", state);

        // Only ScanAndroid and Dashboard show screens; None, Splash and HikariOnBoarding just
        // become the current state.
        switch (state) {
            case ScanAndroid://Scan device screen
                startScanDevice();
                break;
            case Dashboard://Dashboard List
                loadDefaultScreens();
                break;
        }
        currentState = state;
    }

    private void initLoaderView(){
        mLoader = findViewById(R.id.loader);
        mLoader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //NA protects loader from click through the UI
            }
        });
    }

    /************************************************************************
     *                              Fields                                   *
     ************************************************************************/
    /**
     * The key of the restored launching state
     */
    private static final String StateCurrentState = "currentState";
    /**
     * Set in onPause; cleared in continueResuming and in the MP3 upgrade branch of onResume.
     */
    private volatile boolean isPaused;
    /**
     * Kept across recreation through the saved Bundle; null until it is opened or restored.
     */
    private FragmentV4_DrawerRoot drawerRoot;
    private View mLoader;


    /**
     * Hook run after the drawer is opened when a subclass enables onboarding; empty here.
     */
    protected void onShowOnboardingScreen() {}

    /************************************************************************
     *                              Private Classes/Enums and Interfaces     *
     ************************************************************************/

    /**
     * Launching states enums which represents
     * the flow that the activity will use
     */
    enum LaunchingState {
        /**
         * None is the only state that makes continueResuming restart the flow through startFlow.
         */
        None, //Initial
        Splash,
        HikariOnBoarding,
        ScanAndroid,
        /**
         * Once this is current, continueFlow renders nothing more.
         */
        Dashboard, //finished state
    }


    protected boolean shouldContinueResuming() {
        return true;
    }

    protected boolean shouldShowOnboardingScreen() {
        return false;
    }
}
