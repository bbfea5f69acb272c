/*
 * Base for feature managers held by BL_Manager, which injects itself and the application right
 * after creating each one. Manager lookups, analytics, toasts and strings go through those two
 * references, so they work only after addManager has run. Subclasses supply init and may override
 * the crash, upgrade and postInit hooks. Static helpers give a clock derived from elapsed time and
 * a shared random source.
 */
package com.syvatro.core;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.syvatro.core.old.InAppPurchasesNotSupportedDialog;
import com.syvatro.core.ui.ActivityStack;
import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.utils.AndroidLogger;

import java.util.Random;

public abstract class BaseManager extends AndroidLogger implements BL_ManagerDelegator {

	/**
	 * Captured once at class load as elapsedRealtime minus wall time; for example 10,000 minus
	 * 1,000,000 gives -990,000, so a later wall time of 1,005,000 yields 15,000 from
	 * elapsedTimeMillis, which drifts if the wall clock is changed.
	 */
	public static final long CurrentElapsedDelta = SystemClock.elapsedRealtime() - System.currentTimeMillis();

	public static final Random RandomUtils = new Random();

	public static final long elapsedTimeMillis() {
		return System.currentTimeMillis() + CurrentElapsedDelta;
	}

	public static final int getNextRandomPositiveShort() {
		// Returns 0 to 32766, since nextInt excludes its bound.
		return RandomUtils.nextInt(Short.MAX_VALUE);
	}

	protected BL_Manager managerDelegator;
	private ActivityStack activityStackHandler;
	protected BaseApplication application;

	/**
	 * Package-private, so only code in this package, such as BL_Manager.addManager, can inject the
	 * manager and application.
	 */
	final void setManager(final BL_Manager manager) {
		this.managerDelegator = manager;
	}

	final void setApplication(final BaseApplication application) {
		this.application = application;
	}

	@Override
	public final <Type extends BaseManager> Type getManager(final Class<Type> managerType) {
		return managerDelegator.getManager(managerType);
	}

	protected final boolean checkUsesPermission(String permission) {
		return application.getPackageManager().checkPermission(permission, application.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	protected void postInit() {
	}

	protected void onApplicationCrashed(final Throwable ex) {
	}

	protected final void toastDebug(String toToast) {
		application.toastDebug(toToast);
	}

	public final void toastShort(final int stringId, final Object... args) {
		application.toast(Toast.LENGTH_SHORT, stringId, args);
	}

	public final void toastLong(final int stringId, final Object... args) {
		application.toast(Toast.LENGTH_LONG, stringId, args);
	}

	public final void toastLong(final String toast) {
		application.toast(toast, Toast.LENGTH_LONG);
	}

	public final String getString(final int id) {
		return application.getString(id);
	}

	public final String getString(final int id, final Object... params) {
		return application.getString(id, params);
	}

	@Override
	public void sendEvent(String category, String action, String label, long value) {
		managerDelegator.sendEvent(category, action, label, value);
	}

	@Override
	public void sendException(String descroption, Throwable t, boolean crash) {
		managerDelegator.sendException(descroption, t, crash);
	}

	@Override
	public void sendView(String viewName) {
		managerDelegator.sendView(viewName);
	}

	protected final void showGenericActionDialog(final String fragmentTag, final int titleId, final int bodyId, final Runnable retryAction) {
		application.postActivityAction(new ActivityStackAction() {
			@Override
			public void execute(final BaseActivity activity) {
				// Built when the action runs and shown through that activity's support fragment
				// manager under fragmentTag, with retryAction handed to the dialog.
				final InAppPurchasesNotSupportedDialog dialog = new InAppPurchasesNotSupportedDialog(titleId, bodyId, retryAction);
				dialog.show(activity.getSupportFragmentManager(), fragmentTag);
			}
		});
	}

	protected abstract void init();

	protected void onApplicationUpgraded() {
	}
}
