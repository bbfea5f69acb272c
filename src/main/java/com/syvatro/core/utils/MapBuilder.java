/*
 * HashMap whose putBuilder returns the map itself, so puts can be chained.
 */
package com.syvatro.core.utils;

import java.util.HashMap;

@SuppressWarnings("serial")
public class MapBuilder<Key, Value> extends HashMap<Key, Value> {
	public final MapBuilder<Key, Value> putBuilder(Key key, Value value) {
		this.put(key, value);
		return this;
	}
}
