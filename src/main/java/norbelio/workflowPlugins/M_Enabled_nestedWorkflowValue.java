package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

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

/**************************************************************************
 * Enable a workflow when a nested workflow completes with a specific value.
 **************************************************************************/
public class M_Enabled_nestedWorkflowValue extends WfEnabled {
	
	private String value = "";

	/**
	 * Enabler that checks the value, not the status, recorded on a nested workflow.
	 */
	public M_Enabled_nestedWorkflowValue(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("value", "Value", null);
	}
	
	/***************************************************************************
	 * Load values related to this enabler.
	 * 
	 * @param wfDef
	 * @param def
	 * @param node - The node from which the data will be loaded.
	 * @throws EvnoriaException
	 ***************************************************************************/
	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		if (tagName.equals("value")) {
			// Unlike other enablers here, the value tag is also passed to the superclass, so it is
			// held in both places.
			value = new XData(node).getText(".");
		}
		super.load_parseElement(wfDef, def, node);
	}
	
	/**************************************************************************
	 * Load this enabler, which uses a plugin, but has no elements.
	 * 
	 * @param editor
	 * @param value - The enabler used by this step.
	 * @throws EvnoriaException
	 **************************************************************************/
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		// With no child elements the type is still set so the enabler round-trips as
		// nestedWorkflowValue.
		setValue("type", "nestedWorkflowValue");
	}

	
	/**************************************************************************
	 * Save the value the user enters on the web page.
	 **************************************************************************/
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException  {
		String val = req.getParameter(fldName("value"));
		if (val != null) {
			// Field and stored value are updated together so getValue() and getValue("value")
			// agree after an edit.
			value = val;
			setValue("value", val);
			
		}
		
		super.edit_saveValues(req, res);
	}
	
	
	/**
	 * Enable this workflow when a nested workflow completes with a specific value.
	 * If no value is required, the nested workflow must be 'done' or 'complete'.
	 * 
	 * @throws EvnoriaException 
	 * 
	 * @see norbelio.workflow.WfEnabled#isEnabled(com.evnoria.xpc.XpcSecurity, norbelio.workflow.WfInstance, norbelio.workflow.WfStep, norbelio.workflow.WfControl, norbelio.workflow.WfMonitor)
	 */
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor)
	throws EvnoriaException {
		
		// No "step" element is registered here, so this is normally unset and the current step
		// name is used.
		String stepName = getValue("step");
		if (stepName == null || stepName.equals("")) {
			stepName = step.getInternalName();
		}

		// Find the nested workflow started by this step
		long workflowId = workflow.getId();
		String xml = "<xpc>\n"
		+ "  <phinza.D.wfWorkflow method=\"select\">\n"
		+ "    <parentWorkflowId>" + XData.xmlFmt(workflowId) + "</parentWorkflowId>\n"
		+ "    <parentWorkflowStep>" + XData.xmlFmt(stepName) + "</parentWorkflowStep>\n"
		+ "  </phinza.D.wfWorkflow>\n"
		+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");

		// This reads the nested workflow's value column; with no value configured it must read
		// "done" or "complete".
		String currentValue = output.getText("/*/*/value");
		String requiredValue = getValue("value").trim();
		if (requiredValue.equals("")) {
			// Make sure the nested workflow is done or complete
			if (currentValue.equals("done") || currentValue.equals("complete")) {
				return true;
			} else {
				return false;
			}
			
		} else if (currentValue.equals(requiredValue)) {
			return true;
			
		} else {
			return false;
		}
	}

	/**
	 * Returns the field copy; isEnabled reads the stored "value" setting instead.
	 */
	public String getValue() {
		return value;
	}
}
