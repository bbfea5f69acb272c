/*
 * Maps lowercase state strings to constants; getState returns Share for null or unmatched input.
 */
package com.syvatro.mypermissions.managers.socialService;

public enum ServiceState {

	Unlocked("unlocked"), Share("share"), Shared("shared"), Locked("locked");

	private final String state;

	private ServiceState(String state) {
		this.state = state;
	}

	public static ServiceState getState(String state) {
		ServiceState[] values = ServiceState.values();
		for (ServiceState serviceState : values) {
			if (serviceState.state == null)
				continue;
			if (serviceState.state.equals(state))
				return serviceState;
		}

		// Reached for null or unmatched text, such as "Locked" with a capital L, because equals is
		// case-sensitive.
		return Share;
	}
}
