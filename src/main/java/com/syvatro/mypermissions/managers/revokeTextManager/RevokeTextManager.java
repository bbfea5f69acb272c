/*
 * Contract for the labels, dialog titles, subtitles and toast texts shown while apps are revoked.
 * Each method takes the selected apps, and the ended-state methods also take result apps or
 * counts.
 */
package com.syvatro.mypermissions.managers.revokeTextManager;

import android.text.Spanned;

import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public interface RevokeTextManager {

	String getAppsList_RevokeLabel(DB_App[] apps);
	String getAppDetails_RevokeLabel(DB_App[] apps);
	String getRevokeDialog_StartState_Title(DB_App[] apps);
	String getRevokeDialog_StartState_Subtitle(DB_App[] apps);
	String getRevokeDialog_StartState_ActionButton(DB_App[] apps);
	String getRevokeDialog_RunningState_Title(DB_App[] apps);	
	String getRevokeDialog_EndedState_Title(DB_App[] apps, DB_App[] resultApps);	
	Spanned getRevokeDialog_EndedState_Subtitle(DB_App[] apps, int successCount, int failedCount, int totalCount);
	String getRevokeSingleApp_RevokeResult_ToastText(DB_App app, boolean revokeSuccess);

}
