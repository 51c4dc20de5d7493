package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of every workflow object. It holds values keyed by registered element names, ordered child
 * nodes and error state. It also parses itself from XML and writes itself back as configuration.
 */
public abstract class WfNode implements Comparable<WfNode> {

	//*******************************************************************
	// Fields
	//*******************************************************************

	public enum Phase { PARSING, AUTO_CONFIGS, CALCULATIONS, OTHER };
	
	private static Logger logger = LoggerFactory.getLogger(WfNode.class);
	
	/**
	 * Higher levels are more severe. setError and setInheritedErrorLevel keep only the maximum, so
	 * this numeric order matters.
	 */
	public static int ERROR_LEVEL_OK = 0;			// Should only be used if calculations show that there used to be an error
	public static int ERROR_LEVEL_WARNING = 1;		// Recommended or incorrectly phrased values
	public static int ERROR_LEVEL_ERROR = 2;		// Definite errors are things that should result in an exception during
													// ... ..runtime (runtime)
	public static int ERROR_LEVEL_INVALID = 3;		// There was an error in the actual definition, e.g. tag <open> instead of <oper>
													// ..(parsing)

	public static String INDENT_INCREMENT = "    ";
	
	//*******************************************************************
	// Private (but pseudo protected) fields.
	// These should only be accessed within load_() processing
	// because they have different values when load() is caller multiple times
	//*******************************************************************
	private WfDefinition workflowDefinitionPP;		// The parent workflow workflowDefinition
	private WfNode parentPP;					// The parent workflow node, or null if this is top level
	/**
	 * Stays -1 only until the constructor assigns it.
	 */
	private long nodeId = -1;					// A unique (in a run) identifier of the actual node object

	//*******************************************************************
	// Private fields for edit purposes
	//*******************************************************************
	private boolean expanded = false;

	//*******************************************************************
	// Protected fields.
	// These should be accessed during runtime if interested in extra parameters
	// that have been read from the configuration file.
	//*******************************************************************
	private StringBuffer extraXml = new StringBuffer();		// Any extra config starting with <?xml

	//*******************************************************************
	// Fields that should not be accessed directly, but instead
	// accessed using the methods provided by this base class
	//*******************************************************************

	// Values and deeply nested (XData) workflow objects
	private Vector<WfNode> children = new Vector<WfNode>();		// Each contains a WfNode
	/**
	 * Only holds names registered with element_register, because setValue refuses any other name.
	 */
	private Hashtable<String, String> values = new Hashtable<String, String>();
	
	private XData xmlDefinition;
	private int errorLevel = WfNode.ERROR_LEVEL_OK;
	private int inheritedErrorLevel = WfNode.ERROR_LEVEL_OK;
	private Vector<String> errorMessages = new Vector<String>();
	
	// Fields used by the edit facility
	private Hashtable<String, WfElement> validElements = new Hashtable<String, WfElement>();	// A hashtable of the registered elements.
	private Vector<String> validElementNames 		= new Vector<String>();		// A vector with the names of the registered elements.
	// The registered elements are checked when creating new workflows.
	
	// How this was created, e.g. parsing, auto-generator.
	private Phase creationPhase = Phase.OTHER;			// edit_showInEditor()
	
	private boolean doUpload = false;
	// The following variable is used by the load_() logic to ensure that all workflow objects
	// call the load_calculateValues() method of their base objects.
	private boolean calculateValuesEscalatedCorrectly = false;


	/*************************************************************************
	 * Constructor
	 * 
	 * - For TOP LEVEL objects (e.g. a WfDefinition) the parent is null.
	 * - For ELEMENTS within objects, e.g. A WfMonitor is an element
	 *   of a WfStep, the WfMonitor is child of the WfStep.
	 * 
	 * @param workflowDefinition
	 * 			The workflow workflowDefinition containing this workflow object.
	 *************************************************************************/
	protected WfNode(WfDefinition workflowDefinition, WfNode parent) {
		// A WfDefinition is its own definition, with id 1 and no parent. Every other node takes
		// its id from its definition's registry, so workflowDefinition must be non-null for them.
		if(this instanceof WfDefinition) {
			this.workflowDefinitionPP = (WfDefinition)this;
			this.nodeId = 1;
			parentPP = null;
		} else {
			this.workflowDefinitionPP = workflowDefinition;
			parentPP = parent;
			this.nodeId = workflowDefinition.registerNodeWithWorkflow(this);
		}
	}

	//*************************************************************************
	// Methods for editing
	//*************************************************************************
	
	public final long getNodeId() {
		return nodeId;
	}
	
	public final void edit_setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public abstract boolean edit_getExpandable();
	
	public final boolean edit_getExpanded() {
		return expanded;
	}
	
	//*************************************************************************
	// Methods for deleting
	//*************************************************************************
	
	public final boolean equals(Object obj) {
		// Identity is the node id alone, so two objects carrying the same id are equal.
		if(obj instanceof WfNode) {
			WfNode other = (WfNode)obj;
			if(this.nodeId == other.nodeId)
				return true;
			else
				return false;
		}
		return false;
	}
	
	/*************************************************************************
	 * Get/set the flag showing that this node is in the process of being
	 * uploaded.
	 *************************************************************************/
	public boolean isDoUpload() {
		return doUpload;
	}
	
	public void setDoUpload(boolean val) {
		doUpload = val;
	}
	
	//*************************************************************************
	// Methods for working with the edit facility.
	//*************************************************************************

	/*************************************************************************
	 * INTERFACE
	 * 
	 * Parse the XML definition of the node object using the XData definition parameter.
	 *************************************************************************/
	public final WfNode load_parseDefinition(WfDefinition editor, WfNode parent, XData def) throws EvnoriaException {
		// Kept so later lookups, such as a monitor's label, can read the source XML.
		this.xmlDefinition = def;
		Element element = def.getRootElement();
		NodeList list = element.getChildNodes();
		int cntElements = 0;
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			int type = node.getNodeType();
			// Only element children are counted and parsed. Text is read only when no elements
			// exist.
			if(type == Node.COMMENT_NODE)
				// Ignore comments
			{}
			else if(type == Node.ELEMENT_NODE) {
				cntElements++;
				this.load_parseElement(editor, def, node);
			}
		}

		// If there were no elements found in the XML definition, 
		// then assume this is a "simple" workflow object.
		if(cntElements == 0) {
			// A whitespace-only body counts as empty, and load_parseNoElements is not called.
			String value = def.getText(".").trim();
			if(!value.equals(""))
				this.load_parseNoElements(editor, value);
		}
		
		// Return this node.
		return this;
	}

	/*************************************************************************
	 * Parses one element of the XML definition used to create a workflow object.
	 * Registered standard elements are stored as values, registered nested
	 * elements become child nodes, and anything else is kept as extra XML.
	 * Note: No child Element objects have been processed when this is called.
	 *************************************************************************/
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();		// AKA name

		// A registered standard element becomes a value, a registered nested element becomes a
		// child node, and anything else is kept as extra XML.
		if(isStandardElement(tagName))
			setValue(tagName, (new XData(node)).getText("."));
		else if(isNestedElement(tagName)) {
			WfNode child = wfDef.getNodeDependingUponType(this, new XData(node), tagName);
			load_addChild(child, false);
		} else {
			// If we don't know what it is, copy it to the extra XML
			load_appendExtraXml((new XData(node)).getXml());
			load_appendExtraXml("\n");
		}
	}

	/*************************************************************************
	 * The load method for workflow objects calls this when no elements were found
	 * in the source used to define a workflow object.
	 * All nested objects will be handled before calling this, and will have been
	 * dealt with appropriately.
	 * 
	 * This method must be defined in each of the derived classes.
	 *************************************************************************/
	public abstract void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException;
	
	/*************************************************************************
	 * The workflow objects have been loaded. Calculate anything that might be
	 * required, such as plugs added automatically as a result of actions being
	 * added.
	 * 
	 * @return
	 * 		True if any changes were made, otherwise false.
	 *************************************************************************/
	public boolean load_calculateValues() throws EvnoriaException {
		boolean wereChanges = false;
		
		// Calculate all our children
		Enumeration<WfNode> enumeration = getChildren();
		// Children are calculated before the flag is set. Overrides must call this method,
		// otherwise validateDefinition records an error.
		while(enumeration.hasMoreElements()) {
			WfNode node = enumeration.nextElement();
			boolean changed = node.load_calculateValues();
			wereChanges |= changed;
		}
		
		// Indicate that we managed to escalate the call up correctly
		calculateValuesEscalatedCorrectly = true;		
		return wereChanges;
	}


	/********************************************************************
	 * Display the object in the editor tree. 
	 * 
	 * The implementation is in the subclasses because they might want to do
	 * something interesting.
	 ********************************************************************/
	public abstract void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
	
	/********************************************************************
	 * Save the values the user entered when they were editing this workflow.
	 * 
	 * The implementation is in the subclasses because they might want to store
	 * values in their own way.
	 ********************************************************************/
	public abstract void edit_saveValues(HttpServletRequest req, HttpServletResponse resp) throws EvnoriaException;

	/*************************************************************************
	 * Compare nodes using their sort strings.
	 *************************************************************************/
	public int compareTo(WfNode other) {
		return getSortString().compareTo(other.getSortString());
	}
	
	/*************************************************************************
	 * INTERNAL
	 * 
	 * Return a string to be used for sorting
	 *************************************************************************/
	public abstract String getSortString();
	
	/*************************************************************************
	 * INTERNAL
	 * 
	 * Fully qualified field name, using the node id of this workflow object.
	 *************************************************************************/
	public String fldName(String name)
	{
		// E.g. node id 12 and name "label" give "node12_label". Several nodes can therefore share
		// one HTML form without clashing field names.
		String param = "node" + getNodeId() + "_" + name;
		return param;
	}
	
	public final WfNode getParent() {
		return parentPP;
	}
	
	/*************************************************************************
	 * Add extra XML that was not recognised as part of the XML definition.
	 *************************************************************************/
	public final void load_appendExtraXml(String xml) {
		// Works a line at a time, newline included, removing any "<?xml ... >" declaration. E.g.
		// for "<?xml version=\"1.0\"?>\n<a/>", the remainder of the first line is "\n" and is
		// dropped, then "<a/>" is appended. Text before a declaration on the same line is kept. If
		// a line has no ">" after "<?xml", the rest of that line is dropped.
		while(true) {
			int pos = xml.indexOf("\n");
			if(pos < 0) {
				extraXml.append(xml);
				break;
			}
		
			// Take the first line at a time
			String line = xml.substring(0, pos + 1);
			xml = xml.substring(pos+1);

			// If there is XML declaration, strip it out.
			// The only place there really should be one is at the very beginning,
			// but we stripping all just to be safe.
			pos = line.indexOf("<?xml");
			if(pos < 0) {
				extraXml.append(line);
				continue;
			}

			if(pos > 0) {
				String special = line.substring(0, pos);
				extraXml.append(special);
			}
			line = line.substring(pos);
			
			// Take the XML declaration
			pos = line.indexOf(">");
			if(pos >= 0) {

				// Anything left?
				String after = line.substring(pos+1);
				if(after.length() > 1)
					extraXml.append(after);	 // A single character is dropped
			}
		}
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Returns any extra XML that has been discovered since the load()
	 * method was called.
	 * 
	 * The result of this is used by the description method of some of
	 * the derived classes.
	 *************************************************************************/
	public String getExtraXml() {
		return extraXml.toString();
	}
	
	public void setExtraXml(String value) {
		extraXml = new StringBuffer(value);
	}
	
	
	/*************************************************************************
	 * INTERFACE
	 * 
	 * Return a brief description of this object.
	 *************************************************************************/
	public abstract String getDescription() throws EvnoriaException;

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Register the set of valid XML elements this class expects to have.
	 * If the element doesn't exist here, then when editing workflows,
	 * it won't show up in the Edit dialogue.
	 * An element that is already registered is left unchanged.
	 *************************************************************************/
	public void element_register(String name, String label, String options) {
		// A null label defaults to the name. The first registration of a name wins and later calls
		// change nothing. validElementNames keeps registration order, which is the order values
		// are written to the configuration.
		if(label == null)
			label = name;	
		WfElement element = validElements.get(name);
		if(element == null) {
			element = new WfElement(name, label, options);
			validElements.put(name, element);
			validElementNames.add(name);
		}
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Mark a registered element as using a hard coded display.
	 *************************************************************************/
	public void element_usingHardCodedDisplay(String name) throws WfException {

		//*** Get the existing element object
		WfElement element = validElements.get(name);
		// An unknown name throws here, whereas setValue and getValue only record an error.
		if(element == null) {
			throw new WfException(
				getClass().getName()
				+ ".element_usingHardCodedDisplay: unknown element: "
				+ name);
		}
		
		//*** Make this element hard coded
		element.setOptions("-hcDisplay");
	}

	/*************************************************************************
	 * INTERFACE
	 * 
	 * Set the value of a workflow object property.
	 *************************************************************************/
	public void setValue(String name, String value) {
		// An unregistered name is reported and the value is not stored.
		WfElement element = validElements.get(name);
		if(element == null) {
			setError(ERROR_LEVEL_ERROR, 
					getClass().getName() 
					+ "." + "setValue(): '" 
					+ name
					+ "' is not a registered value for this node type");
			return;
		}
		
		// If the item is a checkbox, then ensure the value is either Y or N.
		// The parser will deliver 'on' if the user left the item checked.
		if(element.isBoolean()) {
			// Boolean elements always hold Y or N. Null (an unchecked box missing from the
			// request) gives N. "on" or anything starting with Y, in any case, gives Y, and
			// everything else gives N.
			if(value == null)
				values.put(name, "N");
			else {
				value = value.toUpperCase();
				if(value.equals("ON") || value.startsWith("Y"))
					values.put(name, "Y");
				else
					values.put(name, "N");
			}
		}
		
		
		// Keep track of the difference between entering a value and entering no value!
		else {
			// Null leaves any earlier value in place, while "" is stored.
			if(value != null)
				values.put(name, value);
		}
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Get the value of a workflow object property.
	 *************************************************************************/
	public final String getValue(String name) {
		// Never returns null. An unset or unregistered name gives "", and only an unregistered one
		// also records an error.
		String value = values.get(name);
		if(value == null) {
			WfElement element = validElements.get(name);
			if(element == null) {
				setError(ERROR_LEVEL_ERROR, 
						getClass().getName() 
						+ "." + "getValue(): '" 
						+ name
						+ "' is not a registered value for this node type");
				return "";
			} else
				return "";
		}
		return value;
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Get the value of a workflow object property, taking into account any
	 * alternate language settings.
	 *************************************************************************/
	public final String getValue(AltLang lang, String name) {
		String value = "";
		// The alternate language reads the key name + "AltLang" without falling back to the main
		// value. Registration is checked against the base name.
		if(lang.useAlternateLanguage()) {
			value = values.get(name + "AltLang");
			if(value == null) {
				WfElement element = validElements.get(name);
				if(element == null) {
					setError(ERROR_LEVEL_ERROR, 
							getClass().getName() 
							+ "." + "getValue(): '" 
							+ name
							+ "' is not a registered value for this node type");
					return "";
				} else
					return "";
			}
		} else {
			value = values.get(name);
			if(value == null) {
				WfElement element = validElements.get(name);
				if(element == null) {
					setError(ERROR_LEVEL_ERROR, 
							getClass().getName() 
							+ "." + "getValue(): '" 
							+ name
							+ "' is not a registered value for this node type");
					return "";
				} else
					return "";
			}
		}
		return value;
	}
	
	/*************************************************************************
	 * INTERNAL
	 * 
	 * Set the value of the specified element using the value from
	 * an HTML request.
	 *************************************************************************/
	public final void element_setValueFromRequest(HttpServletRequest req, String name) throws EvnoriaException {
		// A missing parameter gives null, which sets a boolean element to N and leaves other
		// values unchanged.
		String val = req.getParameter(fldName(name));
		setValue(name, val);
	}

	/*************************************************************************
	 * INTERNAL
	 *************************************************************************/
	public Enumeration<WfElement> getValidElements() {
		return validElements.elements();
	}

	/*************************************************************************
	 * INTERNAL
	 *************************************************************************/
	public abstract String edit_treeJsp();

	/*************************************************************************
	 * INTERNAL
	 *************************************************************************/
	public abstract String edit_editJsp();

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Add a child node, either at the start or at the end.
	 *************************************************************************/
	public final void load_addChild(WfNode child, boolean atTop) throws EvnoriaException {
		if(atTop)
			children.insertElementAt(child, 0);
		else
			children.add(child);

	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Unregister the node with the workflow.
	 * Remove it as a child of this node.
	 *************************************************************************/
	public final void load_removeChild(WfDefinition wf, WfNode child, long nodeId) throws EvnoriaException {
		// Unregisters the id that was passed in, not one read from the child.
		wf.unRegisterNodeWithWorkflow(nodeId);
		children.remove(child);
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Get an enumeration of the subnodes of this workflow node.
	 *************************************************************************/
	public final Enumeration<WfNode> getChildren() {
		return children.elements();
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Return the XData used to parse this workflow object.
	 *************************************************************************/
	public final XData load_getXmlDefinition() {
		return xmlDefinition;
	}

	/*************************************************************************
	 * INTERNAL
	 * 
	 * Each node object belongs to a workflow. Return that workflow.
	 *************************************************************************/
	public final WfDefinition getDefinition() {
		return workflowDefinitionPP;
	}


	
	public int getErrorLevel() {
		return errorLevel;
	}

	//*******************************************************************
	// Private field
	//*******************************************************************
	private void setInheritedErrorLevel(int level) {
		// Only ever raises the level. clearErrors is the only way to lower it.
		if(level > inheritedErrorLevel)
			inheritedErrorLevel = level;
	}

	public int getInheritedErrorLevel() {
		return inheritedErrorLevel;
	}

	public String getErrorMessage() {
		String tmp;
		String str = "";

		Enumeration<String> enumx = errorMessages.elements();
		while(enumx.hasMoreElements()) {
			tmp = enumx.nextElement();
			str += tmp + "\n";
		}
		return str;
	}

	protected final void clearErrors() {
		
		// Break the loop WfError.clearErros -> WfNode.clearErrors->...->WfError.clearErrors
		if(this instanceof WfError)
			return;

		// Resets this node only. Children keep their own error state.
		errorLevel = ERROR_LEVEL_OK;
		inheritedErrorLevel = ERROR_LEVEL_OK;
		errorMessages = new Vector<String>();
	}

	/**
	 * Outside editing, errors are only logged and the node's level and messages are not touched.
	 * The prefix below follows the node's highest level so far, not the level passed in. Messages
	 * at other levels are padded with nine spaces.
	 */
	protected void setError(int level, String message) {

		// If we're not editing, just log the error.
		if(!workflowDefinitionPP.isEditing()) {
			logger.error("Footprint Runtime Error (level " + level + "): " + message);		
			return;
		}
		
		if(level > errorLevel)
			errorLevel = level;

		// Prepend a string
		if(errorLevel == ERROR_LEVEL_ERROR) {
			message = message.trim();
		} else if(errorLevel == ERROR_LEVEL_WARNING) {
			message = "Warning: " + message.trim();
		} else {
			message = "         " + message.trim();
		}

		// Check if this message has already been added
		String tmp;
		Enumeration<String> alreadyAdded = errorMessages.elements();
		while(alreadyAdded.hasMoreElements()) {
			tmp = alreadyAdded.nextElement();
			tmp = tmp.trim();
			// Stored messages are trimmed before comparing, so a repeated message is kept only
			// once.
			if(tmp.equals(message)) {
				return;		// Being added again
			}
		}
		
		// Add the message
		errorMessages.add(message);
	}

	
	
	//*******************************************************************
	// Remove the children of the given type, or all children if the
	// type is null.
	//*******************************************************************
	public void deleteChildren(Class<?> type) {
		if(type != null) {
			// i advances only when nothing was removed, because a removal shifts the next element
			// into slot i.
			for(int i = 0; i < children.size(); ) {
				Object obj = children.elementAt(i);
				if(type.isInstance(obj)) {
					children.removeElement(obj);
				} else
					i++;
			}
		}
		
		else
			children = new Vector<WfNode>();

	}
	
	//*******************************************************************
	// Count the children of the given type.
	//*******************************************************************
	public int numChildren(Class<?> type) {
		int cnt = 0;
		WfNode object;
		Enumeration<WfNode> enumeration = children.elements();
		while(enumeration.hasMoreElements()) {
			object = enumeration.nextElement();
			if(type.isInstance(object))
				cnt++;
		}
		return cnt;
	}
	
	
	
	

	//*******************************************************************
	// Check the definition of this node and its children, and work out
	// the inherited error level.
	//*******************************************************************
	public final void validateDefinition() throws EvnoriaException {
		// Mandatory checks only test for null, so a stored "" passes. Recommended checks also
		// treat "" as missing and give a warning.
		String name;
		WfElement element;
		String value;

		// Check that we have a value for any mandatory elements
		for(Enumeration<String> enumeration = validElements.keys(); enumeration.hasMoreElements(); ) {
			name = enumeration.nextElement();
			element = validElements.get(name);
			if(element.isMandatory()) {
				value = values.get(name);
				if(value == null)
					setError(ERROR_LEVEL_ERROR, "Missing mandatory value: " + name);
			}
			if(element.isRecommended()) {
				value = values.get(name);
				if(value == null || value.equals(""))
					setError(ERROR_LEVEL_WARNING, "Recommended setting value:" + name);
			}
		}
		
		// Check that we calculated our values correctly
		if(!calculateValuesEscalatedCorrectly) {
			// The flag is set only by the base load_calculateValues, so this check is meaningful
			// only after calculation has run.
			setError(WfNode.ERROR_LEVEL_ERROR,
					getClass().getName() + ".load_calculateValues() did not call super.load_calculateValues()");
		}

		// Recursively validate nested objects
		Enumeration<WfNode> enumx = children.elements();
		while(enumx.hasMoreElements()) {
			WfNode child = enumx.nextElement();
			// Children are validated first so their inherited levels are final before being folded
			// in below.
			child.validateDefinition();		// throws EvnoriaException
		}
		// The inherited level is the maximum of this node's own level and every child's inherited
		// level.
		setInheritedErrorLevel(getErrorLevel());
		enumx = children.elements();
		while(enumx.hasMoreElements()) {
			WfNode child = enumx.nextElement();
			setInheritedErrorLevel(child.getInheritedErrorLevel());
		}
	}

	
	//********************************************************************
	// Is the specified element a standard (not Nested) element?
	//********************************************************************
	public boolean isStandardElement(String name) {
		WfElement element = validElements.get(name);
		if(element == null)
			return false;
		return (!element.isNestedElement());
	}

	//********************************************************************
	// Is the specified element a nested element or not?
	//********************************************************************
	public boolean isNestedElement(String name) {
		WfElement element = validElements.get(name);
		if(element == null)
			return false;
		return element.isNestedElement();
	}

	//********************************************************************
	// All workflow objects must be able to return the element string
	// that defines them.
	// e.g. a WfTransition returns "transition", so <transition> </transition>
	// is written to the configuration file.
	//********************************************************************
	public abstract String config_elementName() throws WfException;

	private void config_writePrefix(String Indent, PrintWriter out) throws WfException {
		String element = config_elementName();
		out.println(Indent + "<" + element + ">");
	}

	private void config_writeSuffix(String Indent, PrintWriter out) throws WfException {
		String element = config_elementName();
		out.println(Indent + "</" + element + ">");
	}

	//********************************************************************
	// A particular workflow object, e.g. a <transaction> element, might
	// not have any nested elements. In these cases we write out the
	// line <transaction>FinalStep</transaction>.
	//********************************************************************
	public final boolean config_onlyElementIsType() {
		
		// Must not have any nested elements, or elements that appear after type.
		Enumeration<?> enumx = children.elements();
		WfNode child;
		while(enumx.hasMoreElements()) {
			child = (WfNode) enumx.nextElement();
			// Children created by auto-configuration or calculations are regenerated on load, so
			// they do not prevent the short form.
			if(child.creationPhase == Phase.AUTO_CONFIGS || child.creationPhase == Phase.CALCULATIONS)
				{} // These elements can be ignored
			else {
				return false;
			}
		}
		
		// Must not have any values other than type
		String name;
		enumx = validElementNames.elements();
		while(enumx.hasMoreElements()) {
			name = (String) enumx.nextElement();
			if(name.equals("type"))
				continue; // We're OK with a type value
			
			// Any non-empty value other than type forces the full nested form.
			String value = values.get(name);
			if(value == null || value.equals("")) {
				continue;
			} else
				return false;
		}
		return true;
	}

	//********************************************************************
	// Generate configuration info for one of the registered elements.
	//********************************************************************
	private void config_writeRegisteredElements(String Indent, PrintWriter out) throws WfException, EvnoriaException {
		String value;

		// Write everything from the registered elements list.
		Enumeration<String> enumx = validElementNames.elements();
		while(enumx.hasMoreElements()) {
			String name = enumx.nextElement();
			WfElement element = validElements.get(name);
			// Elements flagged doNotWriteToFile are never written.
			if(element.doNotWriteToFile())
				continue;

			// Handle <dependency> elements from the new steps
			if(this instanceof WfStep && name.equals("dependency")) {
				WfStep step = (WfStep)this;
				try {
					Enumeration<WfStep> deps = step.getDependencies();
					while(deps.hasMoreElements()) {
						WfStep dep = deps.nextElement();
						value = dep.getInternalName();
						config_writeValue(Indent, out, name, value);
					}
				} catch(Exception e) {
					;	// no dependencies
				}
				continue;
			}

			// Unset values are skipped, and config_writeValue also skips "".
			value = values.get(name);
			if(value == null)
				continue;
			config_writeValue(Indent, out, name, value);
		}

	}

	//********************************************************************
	// Write the registered elements and nested elements of this node.
	//********************************************************************
	public void config_save(String indent, PrintWriter out) throws WfException, EvnoriaException {
		String element;
		String type;
		// Children are written one indent deeper. The caller writes this node's own opening and
		// closing tags at the outer indent.
		indent = indent + INDENT_INCREMENT;

		// Write out the registered elements.
		// Most of the time this does everything that is needed.
		config_writeRegisteredElements(indent, out);

		// If this element has any nested elements, write them
		// out in the xml definition.
		Enumeration<WfNode> enumx = children.elements();
		while(enumx.hasMoreElements()) {
			WfNode child = (WfNode) enumx.nextElement();
			// The short form is <element>type</element>. An empty type is replaced by the class
			// name of the child.
			if(child.config_onlyElementIsType()) {
				element = child.config_elementName();
				type = child.getValue("type");
				if(type.equals("")) {
					type = child.getClass().getName();
				}
				out.println(indent + "<" + element + ">" + XData.xmlFmt(type) + "</" + element + ">");
			} else {
				child.config_writePrefix(indent, out);
				child.config_save(indent, out);
				child.config_writeSuffix(indent, out);
			}
		}
	}

	//********************************************************************
	// Write a single (non nested) value using the specified variable
	// name in the configuration file.
	//********************************************************************
	public final void config_writeValue(String indent, PrintWriter out, String name, String value) {
		if(value == null || value.equals(""))
			return;
		out.println(indent + "<" + name + ">" + XData.xmlFmt(value) + "</" + name + ">");
	}

	//********************************************************************
	// Helper routine for the info saving.
	//********************************************************************
	public final void config_writeString(String indent, PrintWriter out, String string) {
		out.println(indent + string);
	}

	//********************************************************************
	protected final void setCreationPhase(Phase phase) {
		this.creationPhase = phase;
	}
	
	public final Phase getCreationPhase() {
		return creationPhase;
	}
	
	//********************************************************************
	// Method used  by edit facility to decide if it should show
	// this WfNode in the editor.
	// If it was created while the workflow was being parsed, we assume
	// it came from the original workflow.jsp.
	// If created as a result of auto generated values, then we should
	// probably ommit it list such auto generated values appear twice.
	//********************************************************************
	public final boolean edit_showInEditor() {
		if(creationPhase == Phase.PARSING || creationPhase == Phase.OTHER)
			return true;
		return false;
	}

	public final String getDefinedName() {

		// Get the step name, if defined
		String stepName = getValue("name");
		return stepName;
	}

	public final String getInternalName() {

		// Get the defined name
		String stepName = getDefinedName();
		// E.g. an unnamed monitor with id 7 becomes "monitor7". If config_elementName throws, the
		// simple class name is used as the prefix.
		if(stepName.equals("")) {
			
			// If no name defined, name it after it's element type, and
			// it's object number
			String prefix = "";
			try {
				prefix = config_elementName();
			} catch(WfException e) {
				prefix = getClass().getName();
				int pos = prefix.lastIndexOf(".");
				if(pos >= 0)
					prefix = prefix.substring(pos+1);
			}
			stepName = prefix + getNodeId();
		}
		return stepName;
	}

	//********************************************************************
	// Write a debug description of this node and its nested nodes.
	//********************************************************************
	public void dump(int indent) {
		
		// Create an indent string based on the level
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < indent; i++)
			buf.append("    ");
		
		// Append the element type
		String type = "Node";
		try {
			type = this.config_elementName();
		} catch (WfException e) {
		}
		// Capitalises the first letter, e.g. "monitor" becomes "Monitor".
		type = type.substring(0,1).toUpperCase() + type.substring(1);
		
		// Append the class (type) name
		String clas = this.getClass().getName();
		clas = clas.substring(clas.lastIndexOf(".")+1);
		buf.append(type + " " + this.getInternalName());
		// Pads to column 50 plus 4 per level so the class names line up in the dump.
		while(buf.length() < 50 + (4*indent))
			buf.append(" ");
		buf.append(" [");
		buf.append(clas);
		buf.append("]");
		WfDefinition.debug(workflowDefinitionPP, "dump", buf.toString());

		// Dump any nested objects
		for(WfNode child: children) {
			child.dump(indent+1);
		}		
	}


}
