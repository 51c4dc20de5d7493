package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import org.w3c.dom.Element;

/**
 * A plugin that runs one XPC method: it gets the request's entity element
 * (e.g. &lt;phinza.D.x method="select"&gt;...) and returns the reply document.
 */
public interface XpcMethod {

	/**
	 * userData is the entity element itself, not the whole request document.
	 */
	public XData runMethod(XpcSecurity credentials, Element userData) throws EvnoriaException;
}
