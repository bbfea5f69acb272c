/*
 * Base for indexed item lists that keep a selection and notify listeners. Subclasses supply items
 * by index, a count and close. select, unselect and toggleSelection turn the index into an item,
 * update the selected list and send onItemStateChanged for that index. Static items are keyed by
 * position alone, so adding one at a taken position leaves the existing entry, and removal needs
 * only the position.
 */
package com.syvatro.core.managers.storage;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class IDataModel<ItemType> {

	/**
	 * dispatchEvent copies this reference before looping, so adding or removing a listener during
	 * dispatch reassigns the field without touching the array being walked.
	 */
	private IDataModelListener[] listeners = new IDataModelListener[0];
	/**
	 * Holds items, not indices, so matching relies on ItemType equals; a freshly converted item
	 * counts as selected only if it equals a stored one.
	 */
	private ArrayList<ItemType> selected = new ArrayList<ItemType>();
	protected HashSet<StaticItem<ItemType>> staticItems = new HashSet<StaticItem<ItemType>>();
	private final Class<ItemType> itemsType;

	protected IDataModel(Class<ItemType> itemsType) {
		this.itemsType = itemsType;
	}

	public abstract ItemType getItemByIndex(int index);

	/**
	 *
	 * @return count of data model
	 */
	public abstract int getCount();

	public abstract void close();

	public final void addListener(IDataModelListener listener) {
		listeners = Tools.append(listeners, listener);
	}

	public final void removeListener(IDataModelListener listener) {
		listeners = Tools.removeElement(listeners, listener);
	}

	public final void select(int index) {
		ItemType item = getItemByIndex(index);
		if (isSelected(item)) {
			return;
		}
		_select(true, index, item);
	}

	private void _select(boolean select, final int index, ItemType item) {
		// Null items are never stored, and no event is sent for them.
		if (item == null) {
			return;
		}
		if (select) {
			selected.add(item);
		} else {
			// ArrayList.remove drops only the first equal item.
			selected.remove(item);
		}
		dispatchEvent(new Processor<IDataModelListener>() {

			@Override
			public void process(IDataModelListener object) {
				object.onItemStateChanged(index);
			}
		});
	}

	protected final void dispatchEvent(Processor<IDataModelListener> processor) {
		IDataModelListener[] listeners = this.listeners;
		for (IDataModelListener listener : listeners) {
			processor.process(listener);
		}
	}

	public void toggleSelection(int index) {
		ItemType item = getItemByIndex(index);
		_select(!isSelected(item), index, item);
	}

	public final void unselect(int index) {
		_select(false, index, getItemByIndex(index));
	}

	public final ItemType[] getSelectedItems() {
		return Tools.toArray(selected, itemsType);
	}

	public final boolean isSelected(int index) {
		return isSelected(getItemByIndex(index));
	}

	public final boolean isSelected(ItemType item) {
		return selected.contains(item);
	}

	public final int getSelectedCount() {
		return selected.size();
	}

	/**
	 * Every index is unselected whether or not it was selected, so listeners get
	 * onItemStateChanged for each non-null item.
	 */
	public void clearSelection() {
		for (int i = 0; i < getCount(); i++) {
			unselect(i);
		}
	}

	protected final void dispatchDataChangedEvent() {
		dispatchEvent(new Processor<IDataModelListener>() {

			@Override
			public void process(IDataModelListener object) {
				object.onDataChanged();
			}
		});
	}

	/**
	 * select returns early for items already selected, so only newly selected indices send events.
	 */
	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			select(i);
		}
	}

	public final boolean isSelectionMode() {
		return selected.size() > 0;
	}

	public int getStaticItemCount() {
		return staticItems.size();
	}

	public void addStaticItem(ItemType item, int position) {
		staticItems.add(new StaticItem<ItemType>(item, position));
	}

	public void removeStaticItem(int position) {
		// A placeholder with a null item is enough, because equals and hashCode compare position
		// only.
		StaticItem<ItemType> item = new StaticItem<ItemType>(null, position);
		staticItems.remove(item);
	}

	protected static class StaticItem<ItemType> {

		ItemType item;
		int position;

		public StaticItem(ItemType item, int position) {
			this.item = item;
			this.position = position;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null) {
				return false;
			}
			if (!o.getClass().equals(getClass())) {
				return false;
			}
			return ((StaticItem<ItemType>) o).position == position;
		}

		@Override
		public int hashCode() {
			return position;
		}
	}

}
