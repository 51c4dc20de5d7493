package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Action_setParentStatus extends WfAction
{
	
	/**
	 * Constructor.
	 * 
	 * @param workflowDefinition The workflow definition this element belongs to.
	 * @param parent The parent element.
	 */
	public M_Action_setParentStatus(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("value", "Set to Value", null);
	}

	
	/**
	 * When a workflow definition is loaded, this method is called for each child
	 * element.
	 * 
	 * @param wfDef The workflow the action belongs to.
	 * @param def An XML representation of the action being read.
	 * @param node A DOM notation for the action being read.
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException
	{
		super.load_parseElement(wfDef, def, node);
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
			WfInstance workflow, WfStep step, WfControl action, 
			String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		uh.getRequest();
		uh.getResponse();
		@SuppressWarnings("unused")
		ServletUiModule module = (ServletUiModule)uh.getUim();
		uh.getLang();
		
		
		// The value may defined as an attribute of the <action> tag.
		String newValue = getValue("value");
		// A non-empty "value" on the action overrides the passed value. A blank one keeps the
		// passed value.
		if(value == null || !newValue.equals("")) {
			value = newValue;
		}

		// An empty value means the status is simply set to "done".
		if(value.equals("")) {
			value = "done";
		}
		
		
		// Which workflow do we want to change?
		long workflowId = workflow.getParentWorkflowId();
			
		// Set status for that workflow
		String qstr = "";
		// "done-complete" sets the parent's status to "done" and also sets active to C in the same
		// update.
		if(value.equals("done-complete")) {
			qstr = "    <status>"+XData.xmlFmt("done")+"</status>\n"
					+"    <active>C</active>\n";		// Done, and Close
		} else {
			qstr = "    <status>"+XData.xmlFmt(value)+"</status>\n";
		}

		// The update is aimed at the parent workflow's id, not this workflow's. If this workflow
		// has no parent, whatever id getParentWorkflowId returns is used.
		String xml =
			"<xpc>\n"
				+"  <phinza.D.wfWorkflow method=\"update\">\n"
				+"    <workflowId>"+XData.xmlFmt(workflowId)+"</workflowId>\n"
				+qstr
				+"  </phinza.D.wfWorkflow>\n"
			+"</xpc>\n";
		
		uh.xpc(new XData(xml), "done", null);
	
		return false;	// Workflow stops here
	}
	
}
