/*
 * Ignores clicks that come within one second of the last accepted one and passes the rest to
 * handleClick. clickTime starts at 0, so the first click always passes.
 */
package com.syvatro.mypermissions.utils;

import android.view.View;

public abstract class SafeOnClickListener implements View.OnClickListener {

	private static final long CLICK_DELAY = 1000;
	private long clickTime;

	@Override
	public final void onClick(View v) {
		if (System.currentTimeMillis() - clickTime > CLICK_DELAY) {
			clickTime = System.currentTimeMillis();
			this.handleClick(v);
		}
	}

	protected abstract void handleClick(View view);
}
