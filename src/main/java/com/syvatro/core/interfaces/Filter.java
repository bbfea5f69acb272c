package com.syvatro.core.interfaces;

/**
 * An interface to call when filtering {@link Iterable} of object.
 * @param <Type>
 */
public interface Filter<Type> {

    /**
     * Returns whether the object passes the filter.
     */
    boolean filter(Type object);
}
