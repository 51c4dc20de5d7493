/*
 * Implements an XpcMethod that reports every configured XPC object type as XML. It walks
 * XpcConfig's object types and writes one entitytype element per type. XdbEntityType entries add
 * key, index and insert settings, while others give only a description. Each type then lists a
 * method element per method with its name and plugin class, all under an xpcConfig root that is
 * parsed into the returned XData.
 */
package com.evnoria.xpc.backend;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.DDXpcMethod;
import com.evnoria.xpc.XdbEntityType;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcObject;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import org.w3c.dom.Element;

public class XpcObjectPlugin implements XpcMethod {

	/**
	 * Creates a new <code>XpcObjectPlugin</code> instance.
	 *
	 */
	public XpcObjectPlugin() {

	}

	public XData runMethod(
			XpcSecurity credentials, Element userData) throws EvnoriaException {
		// Output order follows the enumeration that XpcConfig returns.
		Enumeration<XpcObject> types = XpcConfig.getXpcObjectTypes();
		String xml = "<xpcConfig>\n";
		while (types.hasMoreElements()) {
			XpcObject xpcObject = types.nextElement();
			if (xpcObject instanceof XdbEntityType) {
				XdbEntityType entityType = (XdbEntityType) xpcObject;
				// Six index xpath and mandatory pairs are written, with booleans as literal true
				// or false. Each string value passes through XData.xmlFmt before going into an
				// attribute or text.
				xml += ""
					+ "      <entitytype type=\"" + XData.xmlFmt(entityType.getType()) + "\">\n"
					+ "        <generated_key>" + (entityType.getGeneratedKey() ? "true" : "false") + "</generated_key>\n"
					+ "        <description>" + XData.xmlFmt(entityType.getDescription()) + "</description>\n"
					+ "        <index1_xpath>" + XData.xmlFmt(entityType.getIndex1Xpath()) + "</index1_xpath>\n"
					+ "        <index1_mandatory>" + (entityType.getIndex1Mandatory() ? "true" : "false") + "</index1_mandatory>\n"
					+ "        <index2_xpath>" + XData.xmlFmt(entityType.getIndex2Xpath()) + "</index2_xpath>\n"
					+ "        <index2_mandatory>" + (entityType.getIndex2Mandatory() ? "true" : "false") + "</index2_mandatory>\n"
					+ "        <index3_xpath>" + XData.xmlFmt(entityType.getIndex3Xpath()) + "</index3_xpath>\n"
					+ "        <index3_mandatory>" + (entityType.getIndex3Mandatory() ? "true" : "false") + "</index3_mandatory>\n"
					+ "        <index4_xpath>" + XData.xmlFmt(entityType.getIndex4Xpath()) + "</index4_xpath>\n"
					+ "        <index4_mandatory>" + (entityType.getIndex4Mandatory() ? "true" : "false") + "</index4_mandatory>\n"
					+ "        <index5_xpath>" + XData.xmlFmt(entityType.getIndex5Xpath()) + "</index5_xpath>\n"
					+ "        <index5_mandatory>" + (entityType.getIndex5Mandatory() ? "true" : "false") + "</index5_mandatory>\n"
					+ "        <index6_xpath>" + XData.xmlFmt(entityType.getIndex6Xpath()) + "</index6_xpath>\n"
					+ "        <index6_mandatory>" + (entityType.getIndex6Mandatory() ? "true" : "false") + "</index6_mandatory>\n"
					+ "        <fast_insert>" + (entityType.getFastInsert() ? "true" : "false") + "</fast_insert>\n" 
				;
			} else {
				xml += ""
					+ "      <entitytype type=\"" + XData.xmlFmt(xpcObject.getType()) + "\">\n"
					+ "        <description>" + XData.xmlFmt(xpcObject.getDescription()) + "</description>\n" 
				;
			}

			// Add the methods
			for (DDXpcMethod method: xpcObject.methods()) {
				// The outer method element wraps a nested element also named method that holds the
				// method's name.
				xml += ""
					+ "        <method>\n"
					+ "          <method>" + XData.xmlFmt(method.getName()) + "</method>\n"
					+ "          <class_name>" + XData.xmlFmt(method.getPluginClass()) + "</class_name>\n"
					+ "        </method>\n"
				;
			}
			// Written for both branches, this closes the entitytype opened above once its methods
			// are listed.
			xml += ""
				+ "      </entitytype>\n"
			;
		}
		xml += ""
			+ "</xpcConfig>\n"
		;
		// The concatenated text is only parsed as XML here, so any malformed output surfaces at
		// this point.
		XData output = new XData(xml);
		return output;		
	}
	
} // XpcObjectPlugin
