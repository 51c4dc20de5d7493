package norbelio.workflowPlugins;

import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;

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
 * A plug-in control that displays label on the page.
 * 
 * @see WfControl
 * @see IDrawControl
 */
public class DrawControlPluggin_label extends WfControl implements IDrawControl {

	
	/**
	 * Construct a new plug-in which displays a label.
	 * 
	 * @param workflowDefinition  The workflow text containing the definition
	 * @param parent  The parent element
	 */
	public DrawControlPluggin_label(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// No attributes
	}


	/**
	 * Render this control on the web page.
	 * 
	 * @param pageContext The JSP page context in which this is drawn (reference only).
	 * @param out  The output the control should write to. 
	 * @param workflow  The current workflow being displayed.
	 * @param step  The current step within the workflow that is being drawn.
	 * @param control  The control to draw (normally the same as this).
	 * @throws ServletException
	 */
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
		throws ServletException
	{
		try {
			// Read the label
			String label = "";
			try {		// <label> is the text to display
				// A control of type label must have a <label> element. If it is missing or
				// unreadable, the whole render fails with a ServletException naming the control,
				// rather than drawing an empty label.
				label = control.load_getXmlDefinition().getText("/*/label");
			} catch (XDataNotFoundException ex) {
				throw new ServletException("control " + control + " is of type 'label' but has no <label> defined");
			} catch (XDataException ex) {
				throw new ServletException("control " + control + " is of type 'label' but has no <label> defined: " + ex.toString());
			}
			
			
			// An empty label draws nothing at runtime. Only in design mode is a placeholder
			// substituted, so the control still shows on the page being designed.
			if (label.equals("") && workflow.isDesignMode()) {
				label = "[label]";		// Display something in design mode only
			}
	
			// The hidden input is written even though a label has no value, so the form still
			// carries a field under the control's HTML name.
			out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.print("<span class=content>");
			out.print(ServletUiModule.htmlString(label));
			out.print("</span>");
		
		} catch (IOException ex) {
			throw new ServletException(ex.toString());
		}
	}
}
