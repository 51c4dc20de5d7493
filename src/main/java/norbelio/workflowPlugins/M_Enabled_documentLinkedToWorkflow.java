/*
 * Enables a step only while a document of the configured type is linked to the current workflow
 * instance. The type is kept in a field and also in the registered "documentType" element, and
 * both are filled from the XML definition and from the edit form.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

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

public class M_Enabled_documentLinkedToWorkflow extends WfEnabled
{
	/**
	 * isEnabled reads this field, not getValue, so every path that sets the type must update it as
	 * well.
	 */
	private String documentType = "";

	public M_Enabled_documentLinkedToWorkflow(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);

		element_register("documentType", "Type of Linked Document", "-mandatory");
	}
	
	public void load_parseElement(WfDefinition workflowDefinition, XData data, Node node) throws EvnoriaException
	{
		String peName = node.getNodeName();
		
		if (peName.equals("documentType")) {
			XData xml = new XData(node);
			documentType = xml.getText(".");
		}
		
		// The superclass is still called for documentType, so the registered element value is set
		// alongside the field.
		super.load_parseElement(workflowDefinition, data, node);
	}
	
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		setValue("type", "documentLinkedToWorkflow");
	}
	
	public String getDocumentType()
	{
		return documentType;
	}




	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	}

	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
		throws EvnoriaException
	{
		String val = req.getParameter(fldName("documentType"));
		// A missing parameter keeps the previous type instead of clearing it.
		if (val != null) {
			documentType = val;
			setValue("documentType", val);
		}
		super.edit_saveValues(req, res);
	}
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl node, WfMonitor monitor)
		throws EvnoriaException
	{
		
		// In order for the file to be editable, a file of the given type must exist, so check it.
		long workflowId = workflow.getId(); 
		// The lookup uses this instance's own id rather than its root workflow's id. Any non-null
		// key counts as the document existing.
		String documentKey = WfInstance.getKey(sec, workflowId, documentType);
		if (documentKey != null) {
			// The document exists.
			return true;
		}
		
		// The document doesn't exist.
		return false;
	}


}
