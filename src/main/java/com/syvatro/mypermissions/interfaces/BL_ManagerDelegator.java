/*
 * Declares how analytics events, exceptions and screen views are reported, and how a manager is
 * looked up by its class. It also supplies a shared Gson instance and a Runnable that does
 * nothing, for callers that need a placeholder.
 */
package com.syvatro.mypermissions.interfaces;

import com.google.gson.Gson;
import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.analytics.AnalyticsKeys;

public interface BL_ManagerDelegator extends AnalyticsKeys {
	public final static Gson gson = new Gson();
	public static final Runnable EmptyRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	public void sendEvent(final String category, final String action, final String label, final long value);

	public void sendException(final String message, final Throwable throwable, final boolean fatal);
	
	public void sendView(String screen);
	public <Type extends BaseManager>Type getManager(Class<Type> clz);
}
