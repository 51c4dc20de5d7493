package norbelio.workflowPlugins;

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

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Moves the workflow on to another step, either the one named explicitly or the single step that
 * depends on this one.
 */
public class M_Action_next extends WfAction
{
	
	/**
	 * Constructor.
	 * 
	 * @param workflowDefinition The workflow definition this element belongs to.
	 * @param parent The parent element.
	 */
	public M_Action_next(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("step", "Step", null);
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
	 * Save the values entered on the edit page.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
		throws EvnoriaException
	{
		// Get the save-only fields
		element_setValueFromRequest(req, "step");
		super.edit_saveValues(req, res);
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
			WfInstance workflow, WfStep step, WfControl control, 
			String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		AltLang lang = uh.getLang();

		
		// Which step are we going to?
		// The value can be provided by this action or by the control.
		// The action's value wins over the control's value.
		WfStep nextStep = null;
		// The action's own step wins. The control's step is used only when the action leaves it
		// blank.
		String newStepName = getValue("step");			// action value
		if(newStepName.equals("")) {
			newStepName = control.getValue("step");		// control value
		}
		if(!newStepName.equals("")) {
			// An explicit step has been specified in the <next> statement.
			nextStep = workflow.getWorkflow().findStep(newStepName);
			if(nextStep == null) {
				throw new WfException("Step "+step.getInternalName()
						+" tries to use action <next> to go to an unknown <step> ("
						+newStepName+")");
			}
		} else {
			// No explicit next has been specified.
			// If only one step has a dependency on this step, it is assumed
			// that what we should do next is obvious, so go there
			Enumeration<WfStep> e = step.getDependents();
			// With no step named, exactly one dependent step must exist. Zero dependents and two
			// or more dependents both throw, so an ambiguous flow is never guessed.
			if(!e.hasMoreElements()) {
				throw new WfException("Step "+step.getInternalName()
						+" uses action <next> but no other step has a <dependency>"
						+" on this step.");
			}
			nextStep =  e.nextElement();
			if(e.hasMoreElements()) {
				throw new WfException("Step "+step.getInternalName()
						+" uses action <next> but more than one other step has a <dependency>"
						+" on this step.");
			}
		}
		
		
		// The next step must define a status.
		String nextStatus = nextStep.getValue("status");
		// The target step must declare a status, because that status becomes the new workflow
		// status below.
		if(nextStatus.equals("")) {
			throw new WfException("Step "+step.getInternalName()
			+" uses action <next> but the next step '"+nextStep.getInternalName()
			+" does not use the <status> tag.");
		}
		
		String statusDesc = nextStep.getLabel(lang);
			
		XpcSecurity securityDetails = uh.getCredentials();
		// This step is marked "done" before the status moves on. Returning false means no page was
		// forwarded.
		workflow.setStepValue(securityDetails, step.getInternalName(), "done");
		workflow.setStatus(securityDetails, nextStatus, statusDesc);
		return false;
	}
	
}
