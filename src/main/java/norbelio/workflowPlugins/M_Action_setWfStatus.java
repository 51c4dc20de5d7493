package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Action that sets the status of the parent workflow's child workflow of the configured type.
 */
public class M_Action_setWfStatus extends WfAction
{
    public M_Action_setWfStatus(WfDefinition workflowDefinition, WfNode parent)
    {
        super(workflowDefinition, parent);
        element_register("wfType", "Workflow Type", "-mandatory");
        element_register("value", "Set to Value", null);
    }
    
    public void load_parseElement(WfDefinition wfDef, XData def, Node elem)
		throws EvnoriaException
    {
    	super.load_parseElement(wfDef, def, elem);
    }
    
    
	/**
     * Set the status of the parent's workflow of the given type.
     * 
     * @param uh
     * @param workflow
     * @param step
     * @param control
     * @param wfControlType
     * @param value
     * @return true to stop processing, false to continue
     * @throws EvnoriaException
     * @throws ServletException
     * @throws IOException
     */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String wfControlType, String value)
		throws EvnoriaException, ServletException, IOException
	{
	
        /*
         * Is a new value supplied?
         */
		String newValue = this.getValue("value");
		// A configured non-empty "value" overrides the passed value; an empty result then defaults
		// to "done".
		if (value == null || !newValue.equals("")) {
		    value = newValue;
		}
		if (value.equals("")) {
            value = "done";
        }
		
        // The select matches on the parent workflow id and the configured type, so siblings of
        // other types are left alone.
        long workflowId = workflow.getParentWorkflowId();
        
        /*
         * Get the type of workflow to update, and fetch all the correspinding
         * records.
         */
        String wfType = this.getValue("wfType");
        if (wfType.equals("")) {
            throw new WfException("Step "+ step.getInternalName()
                    +" uses action <setWfStatus>"
                    +" but does not define <wfType>.");
        }
	    String xml = "<xpc>"
	        +"\n  <phinza.D.wfWorkflow method=\"select\">"
	        +"\n    <parentWorkflowId>"+ XData.xmlFmt(workflowId)
	        +"</parentWorkflowId>"
	        +"\n    <type>"+ XData.xmlFmt(wfType) +"</type>"
	        +"\n  </phinza.D.wfWorkflow>"
	        +"\n</xpc>\n";
	    // A "notfound" result leaves nothing to update and the action still returns false.
	    XData output = uh.xpc(new XData(xml), "select;notfound", null);
	    
	    /*
	     * If we have a matching workflow of the correct type, update to the
	     * new value.
	     */
	    if (!output.getRootType().equals("notfound")) {
	        // Only the first matching workflowId is used; any further matches keep their old
	        // status.
	        String id = output.getText("/*/*/workflowId");
		    xml = "<xpc>"
			        +"\n  <phinza.D.wfWorkflow method=\"update\">"
			        +"\n    <workflowId>"+ XData.xmlFmt(id)
			        +"</workflowId>"
			        +"\n    <type>"+ XData.xmlFmt(wfType) +"</type>"
			        +"\n    <status>"+ XData.xmlFmt(value) +"</status>"
			        +"\n  </phinza.D.wfWorkflow>"
			        +"\n</xpc>\n";
		    uh.xpc(new XData(xml), "done", null);
	    }
		return false;
	}
}
