package norbelio.workflow;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkflowTabServlet extends HttpServlet
{
    private static final long serialVersionUID = -8891970373841961775L;

	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// GET requests are handled exactly like POST.
		doPost(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		// The workflow to show comes from the request (WorkflowTabUIM requires it as input)
		String workflowId = req.getParameter("workflowId");
		String xml= "<in>" + (workflowId == null ? "" : "<workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>") + "</in>";
		XData input = new XData(xml);
		
		try {
		    UiModule module = new WorkflowTabUIM();
			// The module is entered with the request's workflowId as its input.
			module.enterModule(this, req, res, "test", input, (String) null);
		    return;
		} catch(UiModuleException e) {
		    throw new ServletException("Error creating WorkflowTabUIM: " + e);
		}
	}
}
