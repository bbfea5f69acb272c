/*
 * Shows a list of social apps taken from SocialAppsCache and lets the user revoke, trust or
 * distrust several of them at once. The apps come either from the one permission group named by
 * the activity intent's "GroupName" extra or from every group. analyze() merges the groups without
 * duplicates, drops revoked apps, sorts by name and passes the result through a pluggable
 * AppFilter; render() loads that result into AppsAdapter and drives MultiSelectController. Each
 * row keeps a SocialAppRenderer as its view tag, and imageViewMap links app ids to the icon views
 * currently showing them, so icons that arrive later land in the right row. setFilter must run
 * before onPostCreated, and the alert and icon listeners are active only between onResume and
 * onPause.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatro.core.BaseApplication;
import com.syvatro.mypermissions.core.BaseDialogFragment;
import com.syvatro.core.ui.utils.AnimationListenerProxy;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsBaseActivity;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.mypermissions.managers.StringerHelper;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.notifications.NewSocialAppAlertNotification;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.ui.fragments.titles.TitleBackFragment;
import com.syvatro.mypermissions.ui.v2.guidedTour.MultiAppsManagementScreenOverlayController;
import com.syvatro.mypermissions.utils.Tools;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.ui.dialogs.DialogFragmentV3_MultiItemProgress;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.RecentlyAddedFilter;
import com.syvatro.mypermissions.v3.ui.renderer.SocialAppBaseRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class FragmentV3_AppsList extends FragmentV3_SocialAppManagement implements SocialNetworksManager.SocialAppAlertListener, SocialNetworksManager.SocialAppIconListener {


    /**
     * Strategy that decides which of the merged, sorted apps stay listed and what each row's
     * secondary label shows. The enclosing fragment injects the application through the private
     * setter in onPostCreated; Java lets an outer class call private members of its nested
     * classes. That call must happen before filter or renderFurther runs.
     */
    public abstract static class AppFilter {

        protected BaseApplication application;

        private final void setApplication(BaseApplication application) {
            this.application = application;
        }

        /**
         * Filters out those apps that should not be in the managed list
         */
        public abstract ArrayList<SocialAppBean> filter(List<SocialAppBean> finalList);

        /**
         * When a subclass returns true here, getTabHeaderCount reports the number of listed apps
         * instead of the inherited count.
         */
        public boolean showNotifications() {
            return false;
        }

        /**
         * A timestamp of -1 means no install time is known, so the label is hidden. Otherwise the
         * label says "Updated" or "Added" depending on AndroidAppsManager.hasUpdated, formatted
         * with that timestamp. This needs the application that onPostCreated injected.
         */
        protected void renderFurther(SocialAppBean app, SocialAppRenderer rendered) {
            if (app.getInstalledTimestamp() == -1) {
                rendered.secondaryLabel.setVisibility(View.GONE);
            } else {
                boolean hasUpdated = application.getManager(AndroidAppsManager.class).hasUpdated(app);
                int appUdatedStringId = hasUpdated ? R.string.Action__Updated : R.string.Action__Added;
                CharSequence renderedTime = StringerHelper.getStringer(appUdatedStringId, app.getInstalledTimestamp()).toString(application);
                rendered.secondaryLabel.setVisibility(View.VISIBLE);
                rendered.secondaryLabel.setText(renderedTime);
            }
        }
    }
    /**
     * Assigned in onPostCreated; analyze reads each group's apps from it.
     */
    protected SocialAppsCache appsCache;
    public static final String ExtraKey__RequestedFilters = "Requested Filters";
    private static final Random random = new Random();
    /**
     * Null until onPostCreated. It then holds every PermissionsGroups value, or a single one when
     * the intent names a group. Its length decides the title text and the service key.
     */
    private SocialAppsCache.PermissionsGroups[] showingGroups;
    private ListView appsList;
    private TextView noAppsLabel;
    private RelativeLayout headerWrapper;
    private View appsListParent;
    private MultiAppsManagementScreenOverlayController overlayController;
    private MultiSelectController multiSelectController;
    private AppsAdapter appsAdapter;
    private AppFilter filter;
    private View contentView;
    private DialogFragmentV3_MultiItemProgress multiItemProgressDialog;
    private NewSocialAppAlertNotification alertsNotificationProcessor;
    /**
     * Placeholder text for the empty-list label. It is copied into noAppsLabel only in
     * onPostCreated, so setEmptyListMessage has no visible effect after that point.
     */
    private Spanned spannedLabel = new SpannableString("Empty");

    /**
     * Maps an app id to the icon view of the row that last rendered that app. getView removes an
     * entry when its row is recycled, and onIconReceived removes it once the icon has been
     * applied.
     */
    private HashMap<String, ImageView> imageViewMap = new HashMap<String, ImageView>();


    public FragmentV3_AppsList() {
        super(R.layout.v3_fragment_layout__apps_list, "report");

    }

    /**
     * Builds a new filter instance of the given class. It must be called before onPostCreated,
     * getName or render, all of which use filter.
     */
    public void setFilter(Class<? extends AppFilter> filterClass) {
        filter = Tools.createNewInstance(filterClass);
    }

    /**
     * Called from SocialAppRenderer.render so the current filter can finish each row.
     */
    public void renderSpecific(SocialAppBean app, SocialAppRenderer rendered) {
        filter.renderFurther(app, rendered);
    }

    @Override
    protected void breakRevokeOperation() {
        // Relies on the progress dialog being open. showMultiProcessDialog creates it and the
        // dismiss listener sets it back to null.
        multiItemProgressDialog.breakOperation();
    }

    @Override
    public String getName() {
        // Analytics and log name derived from the filter class. For example, RecentlyAddedFilter
        // gives "/V3/RecentlyAddedFilter".
        return "/V3/" + filter.getClass().getSimpleName();
    }



    protected int getAppsCount() {
        return appsAdapter.getCount();
    }

    /**
     * Opens the revoke progress dialog for the current selection. The null check on the field
     * means a second request while a dialog is open does nothing. Nothing happens before
     * onPostCreated has set showingGroups.
     */
    public void showMultiProcessDialog(int titleId) {

        if (showingGroups == null)
            return;

        if (multiItemProgressDialog == null) {
            multiItemProgressDialog = new DialogFragmentV3_MultiItemProgress((MyPermissionsBaseActivity) getActivity(), titleId);
            multiItemProgressDialog.setApplication(getMyActivity().getMyApplication());
            multiItemProgressDialog.show(getFragmentManager(), "MultiActionDialog");
            multiItemProgressDialog.setManager(this);
            SocialAppBean[] apps = getSelectedApps();
            multiItemProgressDialog.setApps(getName(), apps);
            String key = "";
            String serviceKey = "";

            // The type key depends on the selection size, and the single-app case is checked
            // first. For example: 1 selected gives "revoke" even if the list holds only one app;
            // 10 of 10 gives "revokeall"; 3 of 10 gives "revokemulti".
            if (apps.length == 1) {
                key = "revoke";
            } else if (apps.length == appsAdapter.getCount()) {
                key = "revokeall";
            } else {
                key = "revokemulti";
            }



            // With several groups shown the service key is "all"; otherwise it is the key of the
            // single group.
            serviceKey = showingGroups.length > 1 ? "all" : showingGroups[0].key;
            multiItemProgressDialog.setType(key);
            multiItemProgressDialog.setServiceKey(serviceKey);
            // On dismiss the list is re-rendered to reflect the revocations, and the field is
            // cleared so the next request builds a new dialog.
            multiItemProgressDialog.setListener(new BaseDialogFragment.DialogListenerImpl() {

                @Override
                public void onDimissed() {
                    FragmentV3_AppsList.this.render();
                    multiItemProgressDialog = null;
                }
            });
        }
    }


    @Override
    protected void onPostCreated(View view) {
        // The order matters here. The filter receives the application before anything renders, and
        // the adapter is attached before the posted render() runs.
        super.onPostCreated(view);
        filter.setApplication(application);
        contentView = view;
        appsCache = application.getManager(SocialAppsCache.class);

        overlayController = new MultiAppsManagementScreenOverlayController(activity);
        // The header lives outside this fragment's own view, so it is found from the root view. It
        // must be set before MultiSelectController is built, because that constructor moves the
        // selection bar into it.
        headerWrapper = ((RelativeLayout) contentView.getRootView().findViewById(R.id.HeaderWrapper));
        multiSelectController = new MultiSelectController(view);
        appsList = ((ListView) view.findViewById(R.id.AppsList));
        noAppsLabel = (TextView) view.findViewById(R.id.NoAppsMessage);
        appsListParent = view.findViewById(R.id.AppsListParent);

        noAppsLabel.setText(spannedLabel);
        alertsNotificationProcessor = application.getManager(MyNotificationManager.class).getNotificationProcessor(NewSocialAppAlertNotification.class);
        // Opening this screen clears all pending new-app alert notifications.
        alertsNotificationProcessor.disposeAllNotifications();
        appsAdapter = new AppsAdapter(getActivity());
        appsList.setAdapter(appsAdapter);
        String groupName = activity.getIntent().getStringExtra("GroupName");
        // A missing or empty group name means every group. Any other value goes through
        // Enum.valueOf, which throws IllegalArgumentException when no constant matches.
        if (groupName == null || groupName.length() == 0) {
            showingGroups = SocialAppsCache.PermissionsGroups.values();

        } else {
            showingGroups = new SocialAppsCache.PermissionsGroups[]{SocialAppsCache.PermissionsGroups.valueOf(groupName)};
        }

        // Posting defers the first render until the current creation pass on the UI thread has
        // finished.
        getUI_Handler().post(new Runnable() {

            @Override
            public void run() {
                render();
            }
        });
    }


    @Override
    protected void onTrustCompleted(SocialAppBean[] apps, boolean succeeded, final boolean trusted) {
        super.onTrustCompleted(apps, succeeded, trusted);
        TitleBackFragment titleBack = getFragmentByType(TitleBackFragment.class);
        titleBack.setupHeaderForGroup(showingGroups);
    }

    @Override
    public void onPageFocused(boolean focused) {
        super.onPageFocused(focused);
        if (focused && filter instanceof RecentlyAddedFilter) {
            application.getManager(SocialAppsCache.class).setBadge(0);
        }
    }

    @Override
    protected void onApplicationRevoked(SocialAppBean socialAppBean, boolean succeeded) {
        multiItemProgressDialog.onRevokeCompleted(socialAppBean, succeeded);
        super.onApplicationRevoked(socialAppBean, succeeded);
    }


    /**
     * Works in two passes. Visible rows that are not yet selected are toggled, which plays the
     * icon flip animation. Then every adapter item, including rows scrolled off screen, is marked
     * selected. Rows that are already selected are skipped so the toggle cannot deselect them.
     */
    private void selectAllApps() {

        int childCount = appsList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Object tag = appsList.getChildAt(i).getTag();
            if (tag != null && tag instanceof SocialAppRenderer) {
                SocialAppRenderer item = (SocialAppRenderer) tag;
                if (isSelected(item.app)) {
                    continue;
                }

                item.toggleSelectionState();
            }
        }

        for (int i = 0; i < appsAdapter.getCount(); i++) {
            SocialAppBean app = appsAdapter.getItem(i);
            selectApp(app, true);
        }

    }

    @Override
    protected void unselectAllApps() {
        int childCount = appsList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            Object tag = appsList.getChildAt(i).getTag();
            if (tag != null && tag instanceof SocialAppRenderer) {
                SocialAppRenderer item = (SocialAppRenderer) tag;
                if (!isSelected(item.app)) {
                    continue;
                }

                item.toggleSelectionState();
            }
        }

        super.unselectAllApps();
    }

    @Override
    public boolean onBackPressed() {

        boolean handled = true;
        if (overlayController.isVisible()) {
            overlayController.hideOverlay();
        } else {

            handled = super.onBackPressed();
            multiSelectController.render();
        }
        return handled;
    }

    @Override
    public void onResume() {
        // Rows are refreshed, then the fragment subscribes to alert and icon callbacks. onPause
        // removes both subscriptions, so the fragment is only subscribed while resumed.
        super.onResume();
        appsAdapter.notifyDataSetChanged();
        servicesManager.addAlertsListener(this);
        servicesManager.addSocialIconListener(this);
    }

    @Override
    public void onPause() {
        servicesManager.removeSocialIconListener(this);
        servicesManager.removeAlertsListener(this);
        super.onPause();
    }

    @Override
    public void onIconReceived(final SocialAppBean app) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageView imageView = imageViewMap.remove(app.getAppId());
                if (imageView != null) {
                    imageView.setImageBitmap(app.getAppIcon());
                    appsList.invalidateViews();
                }
            }
        });

    }

    @Override
    public synchronized void onNewSocialAppAlert() {
        activity.renderFragments();
    }


    @Override
    public void render() {

        if (getActivity() == null) {
            return;
        } else if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        super.render();

        ArrayList<SocialAppBean> finalList = analyze();
        if (focused) {
            // Example title: a single group shows its filter label followed by the count, such as
            // "Label (4)"; several groups show the all-apps label with the count.
            String title = getString(showingGroups.length == 1 ? showingGroups[0].filterLabelId : R.string.PermissionsGroup__AllApps) + " (" + finalList.size() + ")";
            TitleBackFragment titleBack = getFragmentByType(TitleBackFragment.class);
            titleBack.setTitle(title);
        }

        // process apps selection
        SocialAppBean[] selected = getSelectedApps();
        // Selected apps that the new list no longer contains are deselected. This keeps the
        // selection counter and the multi-actions limited to visible apps.
        for (SocialAppBean app : selected) {
            if (!finalList.contains(app)) {
                selectApp(app, false);
            }
        }

        appsAdapter.clear();
        appsAdapter.addAll(finalList);
        // With zero apps, the empty message is shown and the list container is hidden; otherwise
        // the reverse.
        noAppsLabel.setVisibility(finalList.size() == 0 ? View.VISIBLE : View.GONE);
        appsListParent.setVisibility(finalList.size() == 0 ? View.GONE : View.VISIBLE);
        appsAdapter.notifyDataSetChanged();

        multiSelectController.render();
        if (tabController != null) {
            tabController.render();
        }
    }

    /**
     * Merges the shown groups in order. An app found in several groups is kept once, using
     * SocialAppBean equality through List.contains, and revoked apps are skipped. The list is
     * sorted by name and the filter's result is returned.
     */
    protected ArrayList<SocialAppBean> analyze() {

        logInfo("DEBUG -- Analyzing Tab: " + getName());

        ArrayList<SocialAppBean> finalList = new ArrayList<>();

        for (SocialAppsCache.PermissionsGroups groupType : showingGroups) {
            SocialAppsCache.PermissionsGroupCollector groupCollector = appsCache.getGroupCollector(groupType);
            Collection<SocialAppBean> apps = groupCollector.getAppsAsList();
            for (SocialAppBean app : apps) {
                if (finalList.contains(app)) {
                    continue;
                }

                if (app.wasRevoked()) {
                    continue;
                }

                finalList.add(app);
            }

        }

        // Names are trimmed and lowercased before comparing, so case and surrounding spaces do not
        // change the order. For example, "apple" sorts before " Zoo".
        Collections.sort(finalList, new Comparator<SocialAppBean>() {

            @Override
            public int compare(SocialAppBean lhs, SocialAppBean rhs) {

                String lhsName = lhs.getAppName();
                // A null name is replaced by a placeholder so the comparison cannot throw; both
                // sides get the same one, so two nameless apps compare equal.
                if (lhsName == null)
                    lhsName = "Nameless";

                String rhsName = rhs.getAppName();
                if (rhsName == null)
                    rhsName = "Nameless";

                return lhsName.trim().toLowerCase().compareTo(rhsName.trim().toLowerCase());
            }
        });

        return filter.filter(finalList);
    }



    /**
     * The label is parsed as HTML. It must be set before onPostCreated copies it into the
     * empty-list view.
     */
    public final void setEmptyListMessage(String label) {
        spannedLabel = Html.fromHtml(label);
    }

    /**
     * Controls the selection bar in the header: the counter, the select-all toggle, and the
     * revoke, trust and distrust buttons. It slides in while at least one app is selected and the
     * page is focused.
     */
    private class MultiSelectController implements View.OnClickListener, View.OnLongClickListener {
        private TextView selectedCounter;
        private View multiSelectWrapper;
        private View multiRevokeButton;
        private View multiTrustButton;
        private View multiDistrustButton;
        private ImageView selectAllButton;

        @SuppressWarnings("deprecation")
        public MultiSelectController(View view) {

            selectedCounter = (TextView) view.findViewById(R.id.SelectionCounter);
            multiSelectWrapper = view.findViewById(R.id.MultiSelectWrapper);
            multiRevokeButton = multiSelectWrapper.findViewById(R.id.MultiSelectRevokeAppButton);
            multiTrustButton = multiSelectWrapper.findViewById(R.id.MultiSelectTrustAppButton);
            multiDistrustButton = multiSelectWrapper.findViewById(R.id.MultiSelectUntrustAppButton);
            selectAllButton = (ImageView) multiSelectWrapper.findViewById(R.id.MultiSelectAllButton);

            multiSelectWrapper.setOnClickListener(this);
            multiSelectWrapper.setOnLongClickListener(this);
            multiRevokeButton.setOnClickListener(this);
            multiTrustButton.setOnClickListener(this);
            multiDistrustButton.setOnClickListener(this);
            selectAllButton.setOnClickListener(this);

            // changing the parent of the multiselect wrapper
            ViewGroup parentView = (ViewGroup) multiSelectWrapper.getParent();
            parentView.removeView(multiSelectWrapper);
            headerWrapper.addView(multiSelectWrapper, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        }

        /**
         * Updates the bar from the current selection. When every listed app is selected, the
         * select-all button switches to a select-none icon. The trust and distrust buttons follow
         * the first selected app only, and both stay hidden when that app is certified. The
         * counter reads like "3/10".
         */
        private void render() {

            int selectedCount = getSelectedCount();
            animateInAndOut(selectedCount);

            if (selectedCount == 0) {
                return;
            } else if (selectedCount == appsAdapter.getCount()) {
                selectAllButton.setImageResource(R.drawable.multi_selection__select_none);
            } else {
                selectAllButton.setImageResource(R.drawable.multi_selection__select_all);
            }

            SocialAppBean app = getSelectedApp(0);
            multiTrustButton.setVisibility(!app.isTrusted() && !app.isCertified() ? View.VISIBLE : View.GONE);
            multiDistrustButton.setVisibility(app.isTrusted() && !app.isCertified() ? View.VISIBLE : View.GONE);
            selectedCounter.setText(getSelectedCount() + "/" + appsAdapter.getCount());
        }

        /**
         * Slides the bar out when nothing is selected or the page has lost focus, and slides it in
         * when there is a selection and focus. The visibility checks stop an animation from
         * replaying when the bar is already in the wanted state.
         */
        protected void animateInAndOut(int selectedCount) {
            if ((selectedCount == 0 || !focused) && multiSelectWrapper.getVisibility() == View.VISIBLE) {
                animateOut(multiSelectWrapper);
            } else if (selectedCount > 0 && focused && multiSelectWrapper.getVisibility() == View.GONE) {
                animateIn(multiSelectWrapper);
            }
        }

        /**
         * The bar becomes visible before the slide-in starts. The title's help is shown only when
         * the animation ends, and only if the page is still focused.
         */
        private void animateIn(final View multiSelectWrapper) {
            multiSelectWrapper.setVisibility(View.VISIBLE);
            Animation flyInFromRightAnim = AnimationUtils.loadAnimation(activity, R.animator.fly_in_from_right);
            multiSelectWrapper.setAnimation(flyInFromRightAnim);
            multiSelectWrapper.startAnimation(flyInFromRightAnim);
            flyInFromRightAnim.setAnimationListener(new AnimationListenerImpl() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    multiSelectWrapper.clearAnimation();
                    if (focused) {
                        TitleBackFragment titleBackFragment = getFragmentByType(TitleBackFragment.class);
                        titleBackFragment.showHelp(true);
                    }
                }
            });
        }

        /**
         * The help is hidden right away, but the bar is set to GONE only when the slide-out ends,
         * so it stays visible while it animates.
         */
        private void animateOut(final View multiSelectWrapper) {
            Animation flyToLeft = AnimationUtils.loadAnimation(activity, R.animator.fly_out_to_left);
            multiSelectWrapper.setAnimation(flyToLeft);
            multiSelectWrapper.startAnimation(flyToLeft);
            getFragmentByType(TitleBackFragment.class).showHelp(false);
            flyToLeft.setAnimationListener(new AnimationListenerImpl() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    multiSelectWrapper.setVisibility(View.GONE);
                    multiSelectWrapper.clearAnimation();
                }
            });

        }

        @Override
        public void onClick(View view) {
            int selectedCount = getSelectedCount();
            switch (view.getId()) {
                case R.id.MultiSelectRevokeAppButton:
                    if (getSelectedCount() == 0) {
                        return;
                    } else {
                        showMultiProcessDialog(R.string.RevokeDialog__Title);
                    }
                    break;
                case R.id.MultiSelectTrustAppButton:
                    if (getSelectedCount() == 0) {
                        return;
                    } else {
                        String key = "";
                        SocialAppBean[] appsToTrust = getSelectedApps();
                        if (appsToTrust.length == 1) {
                            key = "trust";
                        } else if (appsToTrust.length == appsAdapter.getCount()) {
                            key = "trustall";
                        } else {
                            key = "trustmulti";
                        }
                        trustApplication("MultiSelect", key, true, appsToTrust);
                    }
                    break;
                case R.id.MultiSelectUntrustAppButton:
                    if (getSelectedCount() == 0) {
                        return;
                    } else {
                        String key = "";
                        SocialAppBean[] appsToDistrust = getSelectedApps();
                        if (appsToDistrust.length == 1) {
                            key = "distrust";
                        } else if (appsToDistrust.length == appsAdapter.getCount()) {
                            key = "distrustall";
                        } else {
                            key = "distrustmulti";
                        }
                        trustApplication("MultiSelect", key, false, appsToDistrust);
                    }
                    break;

                case R.id.MultiSelectAllButton:
                    // The select-all button works as a toggle. When every listed app is already
                    // selected it clears the selection; otherwise it selects them all. The bar is
                    // then redrawn.
                    if (selectedCount == appsAdapter.getCount()) {
                        unselectAllApps();
                    } else {
                        selectAllApps();
                    }
                    render();
                    break;

            }
        }

        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }

    // this is a small adapter for the listview.
    private class AppsAdapter extends ArrayAdapter<SocialAppBean> {

        /**
         * Created from the fragment's activity and used to inflate each new row.
         */
        private LayoutInflater inflater;

        public AppsAdapter(Context context) {
            // The resource id of -1 is never used for inflation, because getView builds every row
            // itself.
            super(context, -1);
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public void addAll(Collection<? extends SocialAppBean> items) {
            for (SocialAppBean socialAppBean : items) {
                add(socialAppBean);
            }
        }

        @Override
        public void addAll(SocialAppBean... items) {
            for (SocialAppBean socialAppBean : items) {
                add(socialAppBean);
            }

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View retVal, ViewGroup parent) {
            Object item = getItem(position);
            if (retVal != null) {
                Object tag = retVal.getTag();

                if (tag != null && tag instanceof SocialAppRenderer) {

                    String id = ((SocialAppRenderer) tag).getBean().getAppId();
                    imageViewMap.remove(id);
                }
            }

            if (item instanceof SocialAppBean) {
                return createAlertLayout((SocialAppBean) item, retVal);
            } else {
                throw new IllegalArgumentException("Cannot process item in alerts adapater: " + item);
            }

        }

        /**
         * A row is inflated and tagged with a new renderer when there is no view to reuse or the
         * view has no tag. Otherwise the tagged renderer is reused for the new app.
         */
        private View createAlertLayout(SocialAppBean app, View result) {

            if (result == null || result.getTag() == null) {
                result = inflater.inflate(R.layout.v3_list_node__social_app, null);
                result.setTag(new SocialAppRenderer(result));
            }

            SocialAppRenderer uiComponentsHandler = (SocialAppRenderer) result.getTag();
            uiComponentsHandler.render(app);
            return result;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Draws one app row. It records the row's icon view in imageViewMap, sends drill-down taps to
     * the details screen, and flips the selection icon when the selection area is tapped.
     */
    @SuppressWarnings("deprecation")
    public class SocialAppRenderer extends SocialAppBaseRenderer {

        /**
         * The row's own click listener only paints its background white. The per-row action
         * buttons are hidden, so actions go through the selection bar instead.
         */
        private SocialAppRenderer(View view) {

            super(view, FragmentV3_AppsList.this, servicesManager);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View selectedView) {
                    selectedView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                }
            });
            hideActionButtons();
        }

        @Override
        public final void render(SocialAppBean app) {
            super.render(app);

            if (app.getPermissions() == null) {
                hideSmallTriangle();
            }

            imageViewMap.put(app.getAppId(), socialAppIcon);
            renderSpecific(app, this);
        }


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.SmallTriangle:
                case R.id.DrilldownArea:
                    MyPermissionsApplication.openV3_SocialAppDetailsScreen(app);
                    break;
                case R.id.SelectionArea:
                    toggleSelectionState();
                    break;
                default:
                    super.onClick(view);
                    break;
            }

        }

        /**
         * Flips the selection, then animates the icon. The shrink animation plays, and when it
         * ends the listener swaps the icon to match the new state, starts the expand animation and
         * unregisters itself.
         */
        private void toggleSelectionState() {
            boolean wasSelected = isSelected(app);
            selectApp(app, !wasSelected);
            multiSelectController.render();
            socialAppIcon.clearAnimation();

            animationListenerCenter.addAnimationViewListener(new AnimationListenerProxy.AnimationViewListener(socialAppIcon) {

                @Override
                protected void onAnimationEnd(View view, Animation animation) {
                    if (view == socialAppIcon) {
                        if (animation == expandToFullAnim) {
                            setSocialAppIcon();
                            socialAppIcon.clearAnimation();
                        } else {
                            setSocialAppIcon();
                            socialAppIcon.clearAnimation();
                            socialAppIcon.setAnimation(expandToFullAnim);
                            socialAppIcon.startAnimation(expandToFullAnim);
                            animationListenerCenter.removeAnimationViewListener(this);
                        }
                    }
                }

            });
            socialAppIcon.setAnimation(shrinkToMiddleAnim);
            socialAppIcon.startAnimation(shrinkToMiddleAnim);
            multiSelectController.render();
        }

        @Override
        protected void setSocialAppIcon() {

            boolean selected = isSelected(app);
            if (selected) {
                socialAppIcon.setImageResource(R.drawable.app_selected_icon);
                loadingGauge.setVisibility(View.GONE);

            } else {
                super.setSocialAppIcon();
            }

        }
    }

    @Override
    public int getTabHeaderCount() {
        return filter.showNotifications() ? getAppsCount() : super.getTabHeaderCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showHelpOverlay() {
        if (!overlayController.isVisible()) {
            overlayController.showOverlay();
            overlayController.matchComponents();
        } else {
            overlayController.hideOverlay();
        }
    }

}
