/*
 * Hosts a tab strip and a ViewPager holding four app-list pages (summary, recently added, unused,
 * trusted), narrowed to one permissions group when the launching intent names one. onPostCreated
 * picks the groups and defers createTabs until the fragment has an activity; createTabs builds the
 * pages, their header tabs and the adapter, then moves to the start page taken from the intent.
 * selectPage keeps currentPageIndex and tells the old and new pages about the focus change;
 * swipes, tab clicks, new intents and scheduler events all lead into it. While resumed, the
 * fragment listens for scheduler tasks and re-renders every created page when one ends or is
 * canceled.
 */
package com.syvatro.mypermissions.v3.ui.fragments.appsManager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager;
import com.syvatro.mypermissions.ui.fragments.titles.TitleBackFragment;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.uiCore.view.CountCircleView;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_ViewPager;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes.FragmentV3_RecentlyAdded;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes.FragmentV3_SummaryTab;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes.FragmentV3_TrustedApps;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.tabTypes.FragmentV3_UnusedApps;
import com.syvatro.mypermissions.v3.ui.fragments.protectionBars.FragmentV3_ProtectionBar;

import java.util.ArrayList;

public final class FragmentV3_AppsTabManager extends MyPermissionsFragment implements ViewPager.OnPageChangeListener, TaskSchedulerManager.ITaskEventListener    {

	public static final String ExtraKey_Service = "ServiceKey";
	public static final String ExtraKey_PermissionsGroup = "GroupName";
	public static final String ExtraKey_AppAlertId = "AppAlertId";

	/**
	 * Read by moveToRequestedTab as a page index into fragments; a missing extra means page 0.
	 */
	public static final String ExtraKey_StartPage = "StartPage";

	/**
	 * One element when the intent names a group, otherwise every PermissionsGroups value.
	 */
	private SocialAppsCache.PermissionsGroups[] showingGroups;
	private ServicePrivacyFragmentsAdapter adapter;
	/**
	 * Null until createTabs runs, which is why render and onTaskEnded check it first.
	 */
	public FragmentV3_ViewPager[] fragments;
	private LinearLayout tabsLayout;
	private ViewPager viewPager;
	/**
	 * -1 means no page has been focused yet; selectPage then skips the unfocus call on a previous
	 * page.
	 */
	int currentPageIndex = -1;

	public FragmentV3_AppsTabManager()	{
		super(R.layout.v3_fragment_layout__apps_manager);

	}

	@Override
	protected void onPostCreated(final View fragmentContentView) {
		String groupName = activity.getIntent().getStringExtra(ExtraKey_PermissionsGroup);
		if (groupName != null && groupName.length() != 0) {
			// valueOf throws IllegalArgumentException if the extra does not match a constant name
			// exactly.
			showingGroups = new SocialAppsCache.PermissionsGroups[]{SocialAppsCache.PermissionsGroups.valueOf(groupName)};
		} else {
			showingGroups = SocialAppsCache.PermissionsGroups.values();
		}
		tabsLayout = (LinearLayout) fragmentContentView.findViewById(R.id.TabsHeaderLayout);
		getFragmentByType(TitleBackFragment.class).setHelpAction(new Runnable() {
			@Override
			public void run() {
				// Shows the help overlay of whichever page selectPage last focused.
				fragments[currentPageIndex].showHelpOverlay();
			}
		});

		// createTabs needs the activity for inflating and for colors, so this retries every 50 ms
		// until getActivity() is non-null.
		getUI_Handler().post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					getUI_Handler().postDelayed(this, 50);
					return;
				}
				createTabs(FragmentV3_AppsTabManager.this.fragmentContentView);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	protected void createTabs(final View fragmentContentView) {
		adapter = new ServicePrivacyFragmentsAdapter(getFragmentManager());

		final String groupLabelExtension;
		// With a single group, its label is appended with a leading space to every empty-list
		// message; with all groups nothing is appended.
		if (showingGroups.length == 1) {
			groupLabelExtension = " " + application.getString(showingGroups[0].viewPagerPermissionsLabel);
		} else {
			groupLabelExtension = "";
		}

		ArrayList<FragmentV3_ViewPager> createdFragments = new ArrayList<>();

		// The order of the adds fixes the page indices: 0 summary, 1 recently added, 2 unused, 3
		// trusted, matching the StartPage extra.
		FragmentV3_AppsList pendingAppsFragment = new FragmentV3_SummaryTab();
		pendingAppsFragment.setEmptyListMessage(application.getString(R.string.ViewPager_EmptyList, application.getString(R.string.ViewPager_EmptyList_Category_Pending), groupLabelExtension));
		createdFragments.add(pendingAppsFragment);

        FragmentV3_AppsList recentlyAddedFragment = new FragmentV3_RecentlyAdded();
        recentlyAddedFragment.setEmptyListMessage(application.getString(R.string.ViewPager_EmptyList, application.getString(R.string.ViewPager_EmptyList_Category_Recently), groupLabelExtension));
        createdFragments.add(recentlyAddedFragment);

		FragmentV3_AppsList unusedFragment = new FragmentV3_UnusedApps();
		unusedFragment.setEmptyListMessage(application.getString(R.string.ViewPager_EmptyList, application.getString(R.string.ViewPager_EmptyList_Category_Unused), groupLabelExtension));
		createdFragments.add(unusedFragment);

		FragmentV3_AppsList trustedFragment = new FragmentV3_TrustedApps();
		trustedFragment.setEmptyListMessage(application.getString(R.string.ViewPager_EmptyList, application.getString(R.string.ViewPager_EmptyList_Category_Trusted), groupLabelExtension));
		createdFragments.add(trustedFragment);

		fragments = createdFragments.toArray(new FragmentV3_ViewPager[createdFragments.size()]);
		viewPager = (ViewPager) fragmentContentView.findViewById(R.id.ViewPager);

		// Each page gets onCreate with the activity, in reverse index order, before its header is
		// bound and before the adapter is attached.
		for (int i=fragments.length - 1; i >= 0; i--) {
			fragments[i].onCreate(getActivity());
		}

		for (int i=0; i<fragments.length; i++) {
			final int index = i;
			// Inflated without a parent; the layout params come with addView below.
			View headerTab = getLayoutInflater().inflate(R.layout.v3_view_pager_tab_header, null);
			headerTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(index, true);
				}
			});
			TabHeaderController controller = new TabHeaderController(headerTab, fragments[index]);
			// Width 0, MATCH_PARENT height and weight 1, so the tabs share the strip width
			// equally.
			LinearLayout.LayoutParams tabLayoutParms = new LinearLayout.LayoutParams(0, -1, 1);
			tabsLayout.addView(headerTab, tabLayoutParms);
			controller.setDetails(index, fragments[index].getTabHeaderLabelId());
			fragments[index].setTabController(controller);
			// Separators go only between tabs: four tabs give three separators.
			if (index != fragments.length - 1) {
				//create separator
				View separator = new View(activity);
				separator.setBackgroundColor(getActivity().getResources().getColor(R.color.V3_DarkGreen));
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(1, -1);
				// Converts 8 sp to pixels and truncates; at a scaled density of 2.0 this gives 16
				// px top and bottom.
				int separatorVerticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, application.getResources().getDisplayMetrics());
				layoutParams.setMargins(0, separatorVerticalMargin, 0, separatorVerticalMargin);
				tabsLayout.addView(separator, layoutParams);
			}
		}

		// With four pages a limit of 4 keeps every page alive, so the adapter never has to destroy
		// and rebuild one.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(adapter);
		moveToRequestedTab(getActivity().getIntent());
	}

	protected void moveToRequestedTab(final Intent intent) {
		// Posted so the jump happens after the adapter has been set in the current UI pass.
		getUI_Handler().post(new Runnable() {
			@Override
			public void run() {
				int currentItem = intent.getIntExtra(ExtraKey_StartPage, 0);

				viewPager.setCurrentItem(currentItem);
				// Called directly because ViewPager does not dispatch onPageSelected when it is
				// already on the requested page, e.g. start page 0.
				selectPage(currentItem);
			}
		});
	}


	/** ViewPager Tab Scroll - Start */

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		selectPage(index);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	/** ViewPager Tab Scroll - End */

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so task events only re-render the pages while
		// this fragment is resumed.
		application.getManager(TaskSchedulerManager.class).addListener(this);

		getFragmentByType(TitleBackFragment.class).setupHeaderForGroup(showingGroups);
		getFragmentByType(FragmentV3_ProtectionBar.class).render();

		render();
	}

	@Override
	protected void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// Before creation, createTabs reads the start page from the activity intent itself.
		if (isCreated()) {
			this.moveToRequestedTab(intent);
		}
	}

	@Override
	public void onPause() {
		application.getManager(TaskSchedulerManager.class).removeListener(this);
		super.onPause();
	}

	/** ITaskEventListener - Start */
	@Override
	public void onTaskCanceled(TaskSchedulerManager.BaseTask task) {
		onTaskEnded(task);
	}

	@Override
	public void onTaskEnded(TaskSchedulerManager.BaseTask task) {
		// Events that arrive before the tabs exist are ignored; otherwise the work is posted to
		// the UI handler.
		if (fragments != null) {
			getUI_Handler().post(new Runnable() {
				@Override
				public void run() {
					render();
					// Passing the current index unfocuses and refocuses the same page, refreshing
					// its focused state after the render.
					selectPage(currentPageIndex);
				}
			});
		}
	}
	/** ITaskEventListener - End */


	protected void renderSelectedTab() {
		getUI_Handler().post(new Runnable()	{
			@Override
			public void run() {
				selectPage(currentPageIndex);
			}
		});
	}


	protected void selectPage(int pageIndex) {
		if (pageIndex == -1) {
			logWarning("PROBABLY A BUG: not rendering header correctly");
		} else {
			// Moving from page 0 to 2 calls onPageFocused(false) on page 0, then
			// onPageFocused(true) on page 2.
			if (currentPageIndex != -1) {
				fragments[currentPageIndex].onPageFocused(false);
			}
			currentPageIndex = pageIndex;
			FragmentV3_ViewPager f = fragments[currentPageIndex];
			f.onPageFocused(true);
		}
	}


	@Override
	public void render() {
		if (fragments != null) {
			// Without loaded service data the pages are not rendered; the apps manager screen is
			// reopened for "AllGroups" and this activity finishes.
			if (!servicesManager.hasLoadedData()) {
				Intent intent = MyPermissionsApplication.composeV3_AppsManagerScreenIntent("AllGroups");
				MyPermissionsApplication.navigateToScreen(intent);
				finishActivity();
			} else {
				for (int i=0; i<fragments.length; i++) {
					MyPermissionsFragment f = fragments[i];
					// Pages whose onCreate has not completed are skipped.
					if (f.isCreated()) {
						f.render();
					}
				}
			}
		}
	}


	/**
	 * Serves the pre-built page instances from fragments rather than creating new ones per
	 * position.
	 */
	private class ServicePrivacyFragmentsAdapter extends FragmentStatePagerAdapter {

		public ServicePrivacyFragmentsAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Binds one header view to its page: the label, a count badge and a selection bar. A focus
	 * change from onTabFocus only shows on the next render.
	 */
	public static class TabHeaderController {

		private FontableTextView label;
		private CountCircleView count;
		private View selector;
		private int index;
		private FragmentV3_ViewPager fragment;
		private boolean focused;

		public TabHeaderController(View v, FragmentV3_ViewPager _fragment) {
			fragment = _fragment;
			count = (CountCircleView) v.findViewById(R.id.Count);
			label = (FontableTextView) v.findViewById(R.id.Label);
			selector = v.findViewById(R.id.Selector);
			// Stores the controller on the header view so it can be fetched from the view later.
			v.setTag(this);
		}

		private void setDetails(int index, int labelId) {
			this.index = index;
			label.setText(labelId);

		}

		public void render() {
			selector.setVisibility(focused ? View.VISIBLE : View.GONE);
			int count_integer = fragment.getTabHeaderCount();
			// INVISIBLE keeps the badge's space; with count 3 an unfocused tab shows "3", while a
			// focused tab shows the selector and hides the badge.
			count.setVisibility(count_integer == 0 || focused ? View.INVISIBLE : View.VISIBLE);
			count.setCount(count_integer);
		}

		public void onTabFocus(boolean focused_)  {
			this.focused = focused_;
		}
	}

}
