/*
 * Callbacks that a list UI reports for a featured item.
 */
package com.syvatro.mypermissions.managers.recommendedAppsManager;

public interface FeatureInteraction<T> {

	void onFeatureViewed(T item);
	void onFeatureClicked(T item);
	void onFeatureCancelled(T item);
	
}
