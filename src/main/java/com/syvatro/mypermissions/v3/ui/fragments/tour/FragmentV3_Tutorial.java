/*
 * Hosts the tutorial. It is a ViewPager over five layout-backed pages, with a sibling
 * progress-dots fragment and a skip button. The constructor builds the page list. onPostCreated
 * waits until the activity is attached, then createTabs wires the adapter and selects page 0. Each
 * selection unfocuses the previous page and its indicators before focusing the new one. Scrolling
 * toward the last page fades the progress dots and skip button out. startAndroidScan, called by
 * the skip button and the pages' scan button, opens the scanning screen and marks the android
 * service as logged in. render sends the user to the splash screen when the services have not
 * loaded data.
 */
package com.syvatro.mypermissions.v3.ui.fragments.tour;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public final class FragmentV3_Tutorial extends MyPermissionsFragment implements
		ViewPager.OnPageChangeListener {

	private TutorialFragmentsAdapter adapter;

	private ViewPager viewPager;

	public TutorialPage[] tutorialPages;

	/**
	 * -1 means no page selected yet, so selectPage skips unfocusing a previous page.
	 */
	int currentPageIndex = -1;

	public FragmentV3_Tutorial() {
        super(R.layout.v3_fragment_layout__tutorial);

		buildTutorialPagesContent();
	}

	private void buildTutorialPagesContent() {
		final ArrayList<TutorialPage> tutorialPages = new ArrayList<TutorialPage>();

        tutorialPages.add(new TutorialPage(
                R.layout.v3_fragment_layout__tutorial_page1));
        tutorialPages.add(new TutorialPage(
                R.layout.v3_fragment_layout__tutorial_page2));
        tutorialPages.add(new TutorialPage(
                R.layout.v3_fragment_layout__tutorial_page3));
        tutorialPages.add(new TutorialPage(
                R.layout.v3_fragment_layout__tutorial_page4));
        tutorialPages.add(new TutorialPage(
                R.layout.v3_fragment_layout__tutorial_page5));

		this.tutorialPages = tutorialPages
				.toArray(new TutorialPage[tutorialPages.size()]);
	}

	@Override
	protected void onPostCreated(final View view) {
		getUI_Handler().post(new Runnable() {
			@Override
			public void run() {
				// Retries every 50 ms until the fragment is attached, since the fragment manager
				// and siblings are needed.
				if (getActivity() == null) {
					getUI_Handler().postDelayed(this, 50);
					return;
				}
				viewPager = (ViewPager) view.findViewById(R.id.ViewPager);

				createTabs();
			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	protected void createTabs() {
		adapter = new TutorialFragmentsAdapter(getFragmentManager());

		// Sizes the progress dots to the page count; the progress fragment ignores this if its
		// dots are already built.
		getFragmentByType(FragmentV3_TutorialProgress.class).setTabsCount(
				tutorialPages.length);

		// ViewPager treats limits below 1 as 1, so neighbouring pages are still kept.
		viewPager.setOffscreenPageLimit(0);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(adapter);

		// Called by hand so the first page and its indicators get their focused state.
		onPageSelected(0);
	}

	private class TutorialFragmentsAdapter extends FragmentStatePagerAdapter {
		/**
		 * Caches one page fragment per position so focus calls reach the same instance the pager
		 * shows.
		 */
		private HashMap<Integer, FragmentV3_TutorialPage> fragments = new HashMap<Integer, FragmentV3_TutorialPage>();

		public TutorialFragmentsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Returns the cached fragment for that position, or builds a new one if none is
			// cached, then disposes it; the entry stays in the map.
			final FragmentV3_TutorialPage fragment = getItem(position);

			fragment.dispose();
		}

		@Override
		public FragmentV3_TutorialPage getItem(int position) {
			FragmentV3_TutorialPage fragment = fragments.get(position);

			if (fragment == null) {
				final TutorialPage page = tutorialPages[position];
				fragment = Tools.createNewInstance(page.getFragmentType());
				fragment.setPage(page);
				fragments.put(position, fragment);
			}

			return fragment;
		}

		@Override
		public int getCount() {

			return tutorialPages.length;
		}

	}

	/**
	 * Links a page layout to the fragment class that displays it, which is FragmentV3_TutorialPage
	 * unless changed.
	 */
	final class TutorialPage {
		public int layoutId;
		private Class<? extends FragmentV3_TutorialPage> fragmentType = FragmentV3_TutorialPage.class;

		public TutorialPage(int layoutId) {
			this.layoutId = layoutId;
		}

		public Class<? extends FragmentV3_TutorialPage> getFragmentType() {
			return fragmentType;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		// With 5 pages, positions 0 to 2 keep alpha 1, and position 4 clamps (-0.6 - offset) * 5
		// to 0. On position 3, an offset of 0.2 gives 1 and 0.3 gives 0.5, and from 0.4 onward it
		// gives 0. So the overlays are gone before the last page settles.
		float alpha = 1;
		if (position < tutorialPages.length - 2)
			alpha = 1;
		else if (position == tutorialPages.length - 1)
			alpha = Math.max(0, Math.min(1,
					(-.6f - positionOffset) * 5));
		else if (position == tutorialPages.length - 2) {
			if (positionOffset != 0) {
				float alpha1 = Math.max(0,
						Math.min(1, (.4f - positionOffset) * 5));
				alpha = alpha1;
			} else
				alpha = 1;
		}

		getFragmentByType(FragmentV3_TutorialCloseButton.class).fade(alpha);
		getFragmentByType(FragmentV3_TutorialProgress.class).fade(alpha);
	}

	@Override
	public void onPageSelected(int position) {
		selectPage(position);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onResume() {
		super.onResume();

		render();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void renderSelectedTab() {
		getUI_Handler().post(new Runnable() {

			@Override
			public void run() {
				selectPage(currentPageIndex);
			}
		});

	}

	/**
	 * Needs the adapter from createTabs. The old page and both overlays are told first, then
	 * currentPageIndex moves to the new position.
	 */
	protected void selectPage(int position) {
		if (currentPageIndex != -1) {
			final FragmentV3_TutorialPage page = adapter
					.getItem(currentPageIndex);
			page.onPageFocused(false);

			getFragmentByType(FragmentV3_TutorialProgress.class)
					.onFocusChanged(currentPageIndex, false);
			getFragmentByType(FragmentV3_TutorialCloseButton.class)
					.onFocusChanged(currentPageIndex, false);
		}

		currentPageIndex = position;
		final FragmentV3_TutorialPage page = adapter.getItem(currentPageIndex);
		page.onPageFocused(true);
		getFragmentByType(FragmentV3_TutorialProgress.class).onFocusChanged(
				currentPageIndex, true);
		getFragmentByType(FragmentV3_TutorialCloseButton.class)
				.onFocusChanged(currentPageIndex, true);
	}

	@Override
	public void render() {
		// Without loaded service data the tutorial cannot continue, so it leaves for the splash
		// screen and closes.
		if (servicesManager.hasLoadedData() == false) {
			MyPermissionsApplication.openSplashScreen();
			finishActivity();
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	final void startAndroidScan() {
		MyPermissionsApplication.openV3_Tour_AndroidApps_Scanning_Screen();
		final SocialNetworksManager socialNetworksManager = this
				.application.getManager(SocialNetworksManager.class);
		
		// Marks the "android" service as logged in before the activity closes.
		SocialService androidService = socialNetworksManager.getService("android");
		socialNetworksManager.loggedIntoService(androidService);
		
		finishActivity();
	}

}
