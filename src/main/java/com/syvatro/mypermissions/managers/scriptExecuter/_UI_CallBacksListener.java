/*
 * An execution listener that implements this also receives the script's showLogin and showPage
 * requests.
 */
package com.syvatro.mypermissions.managers.scriptExecuter;

/**
 * Told when a script asks for the service's login screen or for a page to be shown.
 */
public interface _UI_CallBacksListener {
	void onShowLoginRequested();

	void onShowPageRequested();
}
