/*
 * Callbacks from IDataModel: onDataChanged when the whole data set is replaced, and
 * onItemStateChanged with the index whose selection changed.
 */
package com.syvatro.core.managers.storage;

public interface IDataModelListener {
	public void onDataChanged();

	public void onItemStateChanged(int index);
}
