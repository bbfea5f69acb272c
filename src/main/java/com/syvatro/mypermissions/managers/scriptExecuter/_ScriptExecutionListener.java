/*
 * Callbacks for the lifecycle of one script run; in runScript, onScriptEnded follows
 * onScriptStarted only for a run that did not fail.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

/**
 * Told when a script run by a JavaScriptExecuter starts, ends (with its duration in ms) or fails.
 */
public interface _ScriptExecutionListener {
	void onScriptStarted();

	void onScriptEnded(int scriptDuration);

	void onError(ScriptExecutionException e);
}
