package com.syvatro.core.consts;

import java.util.regex.Pattern;

/**
 * Contains all static patterns and regular expressions
 */
public interface RegexConsts {

	public static final String EmailRegex = "^[^@\\n\\s]{2,}?@[^@\\n\\s]{2,}?\\.[^@\\n\\s]{2,}$";
	/**
	 * Compiled once and reused, so callers don't recompile the pattern.
	 */
	public static final Pattern EmailPattern = Pattern.compile(EmailRegex);
}
