package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Check to see if something is enabled depending upon the status
 * of the workflow.
 * 
 */
public class M_Enabled_workflowStatus extends WfEnabled
{
 
	/**
	 * Value of the <status> element. An empty string means "use the step's internal name", which
	 * isEnabled() fills in on first use.
	 */
	private String status;
	/**
	 * True when status matches the "status" value of some step in the definition. It is recomputed
	 * whenever status is loaded or changed.
	 */
	private boolean useStepStatus;
	
	public M_Enabled_workflowStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		status = "";
		useStepStatus = false;
		
		// Register the XML elements we have
		element_register("status", "Status", null);
	}
	
	/*
	 *  ------------------------------------------------------------------
	 *  Loading methods
	 *
	 * The method "load_parseElement(WfDefinition wfDef, XData def, etc.)"
	 * is called as the XML definition is processed. This method determines
	 * the purpose of the XML element and parses details from the be of that type.
	 */
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException
	{
		// Examine the node
		String tagName = node.getNodeName();
		if ( tagName.equals("status") )
		{
			// <status> This is the status which must match
			status = (new XData(node)).getText(".");
			// This runs during loading, so it only sees the steps the definition already holds at
			// this point.
			useStepStatus = isStepStatus(editor, status);
		} 
		else
		{
			// None of our elements. Pass it back to the superclass.
			super.load_parseElement(editor, def, node);
		}
	}
	
	public String getStatus()
	{
		return status;
	}
	public boolean getUseStepStatus()
	{
		return useStepStatus;
	}
	
	private boolean isStepStatus(WfDefinition editor, String status)
		throws EvnoriaException
	{
		// Run through the steps, to see if we have a 'step' with this status
		for (Enumeration<WfStep> steps=editor.getSteps(); steps.hasMoreElements(); )
		{
			WfStep step = steps.nextElement();
			String s = step.getValue("status");
			if (s != null && s.equals(status)) {
				return true;
			}
		}
		return false;
	}
		
	/*
	 * -----------------------------------------------------------------------
	 * Edit support methods
	 *
	 * This section contains the methods used for editing the workflow.  
	 */
	

	// ******************** EDIT GENERAL SUPPORT ********************
	/*
	 * Define the JSP to be used when editing step statuses against
	 * this plugin class.
	 */
	public String edit_editJsp() { 
		return "/norbelio/workflow/edit-enabled-workflowStatus.jsp";
	}

	
	// ******************** EDIT ACTION ********************
	/*
	 * Handle commands from a web browser sending commands to this class
	 * in a URL beginning like:
	 *   ttedit.jsp?class=norbelio.workflowPlugins.M_Enabled_workflowStatus&command=
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		// No commands to process at this stage
	}
	/*
	 * Save values from an edit tags.
	 * This is called automatically by the edit_treeJsp tag visit() method
	 * immediately before the edit_display() method is called.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{ 
		// Save the values we are interested in
		String val;
		if ((val = req.getParameter(fldName("useStepStatus"))) != null)
		{
			// Any value other than "stepStatus" clears the flag. The flag may then be overridden
			// below if the status field changed in the same request.
			useStepStatus = val.equals("stepStatus");
		}
		if ((val = req.getParameter(fldName("status"))) != null) 
		{
			String old = status;
			status = val;
			// The flag is recalculated only on a real change. This keeps an explicit useStepStatus
			// choice when the status text is resubmitted unchanged.
			if (!old.equals(status)) {
				// Value changed. Recalculate the toggle status
				useStepStatus = isStepStatus(getDefinition(), status);
			}
		}
		
	    // Let our superclass handle any other values we didn't look at
		super.edit_saveValues(req, res);
	}

	
	// ******************** RUNTIME SUPPORT ********************

	public boolean isEnabled(XpcSecurity sec,
						WfInstance workflowInstance,
						WfStep step, WfControl action,
						WfMonitor monitor /* may be NULL */)
	throws EvnoriaException
	{
		// If they haven't specified a status, use the step's name
		String status = this.status;
		if (status.equals("")) { 
			status = step.getInternalName(); 
		}
		
		// Determine the status of the enabler step.
		String currentStatus = workflowInstance.getStatus().trim();
		
		// Determine if the enabler is enabled
		if (currentStatus.equals(status)) {
			// The match is exact and case-sensitive against the trimmed instance status. The
			// configured status is not trimmed.
			return true;
		}
		
		return false;
	}

}
