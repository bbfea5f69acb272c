/*
 * Lists services for the user to pick and runs a scan of the chosen one through ScriptManager.
 * onResume loads the list, which holds every supported service in debug builds and otherwise comes
 * from storage asynchronously. When the fragment was built with an account database id, onResume
 * also starts one scan for that account. While a scan runs, a ScanningDialog sits in DialogFrame.
 * The bridge callbacks dismiss it and then open the login web view, show a network error dialog
 * that can retry the scan, or set the runtime filter and notify ServiceScanCompletedListener
 * listeners. The scanningDialog field is shared between the show step and the posted dismissals.
 */
package com.syvatro.mypermissions.v4.ui.servicePicker;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.consts.NetworkError;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.dialogManager.V4_DialogsManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager.DB_AccountUniqueId;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager.LoginParams;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.multiUninstall.ScanningDialog;
import com.syvatro.mypermissions.v4.ui.serviceLogin.FragmentV4_ServiceLoginWebView;

public class FragmentV4_ServicePicker extends MPBaseFragment implements GenericRecylerAdapter.OnRecyclerItemClickListener, IntentKeys
{
    private static final int GRID_VIEW_SPAN     = 3;

    private GenericRecylerAdapter<ServiceType>  pickerAdapter;
    /**
     * Set by showScanningDialog and cleared by the posted removal in dismissScanningDialog; null
     * means no dialog is currently shown.
     */
    private BaseDialogFragment                  scanningDialog;
    /**
     * Stays null until updateDataModel runs in onResume; in release builds it is assigned later on
     * the UI thread.
     */
    private ArrayDataModel<ServiceType> dataModel;

    public FragmentV4_ServicePicker()
    {
        super(R.layout.v4_sp_fragment__service_picker, AppTheme.Permissions, MenuType.Back, R.string.V4_ServicePicker__Title, "/v4/PM/ServicePicker");
    }

    /**
     * The id goes into the arguments so that handleLoginExpiredNotification can read it on the
     * next resume and scan that account directly.
     */
    public FragmentV4_ServicePicker(long DB_AccountDbId)
    {
       this();
       Bundle bundle = new Bundle();
       bundle.putLong("Key_LoginExpiredAccountDbId",DB_AccountDbId);
       setArguments(bundle);
    }

    @Override
    protected void onViewCreated(View view)
    {
        super.onViewCreated(view);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list_social_apps);

        list.setHasFixedSize(true); // Changes in content do not change the layout size of the RecyclerView

        // A vertical linear list, with a divider drawn between rows.
        list.setLayoutManager(new LinearLayoutManager(baseActivity));
        list.setItemAnimator(new DefaultItemAnimator());
        list.addItemDecoration(new DividerItemDecoration(baseActivity, LinearLayoutManager.VERTICAL));

        // The adapter creates a RendererV4_ServicePicker for each row from the class alone.
        pickerAdapter = new GenericRecylerAdapter<>(this,RendererV4_ServicePicker.class);
        pickerAdapter.setItemClickedListener(this);

        list.setAdapter(pickerAdapter);
    }


    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View view, int position)
    {
        // The clicked row's renderer holds the ServiceType it was bound to.
        ServiceType servicePosition = ((ServiceType)pickerAdapter.getRenderer(position).item);

        // The first path segment is the number of supported services that are missing from the
        // shown list; for example, 5 supported and 3 shown sends "2".
        sendView(String.format("/v4/PM/ServicePicked/%s/%s", "" + (ApplicationType.getType().getSupportedServices().length - dataModel.getCount()), servicePosition.getKey()));

        DB_AccountUniqueId accountUniqueId = new DB_AccountUniqueId(servicePosition,"");

        scanService(accountUniqueId);
    }

    /**
     * Every scan, including a retry from the error dialog, passes through here, so each one clears
     * cookies and shows a fresh scanning dialog.
     */
    public void scanService(final DB_AccountUniqueId accountId)
    {
        // Clears all WebView cookies before each scan, so a login page opened from
        // onLoginRequested starts with none stored.
        CookieManager.getInstance().removeAllCookie();

        // Resolved once and captured by the callbacks; it feeds the dialog and the completion
        // event.
        final ServiceType service = ServiceType.getServiceTypeByKey(accountId.serviceKey);

        showScanningDialog(service);

        getManager(ScriptManager.class).scanServices(new BridgeListenerImpl() {

            @Override
            public void onLoginRequested(LoginParams loginParams) {

                // The scanning dialog is removed before the picker is replaced by the login web
                // view.
                dismissScanningDialog();

                final LoginParams loginDetails = loginParams;

                postActivityAction(new ActivityStackAction() {
                    @Override
                    public void execute(BaseActivity activity) {
                        toastDebug("Picker-Show-onLoginRequested");
                        getActivityFragmentController().replaceFragment(new FragmentV4_ServiceLoginWebView(loginDetails),
                                                                        R.id.RootFrame,
                                                                        true,
                                                                        null);
                    }
                });

            }

            @Override
            public void onLoginFailed(NetworkError error) {
                showErrorDialog(error);
            }

            private void showErrorDialog(final NetworkError error)
            {
                // Any open scanning dialog is dismissed before the error dialog appears.
                final V4_DialogsManager manager = getManager(V4_DialogsManager.class);

                dismissScanningDialog();

                manager.showNetworkErrorDialog(error,new BaseDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClicked(int tag, int actionId) {
                        // Dev opens the environments dialog, while -1 and Cancel close the dialog
                        // without further action. Every other action retries the same accountId.
                        if (actionId == R.id.ButtonDialog_Dev) {
                            manager.openEnvironmentsDialog();
                            return;
                        }

                        if (actionId == -1) {
                            return;
                        }

                        if (actionId == R.id.ButtonDialog_Cancel) {
                            return;
                        }

                        scanService(accountId);
                    }
                });
            }

            @Override
            public void onAccountLoginCompleted(DB_Account account) {
                toastDebug("onAccountLoginCompleted");
            }

            @Override
            public void onAccountScanned(final DB_Account account)
            {
                super.onAccountScanned(account);

                toastDebug("onAccountScanned");

                // Narrows the runtime manager to the scanned account's service before listeners
                // hear about it.
                getManager(V4_RuntimeManager.class).setFilterBy(account.getService());

                // Listeners get the service resolved when the scan started, not
                // account.getService(). The scanning dialog stays up until onScanCompleted.
                dispatchEvent(ServiceScanCompletedListener.class, new Processor<ServiceScanCompletedListener>() {
                    @Override
                    public void process(ServiceScanCompletedListener listener) {
                        listener.onServiceScanCompleted(service);
                    }
                });


            }

            @Override
            public void onAccountScanFailed(DB_Account account) {
                super.onAccountScanFailed(account);
            }

            @Override
            public void onError(Throwable e)
            {
                toastDebug("Picker-Hide-onErrorScanned");
                // Converts the throwable into a NetworkError so the same retryable dialog is used
                // as for login failures.
                showErrorDialog(NetworkError.getErrorFromException(e));
            }

            @Override
            public void onScanCompleted() {
                toastDebug("Picker-Hide-onScanCompleted");
                // This is the dismissal for a normal scan; onAccountScanned leaves the dialog in
                // place.
                dismissScanningDialog();
            }
        },accountId);

    }

    private void showScanningDialog(ServiceType service)
    {
        // Keeps a reference so the later removal can find this instance.
        scanningDialog = ScanningDialog.createDialog(service);
        getActivityFragmentController().addFragment(scanningDialog,R.id.DialogFrame,false,null);
    }


    private void dismissScanningDialog()
    {
        // Removal is posted as an activity action, so it runs whenever that action is executed
        // rather than immediately.
        postActivityAction(new ActivityStackAction() {
            @Override
            public void execute(BaseActivity activity)
            {
                // Onscan completion, errors, login requests and onDestroyView can all request a
                // dismissal. Once the dialog has been removed the field is null, so later calls
                // return here.
                if (scanningDialog == null == true)
                {
                    return;
                }

                getActivityFragmentController().removeFragment(scanningDialog);
                scanningDialog = null;
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed before any login-expired scan starts.
        updateDataModel();
        handleLoginExpiredNotification();
    }

    private void handleLoginExpiredNotification() {

        if (getArguments() == null)
        {
            return;
        }

        // -1 stands for a missing key, which happens with the no-argument constructor or once the
        // key has already been consumed.
        long key = getArguments().getLong("Key_LoginExpiredAccountDbId", -1);

        if (key == -1) {
            return;
        }

        // Removing the key means the scan for the expired account starts only on the first resume,
        // not on every later one.
        getArguments().remove("Key_LoginExpiredAccountDbId");

        DB_Account account = getManager(V4_StorageManager.class).getAccount(key);

        // Built from the stored account, unlike a picker click, which builds the id from a service
        // and an empty string.
        DB_AccountUniqueId accountId = new DB_AccountUniqueId(account);

        scanService(accountId);

    }



        private void updateDataModel()
    {
        // Debug builds show every supported service at once and skip the storage query.
        if (isDebug())
        {
            dataModel = new ArrayDataModel<>(ServiceType.class, ApplicationType.getType().getSupportedServices());
            pickerAdapter.setDataModel(dataModel);
            return;
        }
        getManager(V4_StorageManager.class).getServicesForServicePicker(new Processor<ServiceType[]>() {
            @Override
            public void process(final ServiceType[] services)
            {
                // Storage returns the services through a callback, so the model is swapped on the
                // UI thread.
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        dataModel = new ArrayDataModel<>(ServiceType.class, services);
                        pickerAdapter.setDataModel(dataModel);
                    }
                });

            }
        });
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the superclass pauses.
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Removes any scanning dialog still shown when the view goes away.
        dismissScanningDialog();
        super.onDestroyView();
    }

}
