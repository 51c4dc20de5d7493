package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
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

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;
import norbelio.repository.DDSavableAsFile;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Class to represent a workflow, including it's steps.
 */
public class WfDefinition extends WfNode {
	static Logger logger = LoggerFactory.getLogger(WfDefinition.class);

	/*
	 * Folder and file names for the config files and saved images.
	 */
	public static final String CONFIG_DIRECTORY = "conf-workflow";
	public static final String CONFIG_FILENAME_SUFFIX = ".workflow";
	public static final String CONFIG_CONTROL = ".control";
	public static final String CONFIG_ACTION = ".action";
	public static final String CONFIG_ENABLER = ".enabler";
	public static final String CONFIG_LAYOUT = ".layout";
	public static final String CONFIG_STATUS_CHECK = ".statusCheck";
	public static final String CONFIG_MONITOR = ".monitor";
	public static final String CONFIG_AUTO_CONFIG = ".autoConfig";
	public static final String IMAGE_DIRECTORY = "workflow-pics";
	public static final String DISPLAY_IMAGE_JSP = "workflow/workflowShowImage.jsp";
	public static final String DISPLAY_GENERATED_JSP = "workflow/workflowZZZZ.jsp";
	
	/*
	 * Number for this node, if it has to be identified in
	 * a generate XML response. All other nodes are numbered > 1.
	 */
	protected final static int WORKFLOW_NODE_ID = 1;
	

	// The name of the source file used to define this workflow
	private String sourceFile;
	
	// The phase the workflow is currently in, recorded against newly registered nodes.
	private WfNode.Phase currentPhase = WfNode.Phase.PARSING;
	
	// The workflow definition specifies whether the definition
	// can be changed dynamically or not.
	private boolean designMode = false;
	
	// Used while generating our workflow grid.
	private  final int GRIDLINE_UP = 0x0001;
	/**
	 * These are bit flags OR-ed into each cell of O_gridLines, and grid_getLineType maps the
	 * combinations.
	 */
	private  final int GRIDLINE_DOWN = 0x0002;
	private  final int GRIDLINE_LEFT = 0x0004;
	private  final int GRIDLINE_RIGHT = 0x0008;
	private boolean O_gridHasBeenCalculated = false;
	/**
	 * This holds one array per grid row, indexed by column, filled by grid_calculate.
	 */
	private Vector<WfStep[]> O_gridSteps = new Vector<WfStep[]>();
	private Vector<int []> O_gridLines = new Vector<int []>();
	private int O_gridWidth;
	private int O_gridHeight;
	
	
	// A flattened structure which contains all of the steps
	// defined in the workflow.
	private Vector<WfStep> stepList = new Vector<WfStep>();
	/**
	 * This is keyed by step internal name and kept in step with stepList by load_addStep and
	 * updateStepTable.
	 */
	private Hashtable<String,WfStep> stepTable = new Hashtable<String,WfStep>();
	private boolean needToCheckDependencies = true;		// some dependencies are missing
	
	// When we save the workflow details to the configuration file,
	// we save it using UNICODE.
	private boolean USE_UNICODE = true;
	
	
	// The XML tag used to delimit this element in the configuration file. 
	@Override
	public String config_elementName() {
		return "workflow";
	}
	
	/*
	 * We keep track of all nodes in the workflow, which allows us to
	 * quickly and easily save the configuration file, and find the
	 * node from a request identifier.
	 */
	private long nextNodeNo = 2;		// 1 is used by the workflow itself
	/**
	 * This holds every registered node except the workflow itself, keyed by the ID from
	 * registerNodeWithWorkflow.
	 */
	private Hashtable<Long,WfNode> allNodes = new Hashtable<Long,WfNode>();
	
	
	// The workflow's name. (This is not necessarily the same as the
	// name of the source file.)
	private String workflowName;

	// Used during development (point mouse to display node's ID)
	private boolean showPosition = false;

	
	private Hashtable<String,PluginType> allControlTypes = new Hashtable<String,PluginType>();
	private Hashtable<String,PluginType> allEnabledTypes = new Hashtable<String,PluginType>();
	private Hashtable<String,PluginType> allActionTypes = new Hashtable<String,PluginType>();
	private Hashtable<String,PluginType> allMonitorTypes = new Hashtable<String,PluginType>();
	
	private Hashtable<String,PluginType> allAutoConfigTypes = new Hashtable<String,PluginType>();
	private Hashtable<String,PluginType> allLayoutHelperTypes = new Hashtable<String,PluginType>();
	private Hashtable<String,PluginType> allStatusCheckTypes = new Hashtable<String,PluginType>();
	
	
	public enum Placement {
		HIDDEN,
		NOT_DEFINED,
		COORDINATES,
		HTML
	}
	
	// Indicates if this XData definition is being edited.
	private boolean editing = true;

	/**
	 * Constructor
	 */
	public WfDefinition(XpcSecurity security, String workflowName) throws EvnoriaException, IOException {
		super(null, null);
		
		if (workflowName != null) {
			this.workflowName = workflowName;
		}
		
		/*
		 * Register all the fields that can appear in a workflow definition.
		 */
		this.element_register("name", "Name", null);
		this.element_register("label", "Label", "-hcDisplay-mandatory");
		this.element_register("labelAltLang", "LabelAltLang", "-hcDisplay");
		this.element_register("jsp", "JSP", "-hcDisplay");
		this.element_register("image", "Image", "-hcDisplay");
		this.element_register("imageAltLang", "Alt Image", "-hcDisplay");
		this.element_register("imageWidth", "Image Width", "-hcDisplay");
		this.element_register("imageHeight", "Image Height", "-hcDisplay");
		this.element_register("layoutHelper", null, "-nested");			// Child layoutHelpers
		this.element_register("autoConfig", null, "-nested");			// Child autoConfigs
		this.element_register("statusCheck", null, "-nested");			// Child statusChecks
		this.element_register("actionPluggin", null, "-nested");
		
		// Get the workflow definition as XML data.
		XData def;
		// A null name gives an empty workflow with no source file. edit_saveValues supplies the
		// name and file later.
		if (workflowName == null) {
			def = new XData("<workflow></workflow>");
		} else {
			// The name becomes a file name in the config directory, so path separators and NUL are
			// rejected before any path is built.
			if (!isPlainFileName(workflowName)) {
				throw new EvnoriaException("Invalid workflow name '" + workflowName + "'");
			}
			this.sourceFile = config_filename();
			String path = TtConfig.cfgFilename(CONFIG_DIRECTORY, this.sourceFile);
			FileInputStream is = new FileInputStream(path);
			try {
				def = new XData(is);
			} catch (XDataException e) {
				throw new EvnoriaException("Cannot parse workflow definition '" + path+ "': " + e);
			} finally {
				is.close();
			}
			def.getDocument();		// load the document
			
		}
		
		/*
		 * Register all the plugins available.
		 * Note that some will only be used when the workflow is being
		 * constructed, but we list them here to ensure we process and
		 * save them.
		 */
		registerPlugins(allLayoutHelperTypes,	CONFIG_LAYOUT);
		// All plugin tables are filled before loadDefinition, because plugin elements met while
		// parsing are resolved against them. actionPluggin entries in the definition are then
		// added on top, replacing a file plugin of the same type.
		registerPlugins(allAutoConfigTypes,		CONFIG_AUTO_CONFIG);
		registerPlugins(allStatusCheckTypes,	CONFIG_STATUS_CHECK);
		registerPlugins(allControlTypes, 		CONFIG_CONTROL);
		registerPlugins(allEnabledTypes,		CONFIG_ENABLER);
		registerPlugins(allActionTypes, 		CONFIG_ACTION);
		registerPlugins(allMonitorTypes, 		CONFIG_MONITOR);
		
		// Load the workflow definition.
		loadDefinition(security, def);
	}

	/**
	 * Parse a child element (<i>e.g.</i> an element of the <i>workflow</i> node).<br />
	 * <br />
	 * <b>Note:</b> The elements handled here are <i>designMode</i>, <i>actionPluggin</i>
	 * and <i>step</i>. Anything else is passed to the default code.
	 * 
	 * @param wfDef
	 * @param def
	 * @param node The element to parse
	 * @throws EvnoriaException
	 */
	@Override
	public void load_parseElement(WfDefinition wfDef,
			XData def, 
			Node node)
			throws EvnoriaException {
		
		/*
		 * A sub-definition
		 */
		String tagName = node.getNodeName();

		// If this is the designMode element, record whether it's 'Y' or not.
		if (tagName.equals("designMode")) {
			String s = (new XData(node)).getText(".");
			// Any text starting with y or Y ("yes", "Y") turns design mode on. Anything else,
			// including empty text, turns it off.
			designMode = s.toUpperCase().startsWith("Y");
			return;
		}
		
		// If this is an pluginAction element, add it to the list of available actions.
		if (tagName.equals("actionPluggin")) {
			XData subDef = new XData(node);
			String type = subDef.getText("/*/type");
			// A missing type or class records an error and skips the plugin instead of throwing,
			// so the rest of the definition still loads.
			if (type.equals("")) {
				this.setError(ERROR_LEVEL_ERROR, "Action plugin specifies no type");
				return;
			}
			String className = subDef.getText("/*/class");
			if (className.equals("")) {
				this.setError(ERROR_LEVEL_ERROR, "Action plugin (" +type+ ") specifies no class");
				return;
			}
			String description = subDef.getText("/*/description");	// Optional
			// The description falls back to the class name, and the label to the description.
			if (description.equals("")) {
				description = className;
			}
			String label = subDef.getText("/*/label");				// Optional
			if (label.equals("")) {
				label = description;
			}
			
			/*
			 * Add this entry to our action list.
			 */
			PluginType pt = new PluginType(type, className, label, description, "", "workflow");
			// The type is also the key, so a later actionPluggin with the same type replaces the
			// earlier one. Its provider is recorded as "workflow".
			this.allActionTypes.put(type, pt);
			return;
		}
		
		if(tagName.equals("step")) {
			WfStep step = new WfStep(wfDef, this);
			step = (WfStep) step.load_parseDefinition(wfDef, this, new XData(node));
			this.load_addStep(step);
			
		} else {
			
			// Let the default code handle it.
			super.load_parseElement(wfDef, def, node);
		}
	}
	
	/**
	 * Register all the plugins defined by config files with the given suffix.
	 * 
	 * @param list
	 * @param suffix
	 * @throws EvnoriaException
	 */
	private void registerPlugins(Hashtable<String,PluginType> list,
			String suffix) throws EvnoriaException {
		
		// Get all plugin definition files with this suffix
		Enumeration<NorbelioConfigFile> enumx = TtConfig.cfgFiles(CONFIG_DIRECTORY, null, suffix);
		while (enumx.hasMoreElements()) {
			NorbelioConfigFile file = enumx.nextElement();
			String path = file.getPath();
			
			// Parse the config file.
			FileInputStream is = null;
			try {
				is = new FileInputStream(path);
				
				// Work out the name of this plugin
				int pos = path.lastIndexOf(System.getProperty("file.separator"));
				// The plugin name is the file name less the suffix; for example
				// ".../approve.action" with ".action" gives "approve". With no separator in the
				// path, pos is -1 and the whole path is used.
				String name = path.substring(pos + 1);
				name = name.substring(0, name.length() - suffix.length());

				// Get the properties
				XData def = new XData(is);
				String className = def.getText("/*/class");
				String description = def.getText("/*/description");
				if (description == null) {
					description = name;
				}
				String label = def.getText("/*/label");
				if (label == null) {
					label = name;
				}
				String type = def.getText("/*/type");
				
				String provider = file.getLayer().getName();
				// Entries are keyed by name, so a later file with the same name replaces an
				// earlier one in the table.
				PluginType pluginType = new PluginType(name, className, label, description, type, provider);

				// Add the plugin to our list
				list.put(name, pluginType);
				
			} catch (XDataException e) {
				throw new RepositoryException("Cannot parse definition '" + path+ "': " + e);
			} catch (FileNotFoundException e) {
				throw new RepositoryException("Cannot find definition '" + path+ "': " + e);
			} finally {
				// A failure while closing is ignored, because the plugin has already been added.
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}
	
	
	/**
	 * Get this workflow's name
	 * @return
	 */
	public String getWorkflowName() {
		return this.workflowName;
	}



	/*
	 * Return a list of all defined continue action plugins.
	 */
	public Enumeration<PluginType> getActionPluginTypes() {
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allActionTypes.elements();
		while (enumx.hasMoreElements()) {
			PluginType pluginType = enumx.nextElement();
			list.add(pluginType);
		}
		// This returns a sorted copy, so callers see a stable order regardless of Hashtable
		// ordering and cannot change the table through the enumeration.
		Collections.sort(list);
		return list.elements();
	}
	
	/*
	 * Return an instance of the control we want, as a child of parent (its step).
	 */
	public WfControl getControlPluginInstance(String name, WfNode parent) {
		// The name must be a registered control type. An unknown one leaves type null, and the
		// next line throws NullPointerException.
		PluginType type = this.allControlTypes.get(name);
		return (WfControl) type.getInstance(WfControl.class, this, parent);
	}
	
	/*
	 * Return a list of all defined control plugins.
	 */
	public Enumeration<PluginType> getControlPluginTypes() {
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allControlTypes.elements();
		while (enumx.hasMoreElements()) {
			PluginType pt = enumx.nextElement();
			list.add(pt);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	
	/*
	 * Return a list of all defined monitor plugins.
	 */
	public Enumeration<PluginType> getMonitorPluginTypes() {
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allMonitorTypes.elements();
		while (enumx.hasMoreElements()) {
			PluginType pluginType = enumx.nextElement();
			list.add(pluginType);
		}
		Collections.sort(list);
		return list.elements();
	}


	/*
	 * Return a list of all defined enabler plugins.
	 */
	public Enumeration<PluginType> getEnabledPluginTypes() {
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allEnabledTypes.elements();
		while (enumx.hasMoreElements()) {
			PluginType pluginType = enumx.nextElement();
			list.add(pluginType);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	
	/*
	 * Return a list of all autoConfig plugins.
	 */
	public Enumeration<PluginType> getAutoConfigPluginTypes() {
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allAutoConfigTypes.elements();
		while (enumx.hasMoreElements()) {
			PluginType pluginType = enumx.nextElement();
			list.add(pluginType);
		}
		Collections.sort(list);
		return list.elements();
	}

	/*
	 * Return a list of all layout helper plugins.
	 */
	public Enumeration<PluginType> getLayoutHelperTypes() {
		Vector<PluginType> list = new Vector<PluginType>();
		Enumeration<PluginType> enumx = allLayoutHelperTypes.elements();
		while (enumx.hasMoreElements()) {
			PluginType pluginType = enumx.nextElement();
			list.add(pluginType);
		}
		Collections.sort(list);
		return list.elements();
	}
	
	/*
	 * Return the number of AutoConfig plugins that are available.
	 */
	public int numAutoConfigPluginTypes() {
		return allAutoConfigTypes.size();
	}

	/*
	 * Return the number of LayoutHelper plugins that are available.
	 */
	public int numLayoutHelperTypes() {
		return allLayoutHelperTypes.size();
	}

	
	
	/*
	 * Return the show position flag. If this is true we display
	 * the imageNo of each step beside the step.
	 */
	public boolean showPosition() {
		return this.showPosition;
	}
	
	private boolean showThisNode = false;
	public void setShowThisNode(boolean val) {
		this.showThisNode = val;
	}
	
	/*
	 * Toggle the flag that causes the steps numbers to be displayed.
	 */
	public void toggleShowPosition() {
		this.showPosition = (!showPosition);
	}
	
	public String getSourceFile() {
		return sourceFile;
	}
	
	// Returns the JSP fragment to process this definition type.
	@Override
	public String edit_treeJsp() {
		return "/norbelio/workflow/tree-workflow.jsp";
	}

    // Returns the JSP that can edit the contents of this node.
    @Override
    public String edit_editJsp() {
		return "/norbelio/workflow/edit-workflow.jsp";
    }
	
	
	public boolean isDesignMode() {
		return designMode;
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
	
	@Override
	public String getSortString() {
		return "workflow-" + getNodeId();
	}
	
	
	
	/**
	 * Save the values entered on the UIM session.
	 */
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		
		// This is to create a new blank workflow
		if (getWorkflowName() == null) {
			String wfname = req.getParameter(fldName("wfName"));
			
			// it is not null if we are trying to create a new workflow
			if (wfname != null) {
				if (!isPlainFileName(wfname)) {
					throw new EvnoriaException("Invalid workflow name '" + wfname + "'");
				}
				sourceFile = wfname + CONFIG_FILENAME_SUFFIX;
				workflowName = wfname;
			}
		}
		
		// The parameter is only sent when the checkbox is ticked, so its absence means design mode
		// is off.
		String val = req.getParameter(fldName("designMode"));
		if (val == null) {
			designMode = false;
		} else {
			designMode = true;
		}
		
		/*
		 * Save the basic fields displayed on the workflow definition page (see edit-workflow.jsp)
		 */
		val = req.getParameter(fldName("label"));
		if (val != null) {
			this.setValue("label", val);
		}
		
		val = req.getParameter(fldName("labelAltLang"));
		if (val != null) {
			this.setValue("labelAltLang", val);
		}
		
		val = req.getParameter(fldName("display"));
		if (val != null) {
			
			// The current JSP is kept only if no JSP field is posted.
			String jsp = this.getValue("jsp");		// Only use if we don't change this field
			
			// What display style do we want?
			if (val.equals("isImage")) {
				jsp = DISPLAY_IMAGE_JSP;

			// Generated display
			} else if (val.equals("isGenerated")) {
				jsp = DISPLAY_GENERATED_JSP;

			} else {
			
				// JSP File
				val = req.getParameter(fldName("jsp"));
				if (val != null) {
					jsp = val;
				}
				// A custom JSP may not name one of the two built-in displays. Such a value is
				// blanked so it cannot switch the display style by itself.
				if (jsp.equals(DISPLAY_IMAGE_JSP) || jsp.equals(DISPLAY_GENERATED_JSP)) {
					jsp = "";
				}
			}
			this.setValue("jsp", jsp);
			
			// Image fields are saved only for the image display. Otherwise any stored image values
			// are left unchanged.
			if (jsp.equals(DISPLAY_IMAGE_JSP)) {
				val = req.getParameter(fldName("image"));
				if (val != null) {
					this.setValue("image", val);
				}
				val = req.getParameter(fldName("imageAltLang"));
				if (val != null) {
					this.setValue("imageAltLang", val);
				}
				val = req.getParameter(fldName("imageWidth"));
				if (val != null) {
					this.setValue("imageWidth", val);
				}
				val = req.getParameter(fldName("imageHeight"));
				if (val != null) {
					this.setValue("imageHeight", val);
				}
			}
		}
		
		/*
		 * Check if any of the layout helpers or AutoConfig's have been selected.
		 */
		if (showThisNode) {
			
			// Save the AutoConfigs (if any selected)
			deleteChildren(WfAutoConfig.class);
			// The form numbers checkboxes autoConfig0 to autoConfigN-1 for N registered types.
			// Existing children of this class were deleted first, so unticked ones disappear and
			// ticked ones are re-created from their type name.
			for (int i = 0; i < allAutoConfigTypes.size(); i++) {
				String fld = "autoConfig" + i;
				String param = fldName(fld);
				String name = req.getParameter(param);
				if (name != null) {
					String xml = "<autoConfig>" + name + "</autoConfig>";
					WfNode wfNode = getNodeDependingUponType(this, new XData(xml), "autoConfig");
					this.load_addChild(wfNode, false);
				}
			}
			
			
			/*
			 * Save the layoutHelpers (if any selected)
			 */
			deleteChildren(WfLayoutHelper.class);
			for (int i = 0; i < allLayoutHelperTypes.size(); i++) {
				String fld = "layoutHelper" + i;
				String param = fldName(fld);
				String name = req.getParameter(param);
				if (name != null) {
					String xml = "<layoutHelper>" + name + "</layoutHelper>";
					WfNode wfNode = getNodeDependingUponType(this, new XData(xml), "layoutHelper");
					this.load_addChild(wfNode, false);
				}
			}

			// The helper choices are saved only on a post that follows setShowThisNode(true); the
			// flag is cleared again here.
			this.showThisNode = false;
			return;
		}
		
		return;
	}
	
	
	/**
	 * Find out if this node should have an expand/collapse link
	 * in the user interface. This should be true if it has children,
	 * or if it has values or definitions.
	 * 
	 * @return
	 */
	@Override
	public boolean edit_getExpandable() {
		return true;
	}
	

	/**
	 * Return a short description of this node. This is displayed in the user
	 * interface.
	 * 
	 * @return
	 */
	@Override
	public String getDescription() {
		return "";
	}
	
	
	
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		throw new EvnoriaException("Workflow contains no definition");
	}
	
	
	public int convertInteger(String val) throws NumberFormatException, WfException {
		
		// If this string is from the layout properties, go and look it up.
		if (val.startsWith("!")) {
			// A leading "!" means the value is a layout tip name; for example "!rowHeight" looks
			// up "rowHeight". Otherwise the text must parse as an integer.
			return this.getLayoutTipInteger(val.substring(1));
		}
		return Integer.parseInt(val);
	}
	
	public String convertString(String val)  throws NumberFormatException, WfException {
		
		// If this string is from the layout properties, go and look it up.
		if (val.startsWith("!")) {
			return this.getLayoutTip(val.substring(1));
		}
		return val;
	}
	
	
	public String getLayoutTip(String name)  throws WfException {
		String value = this.getLayoutTip(name, null);
		if (value != null) {
			return value;
		}
		throw new WfException("No Layout Helper provides a value for '" + name + "'");
	}
	
	
	/**
	 * Return a value from the LayoutHelper
	 * @param name
	 * @return
	 */
	public String getLayoutTip(String name, String defaultValue) {
		Enumeration<WfNode>enumeration = getChildren();
		// Layout helper children are asked in child order, and the first non-null answer wins.
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if (object instanceof WfLayoutHelper) {
				WfLayoutHelper helper = (WfLayoutHelper) object;
				String val = helper.getLayoutTip(name, null);
				if (val != null) {
					return val;
				}
			}
		}		
		return defaultValue;
	}
	
	
	/**
	 * Return a value from the LayoutHelper
	 * @param name
	 * @return
	 */
	public int getLayoutTipInteger(String name)  throws WfException {
		String val = this.getLayoutTip(name, null);
		if (val != null) {
			try {
			return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new WfException("Non-numeric value for '" + name + "' (got '" +val+ "')");
			}
		}
		throw new WfException("No Layout Helper provides a value for '" + name + "'");
	}
	
	
	/**
	 * Return a value from the LayoutHelper
	 * @param name
	 * @return
	 */
	public int getLayoutTipInteger(String name, int defaultValue) throws WfException  {
		String val = this.getLayoutTip(name, null);
		// A value that is present but non-numeric throws rather than falling back. The default
		// applies only when no helper answers.
		if (val != null) {
			try {
			return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				throw new WfException("Non-numeric value for '" + name + "' (got '" +val+ "')");
			}
		}
		return defaultValue;
	}
	
	


	
	/* ------------------ **
	** Workflow Loading **
	** ------------------ */

	/*
	 * Load the definition from information provided as an XData.
	 */
	private void loadDefinition(XpcSecurity security, XData definition) throws EvnoriaException {

		// Parse the definition into nodes.
		currentPhase  = WfNode.Phase.PARSING;
		this.load_parseDefinition(this, this, definition);
		
		/*
		 * At this point we have a set of nodes for our workflow, but a number
		 * of the nodes are still work in progress.
		 * Run through the parse tree several times, to resolve as much as possible.
		 */
		calculateAllValues();
		
		/*
		 * Go through and check for errors in the definition.
		 */
		clearErrorsInAllNodes();
		// Errors recorded during parsing and calculation were cleared just above, including the
		// missing type or class errors from load_parseElement. Only what validation records is
		// left after loading.
		validateDefinition();
		
		/*
		 * Make sure the tree is expanded for display.
		 */
		this.edit_setExpanded(true);
	}

	

	/**
	 * Called before the workflow is executed to figure out all of the parameters
	 * for all of the nodes producing errors if anything is missing.
	 * @param security
	 * @param wf
	 * @throws EvnoriaException
	 */
	public void prepareToRun(XpcSecurity security, WfInstance wf) throws EvnoriaException {
		
		// From here on isEditing() reports false, and nothing in this class sets it back.
		editing = false;
		
		// Run all the AutoConfig nodes.
		currentPhase = WfNode.Phase.AUTO_CONFIGS;
		// The phase is AUTO_CONFIGS while auto-config plugins run, so any node they register
		// records that phase. Only direct children of the workflow are run.
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements())
		{
			Object object = enumeration.nextElement();
			if (object instanceof WfAutoConfig) {
				WfAutoConfig ac = (WfAutoConfig) object;
				ac.autoConfig(security, wf);
			}
		}
		
		// Make sure everything has a value.
		currentPhase = WfNode.Phase.OTHER;
		calculateAllValues();

		// If there are errors, don't go any further.
		if (this.getErrorLevel() != 0) {
			// Only this node's error level is checked, after auto-configs and calculations have
			// run.
			throw new EvnoriaException("Workflow definition contains errors: " + this.getErrorMessage());
		}
	}
	
	
	/**
	 * Check if the monitors on any step wants the step re-run.
	 * @param u
	 * @param workflow
	 * @return
	 * @throws EvnoriaException 
	 */
	public boolean checkMonitors(UimHelper u, WfInstance workflow) throws EvnoriaException {
		// This repeats full passes over every step until one pass finds no monitor asking for a
		// re-run. The result is always false, and a monitor that keeps reporting true keeps this
		// loop running.
		while (true) {
			boolean foundOne = false;
			Enumeration<WfStep> enumx = this.getSteps();
			while (enumx.hasMoreElements()) {
				WfStep step = enumx.nextElement();
				foundOne |= step.checkMonitors(u, workflow);
			}
			if (!foundOne) {
				return false;
			}
			
			// One of the steps reported a problem, so check them all again.
		}
		
	}
	

	/* ------- **
	** Output **
	** ------- */
	
	public String O_getJsp() throws EvnoriaException {
		// The JSP is read from the loaded XML definition and trimmed, and blank text is an error.
		String jsp = load_getXmlDefinition().getText("jsp").trim();
		if (jsp.equals("")) {
			throw new WfDefinitionException("Missing JSP definition");
		}
		return jsp;
	}

	
	/**
	 * Get the image for the workflow
	 * @param lang
	 * @return
	 * @throws EvnoriaException
	 */
	public String getImage(AltLang lang) throws EvnoriaException {
		String image = getValue("image");
		String imageAltLang = getValue("imageAltLang");
		
		// We typically try and use the image with our preferred alternate lang
		String img;
		// Each language falls back to the other image. With neither set, a blank placeholder page
		// is used.
		if (lang.useAlternateLanguage()) {
			img = imageAltLang;
			if (img.equals("")) {
				img = image;
			}
		} else {
			img = image;
			if (img.equals("")) {
				img = imageAltLang;
			}
		}
		if (img.equals("")) {
			return "/ttsvr/workflow/workflow-blank.jsp";
		}
		return img;
	}
	
	

	/**
	 * Get the label for the workflow
	 * @param lang
	 * @return
	 * @throws EvnoriaException
	 */
	public String getLabel(AltLang lang) throws EvnoriaException {
		String label = this.getValue("label");
		String labelAltLang = this.getValue("labelAltLang");
		// With no label, "Workflow" is used. In the alternate language an explicit alternate label
		// wins; otherwise the label is passed to lang.getString along with the source file. The
		// default language gets the label as it is.
		if (label.equals("")) {
			label = "Workflow";
		}
		
		if (lang.useAlternateLanguage()) {
			if (!labelAltLang.equals("")) {
				return labelAltLang;
			} else {
				return lang.getString(label, null, getSourceFile());
			}
		} else {
			return label;
		}
	}
	
	
	
	
	/* -------------- **
	** Laying in Grid **
	** -------------- */

	/*
	 * Calculate the grid layout of the existing definition, and return
	 * false if this was successful, or true if we had a problem and we need
	 * to re-arrange things.
	 */
	public boolean grid_calculate() throws EvnoriaException
	{
		// If we've already done this, do nothing.
		if (this.O_gridHasBeenCalculated) {
			return false;
		}
		
		/*
		 * Initialise our grid
		 */
		Enumeration<WfNode> enumx;
		enumx = getChildren();
		while (enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (!(object instanceof WfStep)) {
				continue;
			}
			WfStep step = (WfStep) object;
			step.O_gridX = -1;
			step.O_gridY = -1;
		}
		
		
		/*
		 * Find out where all the steps are.
		 * We start with steps that have dependents but no dependencies,
		 * and recursively go through the tree to find every step
		 * this is linked to.
		 */
		int Y = 0;
		enumx = getChildren();
		while (enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			if (!(object instanceof WfStep)) {
				continue;
			}
			WfStep step = (WfStep) object;
			if (step.numDependents() > 0 && step.numDependencies() == 0) {
				
				// Double-check there are no dependencies, then
				// recurse to position the rest of them.
				Enumeration<WfStep> dependencies = step.getDependencies();
				if (!dependencies.hasMoreElements())
				{
					// Only root steps (dependents but no dependencies) start a walk. Each tree
					// starts where the previous one ended, plus 2. A result that is still negative
					// after adding 2 makes this return true, leaving the calculated flag unset so
					// a later call starts again.
					Y = step.O_calculateGridY(Y);
					Y += 2;
					if (Y < 0) {
						
						// didn't work
						return true;
					}
					step.O_calculateGridX(step, 0, true);
				}
			}
		}

		
		/*
		 * For a start, put every step on every second grid square.
		 */
		enumx = getChildren();
		while (enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			
			if (!(object instanceof WfStep)) {
				continue;
			}
			// Coordinates are doubled so steps land on even columns and rows, leaving the odd ones
			// for join lines. A step never reached by the walk above keeps -1, which becomes -2
			// and is skipped by the placement loop.
			WfStep step = (WfStep) object;
			
			// Leave the odd numbered columes blank for joins.
			step.O_gridX = step.O_gridX * 2;
	
			// Expand our grid size to cover this.
			if (step.O_gridX >= this.O_gridWidth) {
				this.O_gridWidth = step.O_gridX + 1;
			}
			
			// Leave the odd numbered rows blank for joins.
			step.O_gridY = step.O_gridY * 2;
	
			// Expand our grid size to cover this.
			if (step.O_gridY >= this.O_gridHeight) {
				this.O_gridHeight = step.O_gridY + 1;
			}
		}
		// This adds one more row and column beyond the last step, so the row below the lowest step
		// (row2lines) and the column after the rightmost step exist. Example: a highest gridX of 2
		// doubles to 4, giving width 5, then 6 here.
		O_gridWidth++;
		O_gridHeight++;
		
		/*
		 * Allocate the rows of line flags and steps for the grid.
		 */
		for (Y = 0; Y < O_gridHeight; Y++) {
			int[] lines = new int[O_gridWidth];
			O_gridLines.addElement(lines);

			WfStep[] rowSteps = new WfStep[O_gridWidth];
			O_gridSteps.addElement(rowSteps);
		}
		
		enumx = getChildren();
		while (enumx.hasMoreElements()) {
			Object object = enumx.nextElement();
			
			if (!(object instanceof WfStep)) {
				continue;
			}
			WfStep step = (WfStep) object;
			
			// Steps that no root walk reached are left out of the grid.
			if (step.O_gridX < 0 || step.O_gridY < 0) {
				// Not used
				continue;
			}
			
			WfStep[] rowSteps = O_gridSteps.elementAt(step.O_gridY);
			
			/*
			 * Mark the lines for this step
			 */
			int[] row1lines = O_gridLines.elementAt(step.O_gridY);
			int[] row2lines = O_gridLines.elementAt(step.O_gridY + 1);
			rowSteps[step.O_gridX] = step;
			
			int numChildren = step.numDependents();
			if (numChildren > 0) {
				
				// Draw a joined vertical line to the next row.
				int from = step.O_gridX;
				// The vertical line under the step serves its first dependent. Any further
				// dependents get a sideways join.
				row2lines[from] |= GRIDLINE_UP | GRIDLINE_DOWN;
			}
			// With exactly two dependents, the join is drawn on the step's own row, from the
			// column after the step to the second dependent's column. Other counts draw joins on
			// the row below, for dependents from index 1 on.
			if (numChildren == 2) {
				
				// Draw a joined horizontal line to the last step
				WfStep last = step.getDependent(numChildren - 1);
				int from = step.O_gridX;
				int to = last.O_gridX;
				row1lines[from + 1] |= GRIDLINE_RIGHT | GRIDLINE_LEFT;
				for (int x = from + 1; x < to; x++) {
					row1lines[x] |= GRIDLINE_RIGHT | GRIDLINE_LEFT;
					row1lines[x + 1] |= GRIDLINE_RIGHT | GRIDLINE_LEFT;
				}
			} else {
				
				// Draw any join lines to other steps on the next row.
				int from = step.O_gridX;
				for (int i = 1; i < numChildren; i++) {
					WfStep child = step.getDependent(i);
					int to = child.O_gridX;
					
					// Line heading right, towards the child
					row2lines[from] |= GRIDLINE_RIGHT;
					
					// Horizontal line to child column
					for (int x = from + 1; x < to; x++) {
						row2lines[x] |= GRIDLINE_RIGHT | GRIDLINE_LEFT;
					}
					// Horizontal line turning down to child
					row2lines[to] |= GRIDLINE_DOWN | GRIDLINE_LEFT;				
				}
			}
		}
		
		// Nothing in this class clears this flag, so later changes to the steps do not re-lay out
		// this object and the row vectors are never refilled.
		this.O_gridHasBeenCalculated = true;
		return false;
	}
	

	// Report on the grid structure.
	public void grid_report() {
		
		for (int Y = 0; Y < O_gridHeight; Y++) {
			for (int x = 0; x < O_gridWidth; x++) {
				WfStep step = this.grid_getStep(x, Y);
				if (step != null) {
					if (step.getInternalName().length() == 1) {
						System.out.print(" " + step.getInternalName() + " ");
					} else {
						System.out.print(" * ");
					}
				} else {
					String lineType = this.grid_getLineType(x, Y);
					String str = " ";
					if (lineType.equals("UD")) {
						str = "|";
					} else if (lineType.equals("UDR")) {
						str = "+";
					} else if (lineType.equals("LR")) {
						str = "-";
					} else if (lineType.equals("LD")) {
						str = "\\";
					} else if (lineType.equals("LRD")) {
						str = "v";
					}
					System.out.print(" " + str + " ");
				}
			}
			System.out.println();
		}
	}

	public int grid_getWidth()
	{
		return O_gridWidth;
	}
	
	
	public int grid_getHeight()
	{
		return O_gridHeight;
	}
	
	
	public WfStep grid_getStep(int gridX, int gridY)
	{
		// This is valid only after a successful grid_calculate, with coordinates in 0..width-1 and
		// 0..height-1. There are no bounds checks, so other coordinates throw from the Vector or
		// array.
		WfStep[] rowSteps = O_gridSteps.elementAt(gridY);		
		WfStep step = rowSteps[gridX];
		return step;
	}
	
	
	public String grid_getLineType(int gridX, int gridY)
	{
		int[] rowLines = O_gridLines.elementAt(gridY);
		int mode = rowLines[gridX];
		
		// Modes are OR-ed GRIDLINE bits: UP=1, DOWN=2, LEFT=4, RIGHT=8. So 3 is UP|DOWN, 6 is
		// LEFT|DOWN, 11 is UP|DOWN|RIGHT, 12 is LEFT|RIGHT and 14 is LEFT|RIGHT|DOWN. Any other
		// combination gives "".
		switch (mode)
		{
		case 0:
			return " ";
			
		case 3:
			return "UD";
			
		case 6:
			return "LD";
			
		case 11:
			return "UDR";
			
		case 12:
			// Even rows hold the steps, so a horizontal line there is the two-dependent join drawn
			// beside a step, and it is reported as "LR2". Odd rows carry the joins drawn by the
			// else branch in grid_calculate.
			return (gridY % 2 == 0 ? "LR2" : "LR");
			
		case 14:
			return "LRD";
			
		default:
			return "";
		}
	}

	
	/*
	 * Find a step from it's name.
	 */
	public WfStep findStep(String name) throws EvnoriaException {
		// Make sure the flattened list is up to date.
		if (needToCheckDependencies) {
			// The flag is cleared before checkDependencies runs, so a call back into findStep or
			// getSteps from it does not repeat the check. If it throws, it is not retried until a
			// step is added or renamed.
			needToCheckDependencies = false;
			WfStep.checkDependencies(this);
		}
		WfStep step = stepTable.get(name);
		return step;
	}

	

	/*
	 * Return all the steps in the workflow.
	 */
	public Enumeration<WfStep> getSteps() throws EvnoriaException {
		// Make sure the flattened list is up to date.
		if (needToCheckDependencies) {
			// This is the same lazy check as in findStep.
			needToCheckDependencies = false;
			WfStep.checkDependencies(this);
		}
		return stepList.elements();
	}
	

	/*
	 * Add a new step to the defintion.
	 */
	public void load_addStep(WfStep step) throws EvnoriaException {
		this.load_addChild(step, false);		
		
		// Add the step to our flat list.
		stepList.add(step);
		String name = step.getInternalName();
		// A duplicate name replaces the earlier step here, so findStep returns the later one while
		// stepList keeps both.
		stepTable.put(name, step);
		this.needToCheckDependencies = true;
	}

	
	/*
	 * Called when the name of a node has changed.
	 */
	public void updateStepTable(WfStep step, String oldName) throws EvnoriaException {
		// This removes whichever step holds the old name, even if that is a different step sharing
		// it.
		stepTable.remove(oldName);
		String name = step.getInternalName();
		stepTable.put(name, step);
		this.needToCheckDependencies = true;
	}

	/*
	 * Add a new step to the defintion. The step is added with a
	 * default name, and no transitions or actions.
	 */
	public static void addEmptyStep(WfDefinition wfDef) throws EvnoriaException {
		
		// Create a default step.
		String xml = "<step>\n\t<name>newStep</name>\n</step>";
		// Every empty step is named "newStep", so while an earlier one keeps that name, the newest
		// replaces it in stepTable.
		WfStep step = new WfStep(wfDef, wfDef);
		step = (WfStep) step.load_parseDefinition(wfDef, wfDef, new XData(xml));
		
		// Add the step to the definition.
		wfDef.load_addStep(step);
	}
	

	/*
	 * Create the node for a plugin element, depending upon the plugin type it specifies.
	 */
	public WfNode getNodeDependingUponType(WfNode parent, XData def, String elementName) throws EvnoriaException {
		
		// Find the plugin template for this plugin element
		Hashtable<String,PluginType> table;
		if (elementName.equals("control")) {
			table = allControlTypes;
		} else if (elementName.equals("enabled")) {
			table = allEnabledTypes;
		} else if (elementName.equals("action")) {
			table = allActionTypes;
		} else if (elementName.equals("monitor")) {
			table = allMonitorTypes;
		} else if (elementName.equals("autoConfig")) {
			table = allAutoConfigTypes;
		} else if (elementName.equals("layoutHelper")) {
			table = allLayoutHelperTypes;
		} else if (elementName.equals("statusCheck")) {
			table = allStatusCheckTypes;
		} else {
			// Element names not listed above are a coding error, so this throws.
			throw new EvnoriaException("Internal Error: getPluginDependingUponType(): unknown element (" + elementName + ")");
		}
		
		
		// The type comes from a <type> child element or, when the element has no child elements at
		// all, from its own text, as in the "<autoConfig>name</autoConfig>" built by
		// edit_saveValues.
		Element element = def.getRootElement();
		NodeList list = element.getChildNodes();
		String type = null;
		int cntElements = 0;
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			cntElements++;
			
			String tagName = node.getNodeName();
			if (tagName.equals("type")) {
				type = new XData(node).getText(".");
				break;
			}
		} 
		// If element children exist but none is <type>, type stays null and a WfError node
		// results.
		if (cntElements == 0) {
			
			// It's not wrapped in an element. Must be the type directly.
			type = def.getText(".");
		}
		
		// A leading "!" is dropped, and the rest is used as the type name directly.
		if (type != null && type.startsWith("!")) {
			type = type.substring(1);
		}
		
		// A missing or unknown type, or a plugin that cannot be instantiated, yields a WfError
		// node instead of an exception. The definition still loads and shows the problem in its
		// place.
		if (type == null || type.equals("")) {
			return new WfError(this, parent, elementName, "No type is defined");
		} else {
			// Get the plugin type being used
			PluginType pluggin = table.get(type);
			if (pluggin == null) {
				String label = elementName + " {" + type + "}";
				return new WfError(this, parent, label, "Unknown " + elementName + " type: " + type);
			}
			
			WfNode nodeEditor = (WfNode) pluggin.getInstance(WfNode.class, this, parent);
			if (nodeEditor == null) {
				String label = elementName + " {" + type + "}";
				return new WfError(this, parent, label, "Invalid plugin configuration for " +type+ "." + elementName + ": " + pluggin.getErrorMessage());
			}
			return nodeEditor.load_parseDefinition(this, parent, def);
		}
	}
	
	
	public String getActionDescription(String actionType) {
		PluginType type = allActionTypes.get(actionType);
		if (type == null) {
			return "";
		}
		return type.getDescription();
	}
	
	public String getControlDescription(String controlType) {
		PluginType type = allControlTypes.get(controlType);
		if (type == null) {
			return "";
		}
		return type.getDescription();
	}

	public PluginType getActionPlugin(String type) {
		return this.allActionTypes.get(type);
	}

	public PluginType getEnabledPlugin(String enabledType) {
		return this.allEnabledTypes.get(enabledType);
	}


	public String getEnabledDescription(String enabledType) {
		PluginType type = allEnabledTypes.get(enabledType);
		if (type == null) {
			return "";
		}
		return type.getDescription();
	}
	

	/*
	 * Check if the passed in action is valid in this workflow.
	 */
	public boolean isValidAction(String actionType) {
		PluginType type = allActionTypes.get(actionType);
		if (type != null) {
			return true;
		}
		return false;
	}
	
	
	public final void clearErrorsInAllNodes() throws EvnoriaException {
		this.clearErrors();
		Enumeration<WfNode> enumx = allNodes.elements();
		while (enumx.hasMoreElements()) {
			WfNode node = enumx.nextElement();
			node.clearErrors();
		}
	}


	
	
	// We may need to make several passes to calculate some values. This handles all that for us.
	public final void calculateAllValues() throws EvnoriaException {
		currentPhase = WfNode.Phase.CALCULATIONS;
		int i = 0;
		// Passes repeat while load_calculateValues returns true. The 22nd consecutive true pass
		// throws.
		while (load_calculateValues()) {
			if (i > 20) {
				// The phase is reset before throwing, so nodes registered afterwards are not
				// tagged as created during calculations. An exception from load_calculateValues
				// itself leaves the phase at CALCULATIONS.
				currentPhase = WfNode.Phase.OTHER;
				throw new EvnoriaException("Calculations seem to be looping infinitely");
			}
			i++;
		}
		currentPhase = WfNode.Phase.OTHER;
	}
	

	/*-----------------------------------------------------------------------**
	**                      Saving the configuration                         **
	**-----------------------------------------------------------------------*/

	
	private String config_filename() {
		String sourceFile = workflowName + CONFIG_FILENAME_SUFFIX;
		return sourceFile;
	}
	
	// A workflow name is used as a file name within the config directory.
	private static boolean isPlainFileName(String name) {
		// Example: "orders" passes, while "../orders" and "a\b" fail.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	
	public void config_save() throws EvnoriaException, IOException {
		
		// The new content is written to "<name>.new" and installed over the real file only after
		// all streams are closed, so the existing file is not overwritten while it is being
		// written.
		String tmpName = workflowName + ".new";
		String tmpPath = TtConfig.cfgFilenameForWriting(CONFIG_DIRECTORY, tmpName);
		String path = TtConfig.cfgFilenameForWriting(CONFIG_DIRECTORY, sourceFile);
	    FileOutputStream os = new FileOutputStream(tmpPath);
	    OutputStreamWriter out;
		if (USE_UNICODE) {
			// Java's "Unicode" charset writes UTF-16 with a byte-order mark, which is why the file
			// header warns about editors.
			out = new OutputStreamWriter(os, "Unicode");
		} else {
			out = new OutputStreamWriter(os);
		}
		PrintWriter pw = new PrintWriter(out);

		config_writeString("", pw, "<!--");
		config_writeString("", pw, "**");
		config_writeString("", pw, "**  WARNING: THIS FILE MUST ONLY BE EDITED WITH WORDPAD OR OTHER UNICODE EDITOR");
		config_writeString("", pw, "**");
		config_writeString("", pw, "-->");
		config_writeString("", pw, "<workflow>");
		super.config_save("", pw);
		config_writeString("", pw, "</workflow>");
		if (pw.checkError()) {
			this.setError(ERROR_LEVEL_ERROR, "Could not save config file");
		}
		pw.close();
		out.close();
		os.close();
		
		/*
		 * Now move the temp file over the original
		 */
		DDSavableAsFile.installFile(tmpPath, path);
		
	}
	
	
	
	/*-----------------------------------------------------------------------**
	**                              Maintenance                              **
	**-----------------------------------------------------------------------*/
	

	/**
	 * Delete the node from the workflow
	 * @param nodeIdOrStepId
	 * @throws EvnoriaException
	 */
	public void deleteNodeAndStep(int nodeIdOrStepId) throws EvnoriaException {
		
		/*
		 * Find the node and the step (they may be the same).
		 * First get the step, and remove this step from the list
		 * of dependencies in each of it's dependents.
		 */
		WfStep step = (WfStep) this.getNode(nodeIdOrStepId);
		// The node must be a step, or the cast fails. Its name is removed from each dependent's
		// dependencies before the node is detached.
		Vector <WfStep> steps = step.getDependentsVector();
		if (null != steps) {
			for (int i = 0; i < steps.size(); i++) {
				WfStep depStep = steps.get(i);
				if (depStep != null) {
					depStep.removeDependency(step.getValue("name"));
				}
			}
		}

		/*
		 * Now remove the node from it's parent.
		 */
		WfNode node = this.getNode(nodeIdOrStepId);
		WfNode parentNode = node.getParent();
		parentNode.load_removeChild(this, node, nodeIdOrStepId);
		stepList.remove(step);
		stepTable.remove(step.getInternalName(), step);
		parentNode.edit_setExpanded(!parentNode.edit_getExpanded());	// Toggle
	}
	
	
	
	/*-----------------------------------------------------------------------**
	**                        Registering Nodes/Elements                     **
	**-----------------------------------------------------------------------*/
	
	/**
	 * Register a node in the workflow
	 * @param node
	 */
	protected long registerNodeWithWorkflow(WfNode node) {
		// IDs start at 2 because 1 is the workflow itself, which getNode answers without the
		// table. IDs are never reused after unRegisterNodeWithWorkflow. Each node records the
		// phase current at registration, so nodes created by parsing, auto-configs or calculations
		// can be told apart.
		long newId = nextNodeNo++;
		allNodes.put(new Long(newId), node);
		node.setCreationPhase(currentPhase);
		return newId;
	}
	

	/**
	 * Remove a node from the workflow.
	 * @param nodeId
	 */
	protected void unRegisterNodeWithWorkflow(long nodeId) {
		allNodes.remove(new Long(nodeId));
	}
	

	/**
	 * Finde the node with the given ID
	 * @param nodeId
	 * @return
	 */
	public WfNode getNode(long nodeId) {
		if (nodeId == WORKFLOW_NODE_ID) {
			return this;
		}
		return allNodes.get(new Long(nodeId));
	}
	

	public boolean isEditing() {
		return editing;
	}
	
	
	
	
	public static void debug(WfNode node, String method, String msg) {
		
		// Nothing is logged unless footprint debug messages are on.
		if (!NorbeLio.getFootprintDebugMessages()) {
			return;
		}
		
		// Example: "norbelio.workflow.WfStep" is logged as "WfStep".
		String clas = node.getClass().getName();
		int pos = clas.lastIndexOf(".");
		if (pos > 0) {
			clas = clas.substring(pos + 1);
		}
		
		String nodeName = node.getInternalName();
		logger.debug(clas + "." + method + ": " + nodeName + ":" + msg);
	}

	public static void dump() {
	}
	

}
