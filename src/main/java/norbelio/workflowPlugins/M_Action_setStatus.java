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

public class M_Action_setStatus extends WfAction
{
	
	/**
	 * Constructor.
	 * 
	 * @param workflowDefinition The workflow definition this element belongs to.
	 * @param parent The parent element.
	 */
	public M_Action_setStatus(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("value", "Set to Value", "-mandatory");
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
		super.load_parseElement(wfDef, def, node);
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
	 * Return the name and type of this action. 
	 */
	public String getName()
	{
		return getValue("name");
	}
	public String getType()
	{
		return getValue("type");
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
	 * @param value This is the simple value of the <value> tag used to invoke this action.
	 */
	public boolean performAction(UimHelper uh,
			WfInstance workflow, WfStep step, WfControl control, 
			String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		// The value may defined within the <action> tag.
		// Or the new status could be defined for the <control> tag.
		// The action's value wins over the control's value.
		String newValue = load_getXmlDefinition().getText("/*/value");
		// Precedence is the action's <value>, then the control's, then the value passed in. A
		// blank at every level falls through to "done" below.
		if(newValue.equals("")) {
			newValue = control.getValue("/*/value");
		}
		if(!newValue.equals("")) {
			value = newValue;
		}

		// Use a status of "" to mean status of 'done'.
		if(value.equals("")) {
			value = "done";
		}
		
		// There is no extra status description
		String statusDesc = null;
	
			
		XpcSecurity securityDetails = uh.getCredentials();
		// The status description is null because this action supplies only the status code.
		workflow.setStatus(securityDetails, value, statusDesc);
			
		return false;	// Workflow stops here
	}
	
}
