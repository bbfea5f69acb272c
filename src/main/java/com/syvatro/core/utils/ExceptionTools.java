package com.syvatro.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for turning exceptions into text.
 */
public final class ExceptionTools {

	private ExceptionTools() {}

	/**
	 * The full stack trace as printStackTrace prints it, causes included.
	 */
	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
