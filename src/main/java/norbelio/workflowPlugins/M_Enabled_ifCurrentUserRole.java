package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Enabler that grants a step only when the current user matches the assignee recorded for this
 * workflow and the configured role, and that assignment's edit mode is "A".
 */
public class M_Enabled_ifCurrentUserRole extends WfEnabled {
	private String role = "";
	
	public M_Enabled_ifCurrentUserRole(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// The role is marked mandatory for the editor, but an unset role still reaches the query
		// as an empty string.
		element_register("role", "Workflow Role", "-mandatory");
	}
	
	/************************************************************************
	 * Parse the elements from the XData node, starting with the root element.
	 * 
	 * @param editor
	 * @param def
	 * @param node
	 * @throws EvnoriaException 
	 ************************************************************************/
	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		if (tagName.equals("role")) {
			// The role tag is kept in the field here and not passed to the superclass, so it is
			// not stored via setValue at load time.
			role = new XData(node).getText(".");
			
		} else {
			super.load_parseElement(editor, def, node);
		}
	}
	
	/**************************************************************************
	 * Load this enabler, which uses a plugin, but has no elements.
	 *
	 * @param editor
	 * @param value - The enabler used by this step.
	 * @throws EvnoriaException
	 **************************************************************************/
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		// Even with no child elements the type must be set, so the enabler is saved and reloaded
		// as ifCurrentUserRole.
		setValue("type", "ifCurrentUserRole");
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
	}
	
	
	/**************************************************************************
	 * Save the changes made by a user.
	 **************************************************************************/
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException  {
		// A missing parameter leaves the current role untouched; an empty string from the form
		// does clear it.
		String val = req.getParameter(fldName("role"));
		if (val != null) {
			role = val;
			setValue("role", val);
			
		}
		
		// The superclass runs after the role is stored, so anything it saves already sees the new
		// value.
		super.edit_saveValues(req, res);
	}
	
	
	/***************************************************************************
	 * Determine if the given user is enabled to work on this workflow step,
	 * by looking up the assignee for the workflow and role in the database.
	 ***************************************************************************/
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {

		// Find out who is assigned to this workflow
		String assigneeKey = "";
		// These defaults stay empty when no assignee row exists, so no branch below matches and
		// the result is false.
		String assigneeType = "";
		String editMode = "";
		String userCode = sec.getUserName();
		String employeeLink = sec.getString("coEmployeeLink");
		String companyNo = sec.getString("companyNo");
		String xml;
		XData output;

		// Find out who is assigned to this workflow and what the effective role is
		xml = "<xpc>\n"
		+ "  <norbelio.V.assigneeDtls method=\"select\">\n"
		+ "    <workflowId>" + XData.xmlFmt(workflow.getId()) + "</workflowId>\n"
		+ "    <role>" + XData.xmlFmt(role) + "</role>\n"
		+ "  </norbelio.V.assigneeDtls>\n"
		+ "</xpc>\n";
		Xpc xpc = new Xpc(sec);
		// "select;notfound" makes a missing row come back as a notfound root, not an exception, so
		// every lookup here checks the root type.
		output = xpc.op(new XData(xml), "select;notfound");
		if (!output.getRootType().equals("notfound")) {
			// Found it, so a user/group is assigned
			assigneeKey = output.getText("/*/*/assigneeKey");
			assigneeType = output.getText("/*/*/assigneeType");
			editMode = output.getText("/*/*/editMode");
		}

		// In every branch a match only enables the step when editMode is exactly "A"; any other
		// mode returns false even for the right user.
		if (assigneeType.equals("sysUserGroup")) {

			//TODO: Check system user group search - userCode & groupCode match with company ?
			xml = "<xpc>\n"
			+ "  <phinza.D.sysGroupMap method=\"select\">\n"
			+ "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n"
			+ "    <groupCode>" + XData.xmlFmt(assigneeKey) + "</groupCode>\n"
			+ "  </phinza.D.sysGroupMap>\n"
			+ "</xpc>\n";
			XData rec = xpc.op(new XData(xml), "select;notfound");
			if (!rec.getRootType().equals("notfound")) {
				// Found it, so this user has an appropriate role
				if (editMode.equals("A")) {
					return true;
				}
			}

		} else if (assigneeType.equals("smAssignGroup")) {

			// Make sure user is in the assign group AND that they have the specified role
			xml = "<xpc>\n"
			+ "  <phinza.D.smAssignGroup method=\"select\">\n"
			+ "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
			+ "    <assignGroup>" + XData.xmlFmt(assigneeKey) + "</assignGroup>\n"
			+ "  </phinza.D.smAssignGroup>\n"
			+ "</xpc>\n";
			// An assign group is looked up by company, then the employee must be linked to that
			// group's link key; both rows must exist.
			XData rec = xpc.op(new XData(xml), "select;notfound");
			if (!rec.getRootType().equals("notfound")) {
				String assignGroupLink = rec.getText("/*/*/smAssignGroupLink");
				xml = "<xpc>\n"
				+ "  <phinza.D.smEmployeeAssign method=\"select\">\n"
				+ "    <coEmployeeLink>" + XData.xmlFmt(employeeLink) + "</coEmployeeLink>\n"
				+ "    <smAssignGroupLink>" + XData.xmlFmt(assignGroupLink) + "</smAssignGroupLink>\n"
				+ "  </phinza.D.smEmployeeAssign>\n"
				+ "</xpc>\n";
				rec = xpc.op(new XData(xml), "select;notfound");
				if (!rec.getRootType().equals("notfound")) {
					// Found it, so this user has an appropriate role
					if (editMode.equals("A")) {
						return true;
					}
				}
			}

		} else if (assigneeType.equals("sysUserMaster")) {
			
			// If the assignee is the current user, they can continue.
			if (userCode.equals(assigneeKey)) {
				// A direct user assignment needs no query: the login name must equal the assignee
				// key exactly, case included.
				if (editMode.equals("A")) {
					return true;
				}
			}

		} else if (assigneeType.equals("coEmployee")) {
			
			// Does the current employee have an appropriate role?
			xml = "<xpc>\n"
			+ "  <phinza.D.coEmployee method=\"select\">\n"
			+ "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
			+ "    <employeeId>" + XData.xmlFmt(assigneeKey) + "</employeeId>\n"
			+ "  </phinza.D.coEmployee>\n"
			+ "</xpc>\n";
			// The assigned employee must exist in the user's company and be the current user's
			// employee record.
			XData rec = xpc.op(new XData(xml), "select;notfound");
			if (!rec.getRootType().equals("notfound")
					&& rec.getText("/*/*/coEmployeeLink").equals(employeeLink)) {
				// Found it, so this user has an appropriate role
				if (editMode.equals("A")) {
					return true;
				}
			}
		}

		return false;
	}
}
