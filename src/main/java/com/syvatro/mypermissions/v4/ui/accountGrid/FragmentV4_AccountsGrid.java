/*
 * Shows the logged-in accounts in a grid that is collapsed to one row until the toggle button
 * expands it. Tapping an account sets the service filter on V4_RuntimeManager, and the select-all
 * button clears it. Finished service scans, filter changes and expired logins refresh the cursor
 * model. Its onDataChanged callback then passes the new account count to the layout manager and
 * asks for a new layout, so the grid's size follows the data.
 */
package com.syvatro.mypermissions.v4.ui.accountGrid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.managers.storage.CursorDataModel;
import com.syvatro.core.managers.storage.IDataModelListener;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.recycler.SpacesItemDecoration;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AccountQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.multiUninstall.FragmentV4_MultiUninstall;
import com.syvatro.mypermissions.v4.ui.servicePicker.AccountLoginExpiredListener;
import com.syvatro.mypermissions.v4.ui.servicePicker.ServiceScanCompletedListener;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;
import com.syvatro.mypermissions.v4.ui.sideMenu.accounts.RendererV4_Account;

public class FragmentV4_AccountsGrid extends BaseFragment implements GenericRecylerAdapter.OnRecyclerItemClickListener, ServiceScanCompletedListener, FragmentV4_ServiceFilter.OnFilterChangesListener, IDataModelListener, View.OnClickListener, AccountLoginExpiredListener
{
    private RecyclerView accountsRecycler;

    private FragmentV4_MultiUninstall.MyGridLayoutManager layoutManager;

    private ImageView openCloseButton;
    /**
     * False at start, so the grid opens collapsed to a single row.
     */
    private boolean expended = false;
    private CursorDataModel<DB_Account> accountDataModel;


    public FragmentV4_AccountsGrid()
    {
        super(R.layout.v4_fragment__accounts_grid, null);
    }


    @Override
    protected void onViewCreated(View content)
    {
        accountsRecycler = (RecyclerView) content.findViewById(R.id.Recycler_Accounts);

        openCloseButton = (ImageView) content.findViewById(R.id.ShowMoreAccountsButton);
        openCloseButton.setOnClickListener(this);

        // Only accounts marked as logged in are queried.
        accountDataModel = getManager(V4_StorageManager.class).getAllAccountsDataModel(new DB_AccountQueryBuilder().setIsLoggedIn(true));

        // Seeded with the current account count; updateLayoutManager keeps that count in sync
        // after each data change.
        layoutManager = new FragmentV4_MultiUninstall.MyGridLayoutManager(accountsRecycler, 4, accountDataModel.getCount(), Tools.dpToPx(getResources(), 20), Tools.dpToPx(getResources(), 60));
        accountsRecycler.setLayoutManager(layoutManager);

        GenericRecylerAdapter adapter = new GenericRecylerAdapter(this, RendererV4_Account.class);

        adapter.setItemClickedListener(this);
        adapter.setDataModel(accountDataModel);

        SpacesItemDecoration decoration = new SpacesItemDecoration();
        // Both spacing values are half of 10dp, converted to pixels for the current screen
        // density.
        decoration.set(Tools.dpToPx(getResources(), 10) / 2, Tools.dpToPx(getResources(), 10) / 2);
        accountsRecycler.addItemDecoration(decoration);

        content.findViewById(R.id.SelectAllAccounts).setOnClickListener(this);
        accountsRecycler.setAdapter(adapter);

        // Registered after the adapter is set, so later refreshes reach onDataChanged and resize
        // the grid.
        accountDataModel.addListener(this);

        // Applies the collapsed or expanded row count once at start, before any data change has
        // fired.
        updateLayoutManager();
    }

    private void updateLayoutManager()
    {
        layoutManager.setItemsCount(accountDataModel.getCount());
        // Collapsed, the grid shows one row; expanded, every row (-1).
        layoutManager.setShowRowsCount(expended ? -1 : 1);
        // Without a new layout pass, the new count and row setting would not show until something
        // else triggered one.
        accountsRecycler.requestLayout();
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View view, int position)
    {
        // With zero or one account there is nothing to choose between, so clicks neither log a
        // view nor change the filter.
        if(accountDataModel.getCount() <= 1)
        {
            return;
        }

        // Relies on the account renderer being stored as the item view's tag.
        RendererV4_Account renderer = ((RendererV4_Account) view.getTag());

        ServiceType service = renderer.getItem().getService();


        // The screen name includes the service key, for example "/v4/PM/Menu/Accounts/" followed
        // by that key.
        sendView(String.format("/v4/PM/Menu/Accounts/%s", service.getKey()));

        changeFilter(service);

    }

    private void changeFilter(ServiceType serviceToFilterBy)
    {
        V4_RuntimeManager runtimeManager = getManager(V4_RuntimeManager.class);

        runtimeManager.setFilterBy(serviceToFilterBy);
    }

    @Override
    public void onItemStateChanged(int state)
    {

    }

    @Override
    public void onServiceScanCompleted(ServiceType completedService)
    {
        refreshDataModel();
    }

    @Override
    public void onFilterChanged()
    {
        refreshDataModel();
    }

    /**
     * The null check covers scan or filter callbacks that arrive before onViewCreated has built
     * the model.
     */
    private void refreshDataModel()
    {
        if(accountDataModel != null)
        {
            // The refresh reaches onDataChanged through the listener registered in onViewCreated.
            accountDataModel.refresh();
        }
    }

    @Override
    public void onDataChanged()
    {
        updateLayoutManager();
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.ShowMoreAccountsButton)
        {
            // The layout update reads this flag for the rows to show.
            expended = !expended;

            updateLayoutManager();

        }
        else if(v.getId() == R.id.SelectAllAccounts)
        {
            sendView("/v4/PM/Menu/AllAccounts");

            // Passing null removes the service filter, the same value used when an expired login
            // clears it.
            changeFilter(null);
        }


    }

    @Override
    public void onAccountLoginExpired(DB_Account account)
    {
        ServiceType filterService = getManager(V4_RuntimeManager.class).getFilterService();

        // The filter is dropped when the account is unknown (null) or belongs to the service
        // currently filtered on; otherwise the filter is kept.
        if(account == null || account.getService() == filterService)
        {
            getManager(V4_RuntimeManager.class).setFilterBy(null);
        }

        refreshDataModel();
    }
}
