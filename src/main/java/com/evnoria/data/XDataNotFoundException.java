package com.evnoria.data;

/**
 * A path that must match a node matched nothing.
 */
public class XDataNotFoundException extends XDataException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends XDataException, so code catching that also catches a missing node.
	 */
	public XDataNotFoundException(String message) {
		super(message);
	}
}
