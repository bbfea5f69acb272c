package com.syvatro.core.interfaces;

public interface IBackOverride {

	/** Called when the back button is pressed. */
	public void onBackPressed();
}
