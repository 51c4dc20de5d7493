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
 * Enable this workflow if the value of a linked document matches a value.
 *******************************************************************************/
public class M_Enabled_ifDocumentFieldValue extends WfEnabled {

	/**
	 * Enabler that compares one field of a document linked to this workflow, or to its parent,
	 * against a configured value.
	 */
	public M_Enabled_ifDocumentFieldValue(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
		element_register("keyName", "Key Name", "-mandatory");
		element_register("fieldName", "Field Name", "-mandatory");
		element_register("wfLinkType", "Workflow Link Type", null);
		// An empty or unknown op falls through to an equality test in isEnabled; only "ne" changes
		// it.
		element_register("op", "Operation", null);	// Default is eq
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
	 * Determine if a field of the document linked to this workflow (or to its
	 * parent workflow) has the required value.
	 ***************************************************************************/
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		String documentType = getValue("documentType").trim();
		if (documentType.equals("")) {
			// Mandatory settings are checked on each evaluation, so a bad definition fails when
			// the step is tested, not when it loads.
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
		}
		
		String keyName = getValue("keyName").trim();
		if (keyName.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <keyName>.");
		}
		
		String field = getValue("fieldName").trim();
		if (field.equals("")) {
			throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <fieldName>.");
		}

		String wfLinkType = getValue("wfLinkType").trim();
		String operation = getValue("op").trim();
		
		
		long workflowId = workflow.getId();
		// "R" uses the root workflow and "P" the parent; any other non-empty link type keeps this
		// workflow's own id.
		if (!wfLinkType.equals("")) {
			if (wfLinkType.equals("R"))
				workflowId = WfInstance.getRootWorkflowId(sec, workflowId);
			else if (wfLinkType.equals("P"))
				workflowId = workflow.getParentWorkflowId();
		}

		
		// Find the document linked to this workflow
		String xml = "<xpc>\n"
		+ "  <phinza.D.wfDocument method=\"select\">\n"
		+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
		+ "  </phinza.D.wfDocument>\n"
		+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");

		if (output.getRootType().equals("notfound")) {
			// The workflow does not have a document linked.
			// Okay, the parent workflow might have it
			workflowId = workflow.getParentWorkflowId();
			xml = "<xpc>\n"
			+ "  <phinza.D.wfDocument method=\"select\">\n"
			+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
			+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
			+ "  </phinza.D.wfDocument>\n"
			+ "</xpc>\n";
			output = xpc.op(new XData(xml), "select;notfound");
		}

		// Key of the linked document
		String documentKey = output.getText("/*/*/documentKey");
		
		String requiredValue = getValue("value").trim();
		// An empty document key means neither lookup found a link, so the step stays disabled and
		// no document query is run.
		if (documentKey.equals("")) {
			// No document linked to this workflow, so don't enable it.
			return false;
		}

		// The document table name and key tag come straight from configuration, so they must be
		// valid XML names.
		String name = "phinza.D." + documentType;
		xml = "<xpc>\n"
		+ "  <" + name + " method=\"select\">\n"
		+ "    <" + keyName + ">" + XData.xmlFmt(documentKey) + "</" + keyName + ">\n"
		+ "  </" + name + ">\n"
		+ "</xpc>\n";
		output = xpc.op(new XData(xml), "select;notfound");
		
		String fieldValue = output.getText("/*/*/" + field);

		// "ne" takes priority, so op "ne" with value "!Empty" compares against the literal text
		// "!Empty".
		if (operation.equals("ne")) {
			// Check if the values don't match
			return (!(fieldValue.equals(requiredValue)));			
			
		} else if (requiredValue.equals("!Empty")) {
			// Check if the value is non-empty
			return (!(fieldValue.equals("")));			
			
		} else {
			// Check if the values match
			return (fieldValue.equals(requiredValue));			
		}
		
	}
}
