/*
 * Lets a fragment redraw the toolbar with a theme, menu and title, and open or check its overflow
 * menu, without knowing who owns it.
 */
package com.syvatro.mypermissions.interfaces;

import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;

/**
 * Toolbar operations that fragments dispatch to whoever owns the activity's toolbar.
 */
public interface ToolbarAPI {
	void renderToolbar(AppTheme appTheme, MenuType menuType, String toolbarTitle);

	void openOverflowMenu();

	boolean isOverflowMenuOpen();
}
