/*
 * Shows one social app looked up by the database id that the launching intent carries under
 * SOCIAL_APP_ID. A SocialAppBaseRenderer draws the header, and a list of expandable permission
 * groups sits below it. openedGroups holds the expanded groups and is shared by render and the row
 * click handler. The click handler toggles a group's membership and refreshes the adapter. Groups
 * marked "!NEW!" start expanded. onResume first checks whether a native app was revoked, then
 * whether the revoked dialog applies, then whether data is loaded. It then either closes the
 * activity, hands off to the apps manager screen or re-renders. A successful trust or revoke also
 * closes the activity.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvatro.core.managers.UtilsManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NewSocialAppAlertNotification;
import com.syvatro.mypermissions.managers.socialService.PermissionsGroupServer;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.ui.fragments.titles.TitleBackFragment;
import com.syvatro.mypermissions.ui.v2.guidedTour.SingleAppDetailsScreenOverlayController;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;
import com.syvatro.mypermissions.v3.ui.fragments.protectionBars.FragmentV3_ProtectionBar;
import com.syvatro.mypermissions.v3.ui.renderer.SocialAppBaseRenderer;

import java.util.List;
import java.util.Vector;

public class FragmentV3_AppDetails extends FragmentV3_SocialAppManagement {


    public static final String SOCIAL_APP_ID = "SOCIAL_APP_ID";
    private SingleAppDetailsScreenOverlayController overlayController;

    private SocialAppBean appBean;
    private SocialAppsDB_Handler socialAppsDB_Handler;
    private SocialAppBaseRenderer appRenderer;
    /**
     * contains and remove on this list rely on AppPermissionsGroup equality, and render and
     * onClick both read it.
     */
    private List<SocialAppBean.AppPermissionsGroup> openedGroups = new Vector<SocialAppBean.AppPermissionsGroup>();
    private NewSocialAppAlertNotification alertsNotificationProcessor;
    private ListView permissionsList;
    private PermissionsAdapter permissionsAdapter;

    public FragmentV3_AppDetails() {
        super(R.layout.v3_fragment_layout__social_app_details, "report");
    }

    @Override
    protected void onPostCreated(View view) {

        overlayController = new SingleAppDetailsScreenOverlayController(activity);

        // A missing extra gives -1. If the lookup then finds no bean, the activity is finished and
        // setup stops.
        long appId = getActivity().getIntent().getLongExtra(SOCIAL_APP_ID, -1L);

        socialAppsDB_Handler = application.getManager(DB_Manager.class).getSocialAppAlertDB_Handler();

        appBean = socialAppsDB_Handler.getSocialAppBeanBy_DB_ID(appId);
        if (appBean == null) {
            finishActivity();
            return;
        }

        if (appBean.isNative()) {
            // Setting the inherited revokingNativeApp makes every onResume check whether the
            // native app was revoked.
            revokingNativeApp = appBean;
        }

        appRenderer = new SocialAppBaseRenderer(view, this, application.getManager(SocialNetworksManager.class));
        appRenderer.hideSmallTriangle();
        appRenderer.hideSeparator();

        // The header areas react only in debug simulation mode, where they open the system details
        // screen for the app.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsManager manager = getManager(UtilsManager.class);
                if (application.getBL_Manager().isDebugSimulation()) {
                    manager.openApplicationDetailsScreen(appBean.getAppId());
                }
            }
        };
        view.findViewById(R.id.SelectionArea).setOnClickListener(click);
        view.findViewById(R.id.DrilldownArea).setOnClickListener(click);
        alertsNotificationProcessor = application.getManager(MyNotificationManager.class).getNotificationProcessor(NewSocialAppAlertNotification.class);
        // Opening the details screen clears every pending new-app alert notification.
        alertsNotificationProcessor.disposeAllNotifications();

        permissionsList = (ListView) view.findViewById(R.id.PermissionsGroupList);
        permissionsAdapter = new PermissionsAdapter(getActivity());
        permissionsList.setAdapter(permissionsAdapter);

        TitleBackFragment titleFragment = getFragmentByType(TitleBackFragment.class);

        titleFragment.setHelpAction(new Runnable() {
            @Override
            public void run() {
                showHelpOverlay();
            }
        });
        titleFragment.showHelp(true);
        render();
        // Rows read openedGroups when getView is called, so groups flagged new here show expanded
        // when their rows are bound.
        openNewPermissionsCategories();
    }

    private void openNewPermissionsCategories() {
        SocialAppBean.AppPermissions appPermissions = appBean.getPermissions();
        if (appPermissions != null) {
            SocialAppBean.AppPermissionsGroup[] permissions = appPermissions.getGroups();
            for (int i = 0; i < permissions.length; i++) {
                SocialAppBean.AppPermissionsGroup permissionsBean = permissions[i];
                // Empty groups are skipped, matching the groups that render puts in the list.
                if (permissionsBean.getPermissions().length == 0){
                    continue;
                }
                if (permissionsBean.getPermissionsAsString().contains("!NEW!")) {
                    openedGroups.add(permissionsBean);
                }
            }
        }
    }

    @Override
    protected void unselectAllApps() {
    }

    @Override
    public void showHelpOverlay() {

        // Toggles the help overlay. matchComponents runs after showOverlay.
        if (!overlayController.isVisible()) {
            overlayController.showOverlay();
            overlayController.matchComponents();
        } else {
            overlayController.hideOverlay();
        }
    }

    @Override
    protected void onTrustCompleted(SocialAppBean[] apps, boolean success, boolean trust) {
        super.onTrustCompleted(apps, success, trust);
        if (success) {
            finishActivity();
        }
    }

    @Override
    protected void onApplicationRevoked(SocialAppBean app, boolean success) {
        if (success) {
            finishActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (revokingNativeApp != null) {
            // If the app is now revoked, the code sends a "Success" view and a "revoke" event,
            // then finishes and returns. Otherwise it sends a "Failed" view and goes on to the
            // checks below.
            boolean appRevoked = application.getManager(AndroidAppsManager.class).checkAppRevoked(revokingNativeApp);
            sendView("/AppDetails/Revoke/" + (appRevoked ? "Success" : "Failed") + "/" + getAppAnalyticsString(revokingNativeApp));
            if (appRevoked) {
                application.getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore("revoke", revokingNativeApp);
                finishActivity();
                return;
            }
        }
        if (showRevokedDialog()) {
            // App has been revoked, close the activity.
            finishActivity();
        } else if (!servicesManager.hasLoadedData()) {
            // Data not loaded: delegate to the apps manager screen and close this one.
            Intent tabsManagerIntent = MyPermissionsApplication.composeV3_AppsManagerScreenIntent("AllGroups");
            // The original intent travels under "DELEGATION_INTENT" so the apps manager screen can
            // act on it once data is loaded.
            tabsManagerIntent.putExtra("DELEGATION_INTENT", getActivity().getIntent());
            MyPermissionsApplication.navigateToScreen(tabsManagerIntent);
            finishActivity();
        } else {
            render();
            getFragmentByType(FragmentV3_ProtectionBar.class).render();
        }
    }

    @Override
    public void render() {
        super.render();

        appRenderer.render(appBean);

        // The adapter is cleared and then refilled with every non-empty group, so repeated renders
        // do not pile up duplicate rows.
        permissionsAdapter.clear();
        SocialAppBean.AppPermissions appPermissions = appBean.getPermissions();
        if (appPermissions != null) {
            SocialAppBean.AppPermissionsGroup[] permissions = appPermissions.getGroups();
            for (int i = 0; i < permissions.length; i++) {
                //Add only groups that have permissions
                if (permissions[i].getPermissions().length == 0){
                    continue;
                }
                permissionsAdapter.add(permissions[i]);
            }
            permissionsAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onBackPressed() {
        boolean handled;
        // Back closes the help overlay first. Only when the overlay is hidden does the default
        // back handling run.
        if (overlayController.isVisible()) {
            overlayController.hideOverlay();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }

    private class PermissionsAdapter extends ArrayAdapter<SocialAppBean.AppPermissionsGroup> {

        private LayoutInflater inflater;

        public PermissionsAdapter(Context context) {
            // -1 is passed as the resource because getView is overridden and builds its own rows.
            super(context, -1);
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SocialAppBean.AppPermissionsGroup item = getItem(position);
            return createAlertLayout(item, convertView);
        }

        private View createAlertLayout(SocialAppBean.AppPermissionsGroup item, View convertView) {
            // A new row is inflated each time and convertView is not used. The tag stores the
            // controller, and reading it back returns that same controller.
            View view = inflater.inflate(R.layout.list_node__social_app_permissions, null);
            AppPermissionsUI_Controller uiComponentsHandler = new AppPermissionsUI_Controller(view);
            view.setTag(uiComponentsHandler);
            uiComponentsHandler = (AppPermissionsUI_Controller) view.getTag();
            uiComponentsHandler.render(item);
            return view;
        }

    }

    private class AppPermissionsUI_Controller implements View.OnClickListener {

        private ImageView groupIcon;
        private FontableTextView groupsName;
        private ImageView showMore;
        private ViewGroup contentView;
        private SocialAppBean.AppPermissionsGroup bean;
        private FontableTextView permissionsNames;

        private AppPermissionsUI_Controller(View view) {
            contentView = (ViewGroup) view;
            contentView.setOnClickListener(this);
            groupIcon = (ImageView) view.findViewById(R.id.PermissionsGroupIcon);
            groupsName = (FontableTextView) view.findViewById(R.id.PermissionsGroupName);
            permissionsNames = (FontableTextView) view.findViewById(R.id.PermissionsList);
            showMore = (ImageView) view.findViewById(R.id.ShowMore);

        }

        protected final void render(SocialAppBean.AppPermissionsGroup bean) {
            this.bean = bean;
            // Group icon and title come from the services manager by key. If the key is unknown,
            // the inflated defaults stay.
            PermissionsGroupServer group = servicesManager.getPermissionsGroup(bean.getKey());
            if (group != null) {
                if (group.getFilterIcon() != null) {
                    groupIcon.setImageBitmap(group.getFilterIcon());
                }
                groupsName.setText(group.getTitle());
            }
            boolean contains = openedGroups.contains(bean);
            if (contains) {
                // Commas become line breaks and the "!NEW!" marker becomes the localized New text,
                // so "A,B" shows as two lines.
                permissionsNames.setText(Html.fromHtml(bean.getPermissionsAsString()
                        .replaceAll(",", "<br>")
                        .replaceAll("!NEW!", application.getString(R.string.Text__New))));
                permissionsNames.setVisibility(View.VISIBLE);
                showMore.setImageResource(R.drawable.arrow__can_close__gray);
            } else {
                permissionsNames.setVisibility(View.GONE);
                showMore.setImageResource(R.drawable.arrow__can_open__gray);
            }
        }


        @Override
        public void onClick(View v) {
            // Each click sets the row background to opaque white.
            contentView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            if (openedGroups.contains(bean)) {
                openedGroups.remove(bean);
            } else {
                openedGroups.add(bean);
            }
            // Rows are rebuilt so the arrow and the permission text reflect the toggled state.
            permissionsAdapter.notifyDataSetChanged();
        }
    }
}
