/*
 * Builds one user type's configuration from a DOM element. The name comes from its "name"
 * attribute, and an optional description and security plugin class name come from child elements
 * of those names. Any other child element stops construction with an XpcConfigException.
 */
package com.evnoria.xpc.backend;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcConfigException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserType  {

	private String userType;
	private String description;
	private String securityPluggin;
	
	/**
	 * Creates a new <code>UserType</code> instance.
	 *
	 * @param element an <code>Element</code> value
	 */
	public UserType(Element element) throws XpcConfigException
	{
		// Children that do not appear leave description and securityPluggin as empty strings.
		description = "";
		userType = "";
		securityPluggin = "";
		
		userType = element.getAttribute("name");
		if (userType == null) {
			throw new XpcConfigException("no type attribute for userType");
		}
		NodeList children = element.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			Node child = children.item(k);
			// Only element nodes are checked, so whitespace text and comments between children are
			// skipped.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) child;
				String name = child.getNodeName();
				if (name.equals("description")) {
					description = XData.getText(elem);
				} else if (name.equals("securityPluggin")) {
					securityPluggin = XData.getText(elem);
				} else {
					throw new XpcConfigException("unknown element <"+name+"> in definition for userType " + userType);
				}
			}
		}
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getSecurityPluggin()
	{
		return securityPluggin;
	}
	public String getUserType()
	{
		return userType;
	}
	public String toString()
	{
		return "UserType[" + userType + "]";
	}
} // UserType
