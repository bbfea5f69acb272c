/*
 * Lets renderers toggle and query selection by list position and check whether selection mode is
 * on.
 */
package com.syvatro.core.recycler;

public interface SelectionModel {

	void toggleSelection(int position);

	boolean isSelected(int position);

	boolean isSelectionMode();

}
