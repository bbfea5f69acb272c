/*
 * Abstract SQLiteOpenHelper base that keeps the schema version given to its constructor and offers
 * logging methods. Each log line is tagged with the concrete subclass's simple name. The varargs
 * overloads build their message with String.format first.
 */
package com.syvatro.mypermissions.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvatro.core.utils.Log;

public abstract class MyPermissionsSQLiteOpenHelper extends SQLiteOpenHelper {



	/**
	 * A copy of the version passed to the superclass, readable by subclasses.
	 */
	protected final int version;

	protected MyPermissionsSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.version = version;
	}

	/**
	 * Initialized after the superclass constructor returns, so it is null during that constructor.
	 */
	protected final String TAG = getClass().getSimpleName();



	public final void	logVerbose(String message) {
		Log.v(TAG, message);
	}

	public final void	logDebug(String message) {
		Log.d(TAG, message);
	}

	public final void	logInfo(String message) {
		Log.i(TAG, message);
	}

	public final void	logWarning(String message) {
		Log.w(TAG, message);
	}

	public final void 	logWarning(String message, Throwable throwable) {
		Log.w(TAG, message, throwable);
	}

	public final void	logError(String message) {
		Log.e(TAG, message);
	}

	public final void 	logError(Throwable throwable) {
		Log.e(TAG, throwable);
	}

	public final void 	logError(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}

	/**
	 * A call with no extra arguments binds to the plain overload above. A mismatch between the
	 * format and its arguments throws IllegalFormatException instead of logging.
	 */
	public final void	logVerbose(String message, Object... args) {
		Log.v(TAG, String.format(message, args));
	}

	public final void	logDebug(String message, Object... args) {
		Log.d(TAG, String.format(message, args));
	}

	public final void	logInfo(String message, Object... args) {
		Log.i(TAG, String.format(message, args));
	}

	public final void	logWarning(String message, Object... args) {
		Log.w(TAG, String.format(message, args));
	}

	/**
	 * A call such as logError("x", throwable) binds to the (String, Throwable) overload, not to
	 * this one.
	 */
	public final void 	logError(String message, Object... args) {
		Log.e(TAG, String.format(message, args));
	}
}
