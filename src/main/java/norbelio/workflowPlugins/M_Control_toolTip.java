/*
 * Draws a tooltip hotspot for a workflow step as a one-cell HTML table sized to the control, or to
 * the step when the control has no size. The hover text combines a bold label with a description.
 * Each is taken from the control's XML definition first and from the step's definition otherwise,
 * and both are passed through AltLang when an alternate language is active. A hidden input named
 * after the control ties the cell to its step. In design mode, or when the control's debug flag is
 * set, the cell is tinted translucent red so it can be seen.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Control_toolTip extends WfControl implements IDrawControl
{
	public M_Control_toolTip(WfDefinition workflowDefinition, WfNode parent)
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

			HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
			AltLang lang = new AltLang(req, res, "phinza");

			WfDefinition wfDef = workflow.getWorkflow();
			
			// Get the description of the step, and this tooltip item
			XData stepDef = step.load_getXmlDefinition();
			XData controlDef = control.load_getXmlDefinition();
			String debug = controlDef.getText("/*/debug");
			// A debug value counts only when it starts with Y in any case, so "yes" turns tinting
			// on and "no" or an empty value does not.
			boolean debugTooltips = wfDef.isDesignMode() || (debug.toUpperCase().startsWith("Y"));
			
			String label = controlDef.getText("label").trim();
			if (label.equals("")) {
				label = stepDef.getText("/*/label");
			}
			
			// Get the description of the step, and this tooltip item
			String desc = controlDef.getText("description").trim();
			if (desc.equals("")) {
				desc = stepDef.getText(lang, "/*/description").trim();
			}
			
			// Handle alternate languages if we are using them.
			if (lang.useAlternateLanguage()) {
				label = lang.getString(label, null, workflow.getWorkflow().getSourceFile());
				desc = lang.getString(desc, null, workflow.getWorkflow().getSourceFile());
			}
			// If translation leaves both texts empty, the step's internal name becomes the label,
			// so the tooltip is never blank.
			if (label.equals("") && desc.equals("")) {
				label = step.getInternalName();
			}
			
			// Label and description are HTML-escaped here, and the whole string is escaped again
			// by scriptAttrString below, because it sits in a JavaScript string inside a
			// single-quoted attribute.
			String toolTip = "<B>" + XData.htmlString(label) + "</B><BR>"
				+ XData.htmlString(desc);


			// A size of zero or less means unset. For example, a control width of 0 with a step
			// width of 120 gives a cell 120 wide.
			int height = control.getHeight();
			if (height <= 0) height = step.getHeight();
			int width = control.getWidth();
			if (width <= 0) width = step.getWidth();

			out.println("<TABLE cellspacing='0' cellpadding='0' border=0 >");
			out.println("<TR>");
			out.println("<TD class=menu0 nowrap width='" + width + "' height='" + height + "'");
			out.println("   onmouseover='return overButton(event, \"" + scriptAttrString(toolTip) + "\");'"
					+ "   onmouseout='return outButton();'");
			if (debugTooltips) {
				out.print(" bgcolor='#ff0000'");
				out.print(" style='filter:progid:DXImageTransform.Microsoft.Alpha(opacity=50);'");
			}
			out.println(">");
			// We'll put a dummy object on the form, so we can link the tooltip to a step.
			out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.println("</TD>");
			out.println("</TABLE>");
		}
		catch (IOException e) {
			throw new ServletException(e.toString());
		}
		catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}

}
