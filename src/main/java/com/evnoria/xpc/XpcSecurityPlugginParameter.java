/*
 * Declares three groups of accessors keyed by name: plain values, with names listed by
 * getValueNames, XML documents through setXml/getXml/removeXml, and secure values.
 */
package com.evnoria.xpc;

import com.evnoria.data.XData;

/**
 * The store a security plugin's login() writes the user's values into.
 */
public interface XpcSecurityPlugginParameter {

	public void setValue(String name, Object value);

	public void removeValue(String name);

	public Object getValue(String name);

	public String getString(String name);

	public Iterable<String> getValueNames();

	public void setXml(String name, XData xml);

	public XData getXml(String name);

	public void removeXml(String name);

	/**
	 * Secure values have only a setter and a getter here, with no remove method and no name
	 * listing.
	 */
	public void setSecureValue(String name, Object value);

	public Object getSecureValue(String name);
}
