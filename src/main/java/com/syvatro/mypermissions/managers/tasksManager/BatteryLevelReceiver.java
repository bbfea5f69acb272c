/*
 * Reacts to the system battery broadcasts. When the battery recovers, it restarts the app service
 * and schedules both the online and the Android scans. When the battery runs low, it stops the app
 * service in low-power mode. Any other action only produces the debug toast.
 */
package com.syvatro.mypermissions.managers.tasksManager;

import android.content.Context;
import android.content.Intent;

import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.core.MyPermissionsReceiver;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;

public class BatteryLevelReceiver extends MyPermissionsReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		BaseApplicationHelper applicationHelper = BaseApplicationHelper.getInstance();

		debug_toast("BatteryLevelReceiver:" + intent.getAction());

		if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
			Log.logNoticeableEvent("ACTION_BATTERY_OKAY");
			applicationHelper.startAppService();
            getManager(ScriptManager.class).scheduleOnlineScan();
            getManager(ScriptManager.class).scheduleAndroidScan();
		}
		if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
			Log.logNoticeableEvent("ACTION_BATTERY_LOW");
			applicationHelper.stopAppService(true);
		}
	}
}
