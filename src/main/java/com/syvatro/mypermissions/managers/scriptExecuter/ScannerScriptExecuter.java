/*
 * Handles callbacks from a scan script: it signals scan start, turns each detected app's JSON into
 * a SocialAppBean for the listener, and removes apps the script reports as revoked from the local
 * database. When backgroundScan is set no login or page UI is shown, and a login request is only
 * passed on to the listener. Each on… callback catches its own errors, stores them in
 * injectedException, logs them and returns null.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.PreferencesManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v3.managers.AppsUpdateManager;

public class ScannerScriptExecuter extends JavaScriptExecuter<ScannerScriptExecuter.ScanningExecutionListener> {

	private PreferencesManager storageManager;
	private boolean backgroundScan;

	final void setStorageManager(PreferencesManager storageManager) {
		this.storageManager = storageManager;
	}

	final void setBackgroundScan(boolean backgroundScan) {
		this.backgroundScan = backgroundScan;
	}

	@Override
	protected void initExecuter() {
		// Replaces the manager given by setStorageManager with the MyPreferencesManager it
		// resolves, so setStorageManager must be called before initExecuter.
		storageManager = storageManager.getManager(MyPreferencesManager.class);
	}

	@Override
	public void showLogin(final Object... params) {
		// In a background scan the listener is cast to the UI callback type and told a login is
		// needed instead of showing one.
		if (backgroundScan) {
			((_UI_CallBacksListener) executionListener).onShowLoginRequested();
		} else {
			super.showLogin(params);
		}
	}

	@Override
	public void showPage(final Object... params) {
		// Background scans never show the page.
		if (!backgroundScan)
			super.showPage(params);
	}

	public Object onScanStarted(Object... params) {
		try {
			// Background scans skip both the start notice and the scanning screen; a null listener
			// skips only the notice.
			if (!backgroundScan) {
				if (executionListener != null) {
					executionListener.onScanStarted();
				}
				MyPermissionsApplication.openV3_Tour_OnlineService_Scanning_Screen(socialService.getKey());
			}
		} catch (Throwable e) {
			injectedException = e;
			logError("Error executing JavaScript method 'MyPermissions_UI_onScanStarted'", e);
		}
		return null;
	}

	public Object onNewAppDetected(Object... params) {
		try {
			String data = params[0].toString();
			// HTML special characters in the payload are converted before Gson parses it into a
			// SocialAppBean.
			data = ScriptExecutionManager.replaceHtmlSpecialCharacter(data);
			SocialAppBean appBean = gson.fromJson(data, SocialAppBean.class);
			logInfo("New Application Detected, application: " + appBean);
			if (executionListener != null) {
				executionListener.onNewAppDetected(appBean);
			}
		} catch (Throwable e) {
			injectedException = e;
			logError("Error executing JavaScript method 'onNewAppDetected'", e);
		}
		return null;
	}

	public Object onOldAppRevoked(Object... params) {
		try {
			String appId = params[0].toString();
			// An id equal to the text "null" is ignored.
			if (!appId.equals("null")) {
				logInfo("Old Application Revoked, id: " + appId);
				// When a stored record matches, the first one goes to AppsUpdateManager before the
				// row is removed; removal runs even when none matched.
				SocialAppBean[] app = storageManager.getManager(DB_Manager.class).getSocialAppAlertDB_Handler()
						.getSocialAppByAppId(appId);
				if (app.length > 0)
					storageManager.getManager(AppsUpdateManager.class).onAppUninstalled(app[0]);
				storageManager.getManager(DB_Manager.class).removeSocialApp(appId);
			}
		} catch (Throwable e) {
			injectedException = e;
			logError("Error executing JavaScript method 'onOldAppRevoked'", e);
		}
		return null;
	}

	// ---- Callback notification
	// interface-------------------------------------------
	public static interface ScanningExecutionListener extends _ScriptExecutionListener,
			_UI_CallBacksListener {

		void onNewAppDetected(SocialAppBean appBean);

		void onScanStarted();

		void onSkipped();

	}

	/**
	 * No-op defaults, so a listener overrides only the callbacks it needs.
	 */
	public static abstract class ScanningExecutionListenerImpl implements ScanningExecutionListener {

		@Override
		public void onNewAppDetected(SocialAppBean appBean) {
		}

		@Override
		public void onScanStarted() {
		}

		@Override
		public void onScriptStarted() {

		}

		@Override
		public void onScriptEnded(int scriptDuration) {

		}

		@Override
		public void onError(ScriptExecutionException e) {

		}

		@Override
		public void onShowLoginRequested() {

		}

		@Override
		public void onShowPageRequested() {

		}

		@Override
		public void onSkipped() {

		}

	}
}
