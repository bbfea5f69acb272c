package com.syvatro.core.exceptions;

/***
 * Exception thrown when something that must never happen happens
 */
public class MustNeverHappenException extends RuntimeException {

	/**
	 * Unchecked, for branches the code expects to be unreachable.
	 */
	public MustNeverHappenException()
	{
	}

	public MustNeverHappenException(String message)
	{
		super(message);
	}

	public MustNeverHappenException(String message, Throwable throwable)
	{

		super(message, throwable);
	}

	public MustNeverHappenException(Throwable throwable)
	{
		super(throwable);
	}
}
