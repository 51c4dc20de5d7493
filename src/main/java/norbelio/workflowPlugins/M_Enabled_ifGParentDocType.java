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
 * Enable a workflow step if the document type of the grandparent workflow matches
 * a provided value.
 *******************************************************************************/
public class M_Enabled_ifGParentDocType extends WfEnabled {

	/**
	 * Enabler that passes when the workflow two levels up has the configured document type.
	 */
	public M_Enabled_ifGParentDocType(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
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
	 * Determine if the document type of the grandparent workflow is the
	 * required type.
	 ***************************************************************************/
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor) throws EvnoriaException {

		// Document type this workflow is interested in
		String requiredType = getValue("documentType");
		if (requiredType.equals("")) {
			// The message names ifParentWorkflowType and workflowType although this enabler reads
			// documentType.
			throw new WfException("Step " + step.getInternalName() + " uses action <ifParentWorkflowType> but does not define <workflowType>.");
		}

		// Look up the workflow above the parent workflow
		long parentId = workflow.getParentWorkflowId();
		// Passing the parent id as childWorkflowId makes the view return details of the parent's
		// parent.
		String xml = "<xpc>\n"
		+ "  <phinza.V.wfDetails method=\"fullDetails\">\n"
		+ "    <childWorkflowId>" + XData.xmlFmt(parentId) + "</childWorkflowId>\n"
		+ "  </phinza.V.wfDetails>\n"
		+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		
		// Check if the grandparent document is the required type
		String documentType = output.getText("/*/*/documentType");
		// A notfound result gives an empty type, which never matches because an empty required
		// type has already thrown.
		if (documentType.equals(requiredType))
			return true;
		
		// Otherwise it is not enabled
		return false;
	}
}
