package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.norbelio.domXml.DomXml;
import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import norbelio.repository.NorbeLio;

/**
 * Define a object type for a module, and the operations it has.
 * <p>
 * Some will have sub-entities that can be listed.
 * 
 * Define data dictionary operations that may be performed on entities for a
 * particular module.
 * <p>
 * TODO Perhaps a better name wold be XDsObject - a data source object type.
 * 
 */
public class XpcObject implements Comparable<XpcObject> {
	
	static Logger logger = LoggerFactory.getLogger(XpcObject.class);
	private String type = "";
	private String description = "";

	/*
	 * This is really a hanshtable with a key of the operation (eg, "get",
	 * "store"), and a value of the class to run.
	 */
	private Hashtable<String, DDXpcMethod> methods = new Hashtable<String, DDXpcMethod>();

	/**
	 * Hashtable.put replaces any earlier definition with the same operation name, so the last
	 * definition loaded wins. A null operation throws NullPointerException, because Hashtable
	 * rejects null keys.
	 */
	public void addMethod(String operation, String classname) {
		methods.put(operation, new DDXpcMethod(operation, classname));
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Get the plugin for a particular operation.
	 * 
	 * @param operationName
	 *            The name of the operation
	 * @return The plugin, or null if unknown.
	 * @throws XpcException
	 */
	public Object getMethodPlugin(String operationName) throws XpcException {
		// The operation must already be registered through addMethod or loadMethodDefinition.
		// callMethod checks findMethod before it reaches this call.
		DDXpcMethod n = methods.get(operationName);
		String pluginName = n.getPluginClass();
		// A blank or missing class name means no plugin. callMethod turns this null into a "not
		// defined" XDException.
		if (pluginName == null || pluginName.trim().equals("")) {
			return null;
		}

		// Create an object for the class
		try {
			Class<?> cls = Class.forName(pluginName);
			// A new plugin instance is made on every call, so plugin classes need an accessible
			// no-argument constructor and cannot keep state between calls.
			Object obj = cls.newInstance();
			return obj;
		} catch (ClassNotFoundException e) {
			throw new XpcException("Unknown Xpc Method class: " + type + ": "
					+ pluginName);
		} catch (InstantiationException e) {
			throw new XpcException(
					"Could not instantiate class for Xpc Method: " + type
							+ ": " + pluginName);
		} catch (IllegalAccessException e) {
			throw new XpcException("Illegal Access Exception while creating "
					+ "Xpc method class (is it public?): " + type + ": "
					+ pluginName);
		}
	}

	/**
	 * Get the list of operations, as a Hashtable.
	 * 
	 * @return The operation definitions. The key of the Hashtable is the
	 *         operation name (eg, "get" or "store".), and the value is the name
	 *         of the class implementing it.
	 * @deprecated
	 */
	@Deprecated
	public Hashtable<String, String> getMethods() {

		// The result is a separate table, so changes to it do not affect the registered methods.
		Hashtable<String, String> result = new Hashtable<String, String>();

		Iterable<DDXpcMethod> x = methods();
		for (DDXpcMethod n : x) {
			result.put(n.getName(), n.getPluginClass());
		}
		return result;
	}

	/**
	 * Get an iterator to list the methods and plug ins.
	 * 
	 * @return
	 */
	public Iterable<DDXpcMethod> methods() {
		// This returns the live values of the internal table, not a copy.
		return methods.values();
	}

	/**
	 * Return information about a particular method for this entity type.
	 * 
	 * @param name
	 *            The method's name
	 * @return The definition from the datadictionary, or null if not defined.
	 */
	public DDXpcMethod findMethod(String name) throws XpcException {
		DDXpcMethod m = methods.get(name);
		return m;
	}

	/**
	 * Return the type of objects handled by this definition.
	 * <p>
	 * The type may be module-specific. For example a book store may have object
	 * "books", "customers" and "sales". “products”.
	 * 
	 * @return The object type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Load a method definition from a data dictionary XML file.
	 * 
	 * @param root
	 */
	protected void loadMethodDefinition(Element root) throws XpcConfigException {
		String name = null;
		String classStr = null;

		// Use the XML to load up the fields in this class.
		NodeList children = root.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			Node xmlNode1 = children.item(k);
			// Only element children are checked, so whitespace and comment nodes are skipped. Any
			// element other than <name> or <class> rejects the whole definition. If a tag appears
			// twice, the later one wins.
			if (xmlNode1.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) xmlNode1;
				String tag = xmlNode1.getNodeName();
				if (tag.equals("name")) {
					name = XData.getText(elem);
				} else if (tag.equals("class")) {
					classStr = XData.getText(elem);
				} else {
					throw new XpcConfigException("unknown element <" + tag
							+ "> within <method>");
				}
			}
		}

		// Ensure all the required attributres are set.
		if (name == null || classStr == null) {
			throw new XpcConfigException("Entity " + getType()
					+ ": method definition must define <name> and <class>");
		}
		// A later <method> with the same name replaces this one.
		addMethod(name, classStr);
	}

	/**
	 * Set the description for this data dictionary content.
	 * 
	 * @param description
	 *            The description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Set the type of the entity.
	 * <p>
	 * 
	 * @param type
	 *            The object type.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A simple String representation, suitable for debugging and error messages.
	 */
	@Override
	public String toString() {
		return "EntityType[" + getType() + "]";
	}

	@Override
	public int compareTo(XpcObject other) {
		// The comparison ignores case, so "Books" and "books" order as equal, and a sorted set
		// would keep only one of them.
		return type.toLowerCase().compareTo(other.type.toLowerCase());
	}
	
	
	/*
	 * === IMPLEMENTATION ===============================================
	 */
	
	/**
	 * Call an XpcMethod directly.
	 * 
	 * If we are not running in production mode, and the method is able to use a
	 * snapshot, we use the snapshot (if available). Otherwise we call the XPC
	 * method normally.
	 * 
	 * @param securityDetails
	 * @param remainingMethod
	 * @param input
	 * @return
	 * @throws XDException
	 */
	public Object callMethod(XpcSecurity securityDetails,
			String remainingMethod, Object input) throws XDException {
		try {
			// Foud the object type
			XpcObject xpcObject = this;

			// Call the method

			/*
			 * The method may be a module-spefific plug in, or a standard XpcService
			 * method. It may or may not have a snapshot available.
			 */
			DDXpcMethod xpcMethod = xpcObject.findMethod(remainingMethod);
			if (xpcMethod == null) {
				throw new XDException("Method '" + remainingMethod
						+ "' not defined for entity " + type);
			}

			boolean isProductionSystem;
			// Snapshots are only considered when the method allows them, and never when the
			// development mode is "production".
			if (xpcMethod.useSnapshot()) {
				// We must check it the method uses snapshots
				isProductionSystem = NorbeLio.getDevelopmentMode().equals(
						"production");
				if (!isProductionSystem) {
					String snapshotOutputFile = Xpc.snapshotOutPath(getType(),
							remainingMethod, "");
					boolean haveSnapshot = (new File(snapshotOutputFile))
							.exists();
					// When a snapshot file exists, the plugin is never run and the input is
					// ignored. The caller gets the file contents as an XD.
					if (haveSnapshot) {
						/*
						 * Use the snapshot file.
						 */
						logger.warn("WARNING: Using snapshot file: " + getType()
								+ ":" + remainingMethod);
						XD xd;
						FileInputStream is = null;
						try {
							is = new FileInputStream(snapshotOutputFile);
							XD snapshotData = new XD(is);
							xd = snapshotData;
						} catch (FileNotFoundException e) {
							System.out.println("Error reading snaphot file: "
									+ snapshotOutputFile + "\n"
									+ e.toString());
							xd = new XD("<error>" + "Error reading snapshot file: "
									+ e + "</error>");
						} finally {
							// Close failures are ignored, because the data has already been read
							// or the error document already built.
							if (is != null) {
								try {
									is.close();
								} catch (Exception e) {
								}
							}
						}
						return xd;
					}
				}
			}

			/*
			 * Execute the method normally.
			 */
			Object plugin = this.getMethodPlugin(remainingMethod);
			if (plugin == null) {
				throw new XDException("Method '" + remainingMethod
						+ "' not defined for XDS object '" + type + "'.");
			}

			/*
			 * Now execute the method using the correct type of plugin.
			 */
			if (plugin instanceof XpcMethod) {
				
				/*
				 * A legacy XPC method, operating against an XML Tree.
				 */
				XpcMethod method = (XpcMethod) plugin;
				
				/*
				 * The input parameter may be an Element (for old legacy
				 * WSDLs), or an XD.
				 */
				if (input instanceof Element) {
					/*
					 * Run the method, and get the output as an Element (from
					 * the old legacy WSDLs).
					 */
					Element element = (Element) input;
					XData outputXdata = callXpc(securityDetails, method,
							element);
					return outputXdata;

				} else if (input instanceof XD) {
					/*
					 * Run the method, and get the output as an in-memory
					 * document.
					 */
					XD data = (XD) input;
					// The legacy method works on a DOM tree, so it gets the root element of the
					// XD's "xml-dom" view.
					DomXml domXml = (DomXml) data.getSelector("xml-dom");
					Element element = domXml.getDocument()
							.getDocumentElement();
					XData outputXdata = callXpc(securityDetails, method,
							element);
					return outputXdata;
				} else {
					throw new XDException(
							"Internal error - input parameter is not Element or XData");
				}
			
			} else if (plugin instanceof XDService) {
				/*
				 * A more recent XDService methid, operation against the XD object.
				 */
				XDService service = (XDService) plugin;
				if (input instanceof Element) {
					
					// Run the method, and get the output as an Element (from
					// the old legacy WSDLs).
					Element element = (Element) input;
					// A legacy Element input is wrapped in an XD so the service always receives
					// XD.
					XD inputData = new XD(element);

					XD outputXd = service.service(securityDetails, inputData);
					return outputXd;
				} else if (input instanceof XD) {
					
					// Run the method
					XD inputData = (XD) input;

					XD outputXd = service.service(securityDetails, inputData);
					return outputXd;
				} else {
					throw new XDException(
							"Internal error - input parameter is not Element or XData");
				}
				
			} else {
				throw new XDException(type + "." + remainingMethod
						+ " uses invalid class for a plugin: "
						+ plugin.getClass().getName());
			}
			
		} catch (EvnoriaException e) {
			// Checked EvnoriaException failures from the plugin and from callXpc are rethrown as
			// XDException, the only checked type this method declares.
			throw new XDException(e);
		}

	}
	
	
	/**
	 * This method is called by other classes to call an XPC.
	 * 
	 * @param credentials
	 * @param method
	 * @param elem
	 * @return
	 * @throws EvnoriaException
	 */
	private XData callXpc(XpcSecurity credentials, XpcMethod method, Element elem)
			throws EvnoriaException {
		
		// Run the method to get the output data.
		XData output = method.runMethod(credentials, elem);

		/*
		 * Check that the Xpc object correctly returned an xdata.
		 */
		Document outputDoc;
		try {
			// An output that cannot produce a DOM document is reported as a plugin error.
			outputDoc = output.getDocument();
		} catch (XDataException e) {
			throw new XpcException("Error in output from Xpc pluggin: " + e);
		}
		Node entityListRoot = outputDoc.getDocumentElement();
		// An empty result gets an <error> root element holding a message, so the document always
		// has a root.
		if (entityListRoot == null) {
			// The document is empty, so the error element becomes its root.
			entityListRoot = outputDoc.createElement("error");
			outputDoc.appendChild(entityListRoot);
			Text errMsg = outputDoc
					.createTextNode("Operation returned an empty XML document");
			entityListRoot.appendChild(errMsg);
		}
		if (entityListRoot != null) {
			NodeList entityList = entityListRoot.getChildNodes();
			for (int i = 0; i < entityList.getLength(); i++) {
				Node node = entityList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					// A comment or text node - ignore it.
				}
			}
			return output;
		}

		return output;
	}

	
}
