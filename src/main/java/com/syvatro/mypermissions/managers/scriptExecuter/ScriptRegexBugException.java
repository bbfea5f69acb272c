/*
 * Checked exception for a regex bug found while running a script.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

public class ScriptRegexBugException extends Exception {

	public ScriptRegexBugException(String errorMessage) {
	}

}
