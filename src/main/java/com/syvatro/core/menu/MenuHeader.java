package com.syvatro.core.menu;

/**
 * A header row with a title; its id is always -1.
 */
public class MenuHeader extends BaseMenuNode {

	private final String title;

	public MenuHeader(String title) {
		super(-1);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
