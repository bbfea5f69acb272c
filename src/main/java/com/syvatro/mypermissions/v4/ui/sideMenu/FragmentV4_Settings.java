/*
 * Builds a settings screen as a vertical list of menu rows: a picker for the notification policy,
 * a picker for the recommendation policy, separators and, in some builds, a bug-report row.
 * onCreate fills menuItems from V4_PreferencesManager before any view exists. onViewCreated then
 * wraps that same list in a GenericRecylerAdapter, whose item type picks a renderer by the row's
 * exact class. A policy choice is stored, and then a Runnable posted to the UI thread refreshes
 * the whole adapter. The drawer is locked from onResume until onPause. Tapping the bug-report row
 * zips the database and the logs into the cache and passes a FileProvider URI to
 * V4_RuntimeManager.sendFeedback.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Function;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.menu.BaseMenuNode;
import com.syvatro.core.menu.MenuBoolean;
import com.syvatro.core.menu.MenuLink;
import com.syvatro.core.menu.MenuMultiOption;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.menu.MenuSection;
import com.syvatro.core.menu.MenuSeparator;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.utils.DynamicStringResolver;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MP4Certificate;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.core.MyPermissionsApplicationHelper;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.v4.managers.notifications.HandlerV4_LiveProtection;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FragmentV4_Settings extends MPBaseFragment implements GenericRecylerAdapter.OnRecyclerItemClickListener {
    /**
     * Ids of the two policy groups. The check listener compares its group id with
     * Settings_NotificationsPolicy to decide where the selection is stored.
     */
    public static final int Settings_NotificationsPolicy = 10;
    public static final int Settings_RecommendationPolicy = 20;

    /**
     * Row ids matched by the switch in onItemClicked and given to the MenuBoolean and MenuNode
     * rows. Keep them distinct from each other and from the group ids 10 and 20, so that each id
     * resolves to one row.
     */
    public static final int MenuId_ApkCrowdSourcingState = 30;
    public static final int MenuId_ApkCrowdSourcingLink = 40;
    public static final int MenuId_LiveProtectionNotificationState = 60;
    public static final int MenuId_SendBugReport = 70;


    private V4_PreferencesManager preferencesManager;
    private GenericRecylerAdapter<BaseMenuNode> recyclerAdapter;
    /**
     * Refresh task built once in onCreate and posted after each policy change. It uses
     * recyclerAdapter, which is set only in buildMenu, so it may run only after the view has been
     * created.
     */
    private Runnable recyclerRenderer;

    /**
     * List shared with the adapter's ArrayDataModel. onItemClicked indexes it by adapter position,
     * so the rows must stay in the order they were added.
     */
    private ArrayList<BaseMenuNode> menuItems = new ArrayList<>();

    public FragmentV4_Settings() {
        super(R.layout.v4_fragment__settings,
                AppTheme.Permissions,
                MenuType.Back,
                R.string.V4_MenuSection_Settings,
                "/v4/PM/Settings");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerRenderer = new Runnable() {
            @Override
            public void run() {
                recyclerAdapter.notifyDataSetChanged();
            }
        };

        // Must come before populateMenuItems, which reads notificationsPolicy and
        // recommendationPolicy from this manager.
        preferencesManager = getManager(V4_PreferencesManager.class);
        populateMenuItems();
    }

    private void populateMenuItems() {
        menuItems.add(new MenuSection(getString(R.string.V4_MenuItem_NotificationPolicy), R.color.V4_Green));
        MenuMultiOption policyMultiOptionMenu = getPolicyMultiOptionMenu(Settings_NotificationsPolicy, preferencesManager.notificationsPolicy);
        menuItems.add(policyMultiOptionMenu);
        menuItems.add(new MenuSeparator(R.color.V4_GrayLight));
        menuItems.add(new MenuSection(getString(R.string.V4_MenuItem_RecommendationPolicy), R.color.V4_Green));
        MenuMultiOption recommendationPolicyMenu = getPolicyMultiOptionMenu(Settings_RecommendationPolicy, preferencesManager.recommendationPolicy);
        menuItems.add(recommendationPolicyMenu);
        menuItems.add(new MenuSeparator(R.color.V4_GrayLight));
        menuItems.add(new MenuSeparator(R.color.V4_GrayLight));


        // Both conditions must hold: the build reports debug, and its certificate is not
        // Production.
        if (getMiniCy().isDebug() && getMiniCy().getCertificate() != MP4Certificate.Production) {
            // The title is given as a DynamicStringResolver, so the string is looked up when a
            // renderer calls resolveString, not when the row is built.
            menuItems.add(new MenuNode(MenuId_SendBugReport, R.drawable.v4_ic_general__send, R.color.V4_Red_Basic, new DynamicStringResolver() {
                @Override
                public String resolveString() {
                    return FragmentV4_Settings.this.getString(R.string.V4_MenuItem_BugReport);
                }
            }));
            menuItems.add(new MenuSeparator(R.color.V4_GrayLight));

        }
    }

    private MenuBoolean getLiveProtectionEnabledMenuItem() {
        MenuBoolean.OnCheckChangedListener checkListener = new MenuBoolean.OnCheckChangedListener() {
            @Override
            public void onCheckStateChanged(MenuBoolean menuBoolean, boolean state) {
                // Stores the preference first. It then posts the live-protection notification when
                // the state is on, or cancels it when off, and finally reports the state through
                // sendView as "on" or "off".
                preferencesManager.liveProtectionNotificationState.set(state);
                if (state) {
                    V4_NotificationManager notificationManager = getManager(V4_NotificationManager.class);
                    HandlerV4_LiveProtection handler = notificationManager.getNotificationHandler(HandlerV4_LiveProtection.class);
                    handler.postNotification();
                } else {
                    V4_NotificationManager notificationManager = getManager(V4_NotificationManager.class);
                    HandlerV4_LiveProtection handler = notificationManager.getNotificationHandler(HandlerV4_LiveProtection.class);
                    handler.cancelNotification();
                }
                sendView("/v4/PM/LiveNotificationState/%s", state?"on":"off");
            }
        };
        // Reads the stored preference on every call, so the switch shows the saved value rather
        // than the widget's last state.
        Function stateFunction = new Function<MenuBoolean, Boolean>() {
            @Override
            public Boolean map(MenuBoolean data) {
                return preferencesManager.liveProtectionNotificationState.get();
            }
        };
        return new MenuBoolean(MenuId_LiveProtectionNotificationState, -1, getString(R.string.V4_MenuItem_ShowNotification), stateFunction, checkListener);
    }

    private MenuBoolean getApkCrowdSourcingMenuItem() {
        MenuBoolean.OnCheckChangedListener checkListener = new MenuBoolean.OnCheckChangedListener() {
            @Override
            public void onCheckStateChanged(MenuBoolean menuBoolean, boolean state) {
                // Stores the opt-in state, then reports it through sendView as "on" or "off".
                preferencesManager.apkCrowdSourcingOptIn.set(state);
                sendView("/v4/PM/ApkCrowdSourcingState/%s", state?"on":"off");
            }
        };
        Function stateFunction = new Function<MenuBoolean, Boolean>() {
            @Override
            public Boolean map(MenuBoolean data) {
                return preferencesManager.apkCrowdSourcingOptIn.get();
            }
        };
        MenuBoolean menuBoolean = new MenuBoolean(MenuId_ApkCrowdSourcingState, -1, getString(R.string.V4_MenuItem_ApkCrowdSourcing), stateFunction, checkListener);
        return menuBoolean;
    }

    /**
     * Builds one radio group with an option for each NotificationPolicy value. Each option's id is
     * its policy's ordinal, and both stateFunction and the listener map it back with
     * NotificationPolicy.values()[id]. For example, the option with id 2 shows as checked exactly
     * when the preference holds values()[2].
     */
    private MenuMultiOption getPolicyMultiOptionMenu(final int id, final PreferencesManager.PreferenceEnum<NotificationPolicy> policyPreferenceEnum) {
        // Four slots, filled in ordinal order by the loop below.
        MenuBoolean[] mbs = new MenuBoolean[4];
        Function stateFunction = new Function<MenuBoolean, Boolean>() {
            @Override
            public Boolean map(MenuBoolean data) {
                return policyPreferenceEnum.get() == NotificationPolicy.values()[data.getId()];
            }
        };
        MenuBoolean.OnCheckChangedListener checkChangedListener = new MenuBoolean.OnCheckChangedListener() {
            @Override
            public void onCheckStateChanged(MenuBoolean menuBoolean, boolean state) {
                NotificationPolicy selectedPolicy = NotificationPolicy.values()[menuBoolean.getId()];
                // A notification-policy change goes through V4_RuntimeManager. A
                // recommendation-policy change is written straight to its preference.
                if(id == Settings_NotificationsPolicy){
                    // Saves the policy and reschedules the online scan to its interval.
                    getManager(V4_RuntimeManager.class).setNotificationPolicy(selectedPolicy);
                    sendView("/v4/PM/NotificationPolicySelection/%s", selectedPolicy.name());
                }else{
                    policyPreferenceEnum.set(selectedPolicy);
                    sendView("/v4/PM/RecommendationPolicySelection/%s", selectedPolicy.name());
                }
                // Rebinds every row after the change, so the option that was checked before in the
                // same group reads its state again and shows as unchecked.
                postOnUI(recyclerRenderer);
            }
        };
        int i = 0;
        for (NotificationPolicy policy : NotificationPolicy.values()) {
            MenuBoolean menuBoolean = new MenuBoolean(policy.ordinal(), -1, getString(policy.labelId), stateFunction, checkChangedListener);
            mbs[i++] = menuBoolean;
        }
        return new MenuMultiOption(id, mbs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locks the drawer while this screen is resumed. onPause unlocks it before calling
        // super.onPause, so each lock is paired with one unlock.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI data) {
                data.lockDrawer();
            }
        });
    }

    @Override
    public void onPause() {
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI data) {
                data.unlockDrawer();
            }
        });
        super.onPause();
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        buildMenu(rootView);
    }


    private void buildMenu(View rootView) {
        recyclerAdapter = new GenericRecylerAdapter<BaseMenuNode>(this,
                RendererV4_MenuNode.class,
                RendererV4_MenuSection.class,
                RendererV4_MenuSeparator.class,
                RendererV4_MenuLink.class,
                RendererV4_MenuOnOffSwitch.class,
                RendererV4_MenuMultiOption.class) {

            // Index into the renderer classes passed above
            @Override
            protected int getItemType(BaseMenuNode data) {
                // Compares exact classes rather than using instanceof. A subclass of any of these
                // types therefore falls through to -1 instead of getting its parent's renderer.
                if (data.getClass() == MenuNode.class) {
                    return 0;
                } else if (data.getClass() == MenuSection.class) {
                    return 1;
                } else if (data.getClass() == MenuSeparator.class) {
                    return 2;
                } else if (data.getClass() == MenuLink.class) {
                    return 3;
                } else if (data.getClass() == MenuBoolean.class) {
                    return 4;
                } else if (data.getClass() == MenuMultiOption.class) {
                    return 5;
                }

                return -1;
            }
        };
        // The data model wraps menuItems, the same list that onCreate filled.
        recyclerAdapter.setDataModel(new ArrayDataModel<BaseMenuNode>(BaseMenuNode.class, menuItems));
        recyclerAdapter.setItemClickedListener(this);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.Recycler_SettingsList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View rootView, int position) {
        // Uses the position directly as an index into menuItems. This works because the adapter's
        // data model wraps the same list in the same order.
        BaseMenuNode menuNode = menuItems.get(position);
        switch ((menuNode.getId())) {
            case MenuId_SendBugReport:
                // The timestamp, to the second, makes each archive name unique within a second.
                String time = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date());
                File outputDirectory = new File(baseActivity.getCacheDir(), "debug-output");

                File zipFile = new File(outputDirectory, "/Android-Debug-Data-" + time + ".zip");

                try {
                    // Emptying the whole directory first means earlier reports do not pile up in
                    // the cache; only the new archive is left.
                    Tools.delete(outputDirectory);

                    outputDirectory.mkdirs();

                    // createNewFile returns false if the file already exists. That case becomes an
                    // IOException, which the catch below handles.
                    if (!zipFile.createNewFile()) {
                        throw new IOException("Cannot create file: " + zipFile.getAbsolutePath());
                    }

                    // The archive holds this database file plus every file returned by zipAllLogs.
                    File databaseFile = baseActivity.getDatabasePath("new-mypermissions.db");

                    MyPermissionsApplicationHelper applicationHelper = ((MyPermissionsApplicationHelper) BaseApplicationHelper.getInstance());
                    File[] logFiles = applicationHelper.getLogWriter().zipAllLogs();

                    ArrayList<File> files = new ArrayList<>();
                    files.add(databaseFile);
                    files.addAll(Arrays.asList(logFiles));

                    Tools.archive(zipFile, Tools.toArray(files, File.class));

                    // FileProvider turns the private cache file into a content URI under the
                    // authority "<package>.fileprovider", so that another app can read it.
                    Uri newFileUri = FileProvider.getUriForFile(baseActivity,
                            baseActivity.getPackageName() + ".fileprovider",
                            zipFile);

                    V4_RuntimeManager softInstallManager = getManager(V4_RuntimeManager.class);
                    softInstallManager.sendFeedback(newFileUri);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                break;
        }
    }
}
