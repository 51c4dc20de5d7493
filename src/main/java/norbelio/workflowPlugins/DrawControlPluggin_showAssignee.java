/*
 * Shows who holds a configured role on the current workflow. The constructor registers five
 * settings, and jspDrawControl reads them, selects the workflow's role record through an Xpc built
 * from the session's security record, and, only when that record's edit mode is "A", selects the
 * assignee's own record according to assigneeType and writes a small HTML table. For any other
 * edit mode, only a hidden input named after the control is written. Library and I/O errors are
 * rethrown as ServletException carrying the exception's text.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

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

/**
 * A plug-in control that displays who is assigned to a role of the workflow.
 */
public class DrawControlPluggin_showAssignee extends WfControl implements IDrawControl {


	/**
	 * Construct a new plugin control for showing the assignee of a role.
	 * 
	 * @param workflowDefinition
	 * @param parent
	 */
	public DrawControlPluggin_showAssignee(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		
		// These five names are the keys that jspDrawControl later passes to getValue.
		element_register("role", "Role", null);
		element_register("showRole", "Show role", null);
		element_register("showAssignee", "Show assignee", null);
		element_register("showEditMode", "Show edit mode", null);
		element_register("showDescription", "Show description", null);
	}


	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
		throws ServletException
	{
		try {	
			
			// Show what the role is
			String role = getValue("role").trim();
			// A blank role falls back to "assignee", so the query and the "Role:" row both use
			// that name.
			if (role.equals(""))
					role = "assignee";
				
			// Show the role name?
			boolean showRole = false;
			// Only a value whose first non-blank character is N or n turns the flag off; blank or
			// anything else leaves it on. For example, " no" gives "NO" and false, while "" or
			// "yes" gives true. The three checks below follow the same rule.
			String val = getValue("showRole").trim().toUpperCase();
			if (val.startsWith("N"))
				showRole = false;
			else
				showRole = true;
			
			// Show the assignee name?
			boolean showAssignee = false;
			val = getValue("showAssignee").trim().toUpperCase();
			if (val.startsWith("N"))
				showAssignee = false;
			else
				showAssignee = true;

			// Show the edit mode?
			boolean showEditMode = false;
			val = getValue("showEditMode").trim().toUpperCase();
			if (val.startsWith("N"))
				showEditMode = false;
			else
				showEditMode = true;
			
			// Show the description?
			boolean showDescription = false;
			val = getValue("showDescription").trim().toUpperCase();
			if (val.startsWith("N"))
				showDescription = false;
			else
				showDescription = true;
			
						
			// Fetch the workflow's role
			long taskId = workflow.getId();
			// The role is looked up by this workflow's id together with the role name, and both
			// values go through xmlFmt before being placed in the request.
			String xml = "<xpc>\n"
				+ "  <phinza.D.wfWorkflowRole method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(taskId) + "</workflowId>\n"
				+ "    <role>" + XData.xmlFmt(role) + "</role>\n"
				+ "  </phinza.D.wfWorkflowRole>\n"
				+ "</xpc>\n";

			// Get the security record from the session
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			// The session security record is also the source of companyNo, which scopes every
			// lookup below except the queue lookup.
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");
			Xpc xpc = new Xpc(security); 
			
			// The role record's assigneeType decides which table the second lookup reads, and
			// assigneeKey is the key used for that lookup.
			XData wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
			String assigneeType = wfWorkflowRole.getText("/*/*/assigneeType");
			String assigneeKey = wfWorkflowRole.getText("/*/*/assigneeKey");
			String editMode = wfWorkflowRole.getText("/*/*/editMode");
			
			String assigneeName = "";
			String assigneeLabel = "";
			String assigneeDescription = "";
			// These stay empty when assigneeType matches none of the branches below, so the table
			// then shows the raw key with an empty label.
			String companyNo = security.getString("companyNo");
			
			// Only edit mode "A" draws the table. Every other mode, including an empty one, still
			// writes the hidden input so the control has a form field.
			if (!editMode.equals("A")) {		// Not "action required"
				// No one has been assigned yet
				// Or this is someone else's 
				out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");

			} else {
				// Each branch reuses wfWorkflowRole for the assignee's record and reads a code as
				// the name and a descriptive field as the description.
				if ( assigneeType.equals("sysUserMaster") )  {
					// An individual has been assigned this task
					xml = "<xpc>\n"
					    + "  <phinza.D.sysUserMaster method=\"select\">\n"
					    + "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
					    + "    <userCode>" + XData.xmlFmt(assigneeKey) + "</userCode>\n"
					    + "  </phinza.D.sysUserMaster>\n"
					    + "</xpc>\n";
					wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
					
					assigneeLabel = "User";
					assigneeName = wfWorkflowRole.getText("/*/*/userCode");
					assigneeDescription = wfWorkflowRole.getText("/*/*/fullname");
					
				} else if ( assigneeType.equals("coEmployee") )  {
					// An individual is responsible via the organization structure
					//currently we only have the employee id to work from
					xml = "<xpc>\n"
					    + "  <phinza.D.coEmployee method=\"select\">\n"
					    + "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
					    + "    <employeeId>" + XData.xmlFmt(assigneeKey) + "</employeeId>\n"
					    + "  </phinza.D.coEmployee>\n"
					    + "</xpc>\n";
					wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
					
					assigneeLabel = "Employee";
					assigneeName = wfWorkflowRole.getText("/*/*/employeeId");
					assigneeDescription = wfWorkflowRole.getText("/*/*/displayName");
					
				} else if ( assigneeType.equals("sysUserGroup") )  {
					// A user group is responsible
					xml = "<xpc>\n"
					    + "  <phinza.D.sysUserGroup method=\"select\">\n"
					    + "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
					    + "    <groupCode>" + XData.xmlFmt(assigneeKey) + "</groupCode>\n"
					    + "  </phinza.D.sysUserGroup>\n"
					    + "</xpc>\n";
					wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
					
					assigneeLabel = "Group";
					assigneeName = wfWorkflowRole.getText("/*/*/groupCode");
					assigneeDescription = wfWorkflowRole.getText("/*/*/description");
					
				} else if ( assigneeType.equals("smAssignGroup") )  {
					// Assign Group
					xml = "<xpc>\n"
					    + "  <phinza.D.smAssignGroup method=\"select\">\n"
					    + "    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
					    + "    <assignGroup>" + XData.xmlFmt(assigneeKey) + "</assignGroup>\n"
					    + "  </phinza.D.smAssignGroup>\n"
					    + "</xpc>\n";
					wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
					
					assigneeLabel = "Assign Group";
					assigneeName = wfWorkflowRole.getText("/*/*/assignGroup");
					assigneeDescription = wfWorkflowRole.getText("/*/*/assignGroupDesc");
					
				} else if ( assigneeType.equals("wfQueue") )  {
					// A workflow queue is responsible
					xml = "<xpc>\n"
					    + "  <phinza.D.wfQueue method=\"select\">\n"
					    + "    <queueName>" + XData.xmlFmt(assigneeKey) + "</queueName>\n"
					    + "  </phinza.D.wfQueue>\n"
					    + "</xpc>\n";
					// Queue names are not qualified by companyNo, unlike the other lookups.
					wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
					
					assigneeLabel = "Queue";
					assigneeName = wfWorkflowRole.getText("/*/*/queueName");
					assigneeDescription = wfWorkflowRole.getText("/*/*/description");
					
				}
			
				// The hidden input is written before the table, as in the non-"A" branch.
				out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
				out.println("<table class=content width=300>");
				
				// Show the role name?
				if (showRole) {
					out.println(" <tr><td nowrap align=center><B>Role: " + XData.htmlString(role) + "</B></td></tr>");
				}
				
				// Show the assignee name?
				if (showAssignee) {
					// An empty key means no assignee. "Not assigned" is written only when the role
					// row is also shown, so with showRole off this produces no row.
					if (assigneeKey.equals("")) {
						// No assignee at this point
						if (showRole)
							out.println(" <tr><td nowrap align=center>Not assigned</td></tr>");
						
					} else {
						// If the lookup gave no name, the key is shown instead. For example, with
						// key "jsmith", an empty userCode, and type sysUserMaster, the row reads
						// "User: jsmith". With an unrecognised type, it reads ": jsmith".
						if (assigneeName.equals(""))
							assigneeName = assigneeKey;
						out.println(" <tr><td nowrap align=center><B>");
						out.println("  " + assigneeLabel + ": " + XData.htmlString(assigneeName));
						
						// Because the table is drawn only for mode "A", this always prints
						// "(action req'd)" when showEditMode is on.
						if (showEditMode) {
							if (editMode.equals("A"))				// Action required
								out.print("(action req'd)");
							else if (editMode.equals("D"))
								out.print("(display)");
							else if (editMode.equals("E"))
								out.print("(editable)");
							else if (editMode.equals("H"))
								out.print("(hidden)");
							else if (editMode.equals("O"))
								out.print("(can override)");
							else if (editMode.equals("H"))
								out.print("(hidden)");
							else
								out.print("(invalid mode)");
						}
						// This closes the bold cell opened before the name, whether or not an
						// edit-mode note was printed.
						out.println(" </B></td></tr>");
					}
				}
				
				
				// Show the description?
				if (showDescription) {
					// An empty description, which includes the case of an unrecognised
					// assigneeType, adds no row.
					if (!assigneeDescription.equals(""))
							out.println(" <tr><td nowrap align=center>" + XData.htmlString(assigneeDescription) + "</td></tr>");
				}
				
				
				out.println("</table>");
			}
			
			
		} catch (EvnoriaException ex) {
			// Only the exception's text is kept; the original exception is not attached as the
			// cause.
			throw new ServletException(ex.toString());
		} catch (IOException ex) {
			throw new ServletException(ex.toString());
		}
	}
}
