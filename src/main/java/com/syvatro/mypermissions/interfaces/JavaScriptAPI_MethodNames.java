/*
 * Holds the fixed bridge method names, grouped by network, UI and storage. Each value follows the
 * pattern MyPermissions_<Group>_<action>. Changing a value changes the exact string that any
 * lookup using these constants will match.
 */
package com.syvatro.mypermissions.interfaces;

/**
 * Defines a class which has all the JS API methods names
 */
public interface JavaScriptAPI_MethodNames {

	public final static String JS_Method_NETWORK_Send = "MyPermissions_Network_send";
	public final static String JS_Method_UI_ShowPage = "MyPermissions_UI_showPage";
	public final static String JS_Method_UI_ShowLogin = "MyPermissions_UI_showLogin";
	public final static String JS_Method_UI_ShowToast = "MyPermissions_UI_showToast";
	public final static String JS_Method_UI_Alert = "MyPermissions_UI_alert";
	public final static String JS_Method_UI_onScanStarted = "MyPermissions_UI_onScanStarted";

	
	/**
	 * Storage entries cover setting an item, getting an item and flushing.
	 */
	public final static String JS_Method_STORAGE_SetItem = "MyPermissions_Storage_setItem";
	public final static String JS_Method_STORAGE_GetItem = "MyPermissions_Storage_getItem";
	public final static String JS_Method_STORAGE_Flush = "MyPermissions_Storage_flush";

}
