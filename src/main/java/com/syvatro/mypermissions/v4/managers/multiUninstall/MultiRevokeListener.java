/*
 * Callbacks a UI implements to follow a batch revoke, joining the script manager's revoke events
 * and login-expiry handling with progress, cancel, error and redraw calls.
 */
package com.syvatro.mypermissions.v4.managers.multiUninstall;

import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.ui.servicePicker.AccountLoginExpiredListener;

public interface MultiRevokeListener extends ScriptManager.AppsRevokeListener , AccountLoginExpiredListener
{
	void onRevokingApp(DB_App app);
	void onUpdateRemainingTime(int revokeRemainingTime);
	@Override
	void onRevokeCompleted();
	void onRevokeCancelled();
	void onError();
	void renderState();
}
