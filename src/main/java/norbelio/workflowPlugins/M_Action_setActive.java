package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Action_setActive extends WfAction
{
	/**
	 * Set from a <value> child while the definition loads. performAction does not read it, because
	 * its parameter of the same name hides this field.
	 */
	private String value = "";
	
	/**
	 * Constructor.
	 * 
	 * @param workflowDefinition The workflow definition this element belongs to.
	 * @param parent The parent element.
	 */
	public M_Action_setActive(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("value", "Set to Value", null);
	}

	
	/**
	 * When a workflow definition is loaded, this method is called for each child
	 * element.
	 * 
	 * @param wfDef The workflow the element belongs to.
	 * @param def An XML representation of the element being read.
	 * @param node A DOM notation for the element being read.
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		String tagName = node.getNodeName();
		// A <value> child is consumed here and is not passed to the superclass, unlike every other
		// child.
		if(tagName.equals("value")) {
			XData data = new XData(node);
			value = data.getText(".");
		} else {
			super.load_parseElement(wfDef, def, node);
		}
	}


	
	// ========================================================
	// Routines to support editting this definition.
	// ========================================================
	
	
	
	/**
	 * Return the JSP to display for the tree, that displays information
	 * about this node.
	 */
	public String edit_treeJsp()
	{
		return "/norbelio/workflow/tree-action.jsp";
	}	

	/**
	 * Return the JSP used to edit this node.
	 */
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-action.jsp";
	}	

	/**
	 * Return the name, type and value of this action. 
	 */
	public String getName()
	{
		return getValue("name");
	}
	public String getType()
	{
		return getValue("type");
	}
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Nothing is done when this node receives a post.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
	}		
	

	/**
	 * Sort key used to order the actions by name.
	 */
	public String getSortString()
	{
		return "action-"+getName()+"-"+getNodeId();	
	}

	/**
	 * There are no values to save from the edit page.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	{
	}

	/**
	 * Return TRUE if this node can be expanded to show its children.
	 */
	public boolean edit_getExpandable()
	{
		// We can display an action if it has any nested
		// enabled steps or errors.
		
		Enumeration<WfNode> e = getChildren();
		while(e.hasMoreElements()) {
			Object obj = e.nextElement();
			if(obj instanceof WfEnabled || obj instanceof WfError) {
				return true;
			}
		}
		
		return false;
	}
	
	// ========================================================
	// Routines to support carrying out this action
	// ========================================================	
	/**
	 * Carry out the action described by this workflow element.
	 * 
	 * @param uh The helper for the page handling this workflow. This is used, for example,
	 * 	by actions that wish to generate a dialog for the user.
	 * @param workflow The workflow instance.
	 * @param actionType The type of XData tag in the workflow definition used to invoke
	 * 	this action.
	 * @param value This is the value of the <value> tag used to invoke this action.
	 */
	public boolean performAction(UimHelper uh,
			WfInstance workflow, WfStep step, WfControl action, 
			String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// Get the action name
		String type = load_getXmlDefinition().getText(".").toLowerCase();
		// A type suffix takes priority. For example, the text "set-complete" maps to "C" without
		// looking at any <value>.
		if(type.endsWith("-active")) {
			value = "A";
		} else if(type.endsWith("-aborted")) {
			value = "B";
		} else if(type.endsWith("-complete")) {
			value = "C";
		} else if(type.endsWith("-deleted")) {
			value = "D";
		} else if(type.endsWith("-inactive")) {
			value = "I";
		} else if(type.endsWith("-new")) {
			value = "N";
		} else {
			// With no matching suffix, a non-empty <value> in the definition overrides the passed
			// value. The result must be one of six words, compared case-insensitively, or a
			// EvnoriaException is thrown.
			String newValue = load_getXmlDefinition().getText("/*/value");
			if(value == null || !newValue.equals("")) {
				value = newValue;
			}
			value = value.toLowerCase();
			if(value.equals("active")) {
				value = "A";
			} else if(value.equals("aborted")) {
				value = "B";
			} else if(value.equals("complete")) {
				value = "C";
			} else if(value.equals("deleted")) {
				value = "D";
			} else if(value.equals("inactive")) {
				value = "I";
			} else if(value.equals("new")) {
				value = "N";
			} else {
				throw new EvnoriaException("Invalid value for <"+actionType+">: '"+value+"'");
			}
		}
		
		// Carry out the action
		XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req,res, "phinza");
		workflow.setActive(securityDetails, value);
			
		return false;		// Workflow stops here
	}
	

}
