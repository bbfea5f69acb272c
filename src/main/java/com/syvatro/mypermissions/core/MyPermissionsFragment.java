package com.syvatro.mypermissions.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionException;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.ServiceState;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.scanners.OnlineServiceScanner;

/**
 * Base fragment for the app's screens: fetches the preference and social-service managers once the
 * view exists and offers a simple time-based guard against repeated user actions.
 */
public class MyPermissionsFragment extends BaseFragment {

    /**
     * Milliseconds after actionPerformed() during which isBusy() reports true.
     */
    private static final long DefaultActionInterval = 1500;

    protected MyPreferencesManager preferencesManager;
    private long actionInterval = DefaultActionInterval;
    private Vibrator vibrator;
    protected long lastAction;
    protected SocialNetworksManager servicesManager;
    private boolean created;
    /**
     * Taken from the runtime class, so each subclass reports its own simple class name through
     * getName().
     */
    private String name = getClass().getSimpleName();

    public MyPermissionsFragment(int layoutResId) {
        super(layoutResId);
    }





    //////////////////////////////////////////////////////////
    /////////////////////////// BL ///////////////////////////
    //////////////////////////////////////////////////////////
    @Override
    final protected MyPermissionsBL_Manager getBL_Manager() {
        // The cast fails at runtime if the base class is configured with a business-logic manager
        // of another type.
        return (MyPermissionsBL_Manager) super.getBL_Manager();
    }

    @Override
    protected void handleIntent(Intent intent) {

    }

    @Override
    public void render() {

    }

    @Override
    public String getName() {
        return name;
    }

    public final MyPermissionsApplication getMyApplication() {
        return getMyActivity().getMyApplication();
    }
    ///////////////////////////////////////////////////////////
    /////////////////////////// BL END ///////////////////////////
    //////////////////////////////////////////////////////////






    ///////////////////////////////////////////////////////////
    /////////////////////////// super override ///////////////////////////
    //////////////////////////////////////////////////////////


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Managers are fetched before super.onViewCreated so that anything it triggers, and every
        // onPostCreated override, can already use them.
        preferencesManager = getManager(MyPreferencesManager.class);
        servicesManager = getManager(SocialNetworksManager.class);
        super.onViewCreated(view, savedInstanceState);
        onPostCreated(view);
        // Set only after onPostCreated returns, so isCreated() stays false while subclass setup is
        // still running.
        created = true;
    }

    /**
     * Hook for subclasses, called once the view and managers are ready.
     */
    protected void onPostCreated(View view) {

    }

    ///////////////////////////////////////////////////////////
    /////////////////////////// super override END ///////////////////////////
    //////////////////////////////////////////////////////////






    ///////////////////////////////////////////////////////////
    /////////////////////////// Utils ///////////////////////////
    //////////////////////////////////////////////////////////

    protected final void actionPerformed() {
        // Call when a user action starts; isBusy() measures from this moment.
        lastAction = System.currentTimeMillis();
    }


    /**
     * True for actionInterval ms after the last actionPerformed(). With lastAction at 0 and a
     * current clock, the difference is far above 1500, so it is false until an action is recorded.
     */
    protected final boolean isBusy() {
        return System.currentTimeMillis() - lastAction < actionInterval;
    }
    @Override
    public boolean onBackPressed() {
        return false;
    }

    protected final void openShareMenu() {
        getManager(FeedbackManager.class).openShareMenu();
    }

    /**
     * Shows a loading gauge, asks the server for the service's state, then scans or opens
     * monetization depending on the answer.
     */
    protected final void startScan(final SocialService socialService) {
        Runnable getStateAndScan = new Runnable() {
            @Override
            public void run() {
                showGaugeDialog(application.getString(R.string.GuageDialogText__Loading));
                // The Runnable passes itself as the retry action, so retrying from the
                // connectivity error dialog repeats the whole state request with a fresh gauge.
                GetServiceStateAndScanListener listener = new GetServiceStateAndScanListener(this, socialService, "mscan", "FIRST_SCAN_EVER");
                getManager(UserManager.class).getServiceState(socialService, listener);
            }
        };
        getStateAndScan.run();
    }


    ///////////////////////////////////////////////////////////
    /////////////////////////// Utils END ///////////////////////////
    //////////////////////////////////////////////////////////


    public boolean isCreated() {
        return created;
    }

    /**
     * Handles the service-state reply: stores the resolved state and then either runs the scan
     * script or opens monetization. Every path ends by dismissing the gauge dialog.
     */
    protected class GetServiceStateAndScanListener extends ServerResponseListener{

        private Runnable retryAction;
        private final SocialService service;
        private final String analyticsAction;
        private final String analyticsLabel;

        public GetServiceStateAndScanListener(Runnable retryAction, SocialService service, final String analyticsAction, final String analyticsLabel) {
            this.retryAction = retryAction;
            this.service = service;
            this.analyticsAction = analyticsAction;
            this.analyticsLabel = analyticsLabel;
        }

        @Override
        protected void processServerResponseOk(GeneralResponseBean response) {
            String state = response.getServiceState();
            ServiceState serviceState = ServiceState.getState(state);
            // The raw server state may be replaced by the application type's own rule for this
            // service; only the replaced value is stored and acted on.
            serviceState = getMyActivity().getMyApplication().getApplicationType().getServiceState(service, serviceState);
            servicesManager.setServiceState(service, serviceState);

            // States other than these three take no branch here, so the gauge dialog stays open.
            switch (serviceState) {
                case Unlocked: {
                    executeScanScriptForService(service);
                    break;
                }
                case Locked:
                case Share: {
                    MyPermissionsApplication.openMonetizationActivity(service);
                    dismissDialog();
                    break;
                }
            }
        }

        @Override
        public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
            super.onOperationFailed(request, e);

            dismissDialog();
            // Offers the same retry action that started the request; no cancel listener is given.
            openServerConnectivityErrorDialog(retryAction, null);
        }

        protected void executeScanScriptForService(SocialService serviceToScan) {
            // Records the navigation event before the scan begins, using the action and label
            // given to this listener.
            sendEvent("NAVIGATION", analyticsAction ,analyticsLabel, 1);
            OnlineServiceScanner scanner = new OnlineServiceScanner(application, serviceToScan);
            scanner.set(true, false, analyticsAction, new ScannerScriptExecuter.ScanningExecutionListenerImpl(){
                @Override
                public void onShowPageRequested() {
                    dismissDialog();
                }

                @Override
                public void onShowLoginRequested() {
                    dismissDialog();
                }

                @Override
                public void onSkipped() {
                    toastLong(R.string.GuageDialogText__SynchronizingService);
                    dismissDialog();
                }

                @Override
                public void onScanStarted() {
                    dismissDialog();
                }

                @Override
                public void onScriptEnded(int scriptDuration) {
                    // Runs the subclass hook before the dialog is closed.
                    GetServiceStateAndScanListener.this.onScriptEnded();
                    dismissDialog();
                }

                @Override
                public void onError(ScriptExecutionException e) {
                    dismissDialog();
                }
            });
            scanner.scanService();
        }

        /**
         * Hook for subclasses, called when the scan script ends.
         */
        protected void onScriptEnded() {

        }
    }


    @Override
    public MyPermissionsBaseActivity getMyActivity() {
        return (MyPermissionsBaseActivity) super.getActivity();
    }

    protected final void openServerConnectivityErrorDialog(Runnable retryAction, DialogInterface.OnCancelListener cancelListener) {
        // The activity is null once the fragment is detached, so the dialog is skipped in that
        // case.
        if (getMyActivity() != null) {
            getMyActivity().openServerErrorDialog(retryAction, cancelListener);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
