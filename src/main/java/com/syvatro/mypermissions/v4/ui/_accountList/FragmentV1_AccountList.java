/*
 * Lists stored accounts in a vertical RecyclerView, fed by the storage manager's account cursor
 * model and drawn by AccountRenderer, with a button that opens the service picker. Tapping a row
 * asks ScriptManager to scan that account's services, and a BridgeListenerImpl handles the scan
 * callbacks through postOnUI. A login request pushes the login web view, a completed login shows a
 * scanning dialog, and completion or an error removes that dialog through the shared
 * scanningDialog field.
 */
package com.syvatro.mypermissions.v4.ui._accountList;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.managers.storage.CursorDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.multiUninstall.ScanningDialog;
import com.syvatro.mypermissions.v4.ui.serviceLogin.FragmentV4_ServiceLoginWebView;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;

public class FragmentV1_AccountList extends BaseFragment implements  GenericRecylerAdapter.OnRecyclerItemClickListener{
    public FragmentV1_AccountList() {
        super(R.layout.v4_fragment__accounts_list, null);
    }


    //Views
    private RecyclerView accountsRecyclerView;

    /**
     * Set only when a login completes; until then it stays null, which dismissDialog checks so an
     * early error or completion removes nothing.
     */
    private BaseDialogFragment scanningDialog;
    /**
     * Kept as a field so onItemClicked can map a clicked adapter position back to the same
     * DB_Account the list is showing.
     */
    private CursorDataModel<DB_Account> accountsModel;

    @Override
    protected void onViewCreated(View view) {

        view.findViewById(R.id.OpenServicePicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivityFragmentController().replaceFragment(new FragmentV4_ServicePicker(),R.id.RootFrame,true,null);
            }
        });

        accountsRecyclerView = (RecyclerView) view.findViewById(R.id.AccountsList);

        //initialize adapter
        GenericRecylerAdapter adapter = new GenericRecylerAdapter(this,AccountRenderer.class);

        accountsModel = getManager(V4_StorageManager.class).getAllAccountsDataModel();
        adapter.setDataModel(accountsModel);

        adapter.setItemClickedListener(this);


        accountsRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        accountsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        accountsRecyclerView.setAdapter(adapter);
        // Fixed size tells RecyclerView that content changes don't alter its own size, so it can
        // skip a full layout pass on updates.
        accountsRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter<?> parent, View child, int position) {
        final DB_Account account = accountsModel.getItemByIndex(position);
        // The DB_AccountUniqueId built from the clicked account, passed as the last argument,
        // picks which account the scan covers.
        getManager(ScriptManager.class).scanServices(new BridgeListenerImpl(){

            @Override
            public void onLoginRequested(final ScriptManager.LoginParams loginDetails) {
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        getActivityFragmentController().replaceFragment(new FragmentV4_ServiceLoginWebView(loginDetails),R.id.RootFrame,true,null);
                    }
                });
            }

            @Override
            public void onAccountLoginCompleted(final DB_Account account) {
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        scanningDialog = ScanningDialog.createDialog(account.getService());
                        getActivityFragmentController().addFragment(scanningDialog,R.id.DialogFrame,false,null);
                    }
                });
            }

            @Override
            public void onScanCompleted() {
                // Only this callback calls the base implementation, so the base listener's own
                // completion handling runs before the UI work is posted.
                super.onScanCompleted();
                postOnUI(new Runnable() {
                    @Override
                    public void run() {

                        dismissDialog();
                        getActivityFragmentController().dismissUpToFragmentByTag(TAG);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // On error only the dialog goes away; a login web view pushed earlier is
                        // not dismissed here.
                        dismissDialog();
                    }
                });
            }
        },new ScriptManager.DB_AccountUniqueId(account));
    }

    private void dismissDialog() {
        if(scanningDialog != null)
            getActivityFragmentController().removeFragment(scanningDialog,null);
    }

}
