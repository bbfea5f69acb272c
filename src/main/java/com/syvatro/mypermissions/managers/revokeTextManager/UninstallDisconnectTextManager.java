/*
 * Builds revoke texts that pick disconnect wording when any selected app belongs to a service
 * other than Android, and uninstall wording otherwise. Each method checks the whole selection once
 * through hasSocialApps, then picks the single or multi resource as its sibling class does. For
 * example, a selection of one Android app and one app from another service gets DISCONNECT. An
 * empty selection has no social app, so it gets uninstall wording.
 */
package com.syvatro.mypermissions.managers.revokeTextManager;

import android.app.Application;
import android.text.Html;
import android.text.Spanned;

import com.syvatro.core.R;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public class UninstallDisconnectTextManager implements RevokeTextManager{

	private boolean isSocialApp(DB_App app){
		// Any service value other than ServiceType.Android counts as social, and the check
		// dereferences the app, so it must not be null.
		return app.getService()!= ServiceType.Android;
	}
	
	private boolean hasSocialApps(DB_App[] apps){
		for (DB_App app : apps) {
			// Returns at the first social app, so one such app switches the whole selection to
			// disconnect wording.
			if (isSocialApp(app)) return true;
		}
		return false;
	}
	
	@Override
	public String getAppsList_RevokeLabel(DB_App[] apps) {
		return hasSocialApps(apps) ? application.getString(R.string.V4_Text__DISCONNECT) : application.getString(R.string.V4_Text__UNINSTALL);
	}

	@Override
	public String getAppDetails_RevokeLabel(DB_App[] apps) {
		return getAppsList_RevokeLabel(apps);
	}

	@Override
	public String getRevokeDialog_StartState_Title(DB_App[] apps) {
		boolean isSocial = hasSocialApps(apps);
		if(apps.length == 1) {
			return application.getString(isSocial ? R.string.V4_DisconnectDialog_Single_Title_Start :R.string.V4_UninstallDialog_Single_Title_Start);
		} 

		return application.getString(isSocial ? R.string.V4_DisconnectDialog_Multi_Title_Start : R.string.V4_UninstallDialog_Multi_Title_Start, apps.length);
	}

	@Override
	public String getRevokeDialog_StartState_Subtitle(DB_App[] apps) {
		boolean isSocial = hasSocialApps(apps);
		if(apps.length == 1) {
			return application.getString(
					isSocial ? R.string.V4_DisconnectDialog_Single_SubTitle : R.string.V4_UninstallDialog_Single_SubTitle).replace("\n", " ");
		} 

		return application.getString(
				isSocial ? R.string.V4_DisconnectDialog_Multi_SubTitle : R.string.V4_UninstallDialog_Multi_SubTitle).replace("\n", " ");
	}

	@Override
	public String getRevokeDialog_StartState_ActionButton(DB_App[] apps) {
		boolean isSocial = hasSocialApps(apps);
		return application.getString(isSocial ? R.string.V4_Text__DISCONNECT : R.string.V4_Text__UNINSTALL);

	}

	@Override
	public String getRevokeDialog_RunningState_Title(DB_App[] apps) {
		boolean isSocial = hasSocialApps(apps);
		if(apps.length == 1) {
			return application.getString(isSocial ? R.string.V4_DisconnectDialog_Single_Title_Running :R.string.V4_UninstallDialog_Single_Title_Running);
		} else {
			return application.getString(isSocial ? R.string.V4_DisconnectDialog_Multi_Title_Running : R.string.V4_UninstallDialog_Multi_Title_Running, apps.length);
		}
	}

	@Override
	public String getRevokeDialog_EndedState_Title(DB_App[] apps,
			DB_App[] resultApps) {
		// The wording follows the original selection, not resultApps. The branches match
		// CurrentRevokeTextManager: one result gives the single ended title, and several apps with
		// zero results give the multi failure title.
		boolean isSocial = hasSocialApps(apps);

		if (resultApps.length == 1 ) {
			return application.getString(isSocial ? R.string.V4_DisconnectDialog_Single_Title_Ended : R.string.V4_UninstallDialog_Single_Title_Ended);
		} else if (apps.length > 1) {
			if (resultApps.length == 0) {
				return application.getString(isSocial ? R.string.V4_DisconnectDialog_Multi_Title_EndedFailure : R.string.V4_UninstallDialog_Multi_Title_EndedFailure);
			} else {
				return application.getString(isSocial ? R.string.V4_DisconnectDialog_Multi_Title_Ended : R.string.V4_UninstallDialog_Multi_Title_Ended, resultApps.length);
			}
		} else {
			return application.getString(isSocial ? R.string.V4_DisconnectDialog_Single_Title_EndedFailure : R.string.V4_UninstallDialog_Single_Title_EndedFailure);
		}
	}

	@Override
	public Spanned getRevokeDialog_EndedState_Subtitle(DB_App[] apps,
			int successCount, int failedCount, int totalCount) {

		boolean isSocial = hasSocialApps(apps);
		// With one app, apps[0] supplies the name, so the array must not be empty; any failedCount
		// other than 1 gives the success text.
		if (apps.length == 1) {

			if (failedCount == 1) {
				return Html.fromHtml(application.getString(
						isSocial ? R.string.V4_DisconnectDialog_Single_Result_Failed : R.string.V4_UninstallDialog_Single_Result_Failed, 
						apps[0].getName()));
			} else {
				return Html.fromHtml(application.getString(
						isSocial ? R.string.V4_DisconnectDialog_Single_Result_Success : R.string.V4_UninstallDialog_Single_Result_Success,
								apps[0].getName()));		
			}
		} else if (failedCount > 0 && successCount > 0) {
			return Html.fromHtml(application.getString(
					isSocial ? R.string.V4_DisconnectDialog_Multi_Result_WithFailures : R.string.V4_UninstallDialog_Multi_Result_WithFailures,
							successCount, failedCount));
		} else if (successCount == 0) {
			return Html.fromHtml("");
		} else {
			return Html.fromHtml(application.getString(
					isSocial ? R.string.V4_DisconnectDialog_Multi_Result_Success : R.string.V4_UninstallDialog_Multi_Result_Success,
							successCount));
		}
	}

	/**
	 * Set only by the constructor; every resource lookup goes through it.
	 */
	Application application;
	public UninstallDisconnectTextManager(Application application){
		this.application = application;
	}

	@Override
	public String getRevokeSingleApp_RevokeResult_ToastText(DB_App app, boolean revokeSuccess) {
		// Only this one app is checked, not a selection.
		boolean isSocial = isSocialApp(app);
		if(!revokeSuccess) {
			// Unlike the success text, the failure text is formatted with the app's name as an
			// argument.
			return application.getString(isSocial ? R.string.V4_DisconnectDialog_Single_Title_EndedFailure : R.string.V4_UninstallDialog_Single_Title_EndedFailure, app.getName());
		} else {
			return application.getString(isSocial ? R.string.V4_DisconnectToast_Single_Simple_Success :R.string.V4_UninstallToast_Single_Simple_Success);
		}
	}
}
