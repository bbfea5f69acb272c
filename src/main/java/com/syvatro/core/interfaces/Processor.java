package com.syvatro.core.interfaces;

/**
 * A gerneral processor interface
 * @param <T> the object type to process
 *
 */
public interface Processor<T> {

	/**
	 * Handles the given object.
	 */
	public void process(T object);
}
