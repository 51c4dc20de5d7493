package norbelio.workflowPlugins;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * The 'workflowStatus' plugin draw control, which displays the status of the workflow.
 */

public class DrawControlPluggin_workflowStatus extends WfControl implements IDrawControl {


    public DrawControlPluggin_workflowStatus(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

    /**
     * Renders the workflow status as escaped text, preceded by an empty hidden input named after
     * the control so the form posts a field for it.
     */
    public void jspDrawControl(PageContext pageContext, JspWriter out,
            WfInstance workflow, WfStep step, WfControl control) throws ServletException {
        try {
            // Set up a hidden variable so we get the value back
            out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
            
    		// Find out the value
    		String value = workflow.getStatus().trim();
            //	Show a placeholder in design mode when there is no value
            if (value.equals("") && workflow.isDesignMode()) {
            	// Only design mode gets the placeholder; at run time an empty status prints
            	// nothing, and surrounding whitespace is always trimmed off.
            	value = "[value]";
            }
           
        	// Print it out
        	out.print(ServletUiModule.htmlString(value));
            
        } catch (IOException e) {
        	// Only the message text of the IOException is kept; the original exception is not
        	// chained as a cause.
        	throw new ServletException(e.toString());
        }
    }

}
