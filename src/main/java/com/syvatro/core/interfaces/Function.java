package com.syvatro.core.interfaces;

/**
 * Used to map an Object of type From to an Object of type To
 *
 * @param <From> The type we are mapping from
 * @param <To> The type we are mapping to
 */
public interface Function<From, To> {

	/**
	 * Maps one object to another.
	 */
	To map(From object);
}
