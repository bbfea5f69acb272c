/*
 * Detail screen for one stored app, keyed by its database id in the fragment arguments. When the
 * view is created it loads the app, wires the action buttons and builds the bottom strip. When the
 * activity is created it places three child fragments (app info, alternative apps and permission
 * list) and reports the open to analytics. On each resume, and after each scan task ends, it
 * checks that the app still exists and dismisses the screen if it does not, unless a revoke is
 * underway. The uninstalling flag ties the revoke started in onUninstallClicked to the revoke
 * callbacks and to both existence checks.
 */
package com.syvatro.mypermissions.v4.ui.appDetails;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.eventCounter.EventCounterManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.partner.interfaces.Partner;
import com.syvatro.mypermissions.managers.partner.interfaces.PartnerStatusListener;
import com.syvatro.mypermissions.managers.revokeTextManager.RevokeTextManagerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.tasksManager.BaseScanTask;
import com.syvatro.mypermissions.v4.base.FragmentV4_SubscribeRequestBase;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_UserActionsExplained;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.PermissionsList.FragmentV4_PermissionsList;
import com.syvatro.mypermissions.v4.ui.alternativeApps.FragmentV4_AlternativeAppsBase;
import com.syvatro.mypermissions.v4.ui.alternativeApps.FragmentV4_AlternativeAppsVertical;
import com.syvatro.mypermissions.v4.ui.listApps.TrustDistrustActionDynamicStringResolver;

public class FragmentV4_AppDetails extends FragmentV4_SubscribeRequestBase implements View.OnClickListener, IntentKeys, TaskSchedulerManager.ITaskEventListener, ScriptManager.AppsRevokeListener, PartnerStatusListener {

	/**
	 * Read from the arguments in onViewCreated and reused later by the online existence check.
	 */
	long appDBId;
	public String state;

	/**
	 * Null when no stored app matched the id; onActivityCreated then goes back.
	 */
	private DB_App app;
	private FragmentV4_AppInfo appInfoFragment;
	private FragmentV4_AlternativeAppsBase alternativeAppsFragment;
	private FragmentV4_PermissionsList permissionsListFragment;
	/**
	 * True from the moment a revoke starts until onRevokeCompleted or the next onResume; while it
	 * is true, both existence checks report the app as present.
	 */
	private boolean uninstalling;

	/**
	 * The system recreates fragments through this no-argument form, so all inputs must travel in
	 * the arguments bundle rather than in fields.
	 */
	public FragmentV4_AppDetails() {
		super(R.layout.v4_fragment__app_details, AppTheme.Permissions, MenuType.Back, R.string.V4_ScreenTitle__AppDetails, "/v4/PM/AppDetails");
	}

	/**
	 * A null category is simply not written, which onActivityCreated reads back as the default -1,
	 * meaning no category. The category is stored by ordinal, so reordering
	 * PermissionsCategoryType changes which category an existing bundle maps to.
	 */
	public FragmentV4_AppDetails(long appDBId, PermissionsCategoryType permissionsCategoryType, boolean openNewPermissions) {
		this();
		Bundle arguments = new Bundle();
		arguments.putLong("Key_AppDBId", appDBId);
		if (permissionsCategoryType != null) {
			arguments.putInt("Key_PermissionsCategoryType", permissionsCategoryType.ordinal());
		}
		arguments.putBoolean("Key_OpenNewPermissions", openNewPermissions);
		setArguments(arguments);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View inflatedView) {
		super.onViewCreated(inflatedView);
		appDBId = getArguments().getLong("Key_AppDBId");

		app = getManager(V4_StorageManager.class).getAppBy(appDBId);
		// Without an app the buttons are left unwired; onActivityCreated sees the null and goes
		// back.
		if (app == null) {
			return;
		}
		inflatedView.findViewById(R.id.Button_Uninstall).setOnClickListener(this);
		inflatedView.findViewById(R.id.Button_Trust).setOnClickListener(this);
		inflatedView.findViewById(R.id.Button_Flag).setOnClickListener(this);
		inflatedView.findViewById(R.id.Button_Edit).setOnClickListener(this);
		inflatedView.findViewById(R.id.Button_Distrust).setOnClickListener(this);
		inflatedView.findViewById(R.id.Button_Help).setOnClickListener(this);
		// For an Android app whose permissions can be edited, the flag button is swapped for the
		// edit button; otherwise the layout's own visibility stands.
		if (ServiceType.Android == app.getAccount().getService() && (getManager(PermissionsManager.class).canEditPermissionsForPackage(app.getAppId()))) {
			inflatedView.findViewById(R.id.Button_Flag).setVisibility(View.GONE);
			inflatedView.findViewById(R.id.Button_Edit).setVisibility(View.VISIBLE);
		}

		buildBottomStrip(app.isTrusted());
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (app == null) {
			getActivity().onBackPressed();
			return;
		}

		getManager(EventCounterManager.class).appDetailsOpened();

		appInfoFragment = new FragmentV4_AppInfo(app.getDbId());
		alternativeAppsFragment = new FragmentV4_AlternativeAppsVertical("AppDetails", app.getDbId());

		// -1 marks a missing category. Both the category and the new-permissions flag are removed
		// after reading, so if this runs again for the same instance, the permission list opens
		// with no category and false.
		int ordinal = getArguments().getInt("Key_PermissionsCategoryType", -1);
		getArguments().remove("Key_PermissionsCategoryType");
		PermissionsCategoryType permissionsCategoryType = null;
		if (ordinal != -1) {
			permissionsCategoryType = PermissionsCategoryType.values()[ordinal];
		}

		boolean openNewPermissions = getArguments().getBoolean("Key_OpenNewPermissions");
		getArguments().remove("Key_OpenNewPermissions");

		permissionsListFragment = new FragmentV4_PermissionsList(app.getDbId(), permissionsCategoryType, openNewPermissions);

		getChildFragmentController().replaceFragment(appInfoFragment, R.id.v4_fragment_app_info, false, null);

		getChildFragmentController().replaceFragment(alternativeAppsFragment, R.id.fragment_similar_apps, false, null);

		getChildFragmentController().replaceFragment(permissionsListFragment, R.id.fragment_permissions_list, false, null);

		// With no alternatives, the similar-apps child is hidden and its container is taken out of
		// the layout.
		if (app.getAlternativeApps().length == 0) {
			getChildFragmentController().hideFragment(alternativeAppsFragment);
			rootView.findViewById(R.id.fragment_similar_apps).setVisibility(View.GONE);
		}
		sendView(String.format("/v4/PM/OpenAppDetails/%s/%s", app.getService().getKey(), app.getAppId()));
		getManager(AnalyticsManager.class).sendEvent("/v4/PM/OpenAppDetails", new AnalyticsManager.PropertyMap().put("service", app.getService().getKey()).put("appId", app.getAppId()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// A true result means the app is gone and dismissal has been posted, so the rest of resume
		// is skipped.
		if (checkIfAndroidAppExists()) {
			sendCrashlyticsLog("android app does not exist going back");
			return;
		}

		// Unlike the Android check, a true result here does not stop the rest of resume.
		if (checkIfOnlineAppExists()) {
			sendCrashlyticsLog("online service app does not exist, going back");
		}
		// Resuming clears the revoke flag, so the existence checks run again from here on.
		uninstalling = false;
		displayPaymentWarning(getManager(PartnerManager.class).isInGracePeriod());
	}

	@Override
	public void onPartnerStatusChanged(Partner.PartnerStatus status) {
		// Only a grace update refreshes the payment warning; other statuses are ignored.
		if (status == Partner.PartnerStatus.GraceUpdated) {
			displayPaymentWarning(getManager(PartnerManager.class).isInGracePeriod());
		}
	}

	// Returns true when the Android app is gone from the system and the screen is being dismissed.
	private boolean checkIfAndroidAppExists() {
		// During a revoke the app is expected to disappear, so it is reported as present and the
		// revoke callbacks handle dismissal.
		if (uninstalling) {
			return false;
		}
		if ((app != null) && (app.getService() == ServiceType.Android)) {
			if (!getManager(V4_AndroidAppsManager.class).doesAppExistsInSystem(app)) {
				sendCrashlyticsLog("App " + app.getService() + " : " + app.getName() + " was not found in the system... assuming it was uninstalled by the user.");
				toast(Toast.LENGTH_LONG, R.string.V4_UninstallDialog_Single_Title_Ended);
				// Removes the stale stored record, then posts the dismissal to the UI thread
				// rather than running it inside the current callback.
				getManager(V4_StorageManager.class).removeApps(app);
				postOnUI(new Runnable() {
					@Override
					public void run() {
						toastDebug("backPressed checkIfAndroidAppExists");
						getActivityFragmentController().dismissUpToFragmentByTag(getTag());
					}
				});
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	// Returns true when the online app is gone from the DB and the screen is being dismissed.
	private boolean checkIfOnlineAppExists() {
		if (uninstalling) {
			return false;
		}
		// Android apps are handled by the other check, so only apps of online services are looked
		// up again.
		if ((app != null) && (app.getService() == ServiceType.Android)) {
			return false;
		}

		// Re-reads the database by id instead of using the cached app, which may have been deleted
		// since it was loaded.
		DB_App updatedApp = getManager(V4_StorageManager.class).getAppBy(appDBId);
		if (updatedApp == null) {
			sendCrashlyticsLog("App was not found in our DB... assuming it was uninstalled.");
			// Dismissal is delayed 300 ms and guarded: if the activity is gone it is skipped, and
			// any exception from the controller is swallowed.
			postOnUI(new Runnable() {
				@Override
				public void run() {
					toastDebug("backPressed checkIfOnlineAppExists");
					if (getActivity() != null) {
						try {
							getActivityFragmentController().dismissUpToFragmentByTag(getTag());
						} catch (Exception e) {
							//ignore
						}
					}
				}
			}, 300);
			return true;
		}
		return false;
	}

	/**
	 * Shows Trust only for untrusted apps and always hides Distrust here; the uninstall label
	 * comes from the revoke text manager for this single app.
	 */
	public void buildBottomStrip(boolean isTrusted) {
		View inflatedView = getRootView();
		inflatedView.findViewById(R.id.Button_Trust).setVisibility(isTrusted ? View.GONE : View.VISIBLE);
		inflatedView.findViewById(R.id.Button_Distrust).setVisibility(View.GONE);
		((TextView) inflatedView.findViewById(R.id.Button_Uninstall)).setText(getManager(RevokeTextManagerImpl.class).getAppDetails_RevokeLabel(new DB_App[]{app}));

	}

	@Override
	public void onClick(View view) {
		// Help opens a dialog over the screen, passing the current uninstall wording and trust
		// state.
		if (view.getId() == R.id.Button_Help) {
			logInfo("Help Button Pressed");
			Bundle arguments = new Bundle();
			arguments.putString("Key_UserActionsExplained_Uninstall", getManager(RevokeTextManagerImpl.class).getRevokeDialog_StartState_ActionButton(new DB_App[]{app}));
			arguments.putBoolean("Key_UserActionsExplained_Trusted", this.app.isTrusted());
			getActivityFragmentController().replaceFragment(new BaseDialogFragment(DialogRendererV4_UserActionsExplained.class, arguments), R.id.DialogFrame, true, null);
		} else if (view.getId() == R.id.Button_Trust) {
			sendView("/v4/PM/Trust/%s", app.getRiskLevel().name());
			// The trust is stored first; finishTrustAction then reads the app's trust state,
			// redraws the strip and closes the screen.
			getManager(V4_StorageManager.class).trustApps(app);
			logInfo("Trusted App: " + app);
			finishTrustAction(app.isTrusted());
		} else if (view.getId() == R.id.Button_Uninstall) {
			// Android apps revoke directly; for other services the revoke is passed as a callback
			// to verifySubscribeAndRun.
			if (ServiceType.Android == app.getAccount().getService()) {
				onUninstallClicked();
			} else {
				verifySubscribeAndRun(new Runnable() {
					@Override
					public void run() {
						onUninstallClicked();
					}
				}, "AppDeatils");
			}
		} else if (view.getId() == R.id.Button_Distrust) {
			sendView("/v4/PM/Distrust/%s", app.getRiskLevel().name());
			getManager(V4_StorageManager.class).distrustApps(app);
			logInfo("Distrusted App: " + app);
			finishTrustAction(app.isTrusted());
		} else if (view.getId() == R.id.Button_Flag) {
			logInfo("Flag App: " + app);

			getActivityFragmentController().replaceFragment(new FragmentV4_ReportApp(app.getDbId()), R.id.RootFrame, true, null);
		} else if (view.getId() == R.id.Button_Edit) {
			logInfo("Edit App: " + app);

			// Opening the system permission settings for the package is also wrapped in
			// verifySubscribeAndRun.
			verifySubscribeAndRun(new Runnable() {

				@Override
				public void run() {
					sendView("/v4/PM/AppDetails/Edit");
					getManager(PermissionsManager.class).showPermissionSettingsActivity(getActivity(), app.getAppId());
				}
			}, "AppDeatilsEdit");
		}
	}

	private void onUninstallClicked() {
		DB_Account account = app.getAccount();
		// An expired login only shows a toast naming the service; nothing is revoked.
		if (!account.isLoggedIn()) {
			toast(Toast.LENGTH_LONG, R.string.V4_Toast__LoginSessionExpired, account.getService().getDisplayName());
		} else {
			// The revoke view is sent only when no revoke is already flagged, so repeat clicks are
			// not counted.
			if (!uninstalling) {
				sendView("/v4/PM/Revoke");

			}
			logInfo("Uninstalling App: " + app);
			// Set before revokeApps, so existence checks triggered during the revoke already see
			// it; the lock is on the class object.
			synchronized (FragmentV4_AppDetails.class) {
				uninstalling = true;
			}
			getManager(V4_RuntimeManager.class).revokeApps(app);
		}
	}

	/**
	 * Trust and distrust both end here: redraw the strip, show a toast built from the trust state
	 * and the number 1, then dismiss this screen.
	 */
	private void finishTrustAction(boolean isTrusted) {
		buildBottomStrip(isTrusted);
		baseActivity.toast(Toast.LENGTH_LONG, new TrustDistrustActionDynamicStringResolver(isTrusted, 1));
		getActivityFragmentController().dismissUpToFragmentByTag(this.getTag());
	}

	@Override
	public void onRevokeCompleted() {
		logVerbose("onRevokeCompleted");
		// Clears the flag so later scans and resumes check existence again.
		uninstalling = false;
	}

	@Override
	public void onAppRevokeCompleted(DB_App app) {
		// The app parameter shadows the field. Shows the per-app result text, then closes the
		// screen after 300 ms.
		baseActivity.toast(Toast.LENGTH_LONG, getManager(RevokeTextManagerImpl.class).getRevokeSingleApp_RevokeResult_ToastText(app, true));
		postOnUI(new Runnable() {
			@Override
			public void run() {
				getActivityFragmentController().dismissUpToFragmentByTag(getTag());
			}
		}, 300);
	}

	@Override
	public void onAppRevokeFailed(DB_App app, String errorMessage) {
	}

	@Override
	public void onTaskCanceled(TaskSchedulerManager.BaseTask task) {
	}

	@Override
	public void onTaskEnded(TaskSchedulerManager.BaseTask task) {
		// Only the end of a scan task triggers the existence checks.
		if (!(task instanceof BaseScanTask)) {
			return;
		}

		// Skips while this screen or the runtime manager has a revoke running, so an app vanishing
		// mid-revoke is not treated as an outside removal.
		if (uninstalling) {
			return;
		}

		if (getManager(V4_RuntimeManager.class).isRevokeInProgress()) {
			return;
		}

		// The Android check runs first; the online check returns false for Android apps anyway.
		if (checkIfAndroidAppExists()) {
			return;
		}

		if (checkIfOnlineAppExists()) {
			return;
		}
	}
}
