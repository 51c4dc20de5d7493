/*
 * Decides whether an action on a workflow's linked purchase order is enabled by running a chain of
 * Xpc selects under the caller's security. The workflow document gives the purchase order key, the
 * approval details give an approval header link, and the purchase order header gives its status.
 * Only when an approval exists and the status is not OP does the approval view supply the
 * requestor, initiator and manager to compare with the session's employee link. The constructor
 * registers the documentType and refType elements that isEnabled reads.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import org.w3c.dom.Node;

import norbelio.misc.NorbelioUtils;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Adds 'allowBlockPO' as an <enabled> plugin, which decides whether the
 * purchase order linked to the workflow may be blocked.
 */
public class EnabledPluggin_allowBlockPO 
		extends WfEnabled 
{
	
	
	public EnabledPluggin_allowBlockPO(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register( "documentType", "Type of Linked Document", "-mandatory");
		// refType is optional; isEnabled treats only the exact value P as the parent workflow, and
		// any other value as the current one.
		element_register("refType", "Reference Type (P = Parent Workflow, C = Current Workflow)", null);
	}
	
	public void load_parseElement(WfDefinition theWorkflow, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(theWorkflow, def, node);
	}
	
	/**
	 * Returns true or false for automatic enabling or disabling of an action.
	 * With an approval the action is enabled for the requestor, initiator or
	 * manager unless the status is OP; without an approval it is enabled only
	 * when the status is OH.
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		// documentType is mandatory; a blank value stops evaluation with a WfException that names
		// the step.
		String documentType = getValue("documentType").trim();
		if (documentType.equals("")) {
			throw new WfException( "Step "+ step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");	
		}
		String refType = getValue("refType");
		long workflowId = workflow.getId();

		if (refType.equals("P")) {
			workflowId = workflow.getParentWorkflowId();
		}
		
		String xml;
		// Find the document details value in the database.
		xml =
			"<xpc>\n" +
			"  <phinza.D.wfDocument method=\"select\">\n" +
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" +
			"  </phinza.D.wfDocument>\n" +
			"</xpc>\n";
		
		Xpc xpc = new Xpc(sec);
		// One Xpc, bound to sec, runs every query below, and the documentKey of the matched
		// wfDocument row becomes the purchase order header link.
		XData output = xpc.op(new XData(xml), "select;notfound");
		String poHeaderLink = output.getText("/*/*/documentKey");
		
		String name;
		name = "phinza.D.smAppDetails";
		xml =
				"<xpc>\n" +
				"  <" + name + " method=\"select\">\n" +
				"    <detailType>PO</detailType>\n" +
				"    <detailLink>" + XData.xmlFmt(poHeaderLink) + "</detailLink>\n" +
				"  </" + name + ">\n" +
				"</xpc>";
		output = xpc.op(new XData(xml), "select;notfound");
		
		String appLink = output.getText("/*/*/smAppHeaderLink");
		boolean hasApproval = false;
		// An approval counts as present only when the approval header link parses to a number
		// above zero.
		if (NorbelioUtils.parseLong(appLink) > 0) {
			hasApproval = true;
		}
    	
		name = "phinza.D.poHeader";
		xml =
				"<xpc>\n" +
				"  <" + name + " method=\"select\">\n" +
				"    <poHeaderLink>" + XData.xmlFmt(poHeaderLink) + "</poHeaderLink>\n" +
				"  </" + name + ">\n" +
				"</xpc>\n";
		output = xpc.op(new XData(xml), "select;notfound");
		String status = output.getText("/*/*/poStatus");

		// For example, with an approval and status OP this block is skipped and the OH test below
		// also fails, so the result is false.
		if (hasApproval && !(status.equals("OP"))) {
    		name = "phinza.V.poApproval";
    		xml =
    			"<xpc>\n" +
    			"<" + name + " method='fullDetails'>\n" +
    			" <smAppHeaderLink>" + XData.xmlFmt(appLink) + "</smAppHeaderLink>\n" +
    			" <poHeaderLink>" + XData.xmlFmt(poHeaderLink) + "</poHeaderLink>\n" +
    			"</" + name + ">\n" +
    			"</xpc>";
    		output = xpc.op(new XData(xml), "select;notfound");
    		String requestor = output.getText("/*/*/requestor");
    		String initiator = output.getText("/*/*/initiator");
    		String manager = output.getText("/*/*/manager");
    		// The match is plain string equality of each role's link against the session's
    		// coEmployeeLink.
    		String userLink = sec.getString("coEmployeeLink");
    		if (requestor.equals(userLink) || initiator.equals(userLink) || manager.equals(userLink)) {
				return true;    			
    		}
		}
		// Without an approval, only status OH enables the action; with an approval, reaching this
		// point means the user held none of the three roles.
		if (!hasApproval && status.equals("OH")) {
			return true;
		}
	
		return false;
	}

	
	

	
}
