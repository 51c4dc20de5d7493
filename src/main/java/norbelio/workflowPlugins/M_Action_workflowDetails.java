/*
 * Builds a read-only details page for a workflow instance. performAction works in three rounds: it
 * stores a table definition with the UI helper, then runs an xpc select whose result goes into the
 * request variable that definition names as its tableData. The rounds cover status history,
 * current roles and escalation history, all keyed by the same workflow id. Only after all three
 * are prepared does it forward to the JSP.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Registers no elements, so every run builds the same three tables and only the workflow id
 * varies.
 */
public class M_Action_workflowDetails extends WfAction
{
    public M_Action_workflowDetails(WfDefinition workflowDefinition, WfNode parent)
    {
        super(workflowDefinition, parent);
    }

    /**
     * Relative page passed to forward_internal once every definition and result variable has been
     * set.
     */
    private final String JSP_NAME = "workflow/workflowDetails.jsp";
    /**
     * Variable filled by the status-history select; the first definition embeds the same constant
     * as tableData, so the table and the query stay matched.
     */
    public static final String VARIABLE_HISTORY = "workflowHistory_history";
    /**
     * Filled by the roles select and named as tableData in the Current Roles definition.
     */
    public static final String VARIABLE_ROLES = "workflowHistory_roles";
    /**
     * Filled by the escalation select and named as tableData in the Escalation History definition.
     */
    public static final String VARIABLE_ESCALATION = "workflowHistory_escalation";
    
	/**
     * Show the status history, roles and escalation history of the workflow.
     * 
     * @param uh
     * @param workflow
     * @param step
     * @param control
     * @param wfControlType
     * @param value
     * @return true to stop processing, false to continue
     * @throws EvnoriaException
     * @throws ServletException
     * @throws IOException
     */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String wfControlType, String value)
		throws EvnoriaException, ServletException, IOException
    {			
		/*
		 * Set up a definition for a table that contains the workflow
		 * history events.
		 */
		String def =
			  "<definition>"
			+" <field>"
			+"  <type>table</type>"
			+"  <name>Status History</name>"
			+"  <tableData>"+ VARIABLE_HISTORY +"</tableData>"
			+"  <movementButtons>N</movementButtons>"
			+"  <selectButtons>N</selectButtons>"
			+"  <rowDescription>History</rowDescription>"
			+"  <rowData>/*/statusHistory</rowData>"
			+"  <sortFlag>N</sortFlag>"
			+" \t<column>"
			+" \t\t<name>user</name>"
			+" \t\t<heading>User</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>user</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>timestamp</name>"
			+" \t\t<heading>Timestamp</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>timestamp</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>status</name>"
			+" \t\t<heading>Status</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>status</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>description</name>"
			+" \t\t<heading>Description</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>description</value>"
			+" \t</column>"
			+" </field>"
			+"</definition>";
		uh.setXml("historyDefinition", new XData(def));
		// Uses this instance's own id, unlike the setWfStatus and setWfActive actions, which work
		// from getParentWorkflowId; all three selects filter on it.
		long workflowId = workflow.getId();
		String xml = "<xpc>"
			+"\n  <norbelio.V.workflowStatusHistory method=\"select\">"
			+"\n    <workflowId>"+ XData.xmlFmt(workflowId) +"</workflowId>"
			+"\n    <recentFirst/>"
			+"\n  </norbelio.V.workflowStatusHistory>"
			+"\n</xpc>\n";
		// Listing select;notfound as expected results admits a workflow with no history, and the
		// third argument names the variable that receives the result.
		uh.xpc(new XData(xml), "select;notfound", VARIABLE_HISTORY); // Fills the workflowHistory_history variable

		
		/*
		 * Set up a definition for a table that contains the workflow
		 * roles details.
		 */
		def =
			  "<definition>"
			+" <field>"
			+"  <type>table</type>"
			+"  <name>Current Roles</name>"
			+"  <tableData>"+ VARIABLE_ROLES +"</tableData>"
			+"  <movementButtons>N</movementButtons>"
			+"  <selectButtons>N</selectButtons>"
			+"  <rowDescription>Roles</rowDescription>"
			+"  <rowData>/*/wfWorkflowRole</rowData>"
			+"  <sortFlag>N</sortFlag>"
			+" \t<column>"
			+" \t\t<name>role</name>"
			+" \t\t<heading>Role</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>role</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>assigneeType</name>"
			+" \t\t<heading>Type</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>assigneeType</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>assigneeKey</name>"
			+" \t\t<heading>Assigned to</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>assigneeKey</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>editMode</name>"
			+" \t\t<heading>Edit Mode</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>editMode</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>priority</name>"
			+" \t\t<heading>Priority</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>priority</value>"
			+" \t</column>"
			+" </field>"
			+"</definition>";
		uh.setXml("rolesDefinition", new XData(def));
		// Filters only on workflowId, so every role row of this instance is shown.
		xml = "<xpc>"
			+"\n  <phinza.D.wfWorkflowRole method=\"select\">"
			+"\n    <workflowId>"+ XData.xmlFmt(workflowId) +"</workflowId>"
			+"\n  </phinza.D.wfWorkflowRole>"
			+"\n</xpc>\n";
		uh.xpc(new XData(xml), "select;notfound", VARIABLE_ROLES); // Fills the workflowHistory_roles variable
			
		/*
		 * Set up a definition for a table that contains the workflow
		 * escalation history details.
		 */
		def =
			  "<definition>"
			+" <field>"
			+"  <type>table</type>"
			+"  <name>Escalation History</name>"
			+"  <tableData>"+ VARIABLE_ESCALATION +"</tableData>"
			+"  <movementButtons>N</movementButtons>"
			+"  <selectButtons>N</selectButtons>"
			+"  <rowDescription>Escalation</rowDescription>"
			+"  <rowData>/*/fsaHistory</rowData>"
			+"  <sortFlag>N</sortFlag>"
			+" \t<column>"
			+" \t\t<name>user</name>"
			+" \t\t<heading>User</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>user</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>timestamp</name>"
			+" \t\t<heading>Timestamp</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>timestamp</value>"
			+" \t</column>"
			+" \t<column>"
			+" \t\t<name>description</name>"
			+" \t\t<heading>Description</heading>"
			+" \t\t<type>label</type>"
			+" \t\t<value>description</value>"
			+" \t</column>"
			+" </field>"
			+"</definition>";
		uh.setXml("escalationDefinition", new XData(def));
		// value1 must hold the workflow id and the user is fixed; the SQL-style like pattern
		// %Escalation% keeps descriptions containing that word anywhere.
		xml = "<xpc>"
			+"\n  <phinza.D.fsaHistory method=\"select\">"
			+"\n    <value1>"+ XData.xmlFmt(workflowId) +"</value1>"
			+"\n    <user>itasmInternal</user>"
			+"\n    <description op=\"like\">%Escalation%</description>"
			+"\n  </phinza.D.fsaHistory>"
			+"\n</xpc>\n";
		uh.xpc(new XData(xml), "select;notfound", VARIABLE_ESCALATION); // Fills the workflowHistory_escalation variable
			
		/*
		 * Finally show the JSP page.
		 */
	    uh.forward_internal(JSP_NAME);
		// True means stop processing, so no later action runs after the page has been forwarded.
		return true;
				
    }
}
