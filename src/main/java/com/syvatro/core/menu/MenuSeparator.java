/*
 * Divider entry that carries only a color id; its node id is always -1.
 */
package com.syvatro.core.menu;

public class MenuSeparator extends BaseMenuNode {

	private final int colorId;

	public MenuSeparator(int colorId) {
		super(-1);
		this.colorId = colorId;
	}

	public int getColorId() {
		return colorId;
	}

}
