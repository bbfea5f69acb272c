/*
 * Handles the result of a login check for a script: it needs no setup, turns the first argument
 * into a boolean and passes it to the listener.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public final class LoginScriptExecuter extends JavaScriptExecuter<LoginScriptExecuter.LoginExecutionListener> {
	
	public interface LoginExecutionListener extends _ScriptExecutionListener {
		void loginCheckResult(boolean loggedIn);
	}
	
	public static abstract class LoginExecutionListenerImpl implements LoginExecutionListener {
		@Override public void onScriptStarted() {}
		@Override public void onScriptEnded(int scriptDuration) {}
		@Override public void onError(ScriptExecutionException ex) {}
		@Override public void loginCheckResult(boolean loggedIn) {}
	}
	
	public final static String JS_Method_LoginCheckResult = "MyPermissions_LoginCheckResult";
	
	@Override 
	protected void initExecuter() {
	}
	
	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case. A missing argument
	 * throws, and that exception is stored in injectedException. The method always returns null.
	 */
	public final Object loginCheckResult(Object ...params) {
		try {
			executionListener.loginCheckResult(Boolean.parseBoolean(params[0].toString()));
		}
		catch(Throwable ex) {
			injectedException = ex;
			logError("Error executing JavaScript method 'MyPermissions_LoginCheckResult'", ex);			
		}
		return null;
	}
}
