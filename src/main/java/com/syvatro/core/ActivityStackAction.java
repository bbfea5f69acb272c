package com.syvatro.core;

import com.syvatro.core.ui.BaseActivity;

/**
 * Work queued to run against whichever BaseActivity the activity stack hands it. The same as
 * {@link com.syvatro.core.ui.ActivityStackAction}, so the older code's actions go to the same stack.
 */
public interface ActivityStackAction extends com.syvatro.core.ui.ActivityStackAction {
	public void execute(BaseActivity activity);
}
