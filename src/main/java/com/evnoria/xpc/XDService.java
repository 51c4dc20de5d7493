package com.evnoria.xpc;

import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

/**
 * A plugin that runs one XPC method on an XD document (the alternative to XpcMethod).
 */
public interface XDService {

	/**
	 * The plugin gets the caller's credentials along with the input document.
	 */
	public XD service(XpcSecurity credentials, XD input) throws XDException;
}
