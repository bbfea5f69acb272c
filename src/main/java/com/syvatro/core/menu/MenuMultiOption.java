/*
 * Groups several MenuBoolean options under one id, storing the varargs array as passed.
 */
package com.syvatro.core.menu;

public class MenuMultiOption extends BaseMenuNode {
	private MenuBoolean[] items;

	public MenuMultiOption(int id, MenuBoolean... items){
		super(id);
		this.items = items;
	}

	public MenuBoolean[] getItems() {
		return items;
	}
}
