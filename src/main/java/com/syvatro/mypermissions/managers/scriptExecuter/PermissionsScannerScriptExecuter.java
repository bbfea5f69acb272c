/*
 * Runs the permissions scan script for a single app. Before execution it puts the app's revoke id
 * into the script, and it passes the raw result string on to the listener. The Impl class sends
 * every callback that ends a run to one endAction hook.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.syvatro.mypermissions.managers.socialService.SocialAppBean;

public final class PermissionsScannerScriptExecuter extends JavaScriptExecuter<PermissionsScannerScriptExecuter.ScanPermissionsScannerExecutionListener> {

	public interface ScanPermissionsScannerExecutionListener extends _ScriptExecutionListener, _UI_CallBacksListener {
		void permissionsScanResult(String scanResult);
	}
	
	/**
	 * Script end, error, page request and login request all call endAction, so a subclass can put
	 * its cleanup in one place.
	 */
	public static abstract class ScanPermissionsScannerExecutionListenerImpl implements ScanPermissionsScannerExecutionListener {
		@Override public void onScriptStarted() {}
		@Override public void onScriptEnded(int scriptDuration) { endAction(); }
		@Override public void onError(ScriptExecutionException ex) { endAction(); }
		@Override public void onShowPageRequested() { endAction(); }
		@Override public void onShowLoginRequested() { endAction(); }
		
	    protected void endAction() {}
	}
	
	private SocialAppBean appBean;
	
	@Override 
	protected void initExecuter() {
	}

	public void setAppBean(SocialAppBean appBean) {
		this.appBean = appBean;
	}
	
	@Override
	protected void onPreExecution() {
		// setAppBean must be called before execution, because appBean is dereferenced here.
		// replace substitutes every "<appId>" in the script.
		this.script = this.script.replace("<appId>", appBean.getRevokeId());
	}
	
	public void permissionsScanResult(String scanResult) {
		executionListener.permissionsScanResult(scanResult);
	}
}
