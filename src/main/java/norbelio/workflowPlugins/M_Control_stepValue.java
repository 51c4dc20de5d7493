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
 * Shows the step's current value as plain, HTML-escaped text.
 */
public class M_Control_stepValue extends WfControl implements IDrawControl
{
	public M_Control_stepValue(WfDefinition workflowDefinition, WfNode parent)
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

			// We'll put a dummy object on the form, so we figure out which step is executed when this is selected.
			out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			
			// Write the current value of this step, or [value] if it is blank, and coming from the the IDE, or blank if at run time.
			String value = workflow.getStepValue(step.getInternalName()).trim();
			// In design mode a blank value shows "[value]" so the control is visible in the
			// editor. At run time a blank value stays blank.
			if (value.equals("") && workflow.isDesignMode()) {
				value = "[value]";
			}
			out.print(ServletUiModule.htmlString(value));
		}
		catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}

}
