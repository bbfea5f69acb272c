package com.syvatro.mypermissions.interfaces;

/**
 * Defines a single method for processing an object
 * 
 * @param <T>
 *            The type of the object to process
 */
public interface Processor<T> {

	/**
	 * Process a given object
	 */
	public void process(T object);
	
}
