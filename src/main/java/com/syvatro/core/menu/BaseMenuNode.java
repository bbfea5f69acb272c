/*
 * Root of the menu node types, holding only an integer id; MenuSection and MenuSeparator pass -1
 * in place of one.
 */
package com.syvatro.core.menu;

public class BaseMenuNode {

	private final int id;

	public BaseMenuNode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

}
