package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;
import norbelio.workflow.WorkflowTabUIM;

/**
 * A workflow hands processing to another module.
 * 
 */
public class M_Action_nestedWorkflow extends WfAction
{
	/**
	 * Holds the nested input data parsed from the definition or built on save; it stays null until
	 * one of those runs.
	 */
	private XData inputData = null;
	
	/**
	 * Constructor.
	 * 
	 * @param workflowDefinition The workflow definition this element belongs to.
	 * @param parent The parent element.
	 */
	public M_Action_nestedWorkflow(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// The workflow type is mandatory, and performAction throws a WfException when it is empty.
		element_register("workflowType", "Workflow Type", "-mandatory");
		element_register("inputData", "Input Data", "-nested");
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
		// Every child, including inputData, is still passed to the superclass, so the base class
		// also records it.
		String tagName = node.getNodeName();
		if(tagName.equals("inputData")) {
			inputData = new XData(node);
		}
		super.load_parseElement(wfDef, def, node);
	}
	
	/**
	 * This method is called if the element has just a value specified (i.e. there is
	 * no nested XML.) 
	 * 
	 * @param editor The workflow definition being loaded.
	 * @param value A string containing the value of this element.
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		// A bare value with no nested XML ignores that value and only marks this action as a
		// nestedWorkflow.
		setValue("type", "nestedWorkflow");
	}


	/**
	 * Return the nested input data.
	 * 
	 * @return
	 */
	public XData getInputData()
	{
		return inputData;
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
		return "/norbelio/workflow/edit-action-nestedWorkflow.jsp";
	}	

	/**
	 * Save the values entered on the edit page.
	 * If no input data is entered, a default set of input data is used.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
			throws EvnoriaException
	{
		// Get the save-only fields
		String val = req.getParameter(fldName("workflowType"));
		// Nothing is changed here unless the request carries a workflowType field, so a form
		// without it leaves the saved input data untouched.
		if(val != null) {
			setValue("workflowType", val);
			val = req.getParameter(fldName("inputData"));
			if(val == null) val = "";
			// A missing or blank input data field is replaced by placeholder owner, assignmentType
			// and assignedTo entries of "-".
			if(val.equals("")) {
				val = "<inputData>\n"
						+ "<owner>-</owner>\n"
						+ "<assignmentType>-</assignmentType>\n"
						+ "<assignedTo>-</assignedTo>\n"
					+ "</inputData>\n";
			}
			
			inputData = new XData(val);
		}
		
		super.edit_saveValues(req, res);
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
		
		// Get some useful values
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();

		
		
		// Get the workflow values from the action.
		long workflowId = workflow.getId();
		// An empty workflowType is rejected at run time as well, because the nested workflow
		// cannot be started without it.
		String workflowType = getValue("workflowType");
		if(workflowType.equals("")) {
			throw new WfException("Step "+step.getInternalName()
					+" uses action <nestedWorkflow> but does not define <workflowType>.");
		}
		
		// Build the input data from the step (if necessary)
		XData inputData = createInputForAction(req, res, module, workflow, step, value);
		
		// Add the details of the parent workflow
		XData workflowParams = new XData(
				"  <inputData>\n"
					+"    <parentWorkflowId>"+XData.xmlFmt(workflowId)+"</parentWorkflowId>\n"
					+"    <parentWorkflowStep>"+XData.xmlFmt(step.getInternalName())+"</parentWorkflowStep>\n"
					+"    <workflowType>"+XData.xmlFmt(workflowType)+"</workflowType>\n"
				+"  </inputData>\n");
		
		// The parent details are inserted at position 0 inside the step's inputData, so the nested
		// workflow finds them ahead of the step's own fields. If the step builds no input, the
		// parent details alone are passed on.
		if(inputData != null) {
			inputData.insert("/inputData", 0, workflowParams, "/inputData/*");
		} else {
			inputData = workflowParams;
		}
		
		
		// Hand off to the new details to another menu option
		//   1. As defined for this action
		//   2. As defined for the control, or
		//   3. Otherwise to the WorkflowTabUIM.
		String menuOption = getValue("menuOption");
		// The forward target is chosen by precedence: this action's menuOption, then its uim, then
		// the control's menuOption and uim, and finally WorkflowTabUIM. Each check treats an empty
		// string as unset.
		if(!menuOption.equals("")) {
			module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
			return true;
		}
		String uim = getValue("uim");
		if(!uim.equals("")) {
			module.jumpForwardToModule(req, res, uh, uim, inputData, null);
			return true;
		}
		
		menuOption = control.getValue("menuOption");
		if(!menuOption.equals("")) {
			module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
			return true;
		}
		uim = control.getValue("uim");
		if(!uim.equals("")) {
			module.jumpForwardToModule(req, res, uh, uim, inputData, null);
			return true;
		}
		
		// Every branch forwards the request and returns true, which signals that the response has
		// already been handled.
		module.jumpForwardToModule(req, res, uh, WorkflowTabUIM.class.getName(), inputData, null);
		return true;
	}
	
}
