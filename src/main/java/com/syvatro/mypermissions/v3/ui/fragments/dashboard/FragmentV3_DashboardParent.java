/*
 * Runs the dashboard screen with a side drawer and a banner shown on exit. The title bar's menu
 * touch, the menu key and the back key all open or close the drawer through toggleDrawer. A back
 * press with the drawer closed may show a banner first: a banner is fetched from the server, its
 * image is cached through CacheManager, and a banner screen is opened for a result. A result of
 * RESULT_OK leads to the service picker; any other result or any failure finishes the activity.
 * Each resume checks whether the rate-us notification time has come and schedules the next one.
 */
package com.syvatro.mypermissions.v3.ui.fragments.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.managers.CacheManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.serverApi.BannerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.ui.fragments.titles.DashboardTitleBarFragment;

public class FragmentV3_DashboardParent extends MyPermissionsFragment {

	/**
	 * Assigned in onViewCreated; toggleDrawer and onBackPressed dereference it, so neither may run
	 * before the view exists.
	 */
	private DrawerLayout drawer;
	/**
	 * toggleDrawer and onBackPressed re-read this from the drawer, but the title-bar touch
	 * listener reads it as stored, so its labels use the state recorded by the last toggle or back
	 * press.
	 */
	private boolean open;

	/**
	 * Flips the open flag after acting, so a caller reading it before the call sees the state the
	 * drawer had before the toggle. The flag is first read from the drawer, which a swipe may have
	 * opened or closed.
	 */
	protected void toggleDrawer() {
		open = drawer.isDrawerOpen(Gravity.START);
		if (open) {
			drawer.closeDrawers();
		} else {
			drawer.openDrawer(Gravity.START);
		}

		open = !open;
	}

	public FragmentV3_DashboardParent() {
		super(R.layout.fragment_layout__dashboard_new);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		drawer = (DrawerLayout) view.findViewById(R.id.DashboardMainDrawer);
		drawer.setDrawerShadow(R.drawable.settings_drawer_shadow,
				Gravity.LEFT);

		// The result is used without a null check, so the layout must contain a
		// DashboardTitleBarFragment when the view is created.
		DashboardTitleBarFragment fragment = getFragmentByType(DashboardTitleBarFragment.class);
		fragment.setMenuClickListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;

				// Only ACTION_DOWN is consumed and toggles the drawer; other actions return false,
				// so one tap (DOWN then UP) toggles once.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					consumed = true;
					// The label is picked before toggleDrawer flips the flag: open false gives
					// "DASHBOARD_SCREEN", open true gives "DASHBOARD_SETTINGS"; the log line below
					// uses the same choice.
					sendEvent("NAVIGATION", "MENU_BUTTON",
							!open ? "DASHBOARD_SCREEN"
									: "DASHBOARD_SETTINGS", 1);

					logInfo("Moving to Page: "
							+ (!open ? "DASHBOARD_SCREEN"
									: "DASHBOARD_SETTINGS"));

					toggleDrawer();
				}

				return consumed;
			}
		});
	}


    /**
     * Does nothing once the rate notification has been clicked. Otherwise, when the current time
     * has reached the scheduled time, it records the notification as shown and schedules the next
     * one with a delay of 7 days, i.e. 604,800,000 ms.
     */
    private void setRateUsNotification() {
        if (!preferencesManager.hasRateNotificationClicked()) {
            long lastRateUsNotificationShown = preferencesManager.getScheduledRateUsNotificationTime();

            if ((System.currentTimeMillis() >= lastRateUsNotificationShown)) {
                preferencesManager.rateUsNotificationShown();
                preferencesManager.scheduleLastRateUsNotification(7 * DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setRateUsNotification();
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Only the release of the menu key toggles the drawer and counts as handled; every other
		// key is passed to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			toggleDrawer();
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	/**
	 * Set when the banner fetch starts, so later back presses on this fragment instance skip the
	 * banner and fall through to returning false.
	 */
	private boolean shownBanner;

	@Override
	public boolean onBackPressed() {
		boolean processed = true;

		// Refreshed from the drawer because a swipe may have opened or closed it since the last
		// toggle.
		open = drawer.isDrawerOpen(Gravity.START);
		if (open) {
			toggleDrawer();
		} else if (!shownBanner && (servicesManager.getUserServices().length < 3)) {
			showBanner();
		} else {
			// Returning false leaves the back press to the caller.
			processed = false;
		}

		return processed;
	}

    /**
     * Passes showAdd false, so showBanner just finishes the activity; both methods lock on this
     * fragment.
     */
    private synchronized void exitWithoutBanner() {
        showBanner(false, null, null);
    }

    /**
     * With showAdd false the activity finishes; with showAdd true on a fragment that is not alive
     * nothing happens. Otherwise a result listener is registered before the banner screen is
     * opened, so the result can be matched when it arrives.
     */
    private synchronized void showBanner(boolean showAdd, String fileName, String id) {
		if (!showAdd) {
			finishActivity();
		} else if (showAdd && !isAlive()) {
			return;
		} else {
			// The listener compares against this field rather than a copy, so a later banner call
			// would replace the code it waits for.
			bannerRequestCode = BaseManager
					.getNextRandomPositiveShort();
            getMyActivity().addResultListener(
                    new PreferenceManager.OnActivityResultListener() {

                        @Override
                        public boolean onActivityResult(int requestCode,
                                                        int resultCode, Intent data) {
                            boolean consumed = true;

                            // Results with other request codes return false so other listeners can
                            // take them.
                            if (bannerRequestCode == requestCode) {
                                if (resultCode == Activity.RESULT_OK) {
                                    dismissDialog();
                                    MyPermissionsApplication
                                            .openV3_ServicePickerScreen();
                                } else {
                                    finishActivity();
                                }
                            } else {
                                consumed = false;
                            }

                            return consumed;
                        }
                    });

            MyPermissionsApplication.openV3_Banner(getActivity(),
                    bannerRequestCode, fileName, id);
		}
	}

	private int bannerRequestCode;

	/**
	 * Shows the loading gauge, then asks UserManager for a banner. Within this class the gauge is
	 * dismissed only on the RESULT_OK path; the other outcomes finish the activity.
	 */
	private void showBanner() {
		shownBanner = true;
		showGaugeDialog(getString(R.string.GuageDialogText__Loading));

		application.getManager(UserManager.class).getBanner(
                new BannerResponseListener() {

                    @Override
                    protected void processServerResponseOk(
                            BannerBean response) {
                        // The cache file name comes from the banner id, e.g. id "42" gives
                        // "banner-42", so a banner with the same id reuses its cached image.
                        final String bannerFileName = "banner-" + response.getId();
                        final CacheManager.CacheableURL bannerToCache = new CacheManager.CacheableURL(response.getUrl(),
                                bannerFileName, true);
						// A cached image opens the banner at once; otherwise a listener is
						// registered before the item is added and fetched, so the completion
						// cannot be reported before anything is listening.
						if (bannerToCache.isCached()) {
							showBanner(true, bannerFileName, response.getId());
						} else {
							final CacheManager cacheManager = application.getManager(CacheManager.class);
							cacheManager
									.addCacheListener(new CacheManager.CacheLoadingListener() {

										/* ***************************************************
										 * CacheLoadingListener implementation
										 * ************************************************* */

										@Override
										public void onItemCached(
												CacheManager.Cacheable item) {
											// The listener removes itself and acts only for this
											// banner. Other items reported to it are ignored.
											if (item == bannerToCache) {
												cacheManager
														.removeCacheListener(this);

												showBanner(true, bannerFileName, response.getId());
											}
										}

										@Override
										public void onErrorCachingItem(
												CacheManager.Cacheable item) {
											if (item == bannerToCache) {
												cacheManager
														.removeCacheListener(this);

												exitWithoutBanner();
											}
										}
									});

							cacheManager.addCacheItem(bannerToCache);
							cacheManager.fetchCacheItems();
						}
					}

					@Override
					public void onOperationFailed(
							HttpManager.HttpRequest request, Exception previousException) {
						// The superclass handling runs first, then the activity finishes without a
						// banner.
						super.onOperationFailed(request, previousException);

                        exitWithoutBanner();
					}
				});
	}
}
