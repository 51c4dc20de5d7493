/*
 * Decides whether a workflow step is enabled by checking whether any supplier on a linked
 * quotation has an accepted quote. isEnabled picks the current or parent workflow according to
 * refType, then selects the linked document of the configured type to get its documentKey. That
 * key is the quotation header link used to load the quotation's qtHeader records. For each header
 * it queries supplier details for that header's supplier with accept status "A". It returns true
 * at the first header whose query yields any node, and false otherwise.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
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

/**
 * Test whether a quote has been accepted from a supplier linked
 * to this document.
 */
public class EnabledPluggin_quoteSupplierSelected extends WfEnabled {
	public EnabledPluggin_quoteSupplierSelected(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		// The element is registered as mandatory, but isEnabled still throws at run time if the
		// value is blank.
		element_register("documentType", "Type of Linked Document", "-mandatory");
		// Only the value "P" switches to the parent workflow; "C", a blank value or any other
		// value keeps the current workflow.
		element_register("refType", "Reference Type (P = Parent Workflow, C = Current Workflow)", null);
	}

	/**
	 * Adds nothing to the superclass parsing; the values registered in the constructor are read
	 * later through getValue.
	 */
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}
	

	/**
	 * Enabled when a supplier of the linked quotation has an accepted quote.
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
        // Because of the trim, a value made only of spaces counts as missing and causes the
        // exception below.
        String documentType = getValue("documentType").trim();
        if (documentType.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <ifDocumentFieldValue> but does not define <documentType>.");
        }
        String refType = getValue("refType");			// P = parent, C = current
        long workflowId = workflow.getId();
        if (refType.equals("P")) {
        	workflowId = workflow.getParentWorkflowId();
        }

        String qtHeaderLink;
        String xml;
        Xpc xpc;
        XData output;
        {
        	xml = "<xpc>" +
      	  		"\n" +
      	  		"  <phinza.D.wfDocument method=\"select\">\n" +
      	  		"    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n" +
      	  		"    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n" +
      	  		"  </phinza.D.wfDocument>\n" +
      	  		"" +
      	  		"</xpc>\n";
        	xpc = new Xpc(sec);
        	// All three queries in this method pass the same "select;notfound" option string to
        	// the same Xpc.
        	output = xpc.op(new XData(xml), "select;notfound");
            
            // The document key found here becomes the qtHeaderLink for both later queries.
            qtHeaderLink = output.getText("/*/*/documentKey");
            
        }
        {
        	xml	= "<xpc>\n" +
                     "  <phinza.V.quotations method=\"fullDetails\">\n" +
                     "    <qtHeaderLink>" + XData.xmlFmt(qtHeaderLink) + "</qtHeaderLink>\n" +
                     "  </phinza.V.quotations>\n" +
                     "</xpc>\n";
            output = xpc.op(new XData(xml), "select;notfound");
        }
        
        
        
        // For each qtHeader XML node
        XNodes record = output.getNodes("/*/qtHeader");
        // The record collection comes from the quotation result, so it keeps iterating those
        // headers even though output is reassigned inside the loop.
        for (record.first(); record.next(); ) {
        	// Get the supplier link from the qtHeader
        	String supplier = record.getText("coSupplierMasterLink");
        	
        	// Now find m_qtSupplierDtls where coSupplierMasterLink is the same
        	String name = "phinza.V.qtSupplierDtls";
    	  	// The accept status filter "A" means only supplier rows marked accepted for this
    	  	// header and supplier come back.
    	  	xml	= "<xpc>\n" +
    	  	  		"  <" + name + " method=\"fullDetails\">\n" +
    	  	  		"    <qtHeaderLink>" + XData.xmlFmt(qtHeaderLink) + "</qtHeaderLink>\n" +
    	  	  		"    <coSupplierMasterLink>" + XData.xmlFmt(supplier) + "</coSupplierMasterLink>\n" +
    	  	  		"    <qtAcceptStatus>A</qtAcceptStatus>\n" +
    	  	  		"  </" + name + ">\n" +
    	  	  		"</xpc>";
    	  	output = xpc.op(new XData(xml), "select;notfound");
    	  	XNodes node = output.getNodes("/*/qtSupplierDtls");
    	  	int numNode = node.getNumNodes();
    	  	
    	  	// The check returns as soon as a result is not empty. For example, if the second of
    	  	// three headers has one accepted row, the third header is never queried.
    	  	if (numNode > 0) {
    	  		return true;
    	  	}
    	  		
        }
    	// This is also the result when the quotation has no qtHeader nodes at all.
    	return false;
	}

}
