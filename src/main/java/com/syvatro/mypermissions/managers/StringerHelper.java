/*
 * Builds Stringers that keep a string resource id and a timestamp, and that format them only when
 * asked with a Context.
 */
package com.syvatro.mypermissions.managers;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Labels that put the time passed since a moment into a string, e.g. "Added 3 days ago".
 */
public final class StringerHelper {

	public static Stringer getStringer(int stringId, long timestamp) {
		return new Stringer(stringId, timestamp);
	}

	public static final class Stringer {
		private final int stringId;
		private final long timestamp;

		private Stringer(int stringId, long timestamp) {
			this.stringId = stringId;
			this.timestamp = timestamp;
		}

		/**
		 * The string with the time from the timestamp until now (e.g. "3 days ago") as its argument.
		 */
		public CharSequence toString(Context context) {
			// The relative span is measured against now at each call, so the same Stringer reads
			// differently later; the resource needs one format argument.
			return context.getString(stringId, DateUtils.getRelativeTimeSpanString(timestamp));
		}
	}
}
