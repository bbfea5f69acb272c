/*
 * Declares a single callback that yields a string on demand.
 */
package com.syvatro.core.utils;

public interface DynamicStringResolver {
    public String resolveString();
}
