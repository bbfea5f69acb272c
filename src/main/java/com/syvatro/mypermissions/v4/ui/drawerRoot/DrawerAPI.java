/*
 * Contract for controlling a navigation drawer: close it, query whether it is open, lock it
 * closed, and unlock it.
 */
package com.syvatro.mypermissions.v4.ui.drawerRoot;

public interface DrawerAPI
{
	void closeDrawer();

	boolean isDrawerOpen();

	void lockDrawer();

	void unlockDrawer();
}
