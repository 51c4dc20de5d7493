package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/*******************************************************************************
 * Enable a workflow step if the parent workflow is of a certain type.
 *******************************************************************************/
public class M_Enabled_ifParentWorkflowType extends WfEnabled {

	/**
	 * Enabler that passes when the parent workflow's type equals the configured workflow type.
	 */
	public M_Enabled_ifParentWorkflowType(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("workflowType", "Workflow Type", "-mandatory");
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
	
	
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor) throws EvnoriaException {
		
		// Workflow type the parent must have
		String requiredType = getValue("workflowType");
		// An empty type throws so an unconfigured step fails loudly instead of never enabling.
		if (requiredType.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <ifParentWorkflowType> but does not define <workflowType>.");
		}
		
		// Look up the parent workflow
		long parentId = workflow.getParentWorkflowId();
		String xml = "<xpc>\n"
		+ "  <phinza.D.wfWorkflow method=\"select\">\n"
		+ "    <workflowId>" + XData.xmlFmt(parentId) + "</workflowId>\n"
		+ "  </phinza.D.wfWorkflow>\n"
		+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		// A missing parent gives a notfound result whose type reads as empty, so the step is
		// disabled.
		XData output = xpc.op(new XData(xml), "select;notfound");
		
		// Check the parent's workflow type
		String workflowType = output.getText("/*/*/type");
		// Comparison is exact and case-sensitive on the stored type.
		if (workflowType.equals(requiredType))
			return true;
		
		// Otherwise it is not enabled
		return false;
	}
}
