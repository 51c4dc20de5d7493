package com.evnoria.data;

import com.evnoria.EvnoriaException;

/**
 * An XML document could not be parsed, or an XPath could not be evaluated.
 */
public class XDataException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds with the one-argument parent constructor, so the error code is always 0.
	 */
	public XDataException(String message) {
		super(message);
	}
}
