package norbelio.workflow;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * A control plugin that writes its own HTML into the workflow page (the same method as
 * WfControl.jspDrawControl, which O_jspDrawControl calls once the control is enabled).
 */
public interface IDrawControl {

	/**
	 * Writes wfControl's HTML for the given step and workflow to out. Failures are thrown as
	 * ServletException.
	 */
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl wfControl) throws ServletException;
}
