/*
 * Base for executers that run a service's script in Rhino. The package-private setters must supply
 * the manager, the script, the service and the listener before runScript, and init runs the
 * subclass's setup. runScript reports the start and evaluates the script with this object bound as
 * MyPermissions. It reports the duration in ms only if neither the script nor a callback failed.
 * Subclasses add the public methods the script calls.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

import com.google.gson.Gson;
import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.utils.AndroidLogger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs one service script in Rhino with this executer exposed to it as MyPermissions; the script
 * calls back into the public methods of the executer. An error a callback stores in
 * injectedException fails the run once the script returns.
 */
public abstract class JavaScriptExecuter<Listener extends _ScriptExecutionListener> extends AndroidLogger {

	protected static final Gson gson = BL_ManagerDelegator.gson;

	protected ScriptExecutionManager manager;
	protected String script;
	protected SocialService socialService;
	protected Listener executionListener;
	protected Throwable injectedException;

	final void setManager(ScriptExecutionManager manager) {
		this.manager = manager;
	}

	final void setScript(String script) {
		this.script = script;
	}

	final void setSocialService(SocialService socialService) {
		this.socialService = socialService;
	}

	final void setExecutionListener(Listener executionListener) {
		this.executionListener = executionListener;
	}

	final void init() {
		initExecuter();
	}

	protected abstract void initExecuter();

	protected void onPreExecution() {
	}

	final void runScript() throws ScriptExecutionException {
		onPreExecution();
		// Started is reported before timing begins, so the duration covers only the Rhino run.
		executionListener.onScriptStarted();
		final long start = System.currentTimeMillis();
		// Context.enter binds a Rhino context to the current thread; the exit in finally releases
		// it even when the script throws.
		final Context cx = Context.enter();
		try {
			// Interpreted mode, no bytecode generation
			cx.setOptimizationLevel(-1);
			final ScriptableObject scope = cx.initStandardObjects();
			// Every public method of this object, subclass ones included, becomes callable from
			// the script as MyPermissions.name(...).
			ScriptableObject.putProperty(scope, "MyPermissions", Context.javaToJS(this, scope));
			// The service key names the script in Rhino's error messages, counting lines from 1;
			// an exception thrown here skips onScriptEnded.
			cx.evaluateString(scope, script, socialService.getKey(), 1, null);
		} finally {
			Context.exit();
		}
		// Checked after the context is released, so an error a callback stored during the run
		// fails the whole run here.
		if (injectedException != null) {
			throw new ScriptExecutionException("Error in script callback", injectedException);
		}
		// E.g. a run from 1000 to 2500 ms reports 1500.
		executionListener.onScriptEnded((int) (System.currentTimeMillis() - start));
	}

	public final <Type extends BaseManager> Type getManager(Class<Type> managerType) {
		return manager.getManager(managerType);
	}

	public void showLogin(final Object... params) {
		// The params are ignored; with a listener that lacks the UI callbacks this does nothing.
		if (executionListener instanceof _UI_CallBacksListener) {
			((_UI_CallBacksListener) executionListener).onShowLoginRequested();
		}
	}

	public void showPage(final Object... params) {
		if (executionListener instanceof _UI_CallBacksListener) {
			((_UI_CallBacksListener) executionListener).onShowPageRequested();
		}
	}

	/**
	 * A value the service's web page stored through setItem.
	 */
	public Object getItem(Object key) {
		return getManager(MyPreferencesManager.class).getScriptValue(key.toString());
	}

	public void log(Object... params) {
		// Only the first argument is logged; String.valueOf turns a null one into "null".
		logInfo(String.valueOf(params[0]));
	}

	/**
	 * The page a script asks to show: its url, the script to inject, the user agent to load it
	 * with and the request and cache types.
	 */
	public static class WebParams {
		public String url;
		public String js;
		public String userAgent;
		public String requestType;
		public int cache;
	}
}
