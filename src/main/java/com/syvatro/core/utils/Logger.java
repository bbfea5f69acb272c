/*
 * Logging contract named by level, with plain, throwable and format-argument variants.
 * AndroidLogger implements it on top of Log.
 */
package com.syvatro.core.utils;

public interface Logger {
	void logVerbose(String msg);

	void logDebug(String msg);

	void logInfo(String msg);

	void logWarning(String msg);
	
	void logWarning(String msg, Throwable throwable);

	void logError(String msg);
	
	void logError(String msg, Throwable throwable);

	void logError(Throwable throwable);

	/**
	 * In AndroidLogger, these varargs forms treat msg as a String.format pattern.
	 */
	void logVerbose(String msg, Object... params);

	void logDebug(String msg, Object... params);

	void logInfo(String msg, Object... params);

	void logWarning(String msg, Object... params);

	void logError(String msg, Object... params);
}
