/*
 * Titled menu node holding child nodes in the given order, with a listener that receives a
 * selected node; a varargs array passed explicitly is kept as the same array, so caller changes
 * show through getItems.
 */
package com.syvatro.core.menu;

public class MenuGroup extends MenuNode {

	private BaseMenuNode[] items;
	private final OnMenuNodeSelectedListener listener;

	public MenuGroup(int id, int iconId, String title,
			OnMenuNodeSelectedListener listener, BaseMenuNode... items) {
		// MenuNode defaults here to a black icon tint and a white background.
		super(id, iconId, title);
		this.items = items;
		this.listener = listener;
	}

	public BaseMenuNode[] getItems() {
		return items;
	}

	public OnMenuNodeSelectedListener getListener() {
		return listener;
	}

	public static interface OnMenuNodeSelectedListener {
		public void onMenuNodeSelected(BaseMenuNode node);
	}

}
