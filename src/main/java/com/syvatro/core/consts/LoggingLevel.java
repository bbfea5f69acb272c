package com.syvatro.core.consts;

/**
 * How much the app logs.
 */
public enum LoggingLevel {

	/** Important logs only */
	Brief,
	/** All logs */
	Full
}
