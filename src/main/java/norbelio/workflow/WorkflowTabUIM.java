package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.AjaxUIM;
import norbelio.misc.TtConfig;
import norbelio.misc.UimRegister;

/**
 * This is the UI Module that is used to display a Workflow in a browser.
 */
public class WorkflowTabUIM extends AjaxUIM {
	private static final long serialVersionUID = 1557657792011379648L;
	
	/**
	 * Name of the request variable that carries a definition error message to
	 * workflowBadDefinition.jsp.
	 */
	public static final String VARIABLE_ERROR = "error";
	
	/**
	 * One register is shared by every instance of this module, because it is static.
	 */
	static private UimRegister register = new UimRegister();
	
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}

	// Constructor.
	public WorkflowTabUIM() throws UiModuleException {
	}
	
	/**
	 * Get the location of the config file to use for this module.
	 */
	@Override
	public UiModuleApplicationUrls getApplicationUrls() {
		return new TtConfig();
	}
	
	/**
	 * Get the JSP for a section of this multi-part web page.
	 * No sections are defined, so this always throws.
	 */
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
			throws ServletException, IOException, EvnoriaException {
		throw new EvnoriaException("Unknown section (" + sectionNo + ")");
	}

	/**
	 * This method will be called the first time the user selects this tab.
	 * 
	 * A specific workflowId should be passed in via the 'workflowId' parameter,
	 * otherwise the 'parentWorkflowId' and 'parentWorkflowStep' parameters need
	 * current values - and this workflowId will be looked up.
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Get the workflowId
		String mode = uh.getInput("/*/mode");
		String workflowIdStr;
		String parentWorkflowId = uh.getInput("/*/parentWorkflowId");
		// Three ways to find the workflow: "add" always creates a new root instance, a non-empty
		// parentWorkflowId finds or creates the child for that parent step, and anything else
		// needs an explicit workflowId.
		if (mode.equals("add")) {

			// A new workflow instance is to be added to the database
			String workflowType = getMandatoryInput(req, "/*/workflowType");
			String parentWorkflowStep;

			// Get the parameters that will be used when the workflow instance is created
			String initialStatus = uh.getInput("/*/initialStatus");
			// A blank initial status or value becomes "-" before both are passed to the add call
			// below.
			if (initialStatus.equals(""))
				initialStatus = "-";
			String initialValue = uh.getInput("/*/initialValue");
			if (initialValue.equals(""))
				initialValue = "-";
			String owner = uh.getInput("/*/owner");
			// Blank owner, assignment type and assigned-to become null so "not given" differs from
			// an empty string.
			if (owner.equals("")) {
				owner = null;
			}
			String assignmentType = uh.getInput("/*/assignmentType");
			if (assignmentType.equals("")) {
				assignmentType = null;
			}
			String assignedTo = uh.getInput("/*/assignedTo");
			if (assignedTo.equals("")) {
				assignedTo = null;
			}

			// This workflow instance is the root of a new tree.
			parentWorkflowId = "0";
			parentWorkflowStep = "";

			// Add the workflow instance to the database and get back it's newly assigned workflowId.
			XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			workflowIdStr = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(
					security,
					workflowType,
					initialStatus, 			// Status
					initialValue, 			// Value
					parentWorkflowId,
					parentWorkflowStep,
					owner,
					"");

			
			// Save the new instanceId in our data - so we use it in the next transaction
			String xml = "<inputData>"
				+ "  <workflowId>" + XData.xmlFmt(workflowIdStr) + "</workflowId>"
				+ "</inputData>";
			// The input data is replaced so later requests on this tab see the new workflowId and
			// take the lookup path instead of adding again.
			replaceInputData(req, new XData(xml));

		} else if (!parentWorkflowId.equals("")) {
			
			// We have a parentWorkflowId, so we need the workflowId that goes with the current step.
			String parentWorkflowStep = getMandatoryInput(req, "/*/parentWorkflowStep");

			String xml = "<xpc>\n"
			+ "  <phinza.D.wfWorkflow method=\"select\">\n"
			+ "    <parentWorkflowId>" + XData.xmlFmt(parentWorkflowId) + "</parentWorkflowId>\n"
			+ "    <parentWorkflowStep>" + XData.xmlFmt(parentWorkflowStep) + "</parentWorkflowStep>\n"
			+ "  </phinza.D.wfWorkflow>\n"
			+ "</xpc>\n";
			// A missing child row returns "notfound" instead of failing, and that case creates the
			// child below.
			XData output = xpc(req, res, new XData(xml), "select;notfound", null);
			if (output.getRootType().equals("notfound")) {
				// It does not exist yet, so just add it to the database.
				String workflowType = getMandatoryInput(req, "/*/workflowType");
				// On this path blank initial status and value are passed through as they are, not
				// replaced by "-".
				String initialStatus = uh.getInput("/*/initialStatus");
				String initialValue = uh.getInput("/*/initialValue");
				String owner = uh.getInput("/*/owner");
				if (owner.equals("")) {
					owner = null;
				}

				// Add the workflow to the database and update out inputData with
				// the workflowId that was auto-generated.
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");

				// Add the workflow instance to the database and get back it's newly assigned workflowId.
				workflowIdStr = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(
						security,
						workflowType,
						initialStatus,
						initialValue,
						parentWorkflowId,
						parentWorkflowStep,
						owner,
						"");

			} else {
				// It already exists -so just get the workflowId.
				workflowIdStr = output.getText("/*/*/workflowId");
			}

		} else {
			workflowIdStr = getMandatoryInput(req, "workflowId");
		}
		
		// Get and save the workflow instance
		long workflowId;
		try {
			// Every path ends here, so a generated or selected id that is not numeric is reported
			// as a ServletException naming the bad value.
			workflowId = Long.parseLong(workflowIdStr);
		} catch (NumberFormatException e) {
			throw new ServletException("Invalid workflowId: '" + workflowIdStr + "'");
		}
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		WfInstance wf = new WfInstance(security, workflowId);
		// Stored under "workflow", which is presumably where WfInstance.getWorkflow(this, req)
		// later finds it.
		uh.setValue("workflow", wf);
		
		// Set up the page definition (for AJAX)
		String xml ="<multiPartScreen>\n"
			+ "  <section>\n"
			+ "  </section>\n"
			+ "  <section>\n"
			+ "    <mode>display</mode>\n"
			+ "  </section>\n"
			+ "</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));
		
		return true;
	}

	/**
	 * This method will be called the first time the user selects this tab.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		// Forward to the JSP used as the workflow definition contains the parameters.
		try {
			WfInstance workflow = WfInstance.getWorkflow(this, req);
			return uh.forward_internal(workflow.getJsp());
		} catch (WfDefinitionException e) {
			String message = e.getMessage();
			uh.setValue(VARIABLE_ERROR, message);
			// A bad definition shows an error page with the message instead of failing the tab.
			return forward_internal(req, res, "workflow/workflowBadDefinition.jsp");
		}
	}

	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// A selected link has already been handled, so there is nothing to forward to.
		if (checkIfLinkSelected(req, res)) {
			return null;
		}
		
		// Get the workflow
		WfInstance workflow = WfInstance.getWorkflow(this, req);

		// See if we just want to refresh
		if (uh.getRequestParameter("refresh") != null) {
			return forward_internal(req, res, workflow.getJsp());
		}

		// Find the control that was selected
		String stepName = req.getParameter("step");
		String controlName = req.getParameter("control");
		String value = req.getParameter("value");
		WfDefinition wfDef = workflow.getWorkflow();
		WfStep step = wfDef.findStep(stepName);
		// An unknown step or control name fails loudly instead of being ignored.
		if (step == null) {
			throw new WfException("WorkflowTabUIM: Unknown step '" + stepName + "'");
		}
		WfControl control = step.findControl(controlName);
		if (control == null) {
			throw new WfException("WorkflowTabUIM: Unknown control '" + stepName + "." + controlName + "'");
		}
	
		// Perform the actions associated with this control
		if (control.performAction(uh, workflow, value)) {
			// Some kind of error - or we have already forwarded to another page.
			return null;
		} 
		
		// Show the same iframe, in case we are doing a back/forward through the workflow.
		return forward_internal(req, res, workflow.getJsp());
	}
	
	public String getLabel(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		return getShortLabel(req, res);
	}

	public String getShortLabel(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		AltLang lang = new AltLang(req, res, "phinza");
		
		WfInstance workflowInstance = WfInstance.getWorkflow(this, req);
		String label = workflowInstance.getWorkflow().getLabel(lang);
		// The label from the definition is translated with this class name as context.
		return lang.getString(label, null, this.getClass().getName());
	}
	
}
