/*
 * Pairs the Cursor-to-value conversion inherited from Function with getValues, which turns a value
 * back into ContentValues.
 */
package com.syvatro.core.managers.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvatro.core.interfaces.Function;

public interface DBTypeHandler<Type> extends Function<Cursor, Type> {
	public ContentValues getValues(Type sample);
}
