/*
 * Checked exception for XD failures, built from a message or an EvnoriaException.
 */
package com.norbelio.xdata;

import com.evnoria.EvnoriaException;

/**
 * An error calling an XD service.
 */
public class XDException extends Exception {

	private static final long serialVersionUID = 1L;

	public XDException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause's message and the cause itself.
	 */
	public XDException(EvnoriaException cause) {
		super(cause.getMessage(), cause);
	}
}
