/*
 * Provides one shared Random constant to implementing types and their callers.
 */
package com.syvatro.mypermissions.interfaces;

import java.util.Random;

public interface RandomSupport {
	Random Random = new Random();
}
