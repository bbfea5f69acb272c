package com.syvatro.core.interfaces;

import java.util.Random;

/**
 * A common instance of Random that can be used from all methods that are implementing RandomSupport
 */
public interface RandomSupport {

	/**
	 * One shared instance, so implementers don't each create a new Random.
	 */
	public static final Random Random = new Random();
}
