/*
 * Defines an unchecked exception, so callers need not declare or catch it, whose four constructors
 * pass an optional message and cause straight to RuntimeException.
 */
package com.brilarix.animalfororg.exception;

public class LazyAppException extends RuntimeException {

	private static final long serialVersionUID = 2478448624511847608L;

	public LazyAppException() {
	}

	public LazyAppException(final String detailMessage) {
		super(detailMessage);
	}

	public LazyAppException(final Throwable throwable) {
		super(throwable);
	}

	public LazyAppException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}
}
