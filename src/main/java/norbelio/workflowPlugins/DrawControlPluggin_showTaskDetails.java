package norbelio.workflowPlugins;

import com.evnoria.data.XData;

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
 * A plug-in control that displays the ID and description of the workflow.
 */
public class DrawControlPluggin_showTaskDetails extends WfControl implements IDrawControl {


	/**
	 * Construct a new plugin control for showing the task details.
	 * 
	 * @param workflowDefinition
	 * @param parent
	 */
	public DrawControlPluggin_showTaskDetails(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		element_register("documentType", "Document Type", null);
	}


	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
		throws ServletException
	{
		try {
			
			// Fetch the workflow's details	
			long taskId = workflow.getId();
			String description = workflow.getDescription();
				
			// The hidden input comes first, as in the other plug-ins, so the form keeps a field
			// under the control's HTML name.
			out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.println("<table class=content width=300>");
			// taskId is a long and is printed as is. The free-text description is passed through
			// XData.htmlString.
			out.println(" <tr><td nowrap align=left><B>Task ID:</B> " + taskId + "</td></tr>");
			out.println(" <tr><td align=left><B>Description:</B> " + XData.htmlString(description) + "</td></tr>");
			out.println("</table>");
			
			
		} catch (IOException ex) {
			throw new ServletException(ex.toString());
		}
	}
}
