/*
 * A manager that forwards every revoke-text request to a delegate it creates during init. The
 * delegate uses the disconnect-or-uninstall wording built from the manager's Application. Callers
 * get the manager's lifecycle while the text rules stay in the delegate, so init must run before
 * any text method, or the calls hit a null delegate.
 */
package com.syvatro.mypermissions.managers.revokeTextManager;

import android.text.Spanned;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public class RevokeTextManagerImpl extends BaseManager implements RevokeTextManager{

	/**
	 * Assigned only in init; swapping the class built there changes every revoke text this manager
	 * returns.
	 */
	private RevokeTextManager instance; 
	
	@Override
	protected void init() {
		// Passes the Application that the BaseManager provides, which the delegate uses for every
		// string lookup.
		instance = new UninstallDisconnectTextManager(getApplication());
		
	}

	@Override
	public String getAppsList_RevokeLabel(DB_App[] apps) {
		return instance.getAppsList_RevokeLabel(apps);
	}

	@Override
	public String getAppDetails_RevokeLabel(DB_App[] apps) {
		return instance.getAppDetails_RevokeLabel(apps);
	}

	@Override
	public String getRevokeDialog_StartState_Title(DB_App[] apps) {
		return instance.getRevokeDialog_StartState_Title(apps);
	}

	@Override
	public String getRevokeDialog_StartState_Subtitle(DB_App[] apps) {
		return instance.getRevokeDialog_StartState_Subtitle(apps);
	}

	@Override
	public String getRevokeDialog_RunningState_Title(DB_App[] apps) {
		return instance.getRevokeDialog_RunningState_Title(apps);
	}

	@Override
	public String getRevokeDialog_EndedState_Title(DB_App[] apps,
			DB_App[] resultApps) {
		return instance.getRevokeDialog_EndedState_Title(apps, resultApps);
	}

	@Override
	public String getRevokeDialog_StartState_ActionButton(DB_App[] apps) {
		return instance.getRevokeDialog_StartState_ActionButton(apps);
	}

	@Override
	public Spanned getRevokeDialog_EndedState_Subtitle(DB_App[] apps,
			int successCount, int failedCount, int totalCount) {
		return instance.getRevokeDialog_EndedState_Subtitle(apps, successCount, failedCount, totalCount);
	}

	@Override
	public String getRevokeSingleApp_RevokeResult_ToastText(DB_App app,
			boolean revokeSuccess) {
		return instance.getRevokeSingleApp_RevokeResult_ToastText(app, revokeSuccess);
	}


}
