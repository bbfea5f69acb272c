/*
 * Callback with a single method, reloadMenu, for code that must be told to rebuild a menu.
 */
package com.syvatro.mypermissions.v4.ui.sideMenu;

public interface OnReloadMenuListener {

    void reloadMenu();

}
