/*
 * Presents a fixed array of items as a data model, reading count and items straight from that
 * array. An item is selected by finding its index with an equals-based search and passing that
 * index to the inherited select.
 */
package com.syvatro.core.recycler;

import com.syvatro.core.managers.storage.IDataModel;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public class ArrayDataModel<Item> extends IDataModel<Item> {

	private final Item[] items;

	@SuppressWarnings("unchecked")
	public ArrayDataModel(final Class<Item> cls, final Item... items) {
		super(cls);
		this.items = items;
	}

	@SuppressWarnings("unchecked")
	public ArrayDataModel(final Class<Item> cls, final List<Item> items) {
		super(cls);
		// The target array is created by reflection with the element class and exactly the list's
		// size, so toArray fills it in place and it has the item's runtime type.
		this.items = items.toArray((Item[]) Array.newInstance(cls, items.size()));
	}

	@Override
	public Item getItemByIndex(final int index) {
		return items[index];
	}

	@Override
	public int getCount() {

		return items.length;
	}

	public final int indexOf(final Item item) {
		final List<Item> items1 = Arrays.asList(items);
		// Compares with equals and returns the first match, or -1 when the item is absent.
		return items1.indexOf(item);
	}

	public void select(final Item item) {
		select(indexOf(item));
	}

	@Override
	public void close() {

	}
}
