/*
 * Unchecked exception for code that is wired or used incorrectly; its four constructors pass
 * message and cause straight to RuntimeException.
 */
package com.syvatro.core.exceptions;

/***
 * Exception thrown to indicate bad implementation
 */
public class BadImplementationException extends RuntimeException {

    public BadImplementationException() {
    }

    public BadImplementationException(String message) {
        super(message);
    }

    public BadImplementationException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public BadImplementationException(Throwable throwable) {
        super(throwable);
    }
}
