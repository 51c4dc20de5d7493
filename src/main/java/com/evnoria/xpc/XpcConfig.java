/*
 * Reads the XPC configuration into three static tables on first use and answers lookups of object
 * types and user types from them. Every public lookup first calls checkLoaded, which reads every
 * conf-xpc file of every layer into fresh tables and publishes them only once all files have been
 * read. The non-null objectTypes table is what marks the configuration as loaded. reloadConfig
 * clears the tables and loads again, so callers see the new files from then on.
 */
package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.backend.UserType;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.NorbelioConfigFile;
import norbelio.repository.NorbeLio;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;

/**
 * The XPC configuration: the conf-xpc/*.xpc files of every layer of the current webapp, read
 * bottom layer first so an upper layer replaces what a lower one defines.
 * <p>
 * A file holds, under any root element:
 * <pre>
 * &lt;userType name="phinza"&gt;&lt;description/&gt;&lt;securityPluggin&gt;class&lt;/securityPluggin&gt;&lt;/userType&gt;
 * &lt;entityType type="phinza.sequence"&gt;&lt;description/&gt;&lt;method&gt;&lt;name/&gt;&lt;class/&gt;&lt;/method&gt;...&lt;/entityType&gt;
 * &lt;entityTypeSpecifier&gt;&lt;class/&gt;&lt;params/&gt;&lt;/entityTypeSpecifier&gt;
 * </pre>
 * An object type is looked up among the entityType definitions first, then each specifier is
 * asked in file order.
 */
public class XpcConfig {

	static Logger logger = LoggerFactory.getLogger(XpcConfig.class);

	public static final String XPC_CONFIG_DIRECTORY = "conf-xpc";
	public static final String XPC_CONFIG_SUFFIX = ".xpc";

	/**
	 * Null until a load completes; checkLoaded uses this field alone to decide whether loading is
	 * needed.
	 */
	private static Hashtable<String, XpcObject> objectTypes = null;
	private static Hashtable<String, UserType> userTypes = null;
	/**
	 * Specifiers from every layer and file are kept in reading order; an upper layer adds to this
	 * list and does not replace entries from a lower one.
	 */
	private static Vector<DynamicEntityTypeSpecifier> specifiers = null;

	/**
	 * Find an object type.
	 * 
	 * @return the object type, or null if nothing defines it.
	 */
	public static XpcObject getXpcObjectType(String type) throws EvnoriaException {
		checkLoaded();
		// Declared entityType definitions win: for example, a type "phinza.sequence" defined in a
		// file is returned here and no specifier is asked about it.
		XpcObject object = objectTypes.get(type);
		if (object != null) {
			return object;
		}
		for (DynamicEntityTypeSpecifier specifier : specifiers) {
			// The first specifier that returns non-null decides the type, so a specifier's
			// position in the files sets its priority.
			object = specifier.getEntityType(type);
			if (object != null) {
				return object;
			}
		}
		return null;
	}

	/**
	 * The defined object types, sorted, followed by those the specifiers list.
	 */
	public static Enumeration<XpcObject> getXpcObjectTypes() throws XpcException {
		checkLoaded();
		Vector<XpcObject> list = new Vector<XpcObject>(objectTypes.values());
		// Collections.sort relies on XpcObject being Comparable; only the declared types are
		// sorted, and the specifiers' types are appended after them in the order each returns
		// them.
		Collections.sort(list);
		for (DynamicEntityTypeSpecifier specifier : specifiers) {
			Enumeration<XpcObject> e = specifier.getEntityTypes();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
		}
		return list.elements();
	}

	/**
	 * @return the user type, or null if not defined.
	 */
	public static UserType getUserType(String name) throws XpcException {
		checkLoaded();
		// When several files define the same user type name, the one read last is kept, because
		// loadFile puts it into the table over the earlier one.
		return userTypes.get(name);
	}

	/**
	 * Forget the configuration and read it again from the layers.
	 */
	public static synchronized void reloadConfig() throws XpcException {
		// All three fields are cleared so checkLoaded starts from nothing; if the load then
		// throws, they stay null and the next lookup tries again.
		objectTypes = null;
		userTypes = null;
		specifiers = null;
		checkLoaded();
	}

	/*
	 * === IMPLEMENTATION ===============================================
	 */

	private static synchronized void checkLoaded() throws XpcException {
		if (objectTypes != null) {
			return;
		}
		// Loading fills new tables, so a failed file leaves the previously published fields
		// untouched.
		Hashtable<String, XpcObject> newObjectTypes = new Hashtable<String, XpcObject>();
		Hashtable<String, UserType> newUserTypes = new Hashtable<String, UserType>();
		Vector<DynamicEntityTypeSpecifier> newSpecifiers = new Vector<DynamicEntityTypeSpecifier>();

		TWebapp webapp = NorbeLio.getCurrentWebapp();
		if (webapp == null) {
			throw new XpcConfigException("No current webapp: cannot load " + XPC_CONFIG_DIRECTORY);
		}
		for (TProject layer : webapp.getProjectLayers()) {
			Enumeration<NorbelioConfigFile> files;
			try {
				files = layer.configFiles(XPC_CONFIG_DIRECTORY, null, XPC_CONFIG_SUFFIX);
			} catch (EvnoriaException e) {
				// One unlistable layer stops the whole load rather than loading the remaining
				// layers.
				throw new XpcConfigException("Cannot list " + XPC_CONFIG_DIRECTORY + " of layer " + layer + ": " + e);
			}
			while (files.hasMoreElements()) {
				NorbelioConfigFile file = files.nextElement();
				logger.debug("Loading " + file.getPath());
				loadFile(file.getPath(), newObjectTypes, newUserTypes, newSpecifiers);
			}
		}
		// objectTypes is assigned last because its non-null value is the loaded flag.
		userTypes = newUserTypes;
		specifiers = newSpecifiers;
		objectTypes = newObjectTypes;
	}

	private static void loadFile(String path, Hashtable<String, XpcObject> newObjectTypes,
			Hashtable<String, UserType> newUserTypes,
			Vector<DynamicEntityTypeSpecifier> newSpecifiers) throws XpcException {
		Element root;
		try {
			root = XData.loadXDataFromFile(path, false, true).getRootElement();
		} catch (XDataException e) {
			throw new XpcConfigException("Cannot read " + path + ": " + e);
		}

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Text, whitespace and comment nodes between definitions are skipped; only element
			// children are definitions.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			String tag = elem.getNodeName();
			if (tag.equals("userType")) {
				UserType userType = new UserType(elem);
				newUserTypes.put(userType.getUserType(), userType);
			} else if (tag.equals("entityType")) {
				loadObjectType(path, elem, newObjectTypes);
			} else if (tag.equals("entityTypeSpecifier")) {
				newSpecifiers.add(loadSpecifier(path, elem));
			} else {
				// Any unknown element fails the whole load, not just this file.
				throw new XpcConfigException(path + ": unknown element <" + tag + ">");
			}
		}
	}

	/**
	 * An upper layer's definition of the same type adds to and replaces methods of the lower one.
	 */
	private static void loadObjectType(String path, Element elem, Hashtable<String, XpcObject> newObjectTypes)
			throws XpcConfigException {
		String type = elem.getAttribute("type").trim();
		if (type.equals("")) {
			throw new XpcConfigException(path + ": <entityType> without a type attribute");
		}
		// An object type already read from a lower layer or an earlier file is reused, so the
		// later definition adds to it.
		XpcObject object = newObjectTypes.get(type);
		if (object == null) {
			object = new XpcObject();
			object.setType(type);
			newObjectTypes.put(type, object);
		}
		NodeList children = elem.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String tag = node.getNodeName();
			if (tag.equals("description")) {
				// A later description replaces an earlier one for the same type.
				object.setDescription(XData.getText(node));
			} else if (tag.equals("method")) {
				object.loadMethodDefinition((Element) node);
			} else {
				throw new XpcConfigException(path + ": unknown element <" + tag + "> in entityType " + type);
			}
		}
	}

	private static DynamicEntityTypeSpecifier loadSpecifier(String path, Element elem) throws XpcConfigException {
		String className = XData.getChildValue(elem, "class");
		String params = XData.getChildValue(elem, "params");
		if (className == null || className.trim().equals("")) {
			throw new XpcConfigException(path + ": <entityTypeSpecifier> without <class>");
		}
		try {
			// The class is looked up by its trimmed name and built with its no-argument
			// constructor.
			Object obj = Class.forName(className.trim()).newInstance();
			if (!(obj instanceof DynamicEntityTypeSpecifier)) {
				throw new XpcConfigException(path + ": " + className + " is not a DynamicEntityTypeSpecifier");
			}
			DynamicEntityTypeSpecifier specifier = (DynamicEntityTypeSpecifier) obj;
			// A missing params element becomes "", so setParams never gets null.
			specifier.setParams(params == null ? "" : params);
			return specifier;
		} catch (ClassNotFoundException e) {
			throw new XpcConfigException(path + ": unknown entityTypeSpecifier class " + className);
		} catch (InstantiationException e) {
			throw new XpcConfigException(path + ": cannot instantiate " + className + ": " + e);
		} catch (IllegalAccessException e) {
			throw new XpcConfigException(path + ": cannot instantiate " + className + ": " + e);
		}
	}
}
