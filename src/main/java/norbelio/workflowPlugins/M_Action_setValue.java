package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Workflow action that sets the value of the current workflow instance, either to a configured
 * value or to the value passed in by the triggering control.
 */
public class M_Action_setValue extends WfAction
{
    public M_Action_setValue(WfDefinition workflowDefinition, WfNode parent)
    {
        super(workflowDefinition, parent);
        // The "value" element is registered as mandatory, yet performAction still copes with it
        // being empty.
        element_register("value", "Set to Value", "-mandatory");
    }
    
    public void load_parseElement(WfDefinition wfDef, XData def, Node elem)
		throws EvnoriaException
    {
    	super.load_parseElement(wfDef, def, elem);
    }
    
    public String edit_treeJsp()
    {
      return "/norbelio/workflow/tree-action.jsp";  
    }
    
    public String edit_editJsp()
    {
      return "/norbelio/workflow/edit-action.jsp";
    }
    

    public String getName()
    {
    	return getValue("name");
    }
    public String getType()
    {
    	return getValue("type");
    }
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
	}

    
    /**
     * Get a string which defines how this node is to be sorted
     * when put into a tree.
     * @return the sort key
     */
    public String getSortString()
    {
		return "action-" + getName() + "-" + getNodeId();
    }

    /**
     * Save the changed entered into the edit page for this
     * node.
     * @param req
     * @param res
     */
    public void edit_saveValues(HttpServletRequest req,
            HttpServletResponse res)
    {
    }
    /**
     * A node is expandable in the tree only when it has at least one WfEnabled or WfError child;
     * other child types do not count.
     */
    public boolean edit_getExpandable()
    {
    	Enumeration e = getChildren();
    	while (e.hasMoreElements()) {
    		Object o = e.nextElement();
    		if (o instanceof WfEnabled || o instanceof WfError) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Set the workflow to a new value.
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
		// A configured non-empty "value" always overrides the value passed in; the passed value is
		// used only when it is non-null and the configured one is empty.
		if (value == null || !newValue.equals("")) {
		    value = newValue;
		}
		// An empty result falls back to "done", so the workflow is never set to an empty string.
		if (value.equals("")) {
            value = "done";
        }
		
	    /*
	     * Set the step to the new value.
	     */
    	XpcSecurity securityDetails = uh.getCredentials();
		// Returning false lets any following actions continue to run.
		workflow.setValue(securityDetails, value);
		return false;
	}
}
