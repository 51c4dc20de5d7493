/*
 * Renders a workflow control as an HTML submit button that calls the page's performAction script
 * when clicked. The step's and control's internal names form the button name, and the caption is
 * the control's label in the viewer's language.
 */
package norbelio.workflowPlugins;

import com.evnoria.misc.AltLang;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
 * This class is responsible for drawing a labelled jump button for a step.
 */
public class M_Control_jumpZZ extends WfControl implements IDrawControl
{
    // ------------
    // Constructors
    // ------------
    public M_Control_jumpZZ(WfDefinition workflowDefinition, WfNode parent) {
        super(workflowDefinition, parent);
    }
        
    
    /**
     * Display a control button.
     */
     public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) throws ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
            HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
            // The language comes from the request and response, so the caption follows each
            // viewer's language setting.
            AltLang lang = new AltLang(req, res, "phinza");

            String stepName = step.getInternalName();

            String actionName = control.getInternalName();
            String actionLabel = control.O_getLabel(lang);
		
            // note: When working on any JSP page, you must specify a unique name value per html form
            out.print("<INPUT type='submit' name='action_" + stepName + "_"+actionName+"'");
            // Unlike the done buttons, the third performAction argument is empty here; the label
            // goes through quotedString before it is placed inside the double-quoted value.
            out.println(" onclick='return performAction(\"" + stepName + "\",\""+actionName+"\",\"\");' value=\"" + ServletUiModule.quotedString(actionLabel) + "\">");
            out.println("<BR>");
        } catch (IOException e) {
            // Writer failures are rethrown as ServletException carrying only the exception's text.
            throw new ServletException(e.toString());
        }
    }
}
