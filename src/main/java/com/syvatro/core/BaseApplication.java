/*
 * Base Application that owns the UI-thread Handler and the activity stack, which runs queued
 * actions against the activity registered as current. Manager lookups and debug checks go through
 * blManager. checkVersion compares the installed version code with the one stored in preferences
 * to flag the first run after an update. It also supplies tag-based logging, toasts that move to
 * the main thread when needed, and helpers that queue activity starts on the stack.
 */
package com.syvatro.core;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.syvatro.core.ui.ActivityStack;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.PreferencesManager;

import java.util.Locale;

public abstract class BaseApplication extends Application implements BL_ManagerDelegator {

	/**
	 * Preference key for the last recorded version code; checkVersion reads it with -1 as the
	 * default when it is absent.
	 */
	private static final PreferencesManager.PreferenceType<Integer> AppVersion = new PreferencesManager.PreferenceType<Integer>("APPLICATION_VERSION_CODE");
	public static final String KEEP_ACTIVITY_ALIVE = "KEEP_ACTIVITY_ALIVE";
	public static final String DELEGATION_INTENT = "DELEGATION_INTENT";

	/**
	 * Uses the runtime subclass's simple name, so logs carry the concrete application class.
	 */
	protected final String TAG = getClass().getSimpleName();
	public static final boolean DebugLifeCycle = false;
	private ActivityStack activityStackHandler;
	private Handler uiHandler;
	protected BL_Manager blManager;
	private Class<? extends PreferencesManager> preferencesManagerType;
	private int versionCode;
	private int savedVersionCode;
	private String versionName;
	private boolean afterUpdateRun;
	private boolean automationRun;
	private Locale currentLocal;

	public BaseApplication(Class<? extends PreferencesManager> preferencesManagerType) {
		super();
		this.preferencesManagerType = preferencesManagerType;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so posting activity actions or toasting before this point finds
		// them null.
		// Made on the main thread, so posts through it run on the UI thread.
		uiHandler = new Handler();
		activityStackHandler = new ActivityStack(uiHandler);
	}

	protected void buildManagers() {
	}

	protected void checkVersion() {
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logError("MUST NEVER HAPPENED", e);
			return;
		}
		// The preferences manager of the type given to the constructor must already be registered
		// in blManager before this runs.
		final PreferencesManager preferencesManager = getManager(preferencesManagerType);
		savedVersionCode = preferencesManager.getValue(AppVersion, -1);
		versionName = packageInfo.versionName;
		versionCode = packageInfo.versionCode;
		setVersionCode(savedVersionCode);
	}

	public String getVersionName() {
		return versionName;
	}

	private void setVersionCode(int savedVersionCode) {
		// -1 means no stored version, as on a first install, so only a stored lower code counts as
		// an update; saved 5 and installed 7 sets the flag, while saved -1 leaves it false.
		if (versionCode > savedVersionCode && savedVersionCode != -1) {
			afterUpdateRun = true;
		}
	}

	public final void setAutomated() {
		automationRun = true;
	}

	public final boolean isAutomated() {
		return automationRun;
	}

	public boolean isAfterUpdateRun() {
		return afterUpdateRun;
	}

	public int getSavedVersionCode() {
		return savedVersionCode;
	}

	public final int getVersionCode() {
		return versionCode;
	}

	public final Handler getUiHandler() {
		return uiHandler;
	}

	public final BL_Manager getBL_Manager() {
		return blManager;
	}

	public final boolean hasLocaleChanged() {
		Configuration config = getResources().getConfiguration();
		Locale currentLocal = config.locale;
		// The first call only records the locale and reports no change; the comparison is by
		// reference, not equals.
		if (this.currentLocal == null || this.currentLocal == currentLocal) {
			// TODO make sure we don't need to update here. 
			this.currentLocal = currentLocal;
			return false;
		}
		this.currentLocal = currentLocal;
		return true;
	}

	@Override
	public <Type extends BaseManager> Type getManager(final Class<Type> managerType) {
		return blManager.getManager(managerType);
	}

	public final void logVerbose(String verbose) {
		Log.v(TAG, verbose);
	}

	public final void logDebug(String debug) {
		Log.d(TAG, debug);
	}

	public final void logInfo(String info) {
		Log.i(TAG, info);
	}

	public final void logWarning(String warning) {
		Log.w(TAG, warning);
	}

	public final void logWarning(String warning, final Throwable e) {
		Log.w(TAG, warning, e);
	}

	public final void logError(String error) {
		Log.e(TAG, error);
	}

	public final void logError(Throwable e) {
		Log.e(TAG, e);
	}

	public final void logError(String error, final Throwable e) {
		Log.e(TAG, error, e);
	}

	public final void logVerbose(String verbose, final Object... params) {
		Log.v(TAG, String.format(verbose, params));
	}

	public final void logDebug(String debug, final Object... params) {
		Log.d(TAG, String.format(debug, params));
	}

	public final void logInfo(String info, final Object... params) {
		Log.i(TAG, String.format(info, params));
	}

	public final void logWarning(String warning, final Object... params) {
		Log.w(TAG, String.format(warning, params));
	}

	public final void logError(String error, final Object... params) {
		Log.e(TAG, String.format(error, params));
	}

	public final void toast(final int length, final int stringId, final Object... args) {
		final String toToast = getString(stringId, args);
		// Removes only the opening and closing b, i and u tags from the formatted resource string;
		// any other markup stays in the text.
		toast(toToast.replaceAll("<b>|<i>|<u>|</i>|</b>|</u>", ""), length);
	}

	public final void toast(final String toToast, final int length) {
		// Toasts are shown on the main thread; from another thread the call is posted through
		// uiHandler, which onCreate built on the main thread.
		if (Thread.currentThread() == getMainLooper().getThread()) {
			showToast(toToast, length);
		} else {
			getUiHandler().post(new Runnable() {
				@Override
				public void run() {
					showToast(toToast, length);
				}
			});
		}
	}

	protected void showToast(final String toToast, final int length) {
		final Toast toast = Toast.makeText(this, toToast, length);
		toast.show();
	}

	public void toastDebug(String toastMessage) {
		// Gated on the simulation flag, not on the certificate's debug flag.
		if (blManager.isDebugSimulation()) {
			toast("DEBUG: " + toastMessage, Toast.LENGTH_LONG);
		}
	}

	protected void openActivityInStack(final Intent intent) {
		// The start is deferred to the activity the stack hands the action, so it launches from an
		// activity rather than from the application context.
		postActivityAction(new ActivityStackAction() {
			@Override
			public void execute(final BaseActivity activity) {
				activity.startActivity(intent);
			}
		});
	}

	public void clearCache() {
		// Only resets the after-update flag, so isAfterUpdateRun reports false afterwards.
		afterUpdateRun = false;
	}

	public final void postActivityAction(final ActivityStackAction action) {
		// Only queues the action; ActivityStack decides when it runs and on which activity.
		activityStackHandler.addItem(action);
	}

	public void setActivityInForeground(final BaseActivity myPermissionBaseActivity) {
		// Makes the given activity the target for queued actions from now on.
		activityStackHandler.setScreen(myPermissionBaseActivity);
	}

	protected void openActivityInStackForResult(final Intent intent, final int requestCode) {
		postActivityAction(new ActivityStackAction() {
			@Override
			public void execute(final BaseActivity activity) {
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}
}
