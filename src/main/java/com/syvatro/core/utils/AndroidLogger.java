/*
 * Adapts the Logger interface onto the static Log class, sending each level method to the matching
 * Log call under one tag per instance. The varargs overloads build the message with String.format
 * before passing it on, so a malformed pattern throws at that point.
 */
package com.syvatro.core.utils;

public class AndroidLogger implements Logger{
	/**
	 * Defaults to the runtime subclass's simple name, so each subclass logs under its own name
	 * until setTAG replaces it.
	 */
	protected String	tag	= getClass().getSimpleName();
	
	public void setTAG(String tag) {
		this.tag = tag;
	}

	@Override
	public final void logVerbose(String msg) {
		Log.v(tag, msg);
	}

	@Override
	public final void logDebug(String msg) {
		Log.d(tag, msg);
	}

	@Override
	public final void logInfo(String msg) {
		Log.i(tag, msg);
	}

	@Override
	public final void logWarning(String msg) {
		Log.w(tag, msg);
	}

	@Override
	public final void logError(String msg) {
		Log.e(tag, msg);
	}
	
	@Override
	public final void logError(String msg, Throwable throwable){
		Log.e(tag, msg, throwable);
	}
	
	@Override
	public final void logWarning(String msg, Throwable throwable){
		Log.w(tag, msg, throwable);
	}

	@Override
	public final void logVerbose(String msg, Object... params) {
		// Formatting happens before Log checks the minimum level, so the work is done even when
		// the entry is filtered out.
		Log.v(tag, String.format(msg, params));		
	}

	@Override
	public final void logDebug(String msg, Object... params) {
		Log.d(tag, String.format(msg, params));		
	}

	@Override
	public final void logInfo(String msg, Object... params) {
		Log.i(tag, String.format(msg, params));
	}

	@Override
	public final void logWarning(String msg, Object... params) {
		Log.w(tag, String.format(msg, params));
		
	}

	@Override
	public final void logError(String msg, Object... params) {
		Log.e(tag, String.format(msg, params));
	}

	@Override
	public final void logError(Throwable throwable) {
		Log.e(tag,throwable);
	}

}
