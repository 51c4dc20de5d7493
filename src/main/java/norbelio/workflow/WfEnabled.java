package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * A condition attached to a control. A "!" prefix on its type marks it as negated. isEnabled
 * returns the raw result, and the caller applies the negation using negateResult.
 */
public abstract class WfEnabled extends WfNode {

	public WfEnabled(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-mandatory-readOnly");
	}
	
	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException
	{
		super.load_parseElement(editor, def, node);
	}
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		// The element text becomes the type and may carry the "!" negation prefix.
		setValue("type", value);
	}

	
	
	//=============================================
	//   Editing
	//=============================================
	@Override
	public String edit_treeJsp() {
		return "/norbelio/workflow/tree-enabled.jsp";
	}
	@Override
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-enabled.jsp";
	}
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}


	@Override
	public String getSortString()
	{
		String type = getValue("type");
		return "enabled-" + type + "-" + getNodeId();
	}
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		// Check if the use negation checkbox was set
		String val = req.getParameter(fldName("negate"));
		String type = getValue("type");
		if (val != null) {
			// A present checkbox ensures exactly one "!" prefix, and an absent one strips it.
			// Repeated saves therefore never stack or lose prefixes.
			if (!type.startsWith("!")) {
				setValue("type", "!" + type);
			}
		} else {
			if (type.startsWith("!")) {
				setValue("type", type.substring(1));
			}
		}

		// Extra XML if needed
		String extraXML = req.getParameter(fldName("extraXML"));
		setExtraXml(extraXML);
	}


	/**
	 * Is this node expandable. Doesn't make sense for enabled,
	 * so this always returns false.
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
	public boolean edit_getExpandable()
	{
		return false;
	}
	@Override
	public String getDescription() throws EvnoriaException
	{
		String type = getValue("type");
		boolean negate = false;
		if (type.startsWith("!")) {
			type = type.substring(1);
			negate = true;
		}
		String desc = getDefinition().getEnabledDescription(type);
		
		String prefix = "Enable";
		// The description is looked up without the "!". For a negated type, a leading "Enable" is
		// replaced with "Disable"; other descriptions are returned unchanged.
		if (negate && desc.startsWith(prefix)) {
			desc = "Disable" + desc.substring(prefix.length());
		}

		return desc;
	}
	
	
	// ================================================
	//     Programming data access
	// ================================================

	/**
	 * Determines if the result should be negated when it is used.
	 * @return
	 */
	public boolean negateResult() {
		String type = getValue("type");
		// A missing type counts as not negated.
		if (type == null) {
			return false;
		} else if (type.startsWith("!")) {
			return true;
		} else {
			return false;
		}
	}
	
	// =================================================
	//    Calculation
	// =================================================
	
	/**
	 * Work out if the control should be drawn.
	 * 
	 * @param sec
	 * @param workflow
	 * @param step
	 * @param control
	 * @param monitor
	 * @throws EvnoriaException 
	 */
	public abstract boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor) throws EvnoriaException;
	
	/**
	 * Get the name of the element in the configuration file. This is the
	 * primary key when saving data to the config XML file.
	 * 
	 * @return 
	 */
	@Override
	public String config_elementName() throws WfException {
		return "enabled";
	}
}
