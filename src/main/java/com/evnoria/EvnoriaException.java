package com.evnoria;

/**
 * The root of the application's checked exceptions.
 */
public class EvnoriaException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when built with the one-argument constructor, as XDataException always is.
	 */
	private int errorCode = 0;

	public EvnoriaException(String message) {
		super(message);
	}

	public EvnoriaException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * The numeric code reported to remote callers (0 when none was given).
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
