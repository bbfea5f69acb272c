package com.syvatro.core.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * Classes implementing this interface are notified of newly installed applications.
 */
public interface InstallationReferred {

	/**
	 * Callback when installed detected.
	 *
	 * @param context
	 * @param data
	 */
	public void onInstallDetected(Context context, Intent data);
}
