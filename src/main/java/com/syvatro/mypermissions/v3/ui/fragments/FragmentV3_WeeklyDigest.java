/*
 * Builds a weekly digest screen with two sections, unused apps and recently added apps. Each
 * section shows up to three apps taken from the social apps cache, plus a count of the rest. Each
 * section filters the cached apps once when onPostCreated constructs it, then renders into fixed
 * app-node widgets. An app with no icon yet gets its ImageView parked in imageViewMap while the
 * services manager fetches the icon. onIconReceived, registered only between onResume and onPause,
 * fills that view and re-renders both sections. Clicking a section opens the apps manager tabs
 * screen and finishes this activity.
 */
package com.syvatro.mypermissions.v3.ui.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.RecentlyAddedFilter;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.filter.UnusedAppsFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FragmentV3_WeeklyDigest extends MyPermissionsFragment implements SocialNetworksManager.SocialAppIconListener {
  private SocialAppsCache appsCache;
  private SectionRenderer recentlyAppsSectionRenderer;
  private SectionRenderer unusedAppsSectionRenderer;


  /**
   * Maps an app id to the ImageView waiting for that app's fetched icon. setSocialAppIcon adds
   * entries and onIconReceived removes them, so a later put for the same id replaces the earlier
   * view.
   */
  public HashMap<String, ImageView> imageViewMap = new HashMap<String, ImageView>();

  public FragmentV3_WeeklyDigest() {
    super(R.layout.v3_fragment_layout__weekly_digest);
  }

  @Override
  protected void onPostCreated(View view) {
    super.onPostCreated(view);

    // Must be assigned before the section renderers are built, because the SectionRenderer
    // constructor reads appsCache.getAllApps().
    appsCache = application.getManager(SocialAppsCache.class);

    unusedAppsSectionRenderer = new UnusedSectionRenderer(view.findViewById(R.id.DigestSection_UnusedContent));
    recentlyAppsSectionRenderer = new RecentlySectionRenderer(view.findViewById(R.id.DigestSection_Recently));

    unusedAppsSectionRenderer.render();
    recentlyAppsSectionRenderer.render();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with the removal in onPause, so icon callbacks reach this fragment only while it is
    // resumed.
    servicesManager.addSocialIconListener(this);
  }

  @Override
  public void onPause() {
    servicesManager.removeSocialIconListener(this);
    super.onPause();
  }

  @Override
  public void onIconReceived(final SocialAppBean app) {

    // Switches to the UI thread before any view is touched.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Removing the entry means each parked view is updated once. Callbacks for ids with no
        // parked view cause no re-render. The re-render calls setSocialAppIcon again, which now
        // finds the icon on the bean.
        ImageView imageView = imageViewMap.remove(app.getAppId());
        if (imageView != null) {
          imageView.setImageBitmap(app.getAppIcon());
          unusedAppsSectionRenderer.render();
          recentlyAppsSectionRenderer.render();
        }
      }
    });

  }

  private class AppNodeRenderer {

    private View container;
    ImageView appIcon;
    TextView appName;
    private LinearLayout servicesList;
    private View loadingGauge;

    public AppNodeRenderer(View container) {
      this.container = container;
      this.appIcon = (ImageView) container.findViewById(R.id.AppIcon);
      this.appName = (TextView) container.findViewById(R.id.AppName);
      this.servicesList = (LinearLayout) container.findViewById(R.id.ServicesList);
      this.loadingGauge = container.findViewById(R.id.LoadingGuage);
    }

    private void hide() {
      container.setVisibility(View.GONE);
    }

    /**
     * The icon set here is replaced by setSocialAppIcon, either with the real bitmap or with the
     * service icon as a placeholder.
     */
    public void render(SocialAppBean app) {
      appIcon.setImageBitmap(app.getAppIcon());
      appName.setText(app.getAppName());
      addServicesIcons(app);
      setSocialAppIcon(app);
    }

    /**
     * Shows exactly one icon, for the app's own service. An unknown service key throws. The
     * dimension is in pixels and is truncated to int, with a 3 px right margin.
     */
    protected void addServicesIcons(SocialAppBean app) {
      servicesList.removeAllViews();

      ImageView imageView = new ImageView(servicesList.getContext());

      SocialService service = servicesManager.getService(app.getServiceKey());
      if (service == null) {
        throw new NullPointerException("No service with key: " + app.getServiceKey());
      }
      imageView.setImageBitmap(service.getAddServiceSelectedIcon());
      float size = getResources().getDimension(R.dimen.DigestServicesIconSize);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              (int) size, (int) size);
      layoutParams.setMargins(0, 0, 3, 0);
      servicesList.addView(imageView, layoutParams);
    }

    protected void setSocialAppIcon(SocialAppBean app) {
      Bitmap zoomedImageBitmap = app.getAppIcon();
      if (zoomedImageBitmap == null && app.getAppIconUrl().startsWith("native://")) {
        servicesManager.getManager(AndroidAppsManager.class).getIcon(app);
        zoomedImageBitmap = app.getAppIcon();
      }
      // When there is still no bitmap and no load is in progress, the view is parked and a fetch
      // starts behind a placeholder and a visible gauge. When a load is already in progress, the
      // else branch runs with a null bitmap, so the icon is cleared and the gauge hidden.
      if (zoomedImageBitmap == null && !app.isLoadingIcon()) {
        imageViewMap.put(app.getAppId(), appIcon);
        servicesManager.fetchSocialAppIcon(app);
        appIcon.setImageBitmap(servicesManager.getService(app.getServiceKey()).getAddServiceSelectedIcon());
        loadingGauge.setVisibility(View.VISIBLE);
      } else {
        appIcon.setImageBitmap(zoomedImageBitmap);
        loadingGauge.setVisibility(View.INVISIBLE);

      }
    }
  }

  private class UnusedSectionRenderer extends SectionRenderer {

    public UnusedSectionRenderer(View container) {
      super(container, new UnusedAppsFilter());
    }

    @Override
    public void onClick(View v) {
      // Opens the apps manager tabs screen with argument 2, while the recent section passes 1.
      MyPermissionsApplication.openV3_AppsManagerTabsScreen_Unfiltered(2);
      finishActivity(2000);
    }

    @Override
    protected void render() {
      // The title count is the total number of filtered apps, not the at most three that are
      // shown.
      title.setText(getString(R.string.WeeklyDigest_Unused_Title, appsArray.length));
      subtitle.setText(R.string.WeeklyDigest_Unused_Subtitle);
      super.render();
    }
  }

  private class RecentlySectionRenderer extends SectionRenderer {

    public RecentlySectionRenderer(View container) {
      super(container, new RecentlyAddedFilter());


    }

    @Override
    public void onClick(View v) {
      MyPermissionsApplication.openV3_AppsManagerTabsScreen_Unfiltered(1);
      finishActivity(2000);
    }

    @Override
    protected void render() {
      super.render();

      title.setText(getString(R.string.WeeklyDigest_Recently_Title, appsArray.length));
      subtitle.setText(R.string.WeeklyDigest_Recently_Subtitle);
    }
  }

  private abstract class SectionRenderer implements View.OnClickListener {


    private View container;

    /**
     * Three fixed slots, matching the Widget_AppNode1 to Widget_AppNode3 views.
     */
    AppNodeRenderer[] appsRenderers = new AppNodeRenderer[3];

    TextView title;
    TextView subtitle;
    TextView moreLabel;
    View actionableView;
    SocialAppBean[] appsArray;

    public SectionRenderer(View container, FragmentV3_AppsList.AppFilter filter) {
      this.container = container;
      title = (TextView) container.findViewById(R.id.Title);
      subtitle = (TextView) container.findViewById(R.id.Subtitle);
      moreLabel = (TextView) container.findViewById(R.id.MoreApps);
      actionableView = container.findViewById(R.id.MoreAppsAction);
      container.setOnClickListener(this);

      appsRenderers[0] = new AppNodeRenderer(container.findViewById(R.id.Widget_AppNode1));
      appsRenderers[1] = new AppNodeRenderer(container.findViewById(R.id.Widget_AppNode2));
      appsRenderers[2] = new AppNodeRenderer(container.findViewById(R.id.Widget_AppNode3));

      // The filter runs only here, so later render calls reuse the same array and do not see cache
      // changes.
      ArrayList<SocialAppBean> apps = filter.filter(Arrays.asList(appsCache.getAllApps()));

      appsArray = apps.toArray(new SocialAppBean[apps.size()]);
    }

    protected void render() {
      // With no matching apps, the whole section container is hidden.
      if (appsArray.length == 0) {
        hide();
      } else {

        int i = 0;
        // With 5 apps, i ends at 3, all slots are filled and the label reads 2 more. With 2 apps,
        // i ends at 2, slot three is hidden, the "more" action becomes GONE and the label is still
        // set with 0.
        for (; i < 3 && i < appsArray.length; i++) {
          appsRenderers[i].render(appsArray[i]);
        }
        for (; i < 3; i++) {
          appsRenderers[i].hide();
        }

        if (appsArray.length - i <= 0) {
          actionableView.setVisibility(View.GONE);
        }

        moreLabel.setText(getString(R.string.WeeklyDigest_More, appsArray.length - i));
      }
    }

    private void hide() {
      container.setVisibility(View.GONE);
    }
  }
}
