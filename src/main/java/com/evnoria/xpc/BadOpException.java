package com.evnoria.xpc;

/**
 * An XPC request named an operation that cannot be run.
 */
public class BadOpException extends XpcException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public BadOpException(String message) {
		super(message);
	}
}
