/*
 * Builds every user-facing revoke text with uninstall wording only, from string resources in the
 * stored Application. Each method picks a single or multi variant from array lengths and fills
 * counts or names in as format arguments. The subtitle for the ended state goes through
 * Html.fromHtml, so markup in the resources is rendered.
 */
package com.syvatro.mypermissions.managers.revokeTextManager;

import android.app.Application;
import android.text.Html;
import android.text.Spanned;

import com.syvatro.core.R;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public class CurrentRevokeTextManager implements RevokeTextManager{

	@Override
	public String getAppsList_RevokeLabel(DB_App[] apps) {
		return application.getString(R.string.V4_Text__UNINSTALL);
	}

	@Override
	public String getAppDetails_RevokeLabel(DB_App[] apps) {
		return getAppsList_RevokeLabel(apps);
	}

	@Override
	public String getRevokeDialog_StartState_Title(DB_App[] apps) {
		// Any length other than 1, including 0, takes the multi string with the count as its
		// argument.
		if(apps.length == 1) {
			return application.getString(R.string.V4_UninstallDialog_Single_Title_Start);
		} else {
			return application.getString(R.string.V4_UninstallDialog_Multi_Title_Start, apps.length);
		}
	}

	@Override
	public String getRevokeDialog_StartState_Subtitle(DB_App[] apps) {
		if(apps.length == 1) {
			return application.getString(R.string.V4_UninstallDialog_Single_SubTitle);
		} else {
			return application.getString(R.string.V4_UninstallDialog_Multi_SubTitle);
		}
	}

	@Override
	public String getRevokeDialog_StartState_ActionButton(DB_App[] apps) {
		return application.getString(R.string.V4_Text__UNINSTALL);
	}

	@Override
	public String getRevokeDialog_RunningState_Title(DB_App[] apps) {
		if(apps.length == 1) {
			return application.getString(R.string.V4_UninstallDialog_Single_Title_Running);
		} else {
			return application.getString(R.string.V4_UninstallDialog_Multi_Title_Running, apps.length);
		}
	}

	@Override
	public String getRevokeDialog_EndedState_Title(DB_App[] apps,
			DB_App[] resultApps) {
		// One result app always gets the single ended title. For example, apps 3 and resultApps 2
		// gives the multi ended title with 2, and apps 1 and resultApps 0 falls to the single
		// failure title.
		if (resultApps.length == 1 ) {
			return application.getString(R.string.V4_UninstallDialog_Single_Title_Ended);
		} else if (apps.length > 1) {
			if (resultApps.length == 0) {
				return application.getString(R.string.V4_UninstallDialog_Multi_Title_EndedFailure);
			} else {
				return application.getString(R.string.V4_UninstallDialog_Multi_Title_Ended, resultApps.length);
			}
		} else {
			return application.getString(R.string.V4_UninstallDialog_Single_Title_EndedFailure);
		}
	}

	@Override
	public Spanned getRevokeDialog_EndedState_Subtitle(DB_App[] apps,
			int successCount, int failedCount, int totalCount) {
			// With one app, apps[0] is read, so the array must not be empty. Any failedCount other
			// than 1 counts as success.
			if (apps.length == 1) {

				if (failedCount == 1) {
					return Html.fromHtml(application.getString(R.string.V4_UninstallDialog_Single_Result_Failed, apps[0].getName()));
				} else {
					return Html.fromHtml(application.getString(R.string.V4_UninstallDialog_Single_Result_Success, apps[0].getName()));		
				}
			} else if (failedCount > 0 && successCount > 0) {
				return Html.fromHtml(application.getString(R.string.V4_UninstallDialog_Multi_Result_WithFailures, successCount, failedCount));
			} else if (successCount == 0) {
				return Html.fromHtml("");
			} else {
				return Html.fromHtml(application.getString(R.string.V4_UninstallDialog_Multi_Result_Success, successCount));
			}
	}
	
	/**
	 * Set only by the constructor, and read by every text method.
	 */
	Application application;
	public CurrentRevokeTextManager(Application application){
		this.application = application;
	}

	@Override
	public String getRevokeSingleApp_RevokeResult_ToastText(DB_App app, boolean revokeSuccess) {
		if(!revokeSuccess) {
			// A failed single revoke reuses the dialog's single failure title as the toast text.
			return application.getString(R.string.V4_UninstallDialog_Single_Title_EndedFailure);
		} else {
			return application.getString(R.string.V4_UninstallToast_Single_Simple_Success);
		}
	}
}
