/*
 * Menu node for an on/off option. The state function receives the node and returns whether it is
 * currently checked, and the listener is held to be told of a change. The three constructors
 * differ only in how the tint and title reach MenuNode, and each stores both callbacks as given.
 */
package com.syvatro.core.menu;

import com.syvatro.core.interfaces.Function;
import com.syvatro.core.utils.DynamicStringResolver;

/**
 * Special menu node, that represents boolean value, can be customized through
 * {@link #state}
 */
public class MenuBoolean extends MenuNode {

	private Function<MenuBoolean, Boolean> state;
	private OnCheckChangedListener onCheckChangedListener;

	public MenuBoolean(int id, int iconId, String title,
			Function<MenuBoolean, Boolean> state,
			OnCheckChangedListener onCheckChangedListener) {
		// With no tint argument, MenuNode uses a black icon tint and a white background.
		super(id, iconId, title);
		this.state = state;
		this.onCheckChangedListener = onCheckChangedListener;
	}

	public MenuBoolean(int id, int iconId, int iconTintColorId, String title,
			Function<MenuBoolean, Boolean> state,
			OnCheckChangedListener onCheckChangedListener) {
		// With no background argument, MenuNode uses android.R.color.white.
		super(id, iconId, iconTintColorId, title);
		this.state = state;
		this.onCheckChangedListener = onCheckChangedListener;
	}

	public MenuBoolean(int id, int iconId, int iconTintColorId,
			DynamicStringResolver title, Function<MenuBoolean, Boolean> state,
			OnCheckChangedListener onCheckChangedListener) {
		super(id, iconId, iconTintColorId, title);
		this.state = state;
		this.onCheckChangedListener = onCheckChangedListener;
	}

	/**
	 * Determines how this node displays
	 */
	public Function<MenuBoolean, Boolean> getState() {
		return state;
	}

	public OnCheckChangedListener getOnCheckChangedListener() {
		return onCheckChangedListener;
	}

	/**
	 * Receives the node and the new checked value.
	 */
	public static interface OnCheckChangedListener {
		public void onCheckStateChanged(MenuBoolean node, boolean check);
	}

}
