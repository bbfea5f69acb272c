/*
 * Drives the dashboard screen, which shows one tile per permissions group, an animated total of
 * pending apps and a slide-in menu for filtering by social service. onViewCreated wires the views,
 * builds a renderer per group and schedules the scans task. onResume registers the fragment as a
 * task listener and calls render. render refreshes the apps cache on the UI handler, then pushes
 * each group's collector to its renderer and the pending total to the counter. When the counter
 * completes, the protection bar is rendered, and task end or cancel triggers a fresh render. The
 * processingAction flag lets only one navigation happen per resume.
 */
package com.syvatro.mypermissions.v3.ui.fragments.dashboard;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.scheduledTasks.RunScansTask;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager.BaseTask;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.ui.fragments.titles.DashboardTitleBarFragment;
import com.syvatro.mypermissions.ui.views.RandomRunningNumbers;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache.PermissionsGroupCollector;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache.PermissionsGroups;
import com.syvatro.mypermissions.v3.ui.fragments.protectionBars.FragmentV3_ProtectionBar;

import java.util.HashMap;

public class FragmentV3_Dashboard extends MyPermissionsFragment implements TaskSchedulerManager.ITaskEventListener {

	/**
	 * Intent extra key whose string value is a service key, looked up in needToLoginToService.
	 */
	public static final String LOGIN_NEEDED_TO_SERVICE = "Login Needed To Service";

	private SocialAppsCache appsCache;
	/**
	 * Filled by addGroup with one entry per PermissionsGroups value; stopCounting and render look
	 * renderers up by group, so every value needs an entry before either runs.
	 */
	private HashMap<PermissionsGroups, GroupRenderer> renderers = new HashMap<SocialAppsCache.PermissionsGroups, GroupRenderer>();
	private RandomRunningNumbers totalAppsCounter;
	private TextView appsWithAccess;
	private TextView totalAppsCount;
	Resources resources;
	private View filterMenuWrapper;
	private LinearLayout filterMenu;
	private View noAppsToManageLayout;
	/**
	 * Set by canExecuteAction and cleared only in onResume after initApplication succeeds, so
	 * after the first tap or click that navigates, further ones are ignored until the screen
	 * resumes.
	 */
	private boolean processingAction;
	private View openAllApps;

	public FragmentV3_Dashboard() {
		super(R.layout.v3_fragment_layout__dashboard);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		resources = getResources();
		// Auto-update is turned off so the protection bar renders only when the total counter's
		// onCompleted asks it to.
		getFragmentByType(FragmentV3_ProtectionBar.class).setAutoUpdate(false);

		getFragmentByType(DashboardTitleBarFragment.class).setFilterClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleFilterMenu();
					}
				});
		appsCache = application.getManager(SocialAppsCache.class);
		noAppsToManageLayout = view.findViewById(R.id.NoAppsToManageLayout);
		filterMenuWrapper = view.findViewById(R.id.FilterMenuWrapper);

		filterMenuWrapper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFilterMenu();
			}
		});
		filterMenu = (LinearLayout) view.findViewById(R.id.FilterMenu);
		openAllApps = view.findViewById(R.id.OpenAllApps);
		OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same listener serves the no-apps layout and the open-all button, and both
				// share the one-shot gate with the group tiles.
				if (canExecuteAction())
					MyPermissionsApplication
							.openV3_AppsManagerTabsScreen_Unfiltered(0);
			}
		};
		noAppsToManageLayout.setOnClickListener(onClickListener);
		openAllApps.setOnClickListener(onClickListener);

		appsWithAccess = (TextView) view.findViewById(R.id.AppsWithAccess);
		totalAppsCount = (TextView) view.findViewById(R.id.TotalAppsCount);

		// For each value it renders, picks the singular label at 1 and the plural otherwise, and
		// swaps the two views on zero. For example, 0 hides openAllApps and shows
		// noAppsToManageLayout, and 5 does the reverse.
		totalAppsCounter = new RandomRunningNumbers(totalAppsCount,
				getUI_Handler()) {

			@Override
			protected void render(int resolved) {
				super.render(resolved);

				if (resolved == 1)
					appsWithAccess
							.setText(R.string.TextDashboard__AppsWithAccessSingle);
				else
					appsWithAccess
							.setText(R.string.TextDashboard__AppsWithAccess);

				openAllApps.setVisibility(resolved == 0 ? View.GONE
						: View.VISIBLE);
				noAppsToManageLayout.setVisibility(resolved == 0 ? View.VISIBLE
						: View.GONE);
			}

			@Override
			protected void onCompleted() {
				// wait a little before rendering the protection bar
				getUI_Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// make sure the fragment is alive
						if (FragmentV3_Dashboard.this.isAlive()) {
							// render the protection bar
							getFragmentByType(FragmentV3_ProtectionBar.class)
									.render();
						}
					}
				}, 200);

			}

		};

		// Must come before any render call, because render and stopCounting read the renderers map
		// this fills.
		addGroups();
		// schedule the scans task
		application.getManager(TaskSchedulerManager.class).addTask(
				RunScansTask.getScheduledTask());
	}

	protected boolean isFilterMenuVisible() {
		return filterMenuWrapper.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void handleIntent(Intent intent) {
		super.handleIntent(intent);
		if (needToLoginToService(intent))
			return;
	}

	/**
	 * Returns false when the intent carries no service key. Otherwise it looks up the service,
	 * reports a view and a TOUR event, and starts a scan. For example, key "x" with 3 user
	 * services sends the event label "x/3".
	 */
	protected boolean needToLoginToService(Intent intent) {

		String serviceKey = intent.getStringExtra(LOGIN_NEEDED_TO_SERVICE);

		if (serviceKey == null)
			return false;

		// get the service
		SocialService service = servicesManager.getService(serviceKey);

		sendView("/RedirectToLogin/" + service.getKey());
		sendEvent(
				"TOUR",
				"mscan",
				service.getKey() + "/"
						+ servicesManager.getUserServices().length, 1L);
		startScan(service);
		return true;
	}

	/**
	 * Test-and-set: the first call returns true and raises the flag, and later calls return false
	 * until onResume clears it.
	 */
	protected boolean canExecuteAction() {
		boolean canExecute = !processingAction;
		if (canExecute)
			processingAction = true;
		return canExecute;
	}

	private void addGroups() {
		// One listener is shared by every tile. inView remembers the tile under an active press,
		// and while it is set, events from other tiles are rejected with false.
		OnTouchListener touchListener = new OnTouchListener() {

			View inView = null;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// if we are in other view
				if (inView != null && inView != v)
					return false;

				int action = event.getActionMasked();

				// Logging only; it has no effect on the touch outcome.
				if (inView != null)
					logInfo("inView: (" + inView.getWidth() + ", "
							+ inView.getHeight() + ")");

				logInfo("event: " + event);

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// set the current view
					inView = v;
					// The tag is the renderer that addGroup stored on the tile, so a down event
					// lights that tile's white layer.
					GroupRenderer renderer = (GroupRenderer) inView.getTag();
					renderer.onTouchDown();
					break;
				// On release inside the tile, the highlight is removed before navigating, and
				// inView is cleared so the next press starts fresh.
				case MotionEvent.ACTION_UP:
					if (inView != null) {
						cancelTouch();
						executeAction();
						inView = null;
					} else
						return false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (inView != null) {

						// The coordinates are relative to the touched view. Moving past any edge
						// drops the highlight and clears inView, so the later ACTION_UP returns
						// false and no navigation runs.
						float x = event.getX();
						float y = event.getY();

						if (x < 0 || x > inView.getWidth() || y < 0
								|| y > inView.getHeight()) {
							cancelTouch();
							inView = null;
							return false;
						}
					} else
						return false;
					break;
				// A cancel drops the highlight and clears inView. Outside events are consumed but
				// leave inView set. A new ACTION_DOWN on any tile simply replaces it.
				case MotionEvent.ACTION_CANCEL:
					if (inView != null) {
						cancelTouch();
						inView = null;
					}
					break;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				}

				// touch is handled
				return true;
			}

			private void executeAction() {

				// Passes through the shared gate. The OtherInfo tile opens the service picker, and
				// every other tile opens the apps manager for its group.
				if (canExecuteAction()) {
					GroupRenderer renderer = (GroupRenderer) inView.getTag();

					if (renderer.group == PermissionsGroups.OtherInfo) {
						sendView("/V3/Dashboard/GetProtectedCategory");
						MyPermissionsApplication.openV3_ServicePickerScreen();
					} else {
						MyPermissionsApplication
								.openV3_AppsManagerTabsScreen(renderer.group);
					}
				}
			}

			private void cancelTouch() {
				GroupRenderer renderer = (GroupRenderer) inView.getTag();
				renderer.onTouchUp();
			}

		};

		// The tiles sit in three rows of two, and index i maps to row i/2 and slot i%2. For
		// example, the fourth group (i=3) lands in Dual2, PermissionGroup2, so the layout fits at
		// most six groups in enum order.
		int[] rowsIds = { R.id.Dual1, R.id.Dual2, R.id.Dual3 };
		int[] groupsIds = { R.id.PermissionGroup1, R.id.PermissionGroup2 };

		int i = 0;
		for (PermissionsGroups group : PermissionsGroups.values()) {
			addGroup(touchListener, rowsIds[i / 2], groupsIds[i % 2], group);
			i++;
		}
	}

	private void addGroup(OnTouchListener touchListener, int parentId,
			int groupId, PermissionsGroups group) {
		// add listeners
		View rootView = fragmentContentView.findViewById(parentId);
		View convertView = rootView.findViewById(groupId);
		convertView.setOnTouchListener(touchListener);

		GroupRenderer renderer;

		// The OtherInfo tile shows unscanned service icons instead of a count; all other tiles get
		// a counting renderer.
		if (group == PermissionsGroups.OtherInfo)
			renderer = new OnlineScanRenderer(group, convertView);
		else
			renderer = new PermissionsGroupRenderer(group, convertView);

		convertView.setTag(renderer);
		renderers.put(group, renderer);
	}

	@Override
	public void onResume() {
		super.onResume();
		// All three steps depend on initApplication returning true. The listener added here is
		// removed in onPause.
		if (getMyActivity().initApplication()) {
			processingAction = false;
			application.getManager(TaskSchedulerManager.class).addListener(this);
			render();
		}
	}

	/**
	 * OtherInfo is skipped because OnlineScanRenderer never creates runningNumbers.
	 */
	private void stopCounting() {
		// stop runners if needed
		for (PermissionsGroups group : PermissionsGroups.values())
			if (group != PermissionsGroups.OtherInfo)
				renderers.get(group).runningNumbers.stop();
		totalAppsCounter.stop();

	}

	@Override
	public void onPause() {
		stopCounting();
		application.getManager(TaskSchedulerManager.class).removeListener(this);
		super.onPause();
	}

	@Override
	public void render() {
		// The filter menu is rebuilt at once, while the counts wait for the posted runnable, which
		// refreshes the cache before reading it.
		super.render();
		populateFilterMenu();
		getUI_Handler().post(new Runnable() {

			@Override
			public void run() {

				// make sure cache is up to date
				application.getManager(SocialAppsCache.class).refreshAppsCache();

				// render all groups
				for (PermissionsGroups group : PermissionsGroups.values()) {
					PermissionsGroupCollector item = appsCache
							.getGroupCollector(group);
					renderers.get(group).render(item);
				}

				// get the final total apps to report
				int appsPendingPermissions = appsCache.getPendingApps();
				// update the total apps counter
				totalAppsCounter.setTargetCount(appsPendingPermissions);
				totalAppsCounter.run();
			}
		});

	}

	protected void toggleFilterMenu() {
		if (isFilterMenuVisible())
			hideMenuWithAnimation();
		else
			showMenuWithAnimation();

	}

	/**
	 * The background wrapper fades in and becomes visible right away. The menu content is hidden
	 * first and only slides in on the next pass of the UI handler.
	 */
	protected void showMenuWithAnimation() {

		// we must first make it invisible, so the 1st render is not shown
		filterMenu.setVisibility(View.GONE);

		// render it
		getUI_Handler().post(new Runnable() {

			@Override
			public void run() {

				AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(
						application, R.animator.menu_slide_in);

				// The listener on the set's first animation clears the view's animation when it
				// ends.
				Animation animation = set.getAnimations().get(0);
				animation
						.setAnimationListener(new com.syvatro.core.interfaces.AnimationListenerImpl() {
							@Override
							public void onAnimationEnd(Animation animation) {
								filterMenu.clearAnimation();
							}
						});

				filterMenu.setAnimation(set);
				filterMenu.startAnimation(set);

				filterMenu.setVisibility(View.VISIBLE);

			}
		});
		AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(
				application, R.animator.menu_background_fade_in);

		Animation animation = set.getAnimations().get(0);
		animation
				.setAnimationListener(new com.syvatro.core.interfaces.AnimationListenerImpl() {
					@Override
					public void onAnimationEnd(Animation animation) {
						filterMenuWrapper.clearAnimation();
					}
				});

		filterMenuWrapper.setAnimation(set);
		filterMenuWrapper.startAnimation(set);
		filterMenuWrapper.setVisibility(View.VISIBLE);

	}

	/**
	 * Both views turn GONE only inside the end callbacks, so isFilterMenuVisible keeps returning
	 * true until the fade-out finishes.
	 */
	protected void hideMenuWithAnimation() {
		AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(
				application, R.animator.menu_slide_out);

		Animation animation = set.getAnimations().get(0);
		animation
				.setAnimationListener(new com.syvatro.core.interfaces.AnimationListenerImpl() {

					@Override
					public void onAnimationEnd(Animation animation) {
						filterMenu.clearAnimation();
						filterMenu.setVisibility(View.GONE);
					}
				});

		filterMenu.setAnimation(set);
		filterMenu.startAnimation(set);

		set = (AnimationSet) AnimationUtils.loadAnimation(
				application, R.animator.menu_background_fade_out);

		animation = set.getAnimations().get(0);
		animation
				.setAnimationListener(new com.syvatro.core.interfaces.AnimationListenerImpl() {

					@Override
					public void onAnimationEnd(Animation animation) {
						filterMenuWrapper.clearAnimation();
						filterMenuWrapper.setVisibility(View.GONE);
					}
				});

		filterMenuWrapper.setAnimation(set);
		filterMenuWrapper.startAnimation(set);

	}

	/**
	 * Rebuilt on every render. It adds an "all" node with a null tag only when there is more than
	 * one service, then one node per service, each followed by a separator, then the add-a-service
	 * node. For example, 2 services give 7 children and 1 service gives 3.
	 */
	private void populateFilterMenu() {
		filterMenu.removeAllViews();
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The node's tag, which is null for the "all" node, goes straight to the cache
				// refresh, the title icon and the reported view path ("All" when null).
				SocialService serviceFilter = (SocialService) v.getTag();
				appsCache.refreshAppsCache(serviceFilter);
				getFragmentByType(DashboardTitleBarFragment.class)
						.setFilterServiceIcon(serviceFilter);
				sendView("/V3/FilterMenu/"
						+ (serviceFilter == null ? "All" : serviceFilter
								.getKey()));
				toggleFilterMenu();
				render();
			}
		};
		SocialService[] services = servicesManager.getUserServices();

		LinearLayout.LayoutParams params;
		// Separators span the full width at 1 pixel high.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		
		// only add the all apps option if there is more than 1 service
		if (services.length > 1) {
			filterMenu.addView(getFilterNode(null, onClickListener));
			filterMenu.addView(getSeparator(), params);
		}
			

		for (int i = 0; i < services.length; i++) {
			filterMenu.addView(getFilterNode(services[i], onClickListener));
			filterMenu.addView(getSeparator(), params);
		}

		// Built as a null-service node, so it first gets the no-filter icon, which the next
		// statement replaces with the add icon.
		View addAService = getFilterNode(null, new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendView("/V3/FilterMenu/Add");
				appsCache.refreshAppsCache(null);
				getFragmentByType(DashboardTitleBarFragment.class)
						.setFilterServiceIcon(null);
				MyPermissionsApplication.openV3_ServicePickerScreen();
				toggleFilterMenu();
			}
		});

		((ImageView) addAService.findViewById(R.id.ServiceIcon))
				.setImageResource(R.drawable.icon_bar__add_a_service);

		filterMenu.addView(addAService);
		// After the rebuild, the title icon reflects whatever filter the cache currently holds.
		getFragmentByType(DashboardTitleBarFragment.class).setFilterServiceIcon(
				appsCache.getFilterService());
	}

	@Override
	public boolean onBackPressed() {
		// Back closes an open filter menu first and consumes the press; otherwise the default
		// handling applies.
		if (isFilterMenuVisible()) {
			toggleFilterMenu();
			return true;
		} else
			return super.onBackPressed();
	}

	private View getSeparator() {
		View view = new View(activity);
		view.setBackgroundColor(Color.parseColor("#6B6B6B"));
		return view;
	}

	/**
	 * Inflated without a parent. A null service gets the no-filter icon, and the service is kept
	 * as the tag that the click listener reads back.
	 */
	private View getFilterNode(SocialService service,
			OnClickListener onClickListener) {

		View view = this.getLayoutInflater().inflate(
				R.layout.list_node__service_filter, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.ServiceIcon);

		if (service == null)
			imageView.setImageResource(R.drawable.icon_bar__no_filter);
		else
			imageView.setImageBitmap(service.getAddServiceSelectedIcon());

		view.setOnClickListener(onClickListener);
		view.setTag(service);
		return view;
	}

	// a canceled task is handled like an ended one
	@Override
	public void onTaskCanceled(BaseTask baseTask) {
		onTaskEnded(baseTask);
	}

	@Override
	public void onTaskEnded(BaseTask task) {
		// render updates views, so it is posted to the UI handler rather than called directly from
		// the task callback.
		getUI_Handler().post(new Runnable() {

			@Override
			public void run() {
				render();
			}
		});
	}

	/**
	 * Base for tile renderers. It holds the group and the ActionWhiteLayer view, which becomes
	 * visible on touch down and invisible on touch up.
	 */
	private abstract class GroupRenderer {

		protected SocialAppsCache.PermissionsGroups group;
		private View convertView;
		private View clickAction;
		/**
		 * Assigned only by PermissionsGroupRenderer; it stays null for OnlineScanRenderer.
		 */
		protected RandomRunningNumbers runningNumbers;

		public GroupRenderer(PermissionsGroups group, View convertView) {
			this.convertView = convertView;
			this.group = group;
			this.clickAction = convertView
					.findViewById(R.id.ActionWhiteLayer);
		}

		abstract public void render(PermissionsGroupCollector item);

		public void onTouchDown() {
			clickAction.setVisibility(View.VISIBLE);
		}

		public void onTouchUp() {
			clickAction.setVisibility(View.INVISIBLE);
		}

	}

	private class PermissionsGroupRenderer extends GroupRenderer {

		protected TextView label1;
		protected TextView label2;
		protected ImageView icon;
		protected TextView appsCount;

		private View parentView;
		private PermissionsGroupCollector item;

		public PermissionsGroupRenderer(PermissionsGroups group, View convertView) {
			super(group, convertView);

			parentView = convertView.findViewById(R.id.Parent);
			icon = (ImageView) convertView.findViewById(R.id.GroupIcon);
			appsCount = (TextView) convertView.findViewById(R.id.AppCount);
			label1 = (TextView) convertView.findViewById(R.id.Label1);
			label2 = (TextView) convertView.findViewById(R.id.Label2);
			// Uses the singular label1 at 1, and colours the tile light green at 0 and light red
			// for any other count.
			runningNumbers = new RandomRunningNumbers(appsCount, getUI_Handler()) {

				@Override
				protected void render(int resolved) {
					super.render(resolved);
					if (resolved == 1)
						label1.setText(item.group.label1_single);
					else
						label1.setText(item.group.label1);

					parentView.setBackgroundColor(resources
							.getColor(resolved == 0 ? R.color.V3_LightGreen
									: R.color.V3_LightRed));

				}

				@Override
				protected void onCompleted() {
				}

			};
		}

		@Override
		public void render(PermissionsGroupCollector item) {
			// item is stored before the counter runs because the counter's render reads
			// item.group.
			this.item = item;

			icon.setImageBitmap(item.getDashboardIcon());
			label2.setText(item.group.label2);
			int appsCount = item.getPendingAppsCount();
			runningNumbers.setTargetCount(appsCount);
			runningNumbers.run();

		}

	}

	private class OnlineScanRenderer extends GroupRenderer {

		private ImageView[] icons;
		private int[] iconsIds = { R.id.Icon1, R.id.Icon2, R.id.Icon3 };

		public OnlineScanRenderer(PermissionsGroups group, View convertView) {
			super(group, convertView);
			// add the 3 icons
			icons = new ImageView[iconsIds.length];
			for (int i = 0; i < iconsIds.length; i++) {
				icons[i] = (ImageView) convertView.findViewById(iconsIds[i]);
			}
		}

		@Override
		public void render(PermissionsGroupCollector item) {

			// Fills the three icons with watermark images of the first unscanned services, in
			// order. For example, with scanned flags [yes, no, no, yes, yes], icon1 takes service
			// 1 and icon2 takes service 2. icon3 then skips services 3 and 4 and stays empty but
			// not GONE, because the GONE check ran before the search.
			SocialService[] services = servicesManager
					.getAllSocialServices();
			// we will use only 3 icons
			for (int i = 0, j = 0; i < icons.length; i++) {
				icons[i].setImageBitmap(null);

				if (j >= services.length) {
					// remove the image
					icons[i].setVisibility(View.GONE);
				}

				// search for an unscanned service
				while (j < services.length) {
					// if this service was scanned, then continue
					if (services[j].hasScanned()) {
						j++;
					} else {
						// render an icon for this unscanned service
						icons[i].setImageBitmap(services[j++]
								.getWaterMarkImage());
						break;
					}

				}
			}
		}
	}

}
