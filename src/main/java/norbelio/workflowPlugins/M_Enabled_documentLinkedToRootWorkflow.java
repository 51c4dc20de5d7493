package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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

public class M_Enabled_documentLinkedToRootWorkflow extends WfEnabled
{
	public M_Enabled_documentLinkedToRootWorkflow(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		
		element_register("documentType", "Type of Linked Document", "-mandatory");
	}
	

	public void load_parseElement(WfDefinition editor, XData xml, Node node) throws EvnoriaException
	{

		super.load_parseElement(editor, xml, node);
	}
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl node, WfMonitor monitor)
		throws EvnoriaException
	{
		
		// What type of document is required?
		String documentType = getValue("documentType").trim();
		// A blank documentType is treated as a definition error and thrown, rather than simply
		// disabling the step.
		if (documentType.equals("")) {
			throw new WfException("Step " + step.getInternalName()
					+ " uses action <editDocument> but does not define <documentType>.");
		}

		// In order for the document of the given type to be editable, it must exist. so see if it exists.
		long workflowId = workflow.getId(); 
		// The lookup uses the root workflow's id, so the document is found by the top-level
		// workflow rather than this instance.
		workflowId = WfInstance.getRootWorkflowId(sec, workflowId);
		String documentKey = WfInstance.getKey(sec, workflowId, documentType);
		// Only the existence of a key matters; its value is not used.
		if (documentKey != null) {
			// The document exists.
			return true;
		}
		
		// The document doesn't exist.
		return false;
	}
}
