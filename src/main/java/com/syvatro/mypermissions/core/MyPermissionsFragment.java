/*
 * Base fragment for the app's screens. It binds the hosting activity and the application when
 * attached. When the view is created it fetches the preference and social-service managers, runs
 * the onPostCreated hook, and only then marks itself created. It also offers an action throttle,
 * dialog and toast helpers that delegate to the activity, and a scan flow. In that flow, startScan
 * shows a gauge dialog and asks UserManager for the service's state. The inner listener then
 * records the state and either runs an online scanner, opens monetization, or offers a retry after
 * a failure. Because onViewCreated reads application, onCreate(Activity) must run before the view
 * is created.
 */
package com.syvatro.mypermissions.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.scriptExecuter.ScannerScriptExecuter;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionException;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.ServiceState;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.scanners.OnlineServiceScanner;

import java.lang.reflect.Field;

public class MyPermissionsFragment extends BaseFragment {

    /**
     * Default minimum gap, in milliseconds, between actions that isBusy enforces.
     */
    private static final long DefaultActionInterval = 1500;

    protected MyPreferencesManager preferencesManager;
    /**
     * Window compared in isBusy; in the code shown it is only ever the default.
     */
    private long actionInterval = DefaultActionInterval;
    private Vibrator vibrator;
    /**
     * Time of the last actionPerformed call. It starts at 0, so isBusy is false until the first
     * action is recorded.
     */
    protected long lastAction;
    protected SocialNetworksManager servicesManager;
    /**
     * Set only after onPostCreated returns, so isCreated stays false while subclass setup is still
     * running.
     */
    private boolean created;
    /**
     * Defaults to the runtime subclass's simple name; setName replaces it.
     */
    private String name = getClass().getSimpleName();
    protected MyPermissionsApplication application;
    protected MyPermissionsBaseActivity activity;
    /**
     * The fragment's root view, set when the view is created.
     */
    protected View fragmentContentView;
    protected static final Runnable EmptyRunnable = BL_ManagerDelegator.EmptyRunnable;

    public MyPermissionsFragment(int layoutResId) {
        super(layoutResId);
    }





    //////////////////////////////////////////////////////////
    /////////////////////////// BL ///////////////////////////
    //////////////////////////////////////////////////////////
    final protected MyPermissionsBL_Manager getBL_Manager() {
        // Reads the application field, which stays null until onCreate(Activity) has run.
        return (MyPermissionsBL_Manager) application.getBL_Manager();
    }

    protected void handleIntent(Intent intent) {

    }

    public void render() {

    }

    public String getName() {
        return name;
    }

    public final MyPermissionsApplication getMyApplication() {
        // Goes through the currently attached activity rather than the stored fields. It therefore
        // fails with a NullPointerException once getActivity returns null after detach.
        return getMyActivity().getMyApplication();
    }
    ///////////////////////////////////////////////////////////
    /////////////////////////// BL END ///////////////////////////
    //////////////////////////////////////////////////////////






    ///////////////////////////////////////////////////////////
    /////////////////////////// super override ///////////////////////////
    //////////////////////////////////////////////////////////


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This overload is not Fragment.onCreate(Bundle). It binds the activity and application
        // here so that onViewCreated can later read the application's managers.
        onCreate(activity);
    }

    /**
     * Gives the fragment its activity and application; pages built by a pager call it before they
     * are attached.
     */
    public final void onCreate(Activity activity) {
        this.activity = (MyPermissionsBaseActivity) activity;
        application = this.activity.getMyApplication();
    }

    @Override
    protected void onViewCreated(View view) {
        // Stored first so that onPostCreated overrides and solveViewGoneBug can reach the root
        // view.
        fragmentContentView = view;
        // Both managers are fetched before super.onViewCreated and onPostCreated, so subclass
        // hooks can rely on them being set.
        preferencesManager = application.getManager(MyPreferencesManager.class);
        servicesManager = application.getManager(SocialNetworksManager.class);
        super.onViewCreated(view);
        onPostCreated(view);
        // Flagged last, so code that checks isCreated during onPostCreated still sees false.
        created = true;
    }

    protected void onPostCreated(View view) {

    }

    ///////////////////////////////////////////////////////////
    /////////////////////////// super override END ///////////////////////////
    //////////////////////////////////////////////////////////






    ///////////////////////////////////////////////////////////
    /////////////////////////// Utils ///////////////////////////
    //////////////////////////////////////////////////////////

    protected final void actionPerformed() {
        lastAction = System.currentTimeMillis();
    }


    public final boolean isBusy() {
        // Example: after actionPerformed at 10000 ms, a call at 11000 gives 1000 < 1500, so busy.
        // A call at 11600 gives 1600, so not busy.
        return System.currentTimeMillis() - lastAction < actionInterval;
    }
    @Override
    public boolean onBackPressed() {
        // Subclasses override this to consume the back press.
        return false;
    }

    protected final void openShareMenu() {
        application.getManager(FeedbackManager.class).openShareMenu();
    }

    protected final void startScan(final SocialService socialService) {
        // The steps are wrapped in a Runnable so the same object can serve as the retry action. A
        // retry shows the gauge again and re-requests the state.
        Runnable getStateAndScan = new Runnable() {
            @Override
            public void run() {
                showGaugeDialog(application.getString(R.string.GuageDialogText__Loading));
                // Here this is the enclosing Runnable, not the fragment, so a retry re-runs
                // exactly these two steps.
                GetServiceStateAndScanListener listener = new GetServiceStateAndScanListener(this, socialService, "mscan", "FIRST_SCAN_EVER");
                application.getManager(UserManager.class).getServiceState(socialService, listener);
            }
        };
        // Runs at once on the calling thread; the server reply arrives through the listener.
        getStateAndScan.run();
    }

    protected void finishActivity() {
        activity.finish();
    }

    /**
     * Finishes the activity after the given number of milliseconds.
     */
    protected final void finishActivity(int delay) {
        // Goes through the activity's finish, so subclasses that override finishActivity() also
        // change the delayed path.
        postOnUI(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, delay);
    }

    protected final void showGaugeDialog(String message) {
        activity.showGaugeDialog(message);
    }

    protected final void dismissDialog() {
        activity.dismissDialog();
    }

    protected final void toastLong(int stringId, Object... args) {
        toast(Toast.LENGTH_LONG, stringId, args);
    }

    protected final void toastShort(int stringId, Object... args) {
        toast(Toast.LENGTH_SHORT, stringId, args);
    }

    /**
     * The first fragment of the given type in this fragment's activity, or null.
     */
    protected final <Type> Type getFragmentByType(Class<Type> fragmentType) {
        return activity.getFragmentByType(fragmentType);
    }

    protected final void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the layout that the view is inflated from; call it before the view is created. The
     * layout id is held by BaseFragment in a field of its own, which only its constructor sets.
     */
    protected final void setLayoutId(int layoutId) {
        try {
            // The field is reached by name through reflection. If it is missing or inaccessible,
            // that becomes an IllegalStateException instead of a silent no-op.
            Field layoutIdField = BaseFragment.class.getDeclaredField("layoutId");
            layoutIdField.setAccessible(true);
            layoutIdField.setInt(this, layoutId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True while the fragment is attached to an activity that is not finishing.
     */
    protected final boolean isAlive() {
        // Uses getActivity rather than the activity field, because the field keeps its value after
        // the fragment is detached.
        return getActivity() != null && !getActivity().isFinishing();
    }

    protected final void openWebBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Lays the view out again, so views that have just gone GONE give up their space.
     */
    protected final void solveViewGoneBug() {
        // Depends on fragmentContentView, which is null until onViewCreated has run.
        fragmentContentView.requestLayout();
    }


    ///////////////////////////////////////////////////////////
    /////////////////////////// Utils END ///////////////////////////
    //////////////////////////////////////////////////////////


    public boolean isCreated() {
        return created;
    }

    /**
     * Handles the server's service-state reply for startScan. A failure dismisses the gauge and
     * opens a connectivity dialog whose retry re-runs the original request.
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
            // The raw state string is mapped to an enum, then the application type may substitute
            // a different state for this service.
            ServiceState serviceState = ServiceState.getState(state);
            serviceState = application.getApplicationType().getServiceState(service, serviceState);
            // Recorded before the switch, so the services manager holds the new state whichever
            // branch runs.
            servicesManager.setServiceState(service, serviceState);

            // States other than these three only close the gauge dialog.
            switch (serviceState) {
                case Unlocked: {
                    // The gauge dialog stays open here; each scanner callback below dismisses it.
                    executeScanScriptForService(service);
                    break;
                }
                case Locked:
                case Share: {
                    MyPermissionsApplication.openMonetizationActivity(service);
                    dismissDialog();
                    break;
                }
                default: {
                    dismissDialog();
                    break;
                }
            }
        }

        @Override
        public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
            // The base listener's failure handling runs before the dialog is closed and the retry
            // offered.
            super.onOperationFailed(request, e);

            dismissDialog();
            // No cancel listener is passed, and the dialog is skipped if the fragment has no
            // activity.
            openServerConnectivityErrorDialog(retryAction, null);
        }

        protected void executeScanScriptForService(SocialService serviceToScan) {
            // Logs a navigation event with the action and label given at construction and a value
            // of 1.
            sendEvent("NAVIGATION", analyticsAction ,analyticsLabel, 1);
            OnlineServiceScanner scanner = new OnlineServiceScanner(application, serviceToScan);
            // Every callback closes the gauge dialog. onSkipped also shows a toast first, and
            // onScriptEnded runs the listener's hook first.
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
                    // Qualified this calls the enclosing listener's hook, not this anonymous
                    // class's own method.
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
         * Empty hook, called after a scan script ends and before the dialog is dismissed.
         */
        protected void onScriptEnded() {

        }
    }


    public MyPermissionsBaseActivity getMyActivity() {
        // Null when the fragment is not attached.
        return (MyPermissionsBaseActivity) super.getActivity();
    }

    protected final void openServerConnectivityErrorDialog(Runnable retryAction, DialogInterface.OnCancelListener cancelListener) {
        // Guards against replies that arrive after the fragment has left its activity; in that
        // case no dialog is shown.
        if (getMyActivity() != null) {
            getMyActivity().openServerErrorDialog(retryAction, cancelListener);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Neither key handler consumes the event; subclasses override them to do so.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
