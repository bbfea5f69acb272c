/*
 * Header entry with a plain String title and a title color id. The shorter constructors pass -1 as
 * the id, and -1 as the color when none is given.
 */
package com.syvatro.core.menu;

public class MenuSection extends BaseMenuNode {

	final String title;

	private final int titleColorId;

	public MenuSection(String title) {
		this(title, -1);
	}

	public MenuSection(String title, int titleColorId) {
		this(-1, title, titleColorId);
	}

	public MenuSection(int id, String title, int titleColorId) {
		super(id);
		this.title = title;
		this.titleColorId = titleColorId;
	}

	public String getTitle() {
		return title;
	}

	public int getTitleColorId() {
		return titleColorId;
	}
}
