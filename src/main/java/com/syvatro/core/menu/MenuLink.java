/*
 * Menu entry holding resource ids for its link text and color plus a View click listener. It
 * extends BaseMenuNode directly, so it has no icon, background or title resolver.
 */
package com.syvatro.core.menu;

import android.view.View;

public class MenuLink extends BaseMenuNode {

	private int linkTextId;
	private int linkColorId;
	private View.OnClickListener onClickListener;

	public MenuLink(int id, int linkTextId, int linkColorId,
			View.OnClickListener onClickListener) {
		super(id);
		this.linkTextId = linkTextId;
		this.linkColorId = linkColorId;
		this.onClickListener = onClickListener;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public int getLinkTextId() {
		return linkTextId;
	}

	public int getLinkColorId() {
		return linkColorId;
	}

}
