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

public class M_Enabled_hadStatus extends WfEnabled
{
	public M_Enabled_hadStatus(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		
		element_register("status", "Status", null);
	}
	

	public void load_parseElement(WfDefinition editor, XData xml, Node node)
			throws EvnoriaException
	{
	    String peName = node.getNodeName();
	    // Each <notBefore> is stored under the next free numbered name: notBefore0, notBefore1,
	    // and so on. For example, the third one becomes notBefore2.
	    if (peName.equals("notBefore"))
	    {
	        // There can be multiple instances of <notBefore>
    	    String newValue = new XData(node).getText(".");
    	    // Blank entries are skipped so the numbering stays contiguous. The check in isEnabled
    	    // stops at the first gap.
    	    if (newValue == null || newValue.equals("")) {
    	        return;
    	    }
    	    int i = 0;
    	    String name = "notBefore" + i;
    	    while (true) {
    	        String currentValue = getValue(name);
    	        if (currentValue == null || currentValue.equals("")) {
    	            // Ok to use this one.
                    break;
    	        }
    	        i++;
    	        name = "notBefore" + i;
    	    }
    	    element_register(name, "Not before", "-noWrite-hcDisplay-hcUpdate");
            setValue(name, newValue);
            
	    }
	    else
	    {
	        // The superclass can deal with the rest.
	        super.load_parseElement(editor, xml, node);
	    }
	}
	
	
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl node, WfMonitor monitor)
		throws EvnoriaException
	{
		// What is the status we need to be enabled?
		String requiredStatus = getValue("status");
		// A blank status is a definition error, not a disabled step.
		if (requiredStatus.equals("")) {
			throw new WfException("Workflow definition error: 'enabled' definition of type "
					+ "'previousStatus' is missing 'status'");
		}

		// Walk the status history, most recent first: finding the required status enables
		// this, but finding a 'notBefore' status first does not.
		long workflowId = workflow.getId();
		// The history must come most recent first, because the first matching row decides the
		// result.
		String xml = "<xpc>\n"
				+ "  <norbelio.V.workflowStatusHistory method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
				+ "    <recentFirst/>\n"
				+ "  </norbelio.V.workflowStatusHistory>\n"
				+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData output = xpc.op(new XData(xml), "select;notfound");

		XNodes nodes = output.getNodes("/*/statusHistory");
		// With no history rows the loop does not run, and the step stays disabled.
		while (nodes.next()) {
			String status = nodes.getText("status");
			// The required status is tested before the notBefore list on each row, so a status
			// listed in both enables the step.
			if (status.equals(requiredStatus)) {
				// This is what we need.
				return true;
			}
			
            // What is the status we need to be disabled?
            int i = 0;
            // Scans notBefore0, notBefore1 and so on, stopping at the first blank name.
            while (true) {
                String name = "notBefore" + i;
                String badStatus = getValue(name);
                if (badStatus == null || badStatus.equals("")) {
                    break;
                }
                if (status.equals(badStatus)) {
                    return false;
                }
                i++;
            }
		}
		return false;
	}
}
