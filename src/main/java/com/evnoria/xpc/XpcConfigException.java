package com.evnoria.xpc;

/**
 * An error in the XPC configuration (conf-xpc).
 */
public class XpcConfigException extends XpcException {

	/**
	 * Fixed at 1 so serialized instances stay readable while the class's fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; any cause has to be folded into the text.
	 */
	public XpcConfigException(String message) {
		super(message);
	}
}
