/*
 * Draws a workflow step as a clickable checkbox image whose checked state shows whether the step
 * has a stored value.
 */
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

public class ControlPluggin_checkbox extends WfControl implements IDrawControl {

	public ControlPluggin_checkbox(WfDefinition workflowDefinition,WfNode parent) {
		super(workflowDefinition,parent);
	}

	@Override
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
	throws ServletException {
		String value, stepName, actionName, image;
		
		try {
			
			// Get the status of the state field
			stepName = step.getInternalName();
			actionName = control.getInternalName();
			value = workflow.getStepValue(stepName).trim();
			image = "/ttsvr/images/workflow/checkbox.gif";
			// Any step value that is not blank after trimming shows the selected image; an empty
			// value keeps the plain checkbox.
			if (!value.equals("")) {
				image = "/ttsvr/images/workflow/checkbox_selected.gif";
			} 
		
			// Draw the correct image with an onclick function to 
			// perform the default action
			out.print("<INPUT type='image' name='" + control.O_getHtmlName() + "' src='" + image + "'");
			// Clicking calls the page's performAction script with the step name, the control name
			// and the value 'done'.
			out.println(" onclick='return performAction(\"" + stepName + "\",\"" + actionName + "\",\"done\");'>");
		} catch (IOException e) {
			// Write failures are rethrown as ServletException carrying only the original message
			// text.
			throw new ServletException(e.toString());
		} 
	
	}
}
