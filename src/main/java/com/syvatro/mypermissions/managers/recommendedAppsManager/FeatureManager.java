/*
 * Decides whether a featured item applies, and inserts it into or removes it from a data model.
 */
package com.syvatro.mypermissions.managers.recommendedAppsManager;

import com.syvatro.core.managers.storage.IDataModel;

public interface FeatureManager<T> {

	boolean isFeatureEnabled();
	boolean isFeaturedObject(T object);

	boolean shouldApplyFeature();
	void applyFeature(IDataModel<T> dataModel);
	void unApplyFeature(IDataModel<T> dataModel);
}
