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
 * Action that sets the active status of the parent workflow's child workflow of the configured
 * type, stored as a one-letter code.
 */
public class M_Action_setWfActive extends WfAction
{
    public M_Action_setWfActive(WfDefinition workflowDefinition, WfNode parent)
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
     * Set the active status of the parent's workflow of the given type.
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
         * If the value for a convenience method, such as "x-active" or "x-new" then
         * use the appropriate status type.
         */
        wfControlType = wfControlType.toLowerCase();
        // The control type's suffix takes priority over any configured or passed value, so a type
        // such as "x-new" always gives "N" whatever the value is.
        if (wfControlType.endsWith("-active")) {
            value = "A";
        } else if (wfControlType.endsWith("-aborted")) {
            value = "B";
        } else if (wfControlType.endsWith("-complete")) {
            value = "C";
        } else if (wfControlType.endsWith("-deleted")) {
            value = "D";
        } else if (wfControlType.endsWith("-inactive")) {
            value = "I";
        } else if (wfControlType.endsWith("-new")) {
            value = "N";
        } else {
        	
	        /*
	         * Is a new value supplied?
	         */
			String newValue = this.getValue("value");
			// A configured non-empty "value" overrides the passed value, the same as in setValue,
			// but here there is no "done" default.
			if (value == null || !newValue.equals("")) {
			    value = newValue;
			}
			// Matching is case-insensitive; for example "Complete" becomes "complete" and then
			// "C".
			value = value.toLowerCase();
			
	        /*
	         * Convert the value to a single character so we know it's valid.
	         */
	        if (value.equals("active")) {
	            value = "A";
	        } else if (value.equals("aborted")) {
	            value = "B";
	        } else if (value.equals("complete")) {
	            value = "C";
	        } else if (value.equals("deleted")) {
	            value = "D";
	        } else if (value.equals("inactive")) {
	            value = "I";
	        } else if (value.equals("new")) {
	            value = "N";
	        } else {
	            // Anything other than the six names fails, including an empty string.
	            throw new EvnoriaException("Invalide value for <"+ wfControlType
	                    +">: '"+ value +"'");
	        }
        }
        // The lookup uses the parent workflow id, not this workflow's own id.
        long workflowId = workflow.getParentWorkflowId();
        
        /*
         * Get the type of workflow to update, and fetch all the correspinding
         * records.
         */
        String wfType = this.getValue("wfType");
        // The error message names setWfStatus even though this is setWfActive.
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
	    // "notfound" is accepted as an outcome, so a missing workflow of this type is skipped
	    // quietly rather than raising an error.
	    XData output = uh.xpc(new XData(xml), "select;notfound", null);
	    
	    /*
	     * If we have a matching workflow of the correct type, update to the
	     * new value.
	     */
	    if (!output.getRootType().equals("notfound")) {
	        // Only the first matching row is updated if the select returns more than one.
	        String id = output.getText("/*/*/workflowId");
		    xml = "<xpc>"
			        +"\n  <phinza.D.wfWorkflow method=\"update\">"
			        +"\n    <workflowId>"+ XData.xmlFmt(id)
			        +"</workflowId>"
			        +"\n    <type>"+ XData.xmlFmt(wfType) +"</type>"
			        +"\n    <active>"+ XData.xmlFmt(value) +"</active>"
			        +"\n  </phinza.D.wfWorkflow>"
			        +"\n</xpc>\n";
		    uh.xpc(new XData(xml), "done", null);
	    }
		return false;
	}
}
