package com.evnoria.xpc;

import com.evnoria.EvnoriaException;

/**
 * An error while running an XPC request.
 */
public class XpcException extends EvnoriaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; the config and security subclasses pass theirs through here.
	 */
	public XpcException(String message) {
		super(message);
	}
}
