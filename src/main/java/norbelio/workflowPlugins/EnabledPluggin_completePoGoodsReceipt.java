/*
 * Enables an action only when nothing remains to be received on the purchase orders linked to a
 * workflow. It selects the workflow's document rows of the configured type, which may belong to
 * the parent workflow, and for each document key it selects the purchase order detail lines. It
 * stops with false at the first line whose quantityRemaining is above zero. When no such line is
 * found, including when there are no documents, it returns true.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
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
 * Adds 'completePoGoodsReceipt' an <enabled> plugin.
 */
public class EnabledPluggin_completePoGoodsReceipt 
		extends WfEnabled 
{
	
	
	public EnabledPluggin_completePoGoodsReceipt(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register( "documentType", "Type of Linked Document", "-mandatory");
		// refType is optional; only the exact value P switches the lookup to the parent workflow.
		element_register("refType", "Reference Type (P = Parent Workflow, C = Current Workflow)", null);
	}
	
	public void load_parseElement(WfDefinition theWorkflow, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(theWorkflow, def, node);
	}
	
	/**
	 * Returns true or false for automatic enabling or disabling of an action.
	 * The action is enabled only when no line of the linked purchase orders
	 * has a quantity remaining to be received.
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		String documentType = getValue("documentType").trim();
		if (documentType.equals("")) {
			// A blank documentType stops evaluation with a WfException that names the step.
			throw new WfException( "Step "+ step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");	
		}
		String refType = getValue("refType");
		long workflowId = workflow.getId();

		if (refType.equals("P")) {
			workflowId = workflow.getParentWorkflowId();
		}
		
		String xml;
		String name;
		// Find the document details value in the database.
		xml =
			"<xpc>\n" +
			"  <phinza.D.wfDocument method=\"select\">\n" +
			"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
			"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" +
			"  </phinza.D.wfDocument>\n" +
			"</xpc>\n";
		
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");
		// Every matching wfDocument row is walked, so several linked purchase orders are all
		// checked.
		XNodes rec = output.getNodes("/*/wfDocument");
		rec.first();
		while (rec.next()) {
			String poHeaderLink = rec.getText("documentKey");
			name = "phinza.D.poDetails";
			
			xml =
					"<xpc>\n" +
					"  <" + name + " method=\"select\">\n" +
					"    <poHeaderLink>" + XData.xmlFmt(poHeaderLink) + "</poHeaderLink>\n" +
					"  </" + name + ">\n" +
					"</xpc>";
			
			// output is reused for the detail query; the outer loop keeps its own rec cursor, so
			// the document rows are still walked.
			output = xpc.op(new XData(xml), "select;notfound");
			
			XNodes detail = output.getNodes("/*/poDetails");
			detail.first();
			while (detail.next()) {
				int qtyRemaining = NorbelioUtils.parseInt(detail.getText("quantityRemaining"));
				// For example, lines with remaining quantities of 0 and then 3 give false at the
				// second line; all zeros lead on to the next document.
				if (qtyRemaining > 0) {
					return false;
				}
			}
		}
		
		// Reached when no detail line had a positive remaining quantity.
		return true;
	}

	
	

	
}
