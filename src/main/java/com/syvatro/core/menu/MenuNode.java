/*
 * Menu node with an icon, icon tint, background and a title read through DynamicStringResolver, so
 * a title can be computed each time it is read. Every constructor chains down to the five-argument
 * resolver form. A fixed String title is wrapped in a resolver that returns that string. An
 * omitted tint becomes android.R.color.black, and an omitted background becomes
 * android.R.color.white.
 */
package com.syvatro.core.menu;

import com.syvatro.core.utils.DynamicStringResolver;

public class MenuNode extends BaseMenuNode {

	/**
	 * A resource id; each default passed in here is android.R.color.white.
	 */
	private final int background;
	private final int icon;
	private DynamicStringResolver titleResolver;

	public MenuNode(int id, int iconId, String title, int background) {
		this(id, iconId, android.R.color.black, title, background);
	}

	public MenuNode(int id, int iconId, String title) {
		this(id, iconId, android.R.color.black, title, android.R.color.white);
	}

	public MenuNode(int id, int iconId, int iconTintColorId,
			final String title, int background) {
		// The anonymous resolver captures title, which is why the parameter is final.
		this(id, iconId, iconTintColorId, new DynamicStringResolver() {

			@Override
			public String resolveString() {
				return title;
			}
		}, background);
	}

	public MenuNode(int id, int iconId, int iconTintColorId,
			final String title) {
		this(id, iconId, iconTintColorId, new DynamicStringResolver() {

			@Override
			public String resolveString() {
				return title;
			}
		}, android.R.color.white);
	}

	public MenuNode(int id, int iconId, int iconTintColorId,
			DynamicStringResolver title, int background) {
		super(id);
		this.background = background;
		icon = iconId;
		this.titleResolver = title;
		this.iconTintColorId = iconTintColorId;
	}

	public MenuNode(int id, int iconId, int iconTintColorId,
			DynamicStringResolver title) {
		this(id, iconId, iconTintColorId, title, android.R.color.white);
	}

	public MenuNode(int id, int iconId, DynamicStringResolver title) {
		this(id, iconId, android.R.color.black, title);
	}

	public int getBackground() {
		return background;
	}

	public int getIcon() {
		return icon;
	}

	public int getIconTintColorId() {
		return iconTintColorId;
	}

	/**
	 * Declared after its getter, but still final and assigned once in the five-argument
	 * constructor.
	 */
	private final int iconTintColorId;

	public DynamicStringResolver getTitle() {
		return titleResolver;
	}

}
