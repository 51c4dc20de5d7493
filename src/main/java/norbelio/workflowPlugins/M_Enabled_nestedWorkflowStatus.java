package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/***************************************************************************
 * Enable a workflow when a nested workflow returns a required status.
 ***************************************************************************/
public class M_Enabled_nestedWorkflowStatus extends WfEnabled {

	/**
	 * Enabler that checks the status of the nested workflow a step started; both settings are
	 * optional.
	 */
	public M_Enabled_nestedWorkflowStatus(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("step", "Step", null);
		element_register("value", "Value", null);
	}
	
	/************************************************************************
	 * Parse the elements from the XData node, starting with the root element.
	 * 
	 * @param wfDef
	 * @param def
	 * @param node
	 * @throws EvnoriaException 
	 ************************************************************************/
	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}
	
	/***************************************************************************
	 * @see norbelio.workflow.WfEnabled#isEnabled(com.evnoria.xpc.XpcSecurity, norbelio.workflow.WfInstance, norbelio.workflow.WfStep, norbelio.workflow.WfControl, norbelio.workflow.WfMonitor)
	 ***************************************************************************/
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor) throws EvnoriaException {
		
		String stepName = getValue("step");
		if (stepName.equals("")) {
			// By default the nested workflow is the one started by the step being evaluated.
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
		// A notfound result yields an empty status, which fails both the default test and any
		// non-empty required value.
		XData output = xpc.op(new XData(xml), "select;notfound");

		String currentValue = output.getText("/*/*/status");
		String requiredValue = getValue("value").trim();
		// The default accepts either "done" or "complete"; a configured value must match exactly
		// and replaces both.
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
}
