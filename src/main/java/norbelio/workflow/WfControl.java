package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

/**
 * A control in a step of the workflow definition.
 */

public abstract class WfControl extends WfNode {
	/**
	 * Stays null unless an "inputData" element was parsed, so getInputData returns null for
	 * controls without one.
	 */
	private XData inputData = null;
	/**
	 * Starts as NOT_DEFINED. load_calculateValues sets it, and so does any of the four size or
	 * position setters, which always switch it to COORDINATES.
	 */
	private WfDefinition.Placement placement = WfDefinition.Placement.NOT_DEFINED;
	private int left = 0;
	private int top = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * These start as empty strings rather than null, matching the getters' documented "empty
	 * string" result when nothing is set.
	 */
	private String reference = "";
	private String menuOption = "";
	private String uim = "";
	private String linkFile = "";
	
	
	/**
	 * Last fallback for the reference, used when neither the control nor its step names a
	 * reference element.
	 */
	public static final String	DEFAULT_REFERENCE = "workflowOrigin";
	
	/**
	 * Set on every parsed element, so it is null until the first element is parsed. O_getLabel
	 * needs it for alternate-language lookups.
	 */
	private WfDefinition O_wfDef;
	
	/**
	 * The twelve plain fields registered here are the ones edit_saveValues copies from the
	 * request. "enabled" and "action" are registered as nested and are not copied from the form.
	 */
	public WfControl(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-readOnly-mandatory");
		element_register("label", "Label", null);
		element_register("labelAltLang", "Alt. Label", null);
		element_register("left", "Left", "-hcDisplay");
		element_register("top", "Top", "-hcDisplay");
		element_register("width", "Width", "-hcDisplay");
		element_register("height", "Height", "-hcDisplay");
		element_register("placement", "Placement type", "-hcDisplay");
		element_register("reference", "Reference HTML element", "-hcDisplay");
		element_register("status", "Step status", null);
		element_register("step", "Step value", null);
		element_register("enabled", null, "-nested");
		element_register("action", null, "-nested");
	}
	
	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		// Remember the definition, used later to look up label translations
		this.O_wfDef = wfDef;
		
		String tagName = node.getNodeName();
		// The inputData element is kept whole as its own XData instead of being passed to the
		// superclass.
		if (tagName.equals("inputData")) {
			inputData = new XData(node);
		} else {
			super.load_parseElement(wfDef, def, node);
		}
	}
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		// An element with no child elements carries only text, and that text becomes the control
		// type.
		setValue("type", value);
	}
	@Override
	public boolean load_calculateValues() throws EvnoriaException
	{
		boolean changed = false;
		WfDefinition workflow = getDefinition();
		WfStep step = getStep();
		
		// If an explicit HTML position is given, we don't care about anything else
		String str = getValue("placement");
		// "html" and "hidden" take precedence over any coordinates. Every other value, including
		// an empty one, falls through to the coordinate branch.
		if (str.equals("html")) {
			
			// HTML placement
			if (placement != WfDefinition.Placement.HTML) {
				placement = WfDefinition.Placement.HTML;
				changed = true;
			}
			
		} else if (str.equals("hidden")) {

			// No position, not shown
			if (placement != WfDefinition.Placement.HIDDEN) {
				placement = WfDefinition.Placement.HIDDEN;
				changed = true;
			}
			
		} else {

			// It is an explicit position.
			// Determine what the frame of reference is (default to the step if we can't find one)
			str = getValue("reference");
			// The reference is looked up in this order: the control, then its step, then
			// DEFAULT_REFERENCE.
			if (str.equals("")) {
				str = step.getValue("reference");
			}
			if (str.equals("")) {
				str = DEFAULT_REFERENCE;
			}
			if (reference != str) {
				reference = str;
				changed = true;
			}
				
			// Left
			try {
				str = getValue("left").trim();
				if (!str.equals("")) {
					changed |= setLeft(workflow.convertInteger(str));
				}
			} catch (Exception ex) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for left: " + ex.getMessage());
			}
	
			// Top
			try {
				str = getValue("top").trim();
				if (!str.equals("")) {
					changed |= setTop(workflow.convertInteger(str));
				}
			} catch (Exception ex) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for top: " + ex.getMessage());
			}
			
			// Width
			try {
				str = getValue("width").trim();
				if (!str.equals("")) {
					changed |= setWidth(workflow.convertInteger(str));
				}
			} catch (Exception ex) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for width: " + ex.getMessage());
			}
			
			// Height
			try {
				str = getValue("height").trim();
				if (!str.equals("")) {
					changed |= setHeight(workflow.convertInteger(str));
				}
			} catch (Exception ex) {
				setError(ERROR_LEVEL_ERROR, "Invalid value for height: " + ex.getMessage());
			}
		}
		
		// If this is not the workflow designer, see if we should add an action for the control
		if (!workflow.isEditing()) {
			boolean haveAction = false;
			for (Enumeration<WfNode> enumeration = getChildren(); enumeration.hasMoreElements();) {
				Object object = enumeration.nextElement();
				if (object instanceof WfAction) {
					haveAction = true;
					break;
				}
			}
			if (!haveAction) {
				// The type of the control matches the type of the action, so we can create
				// the required action automatically.
				String type = getValue("type");
				if (type != null) {
					if (workflow.isValidAction(type)) {
						String xml = "<action>" + type + "</action>";
						WfNode action = workflow.getNodeDependingUponType(this, new XData(xml), "action");
						load_addChild(action, false);
						changed = true;
					}
				}
			}
		}
		// This runs last so the superclass sees any action added above. Its result is OR-ed in so
		// that either source of change is reported.
		changed |= super.load_calculateValues();
		return changed;
	}
	
	/**
	 * Get the step which ultimately contains this control.
	 * 
	 * @return
	 */
	public WfStep getStep()
	{
		// Walks up through the ancestors and returns null if none is a step. O_getHtmlName,
		// toString, getAbsoluteTop/Left and edit_saveValues use the result without a null check,
		// so they require the control to sit inside a step.
		for (WfNode node = getParent(); node != null; node = node.getParent()) {
			if (node instanceof WfStep) {
				return (WfStep)node;
			}
		}
		return null;
	}



	//=============================================
	//   Editing
	//=============================================
	@Override
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-control.jsp";
	}
	@Override
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-control.jsp";
	}
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}

	@Override
	public final String getSortString()
	{
		// Example: name "ok" and node id 7 give "control-ok-7".
		return "control-" + getValue("name") + "-" + getNodeId();
	}
	/**
	 * This is used to save the data in the JSP form when the control is being edited.
	 * 
	 * <p>
	 * Note that EDIT is in the name of this method as it is set up in the edit-control.jsp
	 * page, so is only used in the designer. When the workflow is running, the
	 * load_parseElement() and load_parseNoElements() methods are used instead.
	 * <p>
	 * The edit form captures the various field text boxes, but not other subcomponents
	 * of the node.
	 * 
	 * @param req
	 * @param res
	 * @throws EvnoriaException
	 */
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		element_setValueFromRequest(req,  "name");
		element_setValueFromRequest(req,  "type");
		element_setValueFromRequest(req,  "label");
		element_setValueFromRequest(req,  "labelAltLang");
		element_setValueFromRequest(req,  "left");
		element_setValueFromRequest(req,  "top");
		element_setValueFromRequest(req,  "width");
		element_setValueFromRequest(req,  "height");
		element_setValueFromRequest(req,  "placement");
		element_setValueFromRequest(req,  "reference");
		element_setValueFromRequest(req,  "status");
		element_setValueFromRequest(req,  "step");
		
		// Only the presence of the parameter matters, not its value. Each submit that includes it
		// flips the definition's show-position setting again.
		String val = req.getParameter(fldName("togglePosition"));
		if (val != null) {
			getStep().getDefinition().toggleShowPosition();
		}

		// Extra XML if needed
		String extraXML = req.getParameter(fldName("extraXML"));
		setExtraXml(extraXML);
	}
	
	/**
	 * Is this node expandable.
	 * 
	 * This is an internal version that is called by the designer to
	 * determine if the plus sign can be displayed next to the tree node,
	 * indicating that the node can be expanded (to show its children).
	 * If there is a <code>true</code> result for any of the children, this
	 * node must be displayed as expandable.
	 * 
	 * @return True if this node is expandable to show its children.
	 */	
	@Override
	public final boolean edit_getExpandable()
	{
		// Only action, enabled and error children that are shown in the editor make the node
		// expandable. Children of any other type are ignored.
		for (Enumeration<WfNode> enumeration = getChildren(); enumeration.hasMoreElements();) {
			WfNode node = enumeration.nextElement();
			if (node.edit_showInEditor()) {
				if (node instanceof WfAction || node instanceof WfEnabled || node instanceof WfError) {
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public final String getDescription() throws EvnoriaException
	{
		String controlType = getValue("type");
		return getDefinition().getControlDescription(controlType);
	}
	
	// ================================================
	//     Programming data access
	// ================================================	
	
	/**
	 * Get the control type.
	 * <p>
	 * For example, the "Button" type
	 * for a button control, or "Field.Text" for a one-line text field.
	 * 
	 * @return
	 */
	public String getType() {
		return getValue("type");
	}
	
	
	
	public String O_getHtmlName() {
		// Example: step internal name "s1" and control internal name "c2" give "control_s1_c2".
		String htmlName = "control_" + getStep().getInternalName() + "_" + getInternalName();
		return htmlName;
	}
	
	/*
	 * Get the reference point for the workflow control. This is the name
	 * of an HTML element, relative to which this control should be positioned.
	 */
	public String getReference() {
		return reference;
	}

	/**
	 * Get the menu option for the control.
	 * 
	 * @return The menu option, or an empty string. 
	 */
	public String getMenuOption() {
		return menuOption;
	}

	public boolean setMenuOption(String val) {
		boolean changed = false;
		if (!menuOption.equals(val)) {
			menuOption = val;
			changed = true;
		}
		return changed;
	}

	/**
	 * Get the UIMs for the control.
	 * 
	 * @return The list of UIMs, or an empty string. 
	 */
	public String getUim() {
		return uim;
	}

	public boolean setUim(String val) {
		boolean changed = false;
		if (!uim.equals(val)) {
			uim = val;
			changed = true;
		}
		return changed;
	}

	/**
	 * Get the link files for the control.
	 * 
	 * @return The list of link files, or an empty string. 
	 */
	public String getLinkFile() {
		return linkFile;
	}

	public boolean setLinkFile(String val) {
		boolean changed = false;
		if (!linkFile.equals(val)) {
			linkFile = val;
			changed = true;
		}
		return changed;
	}


	/**
	 * Get absolute top position of the control.
	 * <p>
	 * Note that controls are normally positioned using the Relative Top and Left coordinates.
	 * This is arguably better, because the controls follow their step when the step is moved.
	 *  
	 * @return 
	 * @throws EvnoriaException 
	 */
	public int getAbsoluteTop() throws EvnoriaException {
		// The stored top is relative to the step. Example: top 10 in a step at 200 gives 210.
		return this.top + getStep().getTop();
	}
	/**
	 * Get absolute left position of the control.
	 * <p>
	 * Note that controls are normally positioned using the Relative Top and Left coordinates.
	 * This is arguably better, because the controls follow their step when the step is moved.
	 *  
	 * @return 
	 * @throws EvnoriaException 
	 */
	public int getAbsoluteLeft() throws EvnoriaException {
		return this.left + getStep().getLeft();
	}
	
	/**
	 * Get top position of the control (relative to the reference point).
	 * 
	 * @return
	 */
	public int getTop() {
		return this.top;
	}
	
	/**
	 * Get left position of the control (relative to the reference point).
	 * 
	 * @return
	 */
	public int getLeft() {
		return this.left;
	}

	/**
	 * Returns true if either the value or the placement changed. The placement is forced to
	 * COORDINATES even when the value is unchanged, so calling this on an html or hidden control
	 * changes its placement.
	 */
	public boolean setTop(int val) {
		boolean changed = false;
		if (this.top != val) {
			this.top = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;
	}
	public boolean setLeft(int val) {
		boolean changed = false;
		if (this.left != val) {
			this.left = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;
	}
	public boolean setWidth(int val) {
		boolean changed = false;
		if (this.width != val) {
			this.width = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;
	}
	public boolean setHeight(int val) {
		boolean changed = false;
		if (this.height != val) {
			this.height = val;
			changed = true;
		}
		if (placement != WfDefinition.Placement.COORDINATES) {
			placement = WfDefinition.Placement.COORDINATES;
			changed = true;
		}
		return changed;
	}
	
	public int getHeight() {
		// A negative width or height is reported as 64. Zero is returned as is.
		if (height < 0) {
			return 64; // TODO Better default height
		}
		return this.height;
	}
	public int getWidth() {
		if (width < 0) {
			return 64; // TODO Better default width
		}
		return this.width;
	}

	/**
	 * Determine where on the page this control should be placed.
	 * 
	 * @return
	 */
	public WfDefinition.Placement getPlacement() {
		return placement;
	}
	
	// =================================================
	//    Drawing
	// =================================================
	
	public abstract void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl wfControl) throws ServletException;
	
	
	/**
	 * Draw the control on the current step.
	 * 
	 * Firstly, we determine if the control is enabled and should be drawn.
	 * 
	 * If so, we pass on the call to the concrete subclass, which will do
	 * the actual drawing.
	 * 
	 * @param pageContext
	 * @param out
	 * @param workflow
	 * @throws ServletException
	 */
	public void O_jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow) throws ServletException
	{
		try {
			HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
			// The security context is fetched from the session on every draw. A EvnoriaException
			// from here or from the checks below is rethrown as a ServletException carrying only
			// its text.
			XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			
			// Check if the control is enabled
			if (!isEnabled(sec, workflow)) {
				// A control that is not enabled writes nothing to the page.
				return;
			}
			
			// Now we can go ahead and write to the page
			jspDrawControl(pageContext, out, workflow, getStep(), this);
			
		} catch (EvnoriaException ex) { 
			throw new ServletException(ex.toString());
		}
	}
	
	
	/**
	 * Determine if this control should be displayed.
	 * 
	 * @param sec
	 * @param workflow
	 * @return
	 * @throws EvnoriaException
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow) throws EvnoriaException
	{
		// In design mode every control is shown
		if (workflow.isDesignMode()) {
			return true;
		}

		// Check that the status is correct (if it was defined)
		String requiredStatus = getValue("status").trim();
		// An empty status means any status is allowed. Otherwise the workflow status must match
		// exactly, including case.
		if (requiredStatus != null && !requiredStatus.equals("")) {
			String currentStatus = workflow.getStatus();
			if (!currentStatus.equals(requiredStatus)) {
				return false;
			}
		}
		
		// Check the enabled children (if any) give an enabled result.
		// If not, use the enabled value for the step.
		boolean haveEnabled = false;
		for (Enumeration<WfNode> enumeration = getChildren(); enumeration.hasMoreElements();) {
			Object object = enumeration.nextElement();
			if (object instanceof WfEnabled) {
				haveEnabled = true;
				WfEnabled enabled = (WfEnabled)object;
				boolean result = enabled.isEnabled(sec, workflow, getStep(), this, null);
				if (enabled.negateResult()) {
					result = !result;
				}
				if (!result) {
					return false;
				}
			}
		}
		
		// No enabled children, so use the step
		if (!haveEnabled) {
			return getStep().isEnabled(sec, workflow);
		}
		return true;
	}
	
	/**
	 * Get the label for this control.
	 * 
	 * @param lang
	 * @return
	 */
	public String O_getLabel(AltLang lang) 
	{
		String label = null;
		try {
			// An empty label returns the internal name without translation. In the alternate
			// language, a non-empty labelAltLang wins; otherwise the label is translated against
			// the definition's source file. A EvnoriaException here is swallowed and handled by the
			// fallback below.
			label = load_getXmlDefinition().getText("/*/label");
			if (label.equals("")) {
				return getInternalName();
			} else {
				if (lang.useAlternateLanguage()) {
					String labelAltLang = load_getXmlDefinition().getText("labelAltLang");
					if (!labelAltLang.equals("")) {
						return labelAltLang;
					} else {
						label = lang.getString(label, null, O_wfDef.getSourceFile());
					}
				}
			}
		} catch (EvnoriaException ex) {
		}
		// label is still null when reading the definition failed before it was assigned.
		if (label == null) {
			label = getInternalName();
		}
		return label;
	}
	
	// =================================================
	//    Actions
	// =================================================
	
	/**
	 * Perform any actions required when the value is submitted from a web page.
	 * 
	 * @return
	 * @throws EvnoriaException  Errors with the XML data, or if the workflow is in an invalid state.
	 * @throws IOException Error from writing to the output stream.
	 * @throws ServletException Error from writing to the output stream. 
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, String value) throws EvnoriaException, ServletException, IOException
	{
		boolean returnVal = false;
		// Every action child runs, even after one has returned true. The result is true if any of
		// them returned true.
		for (Enumeration<WfNode> enumeration = getChildren(); enumeration.hasMoreElements();) {
			Object object = enumeration.nextElement();
			if (object instanceof WfAction) {
				WfAction action = (WfAction)object;
				returnVal |= action.performAction(uh, workflow, getStep(), this, getType(), value);
			}
		}
		
		// If there were monitors, they may be triggered now
		workflow.getWorkflow().checkMonitors(uh, workflow);
		
		
		
		return returnVal;
	}
	
	public XData getInputData() {
		return inputData;
	}
	
	@Override
	public String toString() {
		// Example: "s1:c2(Button)". This needs the control to be inside a step.
		return getStep().getInternalName() + ":" + getInternalName() + "(" + getType() + ")";
	}

	/**
	 * Get the name of the element in the configuration file. This is the
	 * primary key when saving data to the config XML file.
	 * 
	 * @return 
	 */
	@Override
	public String config_elementName() throws WfException {
		return "control";
	}

	/** Quote text for a double-quoted script string inside a single-quoted HTML attribute. */
	protected static String scriptAttrString(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\&quot;"); break;
			case '\'': sb.append("\\&#39;"); break;
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
