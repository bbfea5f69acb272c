/*
 * An immutable pair of resource ids; a caller must check the icon id against -1 before loading an
 * icon.
 */
package com.syvatro.mypermissions.v3.ui.fragments.dashboard;

/**
 * One entry of the settings list: its icon (-1 for none) and its title, both resource ids. The
 * title id also tells which entry was picked.
 */
class SettingsNode {

	private final int iconId;
	private final int titleId;

	public SettingsNode(int iconId, int titleId) {
		this.iconId = iconId;
		this.titleId = titleId;
	}

	public int getIconId() {
		return iconId;
	}

	public int getTitleId() {
		return titleId;
	}
}
