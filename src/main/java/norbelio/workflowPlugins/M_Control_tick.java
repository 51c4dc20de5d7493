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

public class M_Control_tick extends WfControl implements IDrawControl
{
	public M_Control_tick(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
    /**
     * Render the appropriate JSP object to draw this control.
     */
	public void jspDrawControl(PageContext pageContext, JspWriter out,
			WfInstance workflow, WfStep step, WfControl control) 
			throws ServletException
	{
		try {

			String stepName = step.getInternalName();

			String value = workflow.getStepValue(stepName).trim();
			// "-" counts as no value, the same as blank. Design mode always shows the tick so it
			// can be seen while editing.
			if ((!value.equals("") && !value.equals("-")) || workflow.isDesignMode()) {
			// Write the image we use as the tick.
			out.println("<IMG name='" + control.O_getHtmlName() + "' border='0' src='/ttsvr/images/workflow/approval/approved.gif'>");
			} else {
				// We'll put a dummy object on the form, so we figure out which step is executed when this is selected.
				out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			}
			
			
		}
		catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}

}
