/*
 * Shows the user's apps as a selectable list backed by a storage cursor model, with one of four
 * list states deciding the query, subtitle and empty-state text. updateDataModel is the rebuild
 * point: it builds a DB_AppQueryBuilder from the runtime service filter, the optional category and
 * the current state, swaps in a new cursor model and reapplies the featured recommendation. Taps,
 * long taps and icon taps funnel into newToggleSelection, which opens and updates a support action
 * mode whose menu trusts, distrusts or revokes the selected apps. Revoke callbacks refresh the
 * model and, after a single non-Android app is revoked, dismiss this fragment; onResume and
 * onPause attach and detach the model listener and may add a rate card.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.managers.storage.CursorDataModel;
import com.syvatro.core.managers.storage.IDataModelListener;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.interfaces.ToolbarAPI;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.purchaseManager.PurchaseProvider;
import com.syvatro.mypermissions.managers.recommendedAppsManager.ExpressVPNFeatureManager;
import com.syvatro.mypermissions.managers.recommendedAppsManager.FeatureInteraction;
import com.syvatro.mypermissions.managers.revokeTextManager.RevokeTextManagerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.BaseScanTask;
import com.syvatro.mypermissions.managers.tasksManager.OnlineBaseScanTask;
import com.syvatro.mypermissions.v4.base.FragmentV4_SubscribeRequestBase;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AppQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.appDetails.FragmentV4_AppDetails;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;
import com.syvatro.mypermissions.v4.ui.sideMenu.OnReloadMenuListener;
import com.syvatro.mypermissions.v4.ui.sideMenu.RendererV4_ToolBar_FilteredService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentV4_AppsList extends FragmentV4_SubscribeRequestBase implements ScriptManager.AppsRevokeListener,
                                                                                    GenericRecylerAdapter.OnRecyclerItemClickListener,
                                                                                    GenericRecylerAdapter.OnRecyclerItemLongClickListener,
                                                                                    FragmentV4_ServiceFilter.OnFilterChangesListener,
                                                                                    IDataModelListener,
                                                                                    RendererV4_NodeUIApp.IconClickListener, IntentKeys,
                                                                                    TaskSchedulerManager.ITaskEventListener,
                                                                                    RendererV4_NodeUIApp.TimestampStringify,
                                                                                    RendererV4_NodeUISocial.OnDismissListener,
                                                                                    PurchaseProvider,
                                                                                    FeatureInteraction<DB_App>,
                                                                                    PartnerStatusListener
{

    /**
     * Shared formatter for the new-permissions timestamp: month abbreviation, day and 12-hour time
     * with an AM/PM marker, wrapped in parentheses.
     */
    public static final SimpleDateFormat InstallTimestamp = new SimpleDateFormat("(MMM dd, hh:mmaa)");
    /**
     * Built once in onCreate and reused across every data model swap; updateDataModel only hands
     * it a new model.
     */
    private GenericRecylerAdapter<DB_App> appsAdapter;
    /**
     * Non-null only while the multi-selection action mode is showing; onDestroyActionMode resets
     * it so the next selection starts a fresh mode.
     */
    private ActionMode actionMode;
    private View socialButton;
    private RendererV4_ToolBar_FilteredService filterMenuItem;
    private PermissionsCategoryType category;
    /**
     * Restored from the arguments in onViewCreatedFirstTime and replaced by the options menu or
     * setState; every rebuild and the empty-state texts read it.
     */
    private AppsListState state;
    /**
     * Replaced on each updateDataModel call; the previous instance is closed and unhooked first.
     */
    private CursorDataModel<DB_App> appsDataModel;

    private TextView noAppsTV;
    private TextView subtitle;

    /**
     * Only set while the action mode menu exists, so updateUninstallMenuItemTitle can skip the
     * update when it is null.
     */
    private MenuItem uninstallMenuItem;
    /**
     * These four items are null until onCreateOptionsMenu runs, which is why updateMenus checks
     * each one.
     */
    private MenuItem atRiskAppsMenuItem;
    private MenuItem trustedAppsMenuItem;
    private MenuItem latestAppsMenuItem;
    private MenuItem newPermissionsMenuItem;
    /**
     * Set by startMultiUninstallFlow when exactly one non-Android app is revoked; it selects
     * per-app result toasts and the later dismissal of this fragment.
     */
    private boolean singleSocialAppDisconnected;
    /**
     * Lets onRevokeCompleted skip dismissing while paused; onResume then dismisses once the
     * multi-uninstall model is gone or ended.
     */
    private boolean paused;

    /**
     * Action mode callback for the selection menu; it reads the current selection from
     * appsDataModel each time instead of keeping its own copy.
     */
    ActionMode.Callback trustRevokeActionHandler = new ActionMode.Callback()
    {

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Returning false tells the action mode nothing in the menu changed, so item
            // visibility stays as set in onCreateActionMode.
            return false;
        }

        // Counts only real apps, since getCount includes static rows. Example: 10 rows with the
        // rate card gives 9, so selecting all 9 reports the "All" analytics view.
        public int getAppsCount()
        {
            return appsDataModel.getCount() - appsDataModel.getStaticItemCount();
        }

        // Clearing the selection here means finishing the mode from anywhere (back press, empty
        // selection, finishAction) also deselects every row and rebinds the list.
        public void onDestroyActionMode(ActionMode mode)
        {
            uninstallMenuItem = null;
            appsDataModel.clearSelection();
            appsAdapter.notifyDataSetChanged();
            actionMode = null;
        }

        // Only started from onAppsSelected when at least one app is selected, so selectedApps[0]
        // exists.
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.v4_menu__multi_selection__action_list, menu);

            final DB_App[] selectedApps = appsDataModel.getSelectedItems();
            final DB_App app = selectedApps[0];
            uninstallMenuItem = menu.findItem(R.id.MenuItem_Uninstall);
            uninstallMenuItem.setVisible(true);
            // Sets the revoke label from the current selection right away, as onAppsSelected only
            // refreshes it once the item reference exists.
            updateUninstallMenuItemTitle();

            final MenuItem distrustMenuItem = menu.findItem(R.id.MenuItem_Distrust);
            // Trust and distrust visibility follow only the first selected app, so a mixed
            // selection shows the option matching that app.
            distrustMenuItem.setVisible(app.isTrusted());

            final MenuItem trustMenuItem = menu.findItem(R.id.MenuItem_Trust);
            trustMenuItem.setVisible(!app.isTrusted());

            return true;
        }

        // Each branch finishes the action mode and rebuilds the model, so the trusted or revoked
        // apps leave or change in the current list.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            final DB_App[] selectedApps = appsDataModel.getSelectedItems();
            if (item.getItemId() == R.id.MenuItem_Trust)
            {
                getManager(V4_StorageManager.class).trustApps(selectedApps);
                if (selectedApps.length == getAppsCount()) {
                    sendView("/v4/PM/TrustAll");
                } else {
                    // The analytics path carries how many apps were selected, for example
                    // "/v4/PM/TrustMulti/3" for three apps.
                    sendView(String.format("/v4/PM/TrustMulti/%s", selectedApps.length + ""));
                }
                showTrustActionToast(true, selectedApps.length);
                finishAction();
            } else if (item.getItemId() == R.id.MenuItem_Distrust)
            {
                getManager(V4_StorageManager.class).distrustApps(selectedApps);
                showTrustActionToast(false, selectedApps.length);
                if (selectedApps.length == getAppsCount()) {
                    sendView("/v4/PM/DistrustAll");
                } else {
                    sendView(String.format("/v4/PM/DistrustMulti/%s", selectedApps.length + ""));
                }
                finishAction();
            } else if (item.getItemId() == R.id.MenuItem_Uninstall)
            {
                // verify all apps are android
                DB_App[] uninstallApps = appsDataModel.getSelectedItems();
                // A selection made only of Android apps revokes at once; if any app belongs to
                // another service the revoke runs through verifySubscribeAndRun instead.
                boolean allAndroid = true;
                for (DB_App xApp : uninstallApps) {
                    if (ServiceType.Android != xApp.getAccount().getService()) {
                        allAndroid = false;
                        break;
                    }
                }
                if (allAndroid) {
                    startMultiUninstallFlow();
                    // Unlike trust and distrust, this compares with getCount, which includes
                    // static rows.
                    if (selectedApps.length == appsDataModel.getCount()) {
                        sendView("/v4/PM/RevokeAll");
                    } else {
                        sendView(String.format("/v4/PM/RevokeMulti/%s", selectedApps.length + ""));
                    }
                    finishAction();
                } else
                verifySubscribeAndRun(new Runnable()
                {
                    public void run()
                    {
                        startMultiUninstallFlow();
                        if (selectedApps.length == appsDataModel.getCount()) {
                            sendView("/v4/PM/RevokeAll");
                        } else {
                            sendView(String.format("/v4/PM/RevokeMulti/%s", selectedApps.length + ""));
                        }
                        finishAction();
                    }
                }, "Applist");
            }
            return true;
        }

        // Finishing the mode clears the selection via onDestroyActionMode, then updateDataModel
        // re-queries so the list reflects the new trust state.
        private void finishAction()
        {
            if (actionMode != null)
            {
                actionMode.finish();
            }
            updateDataModel();
        }

    };

    /**
     * Fragments need a no-argument constructor; this one means no category and the Unmanaged
     * state.
     */
    public FragmentV4_AppsList()
    {
        this(null);
    }

    public FragmentV4_AppsList(PermissionsCategoryType category)
    {
        this(category, AppsListState.Unmanaged);
    }

    /**
     * Category and state are stored as enum ordinals in the arguments bundle so they survive
     * fragment re-creation; -1 marks "no category" and is turned back into null in onViewCreated.
     */
    public FragmentV4_AppsList(PermissionsCategoryType category, AppsListState initialState)
    {
        super(R.layout.v4_fragment__app_list, AppTheme.Permissions, MenuType.Hamburger, R.string.V4_Text__AppName_Real,
                 "/v4/PM/AppsList");
        Bundle args = new Bundle();
        int catId = category != null ? category.ordinal() : -1;
        int stateId = initialState.ordinal();
        args.putInt("Key_PermissionsCategoryType", catId);
        args.putInt("Key_RenderState", stateId);
        this.setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter chooses among three renderer classes per row: featured recommendation, rate
        // card (app id "social") and ordinary app.
        appsAdapter = new GenericRecylerAdapter<DB_App>(this, RendererV4_NodeUIApp.class,
                                                        RendererV4_NodeUISocial.class, RendererV4_RecommendedApp.class) {
            @Override
            protected int getItemType(DB_App item) {
                // The featured check comes first, so a featured object is given type 2 even if its
                // id is "social".
                if (getManager(ExpressVPNFeatureManager.class).isFeaturedObject(item)) {
                    return 2;
                }
                if (item.getAppId()
                        .equals("social")) {
                    return 1;
                }
                return 0;
            }

            @Override
            protected void setupRenderer(ItemRenderer<? extends DB_App> renderer) {
                if (renderer.getClass()
                        .isAssignableFrom(RendererV4_RecommendedApp.class)) {
                    // recommended app renderers need no listeners
                } else if (renderer.getClass()
                        .getSimpleName()
                        .equals("RendererV4_NodeUISocial")) {
                    ((RendererV4_NodeUISocial) renderer).setOnDismissListener(FragmentV4_AppsList.this);
                } else {
                    ((RendererV4_NodeUIApp) renderer).setOnIconClickListener(FragmentV4_AppsList.this);
                    ((RendererV4_NodeUIApp) renderer).setTimestampStringify(FragmentV4_AppsList.this);
                }
            }
        };
        appsAdapter.setItemClickedListener(this);
        appsAdapter.setItemLongClickedListener(this);
        // Starts an online scan when the fragment is created; onTaskEnded refreshes the list once
        // any BaseScanTask finishes.
        getManager(TaskSchedulerManager.class).executeTask(new OnlineBaseScanTask());
        final boolean wasStartedFromBranchLink = ((BaseActivity) getActivity()).wasStartedFromBranchLink();
        Log.d("FragmentV4AppsList", "wasStartedFromBranchLink = " + wasStartedFromBranchLink);
        // The purchase dialog is scheduled only when the preference says it has not been shown and
        // the activity was not started from a link.
        if (!getManager(V4_PreferencesManager.class).shownDashboardBuyDialog.get() && !wasStartedFromBranchLink) {
            Log.d("FragmentV4AppsList", "Showing pay wall for the first time");
            // Deferred by 1000 ms; the null-activity check inside covers a fragment that detached
            // during that delay.
            postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        // the fragment may have been detached before this ran
                        return;
                    }
                    onShowPurchaseDialog();
                }
            }, 1000);
        }


    }

    @Override
    protected void onViewCreated(View contentLayout)
    {
        super.onViewCreated(contentLayout);
        // The -1 written for a null category fails this check, so category stays null and the list
        // is not limited by category.
        int catId = getArguments().getInt("Key_PermissionsCategoryType");
        if (catId >= 0)
        {
            category = PermissionsCategoryType.values()[catId];
        }

        noAppsTV = (TextView) contentLayout.findViewById(R.id.Label_NoApps);
        subtitle = (TextView) contentLayout.findViewById(R.id.Label_Subtitle);
        // Stays hidden until onDataChanged finds at least one row.
        subtitle.setVisibility(View.INVISIBLE);

        final RecyclerView recyclerView = (RecyclerView) contentLayout.findViewById(R.id.list_apps);
        // Orientation 1 is the vertical divider orientation, matching the vertical
        // LinearLayoutManager below.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        // With no item animator, the full rebinds after selection changes add no default item
        // animations on top of the renderer's own selection animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(appsAdapter);

        noAppsWrapper = contentLayout.findViewById(R.id.WrapperNoApps);
        noAppsWrapper.setVisibility(View.INVISIBLE);

        socialButton = contentLayout.findViewById(R.id.ScanOnlineServices);
        socialButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Opens the service picker in the root frame; the true flag is passed through to
                // the controller with the replacement.
                getActivityFragmentController().replaceFragment(new FragmentV4_ServicePicker(), R.id.RootFrame, true,
                                                                null);
            }
        });
    }

    @Override
    protected void onViewCreatedFirstTime(View contentLayout)
    {
        super.onViewCreatedFirstTime(contentLayout);
        // The state is restored and the first query built only on the first view creation; later
        // view re-creations keep the existing state and model.
        int stateId = getArguments().getInt("Key_RenderState", AppsListState.Unmanaged.ordinal());
        state = AppsListState.values()[stateId];
        updateDataModel();
    }

    @Override
    public void onTaskCanceled(TaskSchedulerManager.BaseTask task)
    {

    }

    @Override
    public void onTaskEnded(TaskSchedulerManager.BaseTask task)
    {
        // Only scan tasks affect the app rows, so other finished tasks leave the list untouched.
        if (task instanceof BaseScanTask)
        {
            appsDataModel.refresh();
        }
    }

    private View noAppsWrapper;

    /**
     * Rebuilds the cursor model from scratch. With a service filter set only that service is
     * queried, otherwise all services supported by the application type. Example: filter set to
     * one service and no category gives services of length 1 and a null category array.
     */
    private void updateDataModel()
    {
        ServiceType filteredService = getManager(V4_RuntimeManager.class).getFilterService();

        ServiceType[] services = filteredService != null ? new ServiceType[]{filteredService} :
                                         ApplicationType.getType().getSupportedServices();
        PermissionsCategoryType[] categories = category != null ? new PermissionsCategoryType[]{category} : null;
        // The old model is unhooked and closed before being replaced, so it stops sending change
        // callbacks to this fragment.
        if (appsDataModel != null)
        {
            appsDataModel.removeListener(this);
            appsDataModel.close();
        }
        DB_AppQueryBuilder appQueryBuilder = new DB_AppQueryBuilder();
        // Only apps from logged-in accounts are queried; newToggleSelection still checks login
        // because a session can expire while the list is shown.
        appQueryBuilder.setIsLoggedIn(true);
        appQueryBuilder.setServices(services);
        appQueryBuilder.setPermissionsCategoryTypes(categories);

        // The state adds its own trust filter, ordering and intervals on top of the common
        // filters.
        state.populateQueryBuilder(appQueryBuilder);
        appsDataModel = getManager(V4_StorageManager.class).getAppsCursorModel(appQueryBuilder);
        // The featured recommendation is applied to the new model before the adapter sees it, so
        // the first refresh already includes it.
        addRecommendedApp();
        appsDataModel.addListener(this);
        appsAdapter.setDataModel(appsDataModel);
        appsDataModel.refresh();
        updateMenus();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reopens the side drawer when this list comes back to the foreground.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.unlockDrawer();
            }
        });
        // The menu reload is delayed by 300 ms and sent to whatever OnReloadMenuListener handlers
        // dispatchEvent reaches.
        postOnUI(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchEvent(OnReloadMenuListener.class, new Processor<OnReloadMenuListener>()
                {
                    @Override
                    public void process(OnReloadMenuListener onReloadMenuListener)
                    {
                        onReloadMenuListener.reloadMenu();
                    }
                });
            }
        }, 300);
        paused = false;
        // The flag is only written on the first resume; later resumes skip the write.
        if (!getManager(V4_PreferencesManager.class).hasShownPrivacyRiskFactorInfo.get())
        {
            // mark - done showing
            getManager(V4_PreferencesManager.class).hasShownPrivacyRiskFactorInfo.set(true);
        }

        // The picker button is shown only if the storage manager reports at least one service; the
        // visibility change is posted to the UI handler instead of being set inside the callback.
        getManager(V4_StorageManager.class).getServicesForServicePicker(new Processor<ServiceType[]>()
        {
            @Override
            public void process(final ServiceType[] services)
            {
                getUI_Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final int visibility = services.length > 0 ? View.VISIBLE : View.GONE;
                        socialButton.setVisibility(visibility);
                    }
                });
            }
        });
        // show the rate card once the user has revoked enough apps
        Integer numOfRevokesToShowRateThis = (Integer) getManager(AnalyticsManager.class).getTweakValue("NUM_OF_REVOKE_TO_RATE");
        // Falls back to 3 when no tweak value is defined, so with three revokes and an unseen rate
        // card the card is added.
        if (numOfRevokesToShowRateThis == null)
            numOfRevokesToShowRateThis = 3;

        boolean seenRate = getManager(V4_PreferencesManager.class).seenRateCard.get();
        int numberOfRevokes = getManager(V4_PreferencesManager.class).revokeCounts.get();
        if (!seenRate && numberOfRevokes >= numOfRevokesToShowRateThis) {
            addRateApp();
            sendView("/v4/PM/Rate/");
        }

        // Reapplies the recommendation and re-registers the listener that onPause removed, then
        // refreshes so changes made while paused appear.
        addRecommendedApp();
        appsDataModel.addListener(this);
        appsDataModel.refresh();
        updateMenus();
        // Handles a single non-Android revoke that completed while paused: onRevokeCompleted
        // skipped the dismissal, so it happens here once no multi-uninstall model remains or it
        // has ended.
        if (singleSocialAppDisconnected && (getManager(V4_RuntimeManager.class).getMultiUninstallModel() == null
            || getManager(V4_RuntimeManager.class).getMultiUninstallModel().isEnded()))
        {
            singleSocialAppDisconnected = false;
            postDismissFragment();
        }
        // The payment warning follows the partner grace period on every resume;
        // onPartnerStatusChanged covers updates while visible.
        displayPaymentWarning(getManager(PartnerManager.class).isInGracePeriod());
    }

    private void addRateApp()
    {
        // The rate card is a placeholder DB_App with id "social", which getItemType renders as a
        // social row and the click handlers ignore.
        DB_App dbApp = new DB_App("social");
        // Added as a static item under index 4, the same index removeRateApp uses to take it out.
        appsDataModel.addStaticItem(dbApp, 4);
    }

    private void removeRateApp()
    {
        appsDataModel.removeStaticItem(4);
    }

    private void addRecommendedApp() {
        getManager(ExpressVPNFeatureManager.class).applyFeature(appsDataModel);
    }

    private void removeRecommendedApp() {
        getManager(ExpressVPNFeatureManager.class).unApplyFeature(appsDataModel);
    }

    /**
     * Hides the menu entry for the state already shown and shows the others; items not created yet
     * are skipped and set later by onCreateOptionsMenu.
     */
    private void updateMenus() {
        if (filterMenuItem != null) {
            filterMenuItem.updateMenuItem();
        }

        if (atRiskAppsMenuItem != null) {
            atRiskAppsMenuItem.setVisible(state != AppsListState.Unmanaged);
        }

        if (trustedAppsMenuItem != null) {
            trustedAppsMenuItem.setVisible(state != AppsListState.Trusted);
        }

        if (latestAppsMenuItem != null) {
            latestAppsMenuItem.setVisible(state != AppsListState.Latest);
        }

        if (newPermissionsMenuItem != null) {
            newPermissionsMenuItem.setVisible(state != AppsListState.NewPermissions);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        // Detaches the model listener so onDataChanged does not touch the views while paused;
        // onResume adds it back.
        appsDataModel.removeListener(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Finishing the mode here runs onDestroyActionMode, which clears the selection before the
        // view goes away.
        if (actionMode != null)
        {
            actionMode.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.v4_menu__service_filter, menu);
        if (getActivity() != null)
        {
            // The filter renderer is only created when the fragment is attached to an activity.
            filterMenuItem = new RendererV4_ToolBar_FilteredService(this, menu);
        }

        atRiskAppsMenuItem = menu.findItem(R.id.MenuItem_RiskAppsList);
        trustedAppsMenuItem = menu.findItem(R.id.MenuItem_TrustedAppsList);
        latestAppsMenuItem = menu.findItem(R.id.MenuItem_LatestAppsList);
        newPermissionsMenuItem = menu.findItem(R.id.MenuItem_NewPermissionsList);

        updateMenus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items that match no list state fall through to the base handling; matching items
        // switch state and re-query.
        final AppsListState stateByMenuId = AppsListState.getStateByMenuId(item.getItemId());
        if (stateByMenuId == null) {
            return super.onOptionsItemSelected(item);
        }
        sendView(String.format("/v4/PM/AppsListType/%s", stateByMenuId.name()));
        state = stateByMenuId;
        updateDataModel();
        return true;
    }

    /**
     * Called when the service filter changes; updateDataModel reads the new filter from the
     * runtime manager.
     */
    public void onFilterChanged()
    {
        updateDataModel();
    }

    private void newToggleSelection(RendererV4_NodeUIApp backingRenderer)
    {
        // wasSelected is captured before toggling so the renderer animates in the right direction.
        final int position = backingRenderer.getPosition();
        final boolean wasSelected = appsDataModel.isSelected(position);

        final DB_App clickedItem = backingRenderer.getItem();
        final DB_Account account = clickedItem.getAccount();
        final boolean loggedIn = account.isLoggedIn();
        // Apps whose account session expired cannot be selected; the toast names the account's
        // service and the selection is left unchanged.
        if (!loggedIn) {
            toast(Toast.LENGTH_LONG, R.string.V4_Toast__LoginSessionExpired, account.getService()
                                                                                    .getDisplayName());
            return;
        }

        appsDataModel.toggleSelection(position);
        logDebug("toggle selection: " + backingRenderer.item + " => " + (wasSelected ? "Unselect" : "Select"));
        final boolean selectionMode = appsDataModel.isSelectionMode();
        // Opens, updates or closes the action mode for the new selection count before the
        // animation starts.
        onAppsSelected();

        backingRenderer.animateSelection(wasSelected, new AnimationListenerImpl()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {

                // Rebinds the list only if selection mode at animation end matches the mode right
                // after the toggle. Example: selecting the first app sets it true; if the mode was
                // closed meanwhile, onDestroyActionMode already rebound, so this skips.
                if (!(appsDataModel.isSelectionMode() ^ selectionMode))
                {
                    appsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    ///
    /// OnRecyclerItemClickListener
    ///
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View view, int position)
    {
        // A non-zero selection count means selection mode is on, so a tap toggles the row instead
        // of opening details.
        int count = appsDataModel.getSelectedCount();
        DB_App dbApp = appsDataModel.getItemByIndex(position);
        // Tapping the featured recommendation or the rate card does nothing here. Their own
        // renderers handle interaction.
        if (getManager(ExpressVPNFeatureManager.class).isFeaturedObject(dbApp) || "social".equals(dbApp.getAppId())) {
            // nothing - the recommended app was clicked
            return;
        }
        if (count > 0)
        {
            RendererV4_NodeUIApp backingRenderer = (RendererV4_NodeUIApp) view.getTag();
            newToggleSelection(backingRenderer);
            sendView("/v4/PM/AppsList/Selection/Click");
        } else
        {
            // Opens the app's details by database id with the current category, replacing this
            // fragment in the root frame.
            getActivityFragmentController().replaceFragment(
                    new FragmentV4_AppDetails(dbApp.getDbId(), category, false), R.id.RootFrame, true, null);
        }
    }

    @Override
    public boolean onItemLongClicked(RecyclerView.Adapter<?> adapter, View view, int position)
    {

        // don't allow to select and revoke recommended
        DB_App dbApp = appsDataModel.getItemByIndex(position);
        // Returning true consumes the long press on the recommendation or rate card, so they can
        // never be selected or revoked.
        if (getManager(ExpressVPNFeatureManager.class).isFeaturedObject(dbApp) || "social".equals(dbApp.getAppId())) {
            return true;
        }

        RendererV4_NodeUIApp backingRenderer = (RendererV4_NodeUIApp) view.getTag();
        newToggleSelection(backingRenderer);
        sendView("/v4/PM/AppsList/Selection/LongClick");
        return true;
    }

    /**
     * Keeps the action mode in step with the selection: count 0 finishes it, any other count
     * starts it if needed and shows the count as its title.
     */
    private void onAppsSelected()
    {
        int selectedCount = appsDataModel.getSelectedCount();
        if (selectedCount == 0)
        {
            if (actionMode != null)
            {
                actionMode.finish();
            }
        } else
        {
            if (actionMode == null)
            {
                actionMode = baseActivity.startSupportActionMode(trustRevokeActionHandler);
            }
            updateUninstallMenuItemTitle();
            actionMode.setTitle(String.valueOf(selectedCount));
            // Invalidate makes the action mode rerun onPrepareActionMode, which here changes
            // nothing in the menu.
            actionMode.invalidate();
        }
    }

    /**
     * The label text comes from the revoke text manager for the current selection, so it changes
     * as apps are added or removed.
     */
    private void updateUninstallMenuItemTitle() {
        if (uninstallMenuItem != null) {
            uninstallMenuItem.setTitle(getManager(RevokeTextManagerImpl.class).getAppsList_RevokeLabel(appsDataModel.getSelectedItems()));
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // An open action mode is closed first and the back press is consumed.
        if (actionMode != null)
        {
            actionMode.finish();
            return true;
        } else if (state == AppsListState.Trusted)
        {
            // In the Trusted state back returns false without calling the base handling.
            return false;
        } else
        {
            return super.onBackPressed();
        }
    }

    private void showTrustActionToast(boolean didTrust, int affectedApps)
    {
        baseActivity.toast(Toast.LENGTH_LONG, new TrustDistrustActionDynamicStringResolver(didTrust, affectedApps));
    }

    /**
     * Returns early when a multi-revoke is already running or nothing is selected; otherwise hands
     * the selected apps to the runtime manager, whose callbacks arrive through the
     * AppsRevokeListener methods.
     */
    private void startMultiUninstallFlow()
    {
        if (getManager(V4_RuntimeManager.class).isMultiRevokeInProgress())
        {
            toastDebug("startMultiUninstallFlow() -> multiRevokeIsAlreadyInProgress");
            return;
        }

        final DB_App[] appsForRevoke = appsDataModel.getSelectedItems();
        if (appsForRevoke == null || appsForRevoke.length == 0)
        {
            return;
        }
        // True only for exactly one selected app whose service is not Android; one Android app or
        // several apps leave it false.
        singleSocialAppDisconnected =
                appsForRevoke.length == 1 && appsForRevoke[0].getService() != ServiceType.Android;

        getManager(V4_RuntimeManager.class).revokeApps(appsForRevoke);
    }

    ////
    ///   IDataModelListener
    ////
    @Override
    public void onDataChanged()
    {
        // The recommendation is reapplied on every change; getCount includes static rows, so the
        // empty view shows only when there are no apps and no static items either.
        addRecommendedApp();
        noAppsWrapper.setVisibility(appsDataModel.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        noAppsTV.setText(state.noAppsLabelId);
        subtitle.setVisibility(appsDataModel.getCount() != 0 ? View.VISIBLE : View.INVISIBLE);
        subtitle.setText(state.subtitleId);

    }

    ///
    /// IconClickListener
    ///
    @Override
    public void onIconClickListener(View clickedView, int position)
    {
        // The renderer is stored as the view's tag; an icon tap toggles selection even when no row
        // is selected yet.
        final RendererV4_NodeUIApp backingRenderer = (RendererV4_NodeUIApp) clickedView.getTag();
        newToggleSelection(backingRenderer);
        sendView("/v4/PM/AppsList/Selection/Icon");
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Routes the overflow request to the toolbar and returns true to mark the event handled.
        dispatchEvent(ToolbarAPI.class, new Processor<ToolbarAPI>() {
            @Override
            public void process(ToolbarAPI processor) {
                processor.openOverflowMenu();
            }
        });
        return true;
    }

    ////
    ///  AppsRevokeListener
    ////
    @Override
    public void onAppRevokeCompleted(DB_App completedApp)
    {
        // Per-app result toasts are only shown for a single non-Android revoke.
        if (singleSocialAppDisconnected)
        {
            baseActivity.toast(Toast.LENGTH_LONG, getManager(RevokeTextManagerImpl.class).getRevokeSingleApp_RevokeResult_ToastText(completedApp, true));
        }
        // The model may be null if a revoke callback arrives before the first updateDataModel.
        if (appsDataModel != null) {
            appsDataModel.refresh();
        }
    }

    @Override
    public void onAppRevokeFailed(DB_App completedApp, String errorMessage)
    {
        if (singleSocialAppDisconnected)
        {
            baseActivity.toast(Toast.LENGTH_LONG, getManager(RevokeTextManagerImpl.class).getRevokeSingleApp_RevokeResult_ToastText(completedApp, false));
        }
    }

    @Override
    public void onRevokeCompleted()
    {
        appsDataModel.refresh();
        // Tells the runtime manager the batch has finished; for a single non-Android revoke the
        // fragment is then dismissed unless paused, in which case onResume does it.
        getManager(V4_RuntimeManager.class).multiRevokeCompleted();
        if (singleSocialAppDisconnected && !paused)
        {
            postDismissFragment();
        }
    }

    @Override
    public String getTimestampForApp(DB_App app)
    {
        // Delegates to the state, so only NewPermissions shows a timestamp; the other states
        // return an empty string.
        return state.getTimestampForApp(app);
    }

    /**
     * Switches the list state from outside and re-queries right away.
     */
    public void setState(AppsListState state)
    {
        this.state = state;
        updateDataModel();
    }

    private void postDismissFragment()
    {
        postOnUI(new Runnable()
        {
            @Override
            public void run()
            {
                // Removes fragments down to this one's tag after a 300 ms delay, excluding that
                // fragment as the method name indicates.
                getActivityFragmentController().dismissUpToFragmentByTagExclusive(getTag());
            }
        }, 300);
    }


    /**
     * Each list state holds its subtitle text, its options menu item id and its empty-list text,
     * and adds its own filters to the query.
     */
    public static enum AppsListState implements RendererV4_NodeUIApp.TimestampStringify
    {
        /**
         * Untrusted apps ordered by normalized risk factor.
         */
        Unmanaged(R.string.V4_ToolBar_MenuItem_UnmanagedList, R.id.MenuItem_RiskAppsList, R.string.V4_AppsList_NoApps)

        {
            @Override
            public void populateQueryBuilder(DB_AppQueryBuilder qb)
            {
                qb.setIsTrusted(false);
                qb.orderByNormalizedRiskFactor(true);
            }
        },
        Trusted(R.string.V4_ToolBar_MenuItem_TrustedList, R.id.MenuItem_TrustedAppsList, R.string.V4_AppsList_NoAppsTrusted)

        {
            @Override
            public void populateQueryBuilder(DB_AppQueryBuilder qb)
            {
                qb.setIsTrusted(true);
                qb.orderByNormalizedRiskFactor(true);
            }
        },
        /**
         * Untrusted apps installed within the latest-apps interval, newest first.
         */
        Latest(R.string.V4_ToolBar_MenuItem_LatestAppsList, R.id.MenuItem_LatestAppsList, R.string.V4_AppsList_NoAppsNew)

        {
            @Override
            public void populateQueryBuilder(DB_AppQueryBuilder qb)
            {
                qb.setIsTrusted(false);
                qb.orderByNewestFirst(true);
                qb.setInstalledInterval(NotificationPolicy.getLatestAppsInterval());
            }
        },
        /**
         * Untrusted apps that gained permissions within the new-permissions interval; its rows
         * show when the permissions changed.
         */
        NewPermissions(R.string.V4_ToolBar_MenuItem_NewPermissionsList, R.id.MenuItem_NewPermissionsList, R.string.V4_AppsList_NoAppsWithNewPermissions)

        {
            @Override
            public void populateQueryBuilder(DB_AppQueryBuilder qb)
            {
                qb.setIsTrusted(false);
                qb.setHasNewPermissions(true);
                qb.setNewPermissionsInterval(NotificationPolicy.getNewPermissionsInterval());
            }

            @Override
            public String getTimestampForApp(DB_App dbApp)
            {
                // Formats the app's new-permissions timestamp with the shared formatter.
                return InstallTimestamp.format(new Date(dbApp.getNewPermissionsTimestamp()));
            }
        };

        final int subtitleId;
        final int menuItemId;
        final int noAppsLabelId;

        private AppsListState(int subtitleId, int menuItemId, int noAppsLabelId) {
            this.subtitleId = subtitleId;
            this.menuItemId = menuItemId;
            this.noAppsLabelId = noAppsLabelId;
        }

        /**
         * Adds no filters by default; each constant above overrides it.
         */
        public void populateQueryBuilder(DB_AppQueryBuilder qb) {}

        /**
         * Linear scan over all states; returns null when no state owns the menu id, which
         * onOptionsItemSelected treats as not its item.
         */
        static AppsListState getStateByMenuId(final int menuId) {
            for (AppsListState state : values()) {
                if (state.menuItemId == menuId) {
                    return state;
                }
            }
            return null;
        }

        @Override
        public String getTimestampForApp(DB_App app)
        {
            return "";
        }
    }

    @Override
    public void onDissmised()
    {
        // Dismissing the rate card removes its static row and refreshes the list.
        removeRateApp();
        appsDataModel.refresh();
    }

    @Override
    public void onShowPurchaseDialog() {
        // The Runnable is empty; the subscription check runs only for its own prompt.
        verifySubscribeAndRun(new Runnable() {
            @Override
            public void run() {

            }
        }, "AppsList");
    }

    @Override
    public void onFeatureClicked(DB_App obj) {

    }

    @Override
    public void onFeatureViewed(DB_App obj) {
     }

    @Override
    public void onFeatureCancelled(DB_App obj) {
        // Only a cancelled featured object causes a full rebuild of the model.
        if (getManager(ExpressVPNFeatureManager.class).isFeaturedObject(obj)) {
            logInfo("updating data model with feature cancelled");
            updateDataModel();
        }
    }

    @Override
    public void onItemStateChanged(int state) {

    }


    @Override
    public void onPartnerStatusChanged(Partner.PartnerStatus status) {
        // Only grace-period updates change the payment warning; other statuses are ignored here.
        if (status == Partner.PartnerStatus.GraceUpdated) {
            displayPaymentWarning(getManager(PartnerManager.class).isInGracePeriod());
        }
    }
}
