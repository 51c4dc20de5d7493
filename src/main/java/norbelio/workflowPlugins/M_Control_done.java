package norbelio.workflowPlugins;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * This class is responsible for drawing a DONE button for a step.
 */
public class M_Control_done extends WfControl implements IDrawControl
{
	// ------------
	// Constructors
	// ------------
	public M_Control_done(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	/**
	 * Display a control button.
	 */
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step,
			WfControl control)
	throws ServletException
	{
		try {
			String stepName = step.getInternalName();
			String actionName = control.getInternalName();
			/**
			 * Note: When working on any JSP page, you must specify a unique name value per html form
			 */
			out.print("<INPUT type='submit' name='action_" + stepName + "_done' value='DONE'");
			out.println(" onclick='return performAction(\"" + stepName + "\",\""+actionName+"\",\"done\");'>");
		} catch (IOException e) {
			// The IOException is rethrown with only its text; the original exception is not
			// chained.
			throw new ServletException(e.toString());
		}
	}
}
