/*
 * A settings entry that holds child entries and has no icon (-1); getFlatened appends children
 * depth-first, each group before its own children, never itself.
 */
package com.syvatro.mypermissions.v3.ui.fragments.dashboard;

import java.util.ArrayList;

class SettingsGroup extends SettingsNode {

	SettingsNode[] nodes;

	public SettingsGroup(int titleId, SettingsNode... nodes) {
		super(-1, titleId);
		this.nodes = nodes;
	}

	void getFlatened(ArrayList<SettingsNode> target) {
		for (SettingsNode node : nodes) {
			target.add(node);

			if (node instanceof SettingsGroup) {
				((SettingsGroup) node).getFlatened(target);
			}
		}
	}
}
