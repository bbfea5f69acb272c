/*
 * Forwards each Logger level to the matching Log call under one tag, which starts as the runtime
 * class's simple name and can be replaced through setTAG.
 */
package com.syvatro.mypermissions.utils;

import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.interfaces.Logger;

public class AndroidLogger implements Logger
{
	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name until setTAG is
	 * called.
	 */
	private String tag = getClass().getSimpleName();
	
	public void setTAG(String tag) {
		this.tag = tag;
	}
	
	@Override
	public final void logVerbose(String verbose) {
		Log.v(tag, verbose);
	}

	@Override
	public final void logDebug(String debug) {
		Log.d(tag, debug);
	}

	@Override
	public final void logInfo(String info) {
		Log.i(tag, info);
	}

	@Override
	public final void logWarning(String warning) {
		Log.w(tag, warning);
	}

	@Override
	public final void logError(String error) {
		Log.e(tag, error);
	}
	
	@Override
	public final void logError(String error, Throwable e) {
		Log.e(tag, error, e);
	}
	@Override
	public final void logWarning(String warning, Throwable e) {
		Log.w(tag, warning, e);
	}

	/**
	 * The formatted variants run String.format with the default locale before Log is called, so a
	 * pattern that does not match its params throws instead of logging.
	 */
	@Override
	public final void logVerbose(String verbose, Object... params) {
		Log.v(tag, String.format(verbose, params));
	}

	@Override
	public final void logDebug(String debug, Object... params) {
		Log.d(tag, String.format(debug, params));
	}

	@Override
	public final void logInfo(String info, Object... params) {
		Log.i(tag, String.format(info, params));
	}

	@Override
	public final void logWarning(String warning, Object... params) {
		Log.w(tag, String.format(warning, params));
	}
	
	@Override
	public final void logError(String error, Object... params) {
		Log.e(tag, String.format(error, params));
	}
	
	@Override
	public final void logError(Throwable e) {
		Log.e(tag, e);
	}

}
