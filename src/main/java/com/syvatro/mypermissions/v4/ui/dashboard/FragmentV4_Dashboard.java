/*
 * Shows the permissions dashboard: one row per PermissionsCategoryType with an animated app count,
 * a shield progress for the protection score, an online-scan button and a suggest-service panel.
 * onCreate builds one RendererV4_Category per category type and, at most once an hour per process,
 * queues an OnlineBaseScanTask. onViewCreated attaches the row views and sets init, which is what
 * lets updateDataModel run. updateDataModel rebuilds a CategoryData per category, binds it to its
 * renderer and starts asynchronous storage queries whose results are posted back to the UI thread.
 * Filter changes, ended or canceled scan tasks and expired logins all call updateDataModel again,
 * while onProtectionScoreChanged drives the counters, the shield animation and the row renders.
 */
package com.syvatro.mypermissions.v4.ui.dashboard;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.OnKeyboardVisibilityListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.utils.ViewTools;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.BaseScanTask;
import com.syvatro.mypermissions.managers.tasksManager.DebugBaseScanTask;
import com.syvatro.mypermissions.managers.tasksManager.OnlineBaseScanTask;
import com.syvatro.mypermissions.utils.ProgressAnimator;
import com.syvatro.mypermissions.v4.base.FragmentV4_SubscribeRequestBase;
import com.syvatro.mypermissions.v4.customViews.RunningNumbers;
import com.syvatro.mypermissions.v4.customViews.imageProgress.V4_ShieldProgressOld;
import com.syvatro.mypermissions.v4.dialog.DialogBuilder;
import com.syvatro.mypermissions.v4.dialog.V4_DialogsIds;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;
import com.syvatro.mypermissions.v4.ui.listApps.FragmentV4_AppsList;
import com.syvatro.mypermissions.v4.ui.listApps.RendererV4_NodeUISocial;
import com.syvatro.mypermissions.v4.ui.servicePicker.AccountLoginExpiredListener;
import com.syvatro.mypermissions.v4.ui.servicePicker.FragmentV4_ServicePicker;
import com.syvatro.mypermissions.v4.ui.servicePicker.ServiceScanCompletedListener;
import com.syvatro.mypermissions.v4.ui.servicesFilter.FragmentV4_ServiceFilter;
import com.syvatro.mypermissions.v4.ui.sideMenu.OnReloadMenuListener;
import com.syvatro.mypermissions.v4.ui.sideMenu.RendererV4_ToolBar_FilteredService;
import com.syvatro.mypermissions.v4.ui.suggestService.FragmentV4_SuggestService;

/**
 * Most listener callbacks end in either updateDataModel or a re-render of the category rows.
 */
public class FragmentV4_Dashboard extends FragmentV4_SubscribeRequestBase implements
        V4_RuntimeManager.OnProtectionChangedListener, View.OnClickListener,
        FragmentV4_ServiceFilter.OnFilterChangesListener, OnKeyboardVisibilityListener,
        TaskSchedulerManager.ITaskEventListener, ServiceScanCompletedListener, AccountLoginExpiredListener {

    private V4_StorageManager storageManager;
    private V4_RuntimeManager runtimeManager;

    private View suggestServiceButton;
    private View scanOnlineServicesButton;
    /**
     * Becomes true only at the end of onViewCreated; until then updateDataModel returns at once,
     * because the rows and views it fills do not exist yet.
     */
    private boolean init;
    /**
     * Both arrays are indexed by the ordinal order of PermissionsCategoryType.values(), so
     * categoriesData[i] always belongs to renderers[i].
     */
    private CategoryData[] categoriesData;
    private RendererV4_Category[] renderers;
    private View rateCard;
    private ImageView alertIcon;
    public android.support.v7.widget.Toolbar toolbar;
    private OnlineScanRenderer scanButtonRenderer;
    private RunningNumbers runningNumbers;
    private TextView appsCount;
    private ProgressAnimator animator;
    private LinearLayout categoriesArea;
    private RendererV4_ToolBar_FilteredService filterMenuItem;
    private V4_ShieldProgressOld shieldProgress;
    private Menu optionsMenu;
    private FragmentV4_SuggestService suggestServiceFragment;
    /**
     * After the first score change, the second argument to animator.animate switches from 300 to
     * -1.
     */
    private boolean animated;
    /**
     * Static, so it is shared by every dashboard instance in the process; its initial zero makes
     * the first creation always pass the hourly check.
     */
    private static long lastExecuted;
    /**
     * Cleared in onViewCreated and onResume, so at most one risk-level page view is sent per view
     * creation or resume.
     */
    private boolean sentProtectionAnalytics;

    public FragmentV4_Dashboard() {
        super(R.layout.v4_fragment__dashboard, AppTheme.Permissions,
                MenuType.Hamburger, R.string.V4_Text__AppName_Real, "/v4/PM/Dashboard");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception here, for example when the activity is null or has no such toolbar, is
        // ignored so that creation continues.
        try {
            getActivity().findViewById(R.id.app_toolbar).setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }

        runtimeManager = getManager(V4_RuntimeManager.class);
        storageManager = getManager(V4_StorageManager.class);
        animator = new ProgressAnimator(true);
        // The renderers are created here, not in onViewCreated, so they outlive a destroyed view
        // and are reused when the view is recreated.
        PermissionsCategoryType[] types = PermissionsCategoryType.values();
        renderers = new RendererV4_Category[types.length];
        categoriesData = new CategoryData[types.length];

        setHasOptionsMenu(true);

        for (int i = 0; i < types.length; i++) {
            renderers[i] = new RendererV4_Category();
            // Only the last row hides its separator.
            if (renderers.length - 1 == i) {
                renderers[i].hideSeparator();
            }
        }

        // Writes the score difference into appsCount, which is only assigned in onViewCreated.
        runningNumbers = new RunningNumbers(getUI_Handler()) {
            @Override
            protected void render(int counter) {
                appsCount.setText(counter + " ");
            }
        };
        addListener(runningNumbers);
        addListener(animator);

        // the online scan runs at most once an hour
        if ((System.currentTimeMillis() - lastExecuted) < 1000 * 60 * 60) {
            return;
        }

        lastExecuted = System.currentTimeMillis();

        getManager(TaskSchedulerManager.class).executeTask(new OnlineBaseScanTask());

        if (!getManager(V4_PreferencesManager.class).shownDashboardBuyDialog.get()) {

            // The flag is set inside the delayed runnable, so if the fragment is already detached
            // after the one-second delay the flag stays false and the dialog can be tried on a
            // later creation.
            postOnUI(new Runnable() {
                @Override
                public void run() {

                    //the fragment probably detached
                    if(getActivity() == null)
                        return;

                    getManager(V4_PreferencesManager.class).shownDashboardBuyDialog.set(true);
                    // The empty runnable means nothing further runs after the subscription check.
                    verifySubscribeAndRun(new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, "Dashboard");
                }
            }, 1000);
        }
    }

    @Override
    protected void onViewCreated(final View view) {
        super.onViewCreated(view);

        try {
            getActivity().findViewById(R.id.app_toolbar).setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }

        sentProtectionAnalytics = false;

        scanOnlineServicesButton = view.findViewById(R.id.ScanOnlineServices);
        scanButtonRenderer = new OnlineScanRenderer(scanOnlineServicesButton);

        categoriesArea = (LinearLayout) view.findViewById(R.id.CategoriesArea);
        // Runs once, since the listener removes itself; it reads rateCard, which is assigned
        // further down but before any layout pass can happen.
        categoriesArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                categoriesArea.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //adjust height to the remaining space
                View parent = (View) categoriesArea.getParent();
                ViewGroup.LayoutParams layoutParams = categoriesArea.getLayoutParams();

                layoutParams.width = parent.getWidth();
                layoutParams.height = parent.getHeight();
                categoriesArea.setLayoutParams(layoutParams);

                // Example: parent height 900, rate card height 100 and 5 rows give each row a
                // height of 200.
                int itemsHeight = (layoutParams.height + rateCard.getHeight()) / categoriesArea.getChildCount();
                for (int i = 0; i < categoriesArea.getChildCount(); i++) {
                    LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) categoriesArea.getChildAt(i).getLayoutParams();
                    childParams.height = itemsHeight;

                }
            }
        });

        //rate card
        rateCard = view.findViewById(R.id.share_card);
        // The rate card shows only if it has not been seen and at least three revokes have been
        // counted; for example, a revokeCounts of 2 hides it.
        if (!getManager(V4_PreferencesManager.class).seenRateCard.get() &&
                getManager(V4_PreferencesManager.class).revokeCounts.get() >= 3) {
            View card = rateCard.findViewById(R.id.card);
            RendererV4_NodeUISocial node = new RendererV4_NodeUISocial();
            node.extractViews(card);
            sendView("/v4/PM/Rate/");
        } else {
            rateCard.setVisibility(View.GONE);
        }

        appsCount = (TextView) view.findViewById(R.id.AppsCount);

        view.findViewById(R.id.RiskLevelWrapper).setOnClickListener(this);
        view.findViewById(R.id.ProtectionScoreWrapper).setOnClickListener(this);
        shieldProgress = (V4_ShieldProgressOld) view.findViewById(R.id.ShieldProgress);

        PermissionsCategoryType[] types = PermissionsCategoryType.values();

        ImageView separator = (ImageView) view.findViewById(R.id.Separator);
        ViewTools.setBackgroundTintColor(separator, R.color.V4_White);
        alertIcon = (ImageView) view.findViewById(R.id.AlertIcon);

        for (int i = 0; i < types.length; i++) {
            // On recreation, the reused row view is still attached to the old parent and must be
            // removed, because Android's addView throws if the child already has a parent.
            if (renderers[i].getRootView() != null) {
                ViewGroup parent = (ViewGroup) renderers[i].getRootView().getParent();
                parent.removeView(renderers[i].getRootView());
            } else {
                renderers[i]._createView(categoriesArea, baseActivity.getLayoutInflater());
            }

            View rootView = renderers[i].getRootView();
            rootView.setOnClickListener(this);

            // Height 0 with weight 1 gives equal rows until the layout listener above sets
            // explicit heights.
            categoriesArea.addView(rootView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.v4_fade_in);
            animation.setDuration(300);
            // Staggers the fade-ins: for example, the third row starts 200 ms after the first.
            animation.setStartOffset(i * 100);
            rootView.startAnimation(animation);
        }

        animator.setProgressable(shieldProgress);

        suggestServiceButton = getRootView().findViewById(R.id.Button_SuggestService);
        suggestServiceButton.setOnClickListener(this);

        // The suggest panel is added here and then hidden in each onResume until the suggest
        // button is clicked.
        suggestServiceFragment = new FragmentV4_SuggestService(R.color.blue);
        getChildFragmentController().replaceFragment(suggestServiceFragment, R.id.Fragment_SuggestService, true, null);

        init = true;
        // The first data load happens here, once the rows exist.
        updateDataModel();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The filter renderer is created lazily and only once both the options menu and the activity
     * exist; onCreateOptionsMenu nulls it so that a new menu gets a new renderer.
     */
    private void updateMenuItem() {
        logDebug("updateMenuItem");

        if (filterMenuItem == null && optionsMenu != null && getActivity() != null) {
            filterMenuItem = new RendererV4_ToolBar_FilteredService(this, optionsMenu);
        }

        if (filterMenuItem != null)
            filterMenuItem.updateMenuItem();
    }

    /**
     * Each call replaces every CategoryData with a new one built for the current filter service;
     * the renderer's setItem closes the previous item's cursor.
     */
    private void updateDataModel() {
        if (!init)
            return;

        logDebug("updateDataModel");

        runtimeManager.updateProtectionLevel();
        PermissionsCategoryType[] types = PermissionsCategoryType.values();
        for (int i = 0; i < types.length; i++) {

            categoriesData[i] = new CategoryData(storageManager, runtimeManager.getFilterService(), types[i]);
            renderers[i].setItem(categoriesData[i]);
            // Refreshing after setItem means the renderer is already registered as the data
            // listener when the new data is reported.
            categoriesData[i].refreshModel();
        }

        getManager(V4_StorageManager.class).getUsedServices(new Processor<ServiceType[]>() {
            @Override
            public void process(final ServiceType[] services) {
                getUI_Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (shieldProgress == null)
                            return;

                        // The shield switches to a specific service only when exactly one service
                        // is in use.
                        if (services.length == 1) {
                            shieldProgress.setService(services[0]);
                        }
                    }
                });
            }
        });

        //showing/hiding buttons
        getManager(V4_StorageManager.class).getServicesForServicePicker(new Processor<ServiceType[]>() {
            @Override
            public void process(final ServiceType[] object) {
                getUI_Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // With no picker services, the suggest button is shown and the scan button
                        // is hidden; with one or more, it is the other way round.
                        int visibility = object.length == 0 ? View.VISIBLE : View.INVISIBLE;
                        int buttonVisibility = object.length > 0 ? View.VISIBLE : View.INVISIBLE;

                        suggestServiceButton.setVisibility(visibility);
                        scanOnlineServicesButton.setVisibility(buttonVisibility);
                    }
                });
            }
        });
        updateMenuItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.unlockDrawer();
            }
        });

        // The menu reload is dispatched 300 ms later instead of immediately.
        postOnUI(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(OnReloadMenuListener.class, new Processor<OnReloadMenuListener>() {
                    @Override
                    public void process(OnReloadMenuListener listener) {
                        listener.reloadMenu();
                    }
                });
            }
        }, 300);

        getChildFragmentController().hideFragment(suggestServiceFragment);
        // Registered here and removed in onPause, so keyboard events arrive only while the
        // fragment is resumed.
        addKeyboardListener(this);

        sentProtectionAnalytics = false;

        // Sets the shield service and reloads all data, so it depends on the views from
        // onViewCreated.
        onFilterChanged();
        scanButtonRenderer.render();

        // A true value means the what's-new dialog is still pending; it is cleared before showing,
        // so the dialog appears once.
        if(getManager(V4_PreferencesManager.class).shownWhatsNewDialog.get()){
            getManager(V4_PreferencesManager.class).shownWhatsNewDialog.set(false);
            showWhatsNewDialog();
        }
    }



    @Override
    public void onPause() {
        removeKeyboardListener(this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.v4_menu__service_filter, menu);
        optionsMenu = menu;

        // The rescan item is added only in debug builds.
        if (isDebug()) {
            inflater.inflate(R.menu.v4_menu__rescan, menu);
        }
        filterMenuItem = null;
        updateMenuItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Rescan queues a DebugBaseScanTask, and other items go to the base class.
        if (item.getItemId() == R.id.MenuItem_ReScan) {
            getManager(TaskSchedulerManager.class).executeTask(new DebugBaseScanTask());
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onFilterChanged() {
        shieldProgress.setService(runtimeManager.getFilterService());
        updateDataModel();
    }

    @Override
    public void onProtectionScoreChanged(int score, int prevScore, float progress) {

        if (!sentProtectionAnalytics) {
            // The percentage is truncated: a progress of 0.427 is sent as "42".
            sendView("/v4/PM/RiskLevel/%s", ((int) (100 * progress)) + "");
            sentProtectionAnalytics = true;
        }

        // The alert icon shows only when the score rose; equal or lower scores hide it.
        alertIcon.setVisibility((score - prevScore) > 0 ? View.VISIBLE : View.INVISIBLE);

        // The counter runs to the difference, not to the score itself: for example, 70 after 65
        // shows 5.
        runningNumbers.setTargetCount(score - prevScore);
        runningNumbers.run();

        // The third argument scales progress to 300, so a progress of 0.5 passes 150.
        animator.animate(300, animated ? -1 : 300, (int) (300 * progress), 3000, 1);

        animated = true;


        // Every row re-renders on each score change so that its count and colour match the current
        // data.
        for (RendererV4_Category renderer : renderers) {
            renderer.render();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the fragment reports busy.
        if (isBusy())
            return;

        if (v.getId() == R.id.Button_SuggestService) {
            // The filter item stays disabled until onKeyboardVisibilityChanged sees the keyboard
            // close.
            filterMenuItem.enable(false);
            getChildFragmentController().showFragment(suggestServiceFragment);
            suggestServiceFragment.showSuggestService();
        } else if (v.getId() == R.id.ProtectionScoreWrapper) {

            DialogBuilder builder = new DialogBuilder("/v4/PM/RiskLevelExplained");
            builder.setDialogType(V4_DialogsIds.RiskLevelInfo);
            builder.setTitleId(R.string.V4_Dialog_RiskLevelInfo_Title);
            builder.setBodyAsString(getString(R.string.V4_Dialog_RiskLevelInfo_Body,
                    getString(R.string.V4_Text__TRUST),
                    getString(R.string.V4_Text__UNINSTALL)));
            builder.setBodyIsHtml();
            builder.setButtonOkId(R.string.V4_Text__OK);
            builder.setCancellable(true);
            getActivityFragmentController().replaceFragment(builder.buildDialog(), R.id.DialogFrame, true, null);
        } else {


            // Category rows and RiskLevelWrapper both end up in this branch; a view with no tag
            // leaves type null, which is logged as "All" and passed as null to
            // FragmentV4_AppsList.
            RendererV4_Category renderer = (RendererV4_Category) v.getTag();
            PermissionsCategoryType type = null;
            if (renderer != null) {
                type = renderer.getItem().getCategoryType();
            }
            sendView(String.format("/v4/PM/OpenAppsList/%s", type == null ? "All" : type.key));

            FragmentV4_AppsList appsList = new FragmentV4_AppsList(type);
            getActivityFragmentController().replaceFragment(appsList, R.id.RootFrame, true, null);

        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // Closing the keyboard ends the suggest flow by hiding the panel and re-enabling the
        // filter item.
        if (!visible) {
            if (suggestServiceFragment != null && suggestServiceFragment.isVisible())
                getChildFragmentController().hideFragment(suggestServiceFragment);

            filterMenuItem.enable(true);
        }
    }

    @Override
    public void onTaskEnded(TaskSchedulerManager.BaseTask task) {
        logDebug("onTaskEnded: " + task.getClass().getSimpleName());

        // Ended and canceled scans both refresh the data, so results already stored by a canceled
        // scan also appear.
        if (task instanceof BaseScanTask) {
            updateDataModel();
        }
    }

    @Override
    public void onTaskCanceled(TaskSchedulerManager.BaseTask task) {
        logDebug("onTaskCanceled: " + task.getClass().getSimpleName());

        if (task instanceof BaseScanTask) {
            updateDataModel();
        }
    }

    @Override
    public void onAccountLoginExpired(DB_Account account) {
        updateDataModel();
    }

    /**
     * Shows up to three service icons on the scan button and opens the service picker on click.
     */
    private class OnlineScanRenderer implements View.OnClickListener, Processor<ServiceType[]> {
        private int[] iconsIds = new int[]{
                R.id.Icon1, R.id.Icon2, R.id.Icon3
        };
        private ImageView[] icons;

        public OnlineScanRenderer(View view) {
            icons = new ImageView[iconsIds.length];

            for (int i = 0; i < iconsIds.length; i++) {
                icons[i] = (ImageView) view.findViewById(iconsIds[i]);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.v4_fade_in);
                animation.setDuration(500);
                animation.setStartOffset(i * 200);
                icons[i].startAnimation(animation);
            }

            view.setOnClickListener(this);
        }

        /**
         * The query result arrives through process, which is posted to the UI thread.
         */
        public void render() {

            storageManager.getServicesForServicePicker(this);
        }


        @Override
        public void onClick(View v) {
            if (isBusy())
                return;

            FragmentV4_ServicePicker servicePicker = new FragmentV4_ServicePicker();
            getActivityFragmentController().replaceFragment(servicePicker, R.id.RootFrame, true, null);
        }

        @Override
        public void process(final ServiceType[] services) {

            postOnUI(new Runnable() {
                @Override
                public void run() {
                    // Icons are filled in order and extra slots are hidden: 2 services show icons
                    // 1 and 2 and hide icon 3, while 5 services show only the first three.
                    int index = 0;
                    for (ImageView icon : icons) {
                        icon.setImageBitmap(null);

                        if (index >= services.length) {
                            icon.setVisibility(View.GONE);
                        } else {
                            icon.setVisibility(View.VISIBLE);
                            icon.setImageResource(services[index++].getMaskIcon());
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onServiceScanCompleted(ServiceType type) {

    }

    /**
     * Shown only from onResume, when the what's-new preference is set.
     */
    private void showWhatsNewDialog() {
        DialogBuilder builder = new DialogBuilder("Dialog/WhatsNew");
        builder.setTitleId(R.string.V4_Notification_WhatsNew);
        builder.setBodyId(R.string.V4_Notification_WhatsNewDesc);
        builder.setButtonOkId(R.string.V4_Text__OK);
        builder.setDialogType(V4_DialogsIds.RealtimeInfo);
        builder.show(getActivityFragmentController(), R.id.DialogFrame);
    }
}
