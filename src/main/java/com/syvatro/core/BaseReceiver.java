/*
 * Broadcast receiver base that reaches the BaseApplication through the Context from its latest
 * onReceive. It passes manager lookups, analytics and toasts on to that application and gives
 * tag-based logging. A subclass that overrides onReceive needs to call super first, because
 * context stays null until then and every helper that goes through the application needs it.
 */
package com.syvatro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.core.utils.Log;

public abstract class BaseReceiver extends BroadcastReceiver implements BL_ManagerDelegator {

	private Context context;
	protected final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept so that the later helper calls can find the application context.
		this.context = context;
	}

	@Override
	public final <Type extends BaseManager> Type getManager(final Class<Type> managerType) {
		return getMyApplication().getManager(managerType);
	}

	private BaseApplication getMyApplication() {
		// Assumes the app's Application class extends BaseApplication; otherwise the cast throws
		// ClassCastException.
		return (BaseApplication) context.getApplicationContext();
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

	@Override
	public void sendEvent(String category, String action, String label, long value) {
		getMyApplication().sendEvent(category, action, label, value);
	}

	@Override
	public void sendException(String descroption, Throwable t, boolean crash) {
		getMyApplication().sendException(descroption, t, crash);
	}

	@Override
	public void sendView(String viewName) {
		getMyApplication().sendView(viewName);
	}

	protected final void toastShort(final int stringId, final Object... args) {
		getMyApplication().toast(Toast.LENGTH_SHORT, stringId, args);
	}

	protected final void toastLong(final int stringId, final Object... args) {
		getMyApplication().toast(Toast.LENGTH_LONG, stringId, args);
	}

	protected final void debug_toast(final String toast) {
		// Shown only while the BL_Manager's debug simulation flag is set, and always as a long
		// toast.
		if (getMyApplication().getBL_Manager().isDebugSimulation()) {
			getMyApplication().toast(toast, Toast.LENGTH_LONG);
		}
	}
}
