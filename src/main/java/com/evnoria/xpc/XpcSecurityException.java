package com.evnoria.xpc;

/**
 * A login or access check was refused.
 */
public class XpcSecurityException extends XpcException {

	private static final long serialVersionUID = 1L;

	/**
	 * XpcLogin.login throws this when the logged-in value is not "Y".
	 */
	public XpcSecurityException(String message) {
		super(message);
	}
}
