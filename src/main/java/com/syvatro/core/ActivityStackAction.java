package com.syvatro.core;

import com.syvatro.core.ui.BaseActivity;

/**
 * Work queued to run against whichever BaseActivity the activity stack hands it.
 */
public interface ActivityStackAction {
	public void execute(BaseActivity activity);
}
