package com.syvatro.core.interfaces;

public interface IAnalyticsModule {

	/** Tweak key for the number of revoke attempts before the rate dialog is shown */
	public static String TWEAK_NUM_OF_REVOKE_TO_RATE = "NUM_OF_REVOKE_TO_RATE";
	
	/**
	 * Send a basic view / screen shown to analytics.
	 * 
	 * @param viewTitle
	 */
	public void sendView(String viewTitle);

	/**
	 * Send a simple event to analytics.
	 * 
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public void sendEvent(String category, String action, String label, long value);
	
	/**
	 * Send an exception to analytics
	 * 
	 * @param description
	 * @param e
	 * @param fatal
	 */
	public void sendException(String description, Throwable e, boolean fatal);

	/**
	 * Flush the analytics cache to send data now
	 */
	public void flush();
	
	/**
	 * Get the value for pre-defined tweaks
	 * @param tweakValueName - the tweak key name
	 * @return the tweak value
	 */
	Object							getTweakValue(String tweakValueName);
}
