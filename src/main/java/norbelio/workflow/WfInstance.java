/*
 * Represents one stored workflow instance and offers static helpers for workflows linked to
 * documents. The constructor loads the wf_workflow row and its step values, then builds the
 * WfDefinition that status checkers, steps and controls come from. The setters change the cached
 * fields, write the matching rows with JDBC, add a History record and move the active flag from N
 * to A the first time the workflow is changed. The static methods read link details from UI input,
 * resolve document keys through wf_document, follow parent and root chains, create workflows and
 * links, assign roles, and delete or mark deleted whole workflow trees. JSP helpers fetch the
 * instance stored under the "workflow" key of a module's session data.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimData;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.JspHelper;
import norbelio.misc.MiscInternal;
import norbelio.misc.Sequence;
import norbelio.misc.ServletUiModule;
import norbelio.misc.NorbelioUtils;
import norbelio.util.History;

/**
 * <p>
 * This class represents a running workflow instance.
 * </p>
 */
public class WfInstance
{
	/**
	 * Used to log the SQL text at debug level before most JDBC updates and queries.
	 */
	static Logger logger = LoggerFactory.getLogger(WfInstance.class);
	
    /**
     * Key under which a WfInstance is stored in UiModule, UimData, session data or JspHelper
     * values; every getWorkflow and jspGetWorkflow overload reads it by this key.
     */
    public static final String WORKFLOW_VARIABLE_NAME 		= "workflow";
    /**
     * Put in place of an empty workflow_Name input before a wfDocument link record is matched or
     * created.
     */
    public static final String DEFAULT_WORKFLOW_NAME 		= "mainDocument";
	/**
	 * Full assignee type codes that assign writes into the assigneeType element; the two add
	 * methods use ASSIGNEE_TYPE_USER for the owner.
	 */
	public static final String ASSIGNEE_TYPE_EMPLOYEE		= "coEmployee";
	public static final String ASSIGNEE_TYPE_ASSIGN_GROUP	= "smAssignGroup";
	public static final String ASSIGNEE_TYPE_USER			= "sysUserMaster";
	public static final String ASSIGNEE_TYPE_GROUP			= "sysUserGroup";
	public static final String ASSIGNEE_TYPE_QUEUE			= "wfQueue";
	/**
	 * Short aliases that assign turns into the full codes above, e.g. "queue" becomes "wfQueue";
	 * any other non-empty value is passed through unchanged.
	 */
	public static final String ASSIGNEE_USER				= "user";
	public static final String ASSIGNEE_GROUP				= "group";
	public static final String ASSIGNEE_QUEUE				= "queue";
	public static final String ASSIGNEE_EMPLOYEE			= "employee";
	public static final String ASSIGNEE_ASSIGN_GROUP		= "assignGroup";
	
	/**
	 * Values of the wf_workflow.ACTIVE column. New rows are inserted with N, changeToActiveIfNew
	 * moves N to A, setActive accepts only A, B, C and I, and deleteWorkflowFromDatabase writes D
	 * as a literal.
	 */
	public static final String ACTIVE_ACTIVE		= "A";
	public static final String ACTIVE_ABORTED		= "B";
	public static final String ACTIVE_COMPLETE		= "C";
	public static final String ACTIVE_DELETED		= "D";
	public static final String ACTIVE_INACTIVE		= "I";
	public static final String ACTIVE_NEW			= "N";

    /**
     * Role names for wfWorkflowRole; owner is the role given by
     * addWorkflowToDatabase_USERCODE_OWNER and the default role of addWorkflowToDatabase.
     */
    public static final String ROLE_OWNER           = "owner";
    public static final String ROLE_ASSIGNEE        = "assignee";
    
    /**
     * Edit modes for a role assignment. validEditMode accepts the five non-null codes, and assign
     * checks editMode and modeForOtherRoles only when they are not null, so null means no mode is
     * sent.
     */
    public static final String EDIT_MODE_NOT_SPECIFIED 	= null;
    public static final String EDIT_MODE_HIDDEN 			= "H";
    public static final String EDIT_MODE_DISPLAY_ONLY 	= "D";
    public static final String EDIT_MODE_MAY_OVERRIDE 	= "O";
    public static final String EDIT_MODE_EDITABLE 		= "E";
    public static final String EDIT_MODE_ACTION_REQUIRED 	= "A";
    
	/**
	 * Priority passed to assign by both add methods when the owner is assigned.
	 */
	public static final String DEFAULT_PRIORITY 	= "N";
	
	/*  
	 *	Private Members
	 */	
	private long id;								// Key in database
    /**
     * Parsed from the parentWorkflowId text in the constructor; it is not read again if the row
     * changes later.
     */
    private long parentWorkflowId;
    /**
     * Also names the WfDefinition to load, so it must be read before the definition is built.
     */
    private String workflowType;
	/**
	 * Loaded once in the constructor; documentLink_createLinkIfRequired updates the description in
	 * the database but not this field.
	 */
	private String description = "";				// Field from UI
	/**
	 * Built in the constructor; its children include the WfStatusChecker objects that setStatus
	 * consults and notifies.
	 */
	private WfDefinition definition;	// The workflow definition (as defined in the design screen).
	/**
	 * Cached copy of wf_workflow.VALUE; setValue keeps it in step with the row it writes.
	 */
	private String value = "";						// Field from UI
	/**
	 * The "start" default is replaced by the stored status when the constructor reads the row.
	 */
	private String status = "start";	      	// Current status as defined in workflow definition.
	/**
	 * In-memory map from step name to value, filled from wf_step_value in the constructor and
	 * updated by setStepValue; getStepValue reads only this map, never the database.
	 */
	private Hashtable<String, String> stepValues= new Hashtable<String, String>();
	/**
	 * Incremented by setStatus, setValue and setStepValue only when the value really differs, and
	 * by setActive on every call.
	 */
	private long cntChanges = 0;
	
	
	/**
	 * Loads a workflow instance from the database.
	 */
	public WfInstance(XpcSecurity securityDetails, long id) throws EvnoriaException, IOException
	{
		// Loading order matters: the workflow row comes first because its type selects the
		// definition, then the definition is prepared, then the step values are read.
		this.id = id;
		
		// Get the workflow details. 
		String xml = "<xpc>"
				+ "  <phinza.D.wfWorkflow method=\"select\">"
				+ "    <workflowId>" + XData.xmlFmt(id) + "</workflowId>"
				+ "  </phinza.D.wfWorkflow>"
				+ "</xpc>";
		// One Xpc object with the caller's security runs both selects.
		Xpc xpc = new Xpc(securityDetails);
		// Only a "select" result is allowed here, unlike the step-value select below, which also
		// allows "notfound".
		XData data = xpc.op(new XData(xml), "select");

        this.parentWorkflowId = NorbelioUtils.parseLong(data.getText("/*/*/parentWorkflowId"));
		this.value = data.getText("/*/*/value");
		this.status = data.getText("/*/*/status");
		this.workflowType = data.getText("/*/*/type");
		this.description = data.getText("/*/*/description");	
		
		// Get the workflow definition.
		definition = new WfDefinition(securityDetails, workflowType);
		// prepareToRun receives this instance before the step values are loaded, so at that point
		// stepValues is still the empty map from the field initializer.
		definition.prepareToRun(securityDetails, this);
		
    	// Get the step values
		xml = "<xpc>"
				+ "  <phinza.D.wfStepValue method=\"select\">"
				+ "    <workflowId>" + XData.xmlFmt(id) + "</workflowId>"
				+ "  </phinza.D.wfStepValue>"
				+ "</xpc>";
		// Allowing "notfound" means a workflow with no saved step values can still be loaded.
		XData stepValues = xpc.op(new XData(xml), "select;notfound");
		
		XNodes values = stepValues.getNodes("/*/wfStepValue");
		// Each wfStepValue record goes into the map; if a step name occurs twice, the later record
		// replaces the earlier one.
		while(values.next()) {
			String stepName = values.getText("stepName");
			// This local value hides the value field, so the field is not changed in this loop.
			String value = values.getText("value");
			this.stepValues.put(stepName, value);
		}
	}


	/**
	 * Returns the cached status from the constructor or the last setStatus, without reading the
	 * database again.
	 */
	public String getStatus()
	{
		return status;
	}


	/**
	 * Order of steps: any status checker may veto, then the cache is updated, the row is written,
	 * a History record is added, the active flag moves from N to A, and finally every checker is
	 * told about the change.
	 */
	public void setStatus(XpcSecurity securityDetails, String status, String statusDesc) throws EvnoriaException
	{
		// If status is changing, check with the status checkers.
		String oldStatus = this.status;
		// Only WfStatusChecker children of the definition are consulted; other node types are
		// skipped.
		Enumeration<WfNode> list = definition.getChildren();
		while(list.hasMoreElements()) {
			Object object = list.nextElement();
			if (object instanceof WfStatusChecker) {
				WfStatusChecker checker = (WfStatusChecker) object;
			
				// The first checker that refuses ends the method quietly, before any field, row or
				// history record is changed.
				if (!checker.okToChange(securityDetails, this, oldStatus, status)) {
					// Not allowed to change status.
					return;
				}
			}
		}
		
		// Save the new status.
		if (!oldStatus.equals(status)) {
			// cntChanges goes up only on a real change, but the update and the history record
			// below are written even when the status is the same.
			this.status = status;
			cntChanges++;
		}
		
		DatabaseContext context = null;
		Connection con = null;
		try {
			// The status is bound as a parameter; the id is a long concatenated into the text.
			String sql = "update wf_workflow set STATUS=? where WORKFLOW_ID=" + id;
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, status);
			logger.debug("sql=" + sql);
			int num = s.executeUpdate();
			// If no row matches the id, a WfException is thrown; the finally block still releases
			// the connection.
			if (num != 1) {
				throw new WfException("Could not update workflow value: no workflow record found with id " + id);
			}
			s.close();
			// A null or blank description falls back to the status code, e.g. status "approved"
			// with statusDesc "  " records "Change status to 'approved'".
			if (statusDesc == null) {
			    statusDesc = status;
			} else if (statusDesc.trim().equals("")) {
			    statusDesc = status;
			}
			// Translates the phrase through AltLang, keyed by this class's name; the history text
			// is the translated phrase followed by the quoted description.
			String description = AltLang.getString(securityDetails, "Change status to", null, getClass().getName());
			// Written with the same DatabaseContext, with event type statusChange and the raw
			// status code as the value.
			History.writeRecord(securityDetails, context, "workflow", description + " '" + statusDesc + "'", Long.toString(id),
			                "statusChange", status, null);
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			// con is null when getting the context or the connection failed, so nothing is
			// released then.
			if (con != null) context.releaseConnection(con);
		}

        // Set active if 'new'
        changeToActiveIfNew(securityDetails);
		
		// Inform any status checkers.
		list = definition.getChildren();
		// Checkers are notified only after the row and history are written, with the old status
		// captured before the change; this also runs when the status did not change.
		while(list.hasMoreElements()) {
			Object object = list.nextElement();
			if (object instanceof WfStatusChecker) {
				WfStatusChecker checker = (WfStatusChecker) object;
			
				// Unlike okToChange above, the result of checkStatusChange is not used to undo
				// anything.
				checker.checkStatusChange(securityDetails, this, oldStatus, status);
			}
		}
	}

	
	public long getId()
	{
	    return id;
	}


    public String getWorkflowType()
    {
        return this.workflowType;
    }

    public long getParentWorkflowId()
    {
        return this.parentWorkflowId;
    }

	/**
	 * Selects the wfWorkflowRole record for this workflow and role and returns the assigneeType of
	 * the first record, or null when the select reports notFound.
	 */
	public String getAssigneeType(XpcSecurity securityDetails, String role) throws EvnoriaException
	{
		// Get the *current* assignee details
		String xml = "<xpc>"
				+ "  <phinza.D.wfWorkflowRole method=\"select\">"
				+ "    <workflowId>" + XData.xmlFmt(id) + "</workflowId>"
                + "    <role>" + XData.xmlFmt(role) + "</role>"
				+ "  </phinza.D.wfWorkflowRole>"
				+ "</xpc>";
		// The role is escaped with XData.xmlFmt before it goes into the request XML.
		Xpc xpc = new Xpc(securityDetails);
		XData data = xpc.op(new XData(xml), "select;notFound");
		if (!data.getRootType().equals("notFound")) {
			// We're OK
			return data.getText("/*/*/assigneeType");
		} else {
			// Nothing assigned
			return null;
		}
	}
	
	/**
	 * Same select as getAssigneeType but returns the assigneeKey, e.g. a user code for a
	 * sysUserMaster assignment, or null when nothing is assigned.
	 */
	public String getAssignee(XpcSecurity securityDetails, String role) throws EvnoriaException
	{
		// Get the *current* assignee details
		String xml = "<xpc>"
				+ "  <phinza.D.wfWorkflowRole method=\"select\">"
				+ "    <workflowId>" + XData.xmlFmt(id) + "</workflowId>"
                + "    <role>" + XData.xmlFmt(role) + "</role>"
				+ "  </phinza.D.wfWorkflowRole>"
				+ "</xpc>";
		Xpc xpc = new Xpc(securityDetails);
		XData data = xpc.op(new XData(xml), "select;notfound");
		if (!data.getRootType().equals("notfound")) {
			// We're OK
			return data.getText("/*/*/assigneeKey");
		} else {
			// Nothing assigned
			return null;
		}
	}


	/**
	 * Checks if the specified assignee has *current* assignment to the role in the workflow.
	 */
	public static boolean isAssignee(XpcSecurity securityDetails, String workflowId, String assigneeType, String assigneeKey, String role) throws EvnoriaException
	{
		// Get the *current* assignee details
		String xml = "<xpc>"
				+ "  <phinza.D.wfWorkflowRole method=\"select\">"
				+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>"
                + "    <role>" + XData.xmlFmt(role) + "</role>"
                + "    <assigneeType>" + XData.xmlFmt(assigneeType) + "</assigneeType>"
                + "    <assigneeKey>" + XData.xmlFmt(assigneeKey) + "</assigneeKey>"
				+ "  </phinza.D.wfWorkflowRole>"
				+ "</xpc>";
		// All four values are part of the match, so true means a role record exists with exactly
		// this type and key; the workflowId string is sent as given, without parsing.
		Xpc xpc = new Xpc(securityDetails);
		XData data = xpc.op(new XData(xml), "select;notfound");
		if (!data.getRootType().equals("notfound")) {
			// We're OK
			return true;
		} else {
			// Nothing assigned
			return false;
		}
	}


    public String getDescription()
    {
        return(description);
    }


	public String getValue()
	{
		return value;
	}


	/**
	 * Same write pattern as setStatus but with no status checkers: cache, row update, History
	 * record, then the N to A move.
	 */
	public void setValue(XpcSecurity securityDetails, String value) throws EvnoriaException
	{
		// The comparison decides only whether cntChanges goes up; the update below always runs.
		if (this.value.equals(value)) {
			// No change - don't need to save yet.
		} else {
			// Changed.
			this.value = value;
			cntChanges++;
		}
		
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Save the new value.
			String sql = "update wf_workflow set VALUE=? where WORKFLOW_ID=" + id;
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, value);
			logger.debug("sql=" + sql);
			int num = s.executeUpdate();
			if (num != 1) {
				throw new WfException("Could not update workflow value: no workflow record found with id " + id);
			}
			s.close();
			// The history text repeats the raw value, e.g. "Changed value to 'done'", with event
			// type valueChange.
			History.writeRecord(securityDetails, context, "workflow", "Changed value to '" + value + "'", Long.toString(id),
			                "valueChange", value, null);
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}

        // Set active if 'new'
        changeToActiveIfNew(securityDetails);
	}


	/**
	 * Accepts only A, B, C and I; N and D cannot be set here, so new and deleted states come only
	 * from the insert in the add methods, changeToActiveIfNew and deleteWorkflowFromDatabase.
	 */
	public void setActive(XpcSecurity securityDetails, String value) throws EvnoriaException
	{
		if (!value.equals(WfInstance.ACTIVE_ABORTED) &&
        	!value.equals(WfInstance.ACTIVE_ACTIVE) &&
        	!value.equals(WfInstance.ACTIVE_COMPLETE) &&
        	!value.equals(WfInstance.ACTIVE_INACTIVE)) {
        	throw new EvnoriaException("Invalid value for workflow active flag (" + value + "'");
		}
		// There is no cached active field, so only the counter changes in memory, and it changes
		// even if the stored flag is the same.
		cntChanges++;
		
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Save the new value.
			String sql = "update wf_workflow set ACTIVE='" + value + "' where WORKFLOW_ID=" + id;
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			Statement s = con.createStatement();
			logger.debug("sql=" + sql);
			int num = s.executeUpdate(sql);
			if (num != 1) {
				throw new WfException("Could not update workflow active flag: no workflow record found with id " + id);
			}
			s.close();
			// setActive does not consult status checkers or call changeToActiveIfNew; it writes
			// the row and an activeChange History record.
			History.writeRecord(securityDetails, context, "workflow", "Changed active to '" + value + "'", Long.toString(id),
			                "activeChange", value, null);
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}
	}



    /**
     * Changes the active flag from 'N' (new) to 'A' (active).
     * 
     * If the active flag is something other than N, no
     * change is made.
     * 
     * @param securityDetails
     * @return  true if a change was made.
     * @throws EvnoriaException
     */
    private boolean changeToActiveIfNew(XpcSecurity securityDetails) throws EvnoriaException
    {
        // The extra condition and active='N' means only the first call on a new workflow updates
        // the row and writes a history record; later calls match no row and return false.
        DatabaseContext context = null;
        Connection con = null;
        try {
            String value = WfInstance.ACTIVE_ACTIVE;
            // With id 42 the text is update wf_workflow set ACTIVE='A' where WORKFLOW_ID=42 and
            // active='N'.
            String sql = "update wf_workflow set ACTIVE='" + value + "'"
                    + " where WORKFLOW_ID=" + id + " and active='" + WfInstance.ACTIVE_NEW + "'";
            context = MiscInternal.getContextFromSecurity(securityDetails);
            con = context.getConnection();
            Statement s = con.createStatement();
            int num = s.executeUpdate(sql);
            // The statement is closed before the count is checked, so the early false return
            // leaves no statement open and the finally block still releases the connection.
            s.close();

            // Zero rows means the flag was already something other than N (or the row is gone); no
            // history record is written then.
            if (num != 1) {
                return false;
            }
            History.writeRecord(securityDetails, context, "workflow", "Changed active to '" + value + "'", Long.toString(id),
                            "activeChange", value, null);
        } catch(SQLException e) {
            e.printStackTrace();
            throw new WfException("Could not update workflow value: " + e);
        } finally {
            if (con != null) context.releaseConnection(con);
        }
        return true;
    }
	
	
	
	/**
	 * A step with no saved value reads as the empty string, so callers never get null.
	 */
	public String getStepValue(String stepName)
	{
		String val = this.stepValues.get(stepName);
		if (val == null) val = "";
		return val;
	}
	

	/**
	 * Stores the value in the cache, then updates the wf_step_value row or inserts one if none
	 * matched, writes a History record and moves the active flag from N to A.
	 */
	public void setStepValue(XpcSecurity securityDetails, String stepName, String value) throws EvnoriaException
	{
		// A null becomes "" so the Hashtable, which rejects null values, can hold it; the empty
		// string is also what getStepValue returns for an unsaved step.
		if (value == null) value = "";
		String currentValue = this.stepValues.get(stepName);
		// A step that is not yet in the map always counts as a change, even if the new value is
		// "".
		if (currentValue != null && currentValue.equals(value)) {
			// No change - don't need to save yet.
		} else {
			// Changed.
			this.stepValues.put(stepName, value);
			cntChanges++;
		}
		
		DatabaseContext context = null;
		Connection con = null;
		try {
			// Save the new value.
			String sql = "update wf_step_value set VALUE=?"
							+ " where WORKFLOW_ID=" + id
							+ " and step_name=?";
			// The update comes first; the insert below runs only when no row matched, e.g. the
			// first save of step "review" for workflow 42 inserts (42, 'review', value).
			context = MiscInternal.getContextFromSecurity(securityDetails);
			con = context.getConnection();
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, value);
			s.setString(2, stepName);
			int num = s.executeUpdate();
			// If more than one row matched, all of them are updated and no insert is made.
			if (num == 0) {
				// We need to insert a new record (database type 2 takes the link from a sequence)
				if (context.getDbType() == 2) {
					sql = "insert into wf_step_value (WF_STEP_VALUE_LINK,WORKFLOW_ID, STEP_NAME, VALUE) values (WF_STEP_VALUE_SEQ.nextval,"
									+ id + ", ?, ?)";
				} else {
					// Other database types leave WF_STEP_VALUE_LINK out of the insert column list.
					sql = "insert into wf_step_value (WORKFLOW_ID, STEP_NAME, VALUE) values ("
							+ id + ", ?, ?)";
				}
				// The insert binds the step name first and the value second, the reverse of the
				// update above.
				PreparedStatement insert = con.prepareStatement(sql);
				insert.setString(1, stepName);
				insert.setString(2, value);
				insert.executeUpdate();
				insert.close();
			}
			// The update statement is closed only after any insert, so both statements share the
			// one connection.
			s.close();
			// Written on every call, even when the value has not changed, with event type
			// stepValueChange.
			History.writeRecord(securityDetails, context, "workflow", "Changed step value to '" + value + "'",
			                Long.toString(id), "stepValueChange", value, null);
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not save workflow step value for " + id + ":" + stepName + " : " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}

        // Set active if 'new'
        changeToActiveIfNew(securityDetails);
	}


	/**
	 * Despite the name, returns the WfDefinition loaded in the constructor, not a WfInstance.
	 */
	public WfDefinition getWorkflow()
	{
		return definition;
	}
	
	
	// Get the JSP which defines the user interface for this workflow.
	public String getJsp() throws EvnoriaException
	{
		// The JSP path comes from the definition, so every instance of the same workflow type gets
		// the same page.
		return definition.O_getJsp();
	}

	
	// Static method to get the workflow data saved in an instance of a module in an servlet.
	public static WfInstance getWorkflow(UiModule module, HttpServletRequest req) throws WfException
	{
	    // Reads the value stored under WORKFLOW_VARIABLE_NAME for this request; a missing value
	    // becomes a WfException instead of a null return.
	    WfInstance workflow = (WfInstance) module.getValue_internal(req, WfInstance.WORKFLOW_VARIABLE_NAME);
		if (workflow == null) {
			throw new WfException("Could not find workflow record in UiModule");
		}
		
		return workflow;
	}
	
	
	// Static method to get the workflow data saved in an instance of a module in an servlet.
    public static WfInstance getWorkflow(UimData uimData) throws WfException
    {
        // Same lookup against UimData; the cast fails if something other than a WfInstance is
        // stored under the key.
        WfInstance workflow = (WfInstance) uimData.getValue(WfInstance.WORKFLOW_VARIABLE_NAME);
        if (workflow == null) {
            throw new WfException("Could not find workflow record in UiModule");
        }
        
        return workflow;
    }
    
    
    // Static method to get the workflow data saved in an instance of a module in an servlet.
    public static WfInstance getWorkflow(UimDataStoredInSession uimDataInSession) throws WfException
    {
        // Same lookup against session-stored module data; jspDrawControl and jspDrawAllControls
        // use this overload so that a missing workflow throws.
        WfInstance workflow = (WfInstance) uimDataInSession.getValue(WfInstance.WORKFLOW_VARIABLE_NAME);
        if (workflow == null) {
            throw new WfException("Could not find workflow record in UiModule");
        }
        
        return workflow;
    }
    
    
    /**
     * Allows the JSP to get the workflow, once you know the
     * module name.
     * @param pageContext
     * @param moduleName
     * @return
     * @throws UiModuleException
     * @throws ServletException
     * @throws IOException
     */
    public static WfInstance jspGetWorkflow(PageContext pageContext, String moduleName)
            throws UiModuleException, ServletException, IOException
    {
        // Finds the named module's session data with index 0; unlike getWorkflow this returns null
        // when no workflow is stored under the key.
        HttpSession session = pageContext.getSession();
        UimDataStoredInSession dataStoredInSession = 
                UimDataStoredInSession.findUimDataStoredInSession(session, moduleName, 0);
        WfInstance wf = (WfInstance) dataStoredInSession.getValue(WfInstance.WORKFLOW_VARIABLE_NAME);
        return wf;
    }

    /**
     * Allows the JSP to get the workflow from its JspHelper.
     * @param jh
     * @return
     * @throws UiModuleException
     * @throws ServletException
     * @throws IOException
     */
    public static WfInstance jspGetWorkflow(JspHelper jh)
            throws UiModuleException, ServletException, IOException
    {
        // Reads the instance through the JspHelper's values; null is returned as is when nothing
        // is stored.
        WfInstance wf = (WfInstance) jh.getValue(WfInstance.WORKFLOW_VARIABLE_NAME);
        return wf;
    }
    
	
	// Static method to draw a control of the workflow saved in an instance of a module in an servlet,
	// from within a JSP file.
    public static void jspDrawControl(PageContext pageContext, JspWriter out, String moduleName,
                String stepName, String controlName) throws ServletException
	{
		try {
            // Path: session, the named module's stored data, the WfInstance, its definition, the
            // named step, the named control, and then the control draws itself for this workflow.
            HttpSession session = pageContext.getSession();
            UimDataStoredInSession dataStoredInSession = 
                    UimDataStoredInSession.findUimDataStoredInSession(session, moduleName, 0);
            // Throws if the module data holds no workflow. EvnoriaExceptions are rethrown as
            // ServletException for the JSP.
            WfInstance workflow = getWorkflow(dataStoredInSession);
            
			// Get the step from the workflow definition.
			WfDefinition definition = workflow.getWorkflow();
			// Steps are looked up by name in the definition, so stepName must match a step defined
			// for this workflow type.
			WfStep step = definition.findStep(stepName);
			if (step == null) {
				logger.warn("Workflow.jspDrawControl: Unknown step '" + stepName + "'");
			}
			
			// Get the control that we need to draw.
			WfControl control = step.findControl(controlName);
			if (control == null) {
				logger.warn("Workflow.jspDrawControl: Unknown control '" + stepName + "." + controlName + "'");
			}
			
			// Draw the control.
			control.O_jspDrawControl(pageContext, out, workflow);
		} catch(EvnoriaException e) {
			// The EvnoriaException is rethrown as a ServletException built from its toString text
			// only, so the JSP sees the message but the exception is not chained as a cause.
			throw new ServletException(e.toString());
		}
	}


	// Static method to draw all controls of a step of the workflow saved in an instance of a module
	// in an servlet, from within a JSP file.
    public static void jspDrawAllControls(PageContext pageContext, JspWriter out, String moduleName,
                String stepName) throws ServletException
	{
		try {
            // Same lookup chain as jspDrawControl, but the step draws every one of its controls.
            HttpSession session = pageContext.getSession();
            UimDataStoredInSession dataStoredInSession = 
                    UimDataStoredInSession.findUimDataStoredInSession(session, moduleName, 0);
            WfInstance workflow = getWorkflow(dataStoredInSession);

			// Get the step from the workflow definition.
			WfDefinition definition = workflow.getWorkflow();
			WfStep step = definition.findStep(stepName);
			if (step == null) {
				logger.warn("Workflow.jspDrawAllControls: unknown step '" + stepName + "'");
			}
			
			// Draw all the controls for the step.
			step.jspDrawAllControls(pageContext, out, workflow);
		} catch(EvnoriaException e) {
			// Converted the same way as in jspDrawControl.
			throw new ServletException(e.toString());
		}
	}
	

	/**
	 * Delegates to the definition, so every instance of a type shares its design-mode flag.
	 */
	public boolean isDesignMode()
	{
		return definition.isDesignMode();
	}


	/**
	 * Returns null when the input has no workflow context, "" when a workflow is given but has no
	 * link of this type, and otherwise the linked document key.
	 */
	public static String documentLink_getKey(UimHelper uh, String documentType) throws EvnoriaException
	{
		// Get the workflow details from the input data.
		
		String dt = uh.getInput("/*/workflow_documentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		// Both the document type and the workflow id must be present; if either is empty the
		// module was not opened for a linked document.
		if (dt.equals("") || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return null;
		}
		if (name.equals("")) name = DEFAULT_WORKFLOW_NAME;
		
		// The type in the input must equal the type the calling module handles, e.g. input
		// "invoice" with a module asking for "order" throws and names the module class.
		if (!dt.equals(documentType)) {
			throw new EvnoriaException("Incorrect workflow linking: mismatch in document type ('"
			        + dt + "' in workflow and '" + documentType + "' in module " + uh.getUimClassName() + ")");
		}
		
		// Get the document link record, and pick out the key.
		XpcSecurity security = uh.getCredentials();
		// The String overload of getKey parses the id, so a non-numeric workflow_workflowId
		// becomes an EvnoriaException.
		String documentKey = getKey(security, workflowId, documentType);
		if (documentKey == null) documentKey = "";
		return documentKey;
	}
	
	/**
	 * Resolves a related workflow by refType and returns the key of its link whose type is taken
	 * from workflow_refDocumentType: "R" uses the root, "P" the parent, "C" a child found through
	 * wfDocument, and any other value the current workflow.
	 */
	public static String documentLink_getReferenceKey(UimHelper uh, String refType) throws EvnoriaException
	{
		String id = "";
		// Get the workflow details from the input data.
		String documentType = uh.getInput("/*/workflow_refDocumentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		if (documentType.equals("") || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return null;
		}
		if (name.equals("")) name = DEFAULT_WORKFLOW_NAME;
		
		// Get the document link record, and pick out the key.
		XpcSecurity security = uh.getCredentials();
		// A null refType returns "" rather than null, which callers can tell apart from the null
		// returned when there is no workflow context.
		if (refType == null) {
			return "";
		} else if (refType.equals("R")) {
			// Long.parseLong is called directly here, so a non-numeric id fails with
			// NumberFormatException, not the EvnoriaException that getKey gives.
			id = getRootWorkflowId(security, Long.parseLong(workflowId)) + "";
		} else if (refType.equals("P")) {
			// getParentWorkflowId returns 0 when the row is missing or its parent is stored as 0,
			// and "0" is not empty, so the fallback below does not apply then.
			id = getParentWorkflowId(security, Long.parseLong(workflowId)) + "";
		} else if (refType.equals("C")) {
			// Uses the module's own Xpc builder: start names the object and method, attrib adds a
			// filter, and run executes with the module's helper.
			Xpc xpc = uh.getXpc();
			xpc.start("phinza.D.wfDocument", "select");
			xpc.attrib("parentWorkflowId", workflowId);
			XData output = xpc.run(uh, "select;notFound", null);
			if (!output.getRootType().equals("notFound")) {
				// Takes the workflowId of the first matching record when more than one child
				// exists.
				id = output.getText("/*/*/workflowId");
			}
		}
		
		// With "C" and no child record, or an unknown refType, the key is looked up on the
		// workflow from the input.
		if (id.equals("")) id = workflowId;

		String documentKey = getKey(security, id, documentType);
		if (documentKey == null) documentKey = "";
		return documentKey;
	}

	/**
	 * documentType, when not null, replaces workflow_refDocumentType from the input. This overload
	 * also accepts "RM", which collects every key of that type on the root workflow.
	 */
	public static String documentLink_getReferenceKey(UimHelper uh, String refType, String documentType) throws EvnoriaException
	{
		String id = "";
		// Get the workflow details from the input data.
		if (documentType == null) {
			documentType = uh.getInput("/*/workflow_refDocumentType");
		}
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		if (documentType.equals("") || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return null;
		}
		if (name.equals("")) name = DEFAULT_WORKFLOW_NAME;
		
		// Get the document link record, and pick out the key.
		XpcSecurity security = uh.getCredentials();
		if (refType == null) {
			return "";
		} else if (refType.equals("R")) {
			id = getRootWorkflowId(security, Long.parseLong(workflowId)) + "";
		} else if (refType.equals("P")) {
			id = getParentWorkflowId(security, Long.parseLong(workflowId)) + "";
		} else if (refType.equals("C")) {
			// Unlike the two-argument overload, the "C" case here selects child rows from
			// wfWorkflow rather than wfDocument.
			Xpc xpc = uh.getXpc();
			xpc.start("phinza.D.wfWorkflow", "select");
			xpc.attrib("parentWorkflowId", workflowId);
			XData output = xpc.run(uh, "select;notFound", null);
			if (!output.getRootType().equals("notFound")) {
				id = output.getText("/*/*/workflowId");
			}
		}
		
		// "RM" matches none of the branches above, so id falls back to workflowId here before the
		// block below replaces it with the root id.
		if (id.equals("")) id = workflowId;
		
		String documentKey = "";
		
		// Keys of all the root workflow's links of this type are joined with semicolons, e.g. keys
		// A, B and C give "A;B;C".
		if (refType.equals("RM")) {
			id = getRootWorkflowId(security, Long.parseLong(workflowId)) + "";
			// Get the document link records, and join their keys.
			Xpc xpc = uh.getXpc();
			xpc.start("phinza.D.wfDocument", "select");
			xpc.attrib("workflowId", id);
			xpc.attrib("documentType",documentType);
			XData output = xpc.run(uh, "select;notFound", null);
			
			XNodes record = output.getNodes("/*/wfDocument");
			int numRec = record.getNumNodes();
			int i = 0;
			
			record.first();
			while(record.next()) {
				documentKey += record.getText("documentKey");
				i++;
				// The separator is added only while i is below the record count, so there is no
				// trailing semicolon.
				if (i < numRec) documentKey += ";";
			}
		} else {
			// Any refType other than "RM" gives the first key found by getKey for the resolved id
			// and type.
			documentKey = getKey(security, id, documentType);
		}
		
		
		if (documentKey == null) documentKey = "";
		return documentKey;
	}
	
	/**
	 * Like documentLink_getReferenceKey but returns every key of the reference type: null with no
	 * workflow context, an empty Vector for a null refType, and otherwise the result of getKeys.
	 */
	public static Vector<String> multipleDocumentLink_getReferenceKey(UimHelper uh, String refType) throws EvnoriaException
	{
		Vector<String> vecKeys = new Vector<String> ();
		String id = "";
		// Get the workflow details from the input data.
		String documentType = uh.getInput("/*/workflow_refDocumentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		if (documentType.equals("") || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return null;
		}
		if (name.equals("")) name = DEFAULT_WORKFLOW_NAME;
		
		// Get the document link record, and pick out the key.
		XpcSecurity security = uh.getCredentials();
		if (refType == null) {
			// No parent
			return vecKeys;
		} else if (refType.equals("R")) {
			id = getRootWorkflowId(security, Long.parseLong(workflowId)) + "";
		} else if (refType.equals("P")) {
			id = getParentWorkflowId(security, Long.parseLong(workflowId)) + "";
		} else if (refType.equals("C")) {
			// The "C" lookup is sent as a hand-built XML request through the helper instead of the
			// Xpc builder.
			String xml = "<xpc>\n"
					+ "  <phinza.D.wfDocument method=\"select\">\n"
					+ "    <parentWorkflowId>" + XData.xmlFmt(workflowId) + "</parentWorkflowId>\n"
					+ "  </phinza.D.wfDocument>\n"
					+ "</xpc>\n";
			XData output = uh.xpc(new XData(xml), "select;notFound", null);
			if (!output.getRootType().equals("notFound")) {
				id = output.getText("/*/*/workflowId");
			}
		}
		
		// An unknown refType, or "C" with no child record, falls back to the input workflow id.
		if (id.equals("")) id = workflowId;
		vecKeys = getKeys(security, id, documentType);
		
		return vecKeys;
	}
	
	
	/**
	 * Returns the workflow id from the input, or null when it is missing or empty.
	 */
	public static String documentLink_getWorkflowId(UimHelper uh) throws EvnoriaException
	{
		String workflowId = uh.getInput("/*/workflow_workflowId");
		if (workflowId == null || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return null;
		}
		return workflowId;
	}


    /**
     * Returns the workflow_documentType input, or null when it is missing or empty.
     */
    public static String documentLink_getDocumentType(UimHelper uh) throws EvnoriaException
    {
        String documentType = uh.getInput("/*/workflow_documentType");
        if (documentType == null || documentType.equals("")) {
            // Workflow details not in the input. We have no key.
            return null;
        }
        return documentType;
    }
    /**
     * Returns the workflow_refDocumentType input, or null when it is missing or empty.
     */
    public static String documentLink_getRefDocumentType(UimHelper uh) throws EvnoriaException
    {
        String refDocType= uh.getInput("/*/workflow_refDocumentType");
        if (refDocType== null || refDocType.equals("")) {
            // Workflow details not in the input. We have no key.
            return null;
        }
        return refDocType;
    }

    /**
     * Returns the workflow_Name input, or null when it is missing or empty; unlike the link
     * methods, it does not put DEFAULT_WORKFLOW_NAME in its place.
     */
    public static String documentLink_getName(UimHelper uh) throws EvnoriaException
    {
        String name = uh.getInput("/*/workflow_Name");
        if (name == null || name.equals("")) {
            // Workflow details not in the input. We have no key.
            return null;
        }
        return name;
    }
    

	/**
	 * Finds the workflow linked to a document through wfDocument, returning the first record's
	 * workflowId, or null when there is no link.
	 */
	public static String getLinkedWorkflowId(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, String documentType, String documentKey)
				throws EvnoriaException, IOException, ServletException
	{
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
				+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <documentKey>" + XData.xmlFmt(documentKey) + "</documentKey>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);
		// A "select" root means at least one link record was found; a link whose workflowId is
		// empty is an error, not a missing link.
		if (output.getRootType().equals("select")) {
			// Get the linked workflow id.
			String workflowId = output.getText("/*/*/workflowId");
			if (workflowId.equals("")) {
				throw new EvnoriaException("Workflow link with null workflowId: "
						+ documentType + ":" + documentKey);
			}
			return workflowId;
		}
        return null;
	}


	/**
	 * A document can be linked to several workflows; this overload loads each linked workflow in
	 * turn, with one extra select per link, and returns the first whose type equals workflowType,
	 * or null.
	 */
	public static String getLinkedWorkflowId(HttpServletRequest req, HttpServletResponse res,
			ServletUiModule module, String documentType, String documentKey, String workflowType)
				throws EvnoriaException, IOException, ServletException
	{
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
				+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <documentKey>" + XData.xmlFmt(documentKey) + "</documentKey>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);
		XNodes record = output.getNodes("/*/wfDocument");
		while(record.next()) {
			// Get the linked workflow id.
			String workflowId = record.getText("workflowId");
			
			String name = "phinza.D.wfWorkflow";
			xml = "<xpc>\n"
					+ "  <" + name + " method=\"select\">\n"
					+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>"
					+ "  </" + name + ">\n"
					+ "</xpc>";
			XData wfData = module.xpc(req, res, new XData(xml), "select;notfound", null);
			String type = wfData.getText("/*/*/type");
			// workflowType must not be null, or the first comparison cannot match and nothing is
			// returned.
			if (type.equals(workflowType)) {
				// We have the workflow.
				return workflowId;
			}
		}
		return null;
	}

	
	/**
	 * Opens WorkflowTabUIM with the linked workflow's id as input, or jumps back when the document
	 * has no linked workflow.
	 */
	public static UimResult jumpToLinkedWorkflow(UimHelper uh, String documentType, String documentKey)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();
		String workflowId = getLinkedWorkflowId(req, res, module, documentType, documentKey);
		if (workflowId == null) {
			// There is no workflow linked to this document.
			return uh.jumpBack();
		}
		
		// Jump to that record.
		XData input = new XData("  <inputData>"
		        + "  <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>"
				+ "  </inputData>");
		// No return data is given, so the target module gets only the workflowId input.
		return uh.jumpForwardToModule(req, res, uh,
				WorkflowTabUIM.class.getName(), input, null);
	}
	

	/**
	 * Same as the overload above, but inputBack is passed on as data for the return jump, and both
	 * jumps go through the module rather than the helper.
	 */
	public static UimResult jumpToLinkedWorkflow(UimHelper uh, String documentType, String documentKey, XData inputBack)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();
		String workflowId = getLinkedWorkflowId(req, res, module, documentType, documentKey);
		if (workflowId == null) {
			// There is no workflow linked to this document.
			return module.jumpBack(req, res);
		}
		
		// Jump to that record.
		XData input = new XData("  <inputData>"
		        + "  <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>"
				+ "  </inputData>");
		return module.jumpForwardToModule(req, res, uh,
				WorkflowTabUIM.class.getName(), input, inputBack);
	}
	
	
	/**
	 * Adds workflow_workflowId, workflow_documentType and workflow_name to the caller's inputData,
	 * or uses them alone when inputData is null, then opens the target by menu option or by module
	 * class name.
	 */
	public static UimResult documentLink_jumpToDocument(UimHelper uh, long workflowId, String documentType,
			XData inputData, String menuOption, String uim)
					throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();
		
		// Add the link details to the input data.
		
		String name = "key";
		// documentLink_getKey and documentLink_createLinkIfRequired later read the id and document
		// type back from workflow_workflowId and workflow_documentType.
		XData workflowParams = new XData("  <inputData>\n"
				+ "  <workflow_workflowId>" + XData.xmlFmt(workflowId) + "</workflow_workflowId>\n"
				+ "  <workflow_documentType>" + XData.xmlFmt(documentType) + "</workflow_documentType>\n"
				+ "  <workflow_name>" + XData.xmlFmt(name) + "</workflow_name>\n"
				+ "  </inputData>\n");
		if (inputData != null) {
			// The workflow elements are inserted under the caller's existing /inputData root
			// instead of replacing it.
			inputData.insert("/inputData", 0, workflowParams, "/inputData/*");
		} else {
			inputData = workflowParams;
		}

		// A non-empty menuOption wins over uim; when both are empty or null an exception is
		// thrown.
		if (menuOption != null && !menuOption.equals("")) {
			return module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
		} else if (uim != null && !uim.equals("")) {
			return module.jumpForwardToModule(req, res, uh, uim, inputData, null);
		} else {
			throw new EvnoriaException("Method documentLink_jumpToDocument must supply either menuOption or uim");
		}
	}
	
	/**
	 * Same as the overload above, plus workflow_refDocumentType, which
	 * documentLink_getReferenceKey and multipleDocumentLink_getReferenceKey read to choose the
	 * document type they return.
	 */
	public static UimResult documentLink_jumpToDocument(UimHelper uh, long workflowId, String refDocumentType, String documentType,
			XData inputData, String menuOption, String uim)
					throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();
		
		// Add the link details to the input data.
		
		String name = "key";
		XData workflowParams = new XData("  <inputData>\n"
				+ "  <workflow_workflowId>" + XData.xmlFmt(workflowId) + "</workflow_workflowId>\n"
				+ "  <workflow_refDocumentType>" + XData.xmlFmt(refDocumentType) + "</workflow_refDocumentType>\n"
				+ "  <workflow_documentType>" + XData.xmlFmt(documentType) + "</workflow_documentType>\n"
				+ "  <workflow_name>" + XData.xmlFmt(name) + "</workflow_name>\n"
				+ "  </inputData>\n");
		if (inputData != null) {
			inputData.insert("/inputData", 0, workflowParams, "/inputData/*");
		} else {
			inputData = workflowParams;
		}

		if (menuOption != null && !menuOption.equals("")) {
			return module.jumpForwardToMenuOption(req, res, uh, menuOption, inputData, null);
		} else if (uim != null && !uim.equals("")) {
			return module.jumpForwardToModule(req, res, uh, uim, inputData, null);
		} else {
			throw new EvnoriaException("Method documentLink_jumpToDocument must supply either menuOption or uim");
		}
	}


	/**
	 * Walks up the parent chain one query per level on a single connection until a row has no
	 * parent, e.g. 42 with parent 17, and 17 with parent 5, and 5 with parent 0, returns 5.
	 */
	public static long getRootWorkflowId(XpcSecurity security, long workflowId) throws EvnoriaException
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			boolean firstTime = true;
			while(true) {
				// Get the parent of this workflow.
				String sql = "select PARENT_WORKFLOW_ID from wf_workflow where WORKFLOW_ID="  + workflowId;
				Statement s = con.createStatement();
				logger.debug("sql=" + sql);
				ResultSet rs = s.executeQuery(sql);
				// A missing first row means the id itself is unknown; a missing later row means a
				// stored parent id points to no workflow.
				if (!rs.next()) {
					if (firstTime) {
						throw new EvnoriaException("Unknown workflow (" + workflowId +")");
					} else {
						throw new EvnoriaException("Workflow has unknown parent workflow (" + workflowId +")");
					}
				}
				long parent = rs.getLong(1);
				boolean isNull = rs.wasNull();
				s.close();
				
				// Both SQL NULL and 0 count as no parent; 0 is what the add methods store when no
				// parent is given.
				if (isNull || parent == 0) {
					// This is the root (no parent).
					return workflowId;
				}
				
				// Check the parent
				workflowId = parent;
				firstTime = false;
			}
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}
	}
	
	/**
	 * Returns the parent id, or the workflow's own id when the parent column is NULL, or 0 when
	 * the row is missing; a parent stored as 0 is returned as 0.
	 */
	public static long getParentWorkflowId(XpcSecurity security, long workflowId) throws EvnoriaException
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			// Get the parent of this workflow.
			String sql = "select PARENT_WORKFLOW_ID from wf_workflow where WORKFLOW_ID="  + workflowId;
			Statement s = con.createStatement();
			logger.debug("sql=" + sql);
			ResultSet rs = s.executeQuery(sql);
			if (!rs.next()) {
				return 0;
			}
			long parent = rs.getLong(1);
			boolean isNull = rs.wasNull();
			s.close();
			
			if (isNull) {
				// This is the root (no parent).
				return workflowId;
			}
			
			// Return the parent
			return parent;
			
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}
	}
	
	/**
	 * Returns the TYPE column for the id, or null when the row is missing or the column is NULL.
	 */
	public static String getWorkflowType(XpcSecurity security, long workflowId) throws EvnoriaException
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			// Get the type of this workflow.
			String sql = "select TYPE from wf_workflow where WORKFLOW_ID="  + workflowId;
			Statement s = con.createStatement();
			logger.debug("sql=" + sql);
			ResultSet rs = s.executeQuery(sql);
			if (!rs.next()) {
				return null;
			}
			String type = rs.getString(1);
			boolean isNull = rs.wasNull();
			s.close();
			
			if (isNull) return null;
			return type;
			
		} catch(SQLException e) {
			e.printStackTrace();
			throw new WfException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}
	}

	
	/**
	 * A workflowId that is not a number is reported as a EvnoriaException.
	 */
	public static String getKey(XpcSecurity security, String workflowId, String documentType) throws EvnoriaException
	{
		// Long.parseLong also throws NumberFormatException for null, so a null id produces the
		// same EvnoriaException message.
		try {
			long id = Long.parseLong(workflowId);
			return getKey(security, id, documentType);
		} catch(NumberFormatException e) {
			throw new EvnoriaException("Invalid value for workflowId (" + workflowId + ")");
		}
	}
	
	public static Vector<String> getKeys(XpcSecurity security, String workflowId, String documentType) throws EvnoriaException
	{
		// Parses the id as in getKey, then returns every key.
		try {
			long id = Long.parseLong(workflowId);
			return getKeys(security, id, documentType);
		} catch(NumberFormatException e) {
			throw new EvnoriaException("Invalid value for workflowId (" + workflowId + ")");
		}
	}
	
	/**
	 * Collects every DOCUMENT_KEY for the workflow and type; no rows gives an empty Vector, and
	 * NULL keys are added as null.
	 */
	public static Vector<String> getKeys(XpcSecurity security, long workflowId, String documentType) throws EvnoriaException
	{
		Vector<String> vecKeys = new Vector<String> ();
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			String sql = "select DOCUMENT_KEY from wf_document where WORKFLOW_ID=" + workflowId
					+ " and DOCUMENT_TYPE=?";
			
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, documentType);
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				String documentKey = rs.getString(1);
				vecKeys.add(documentKey);
			}
			rs.close();
			s.close();
			return vecKeys;
		} catch(SQLException e) {
			e.printStackTrace();
			throw new EvnoriaException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}
	}
	
	/**
	 * Returns the key of the first matching link row, or null when there is no row or the key is
	 * NULL; with several rows and no ORDER BY, which row comes first depends on the database.
	 */
	public static String getKey(XpcSecurity security, long workflowId, String documentType) throws EvnoriaException
	{
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			String sql = "select DOCUMENT_KEY from wf_document where WORKFLOW_ID=" + workflowId
					+ " and DOCUMENT_TYPE=?";
			
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, documentType);
			ResultSet rs = s.executeQuery();
			if (!rs.next()) {
				// There appears to be no link
				return null;
			}
			String documentKey = rs.getString(1);
			boolean isNull = rs.wasNull();
			s.close();
			
			if (isNull || documentKey == null) {
				return null;
			}
			
			// Return the document key
			return documentKey;
			
		} catch(SQLException e) {
			e.printStackTrace();
			throw new EvnoriaException("Could not update workflow value: " + e);
		} finally {
			if (con != null) context.releaseConnection(con);
		}
	}

	
    /**
     * Links the document to the workflow named in the input unless an identical link exists. It
     * returns false for no workflow context or an existing link, and throws on a document type
     * mismatch. Otherwise it inserts the link and sets the workflow description, returning true.
     */
    public static boolean documentLink_createLinkIfRequired(UimHelper uh, String documentType, String key, String description) throws EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();


		// Get the workflow details from the input data.
		String dt = uh.getInput("/*/workflow_documentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		String name = uh.getInput("/*/workflow_Name");
		// As in documentLink_getKey, both the type and the id must be present before anything is
		// checked.
		if (dt.equals("") || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return false;
		}
		if (!dt.equals(documentType)) {
			throw new EvnoriaException("Incorrect workflow linking: mismatch in document type ('"
			        + dt + "' in workflow and '" + documentType + "' in module " + uh.getUimClassName() + ")");
		}
		if (name.equals("")) name = DEFAULT_WORKFLOW_NAME;
		
		
		// Check if we need to create a document link record.
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <name>" + XData.xmlFmt(name) + "</name>\n"
				+ "    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		// The match covers workflow, type, name and key together, so the same key under another
		// name gets its own link record.
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);
		if (output.getRootType().equals("select")) {
			// The record already exists.
			return false;
		}
			
		// The 'createdBy' field comes from the current user's employee link.
		XpcSecurity security = uh.getCredentials();

		// Create the document link record
		String userLink = security.getString("coEmployeeLink");
		xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"insert\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <name>" + XData.xmlFmt(name) + "</name>\n"
				+ "    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n"
				+ "    <createdBy>" + XData.xmlFmt(userLink) + "</createdBy>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		output = module.xpc(req, res, new XData(xml), "done", null);
			
		// If no description is given, the document key is used as the workflow description.
		if (description == null) description = key;
		if (description.equals("")) description = key;
		
		xml = "<xpc>\n"
				+ "  <phinza.D.wfWorkflow method=\"update\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <description>" + XData.xmlFmt(description) + "</description>\n"
				+ "  </phinza.D.wfWorkflow>\n"
				+ "</xpc>\n";
		// The description is updated only when a new link was created, never for an existing one.
		output = module.xpc(req, res, new XData(xml), "done", null);
		
		return true;
	}


	/**
	 * Takes the workflow id directly and matches only on workflow, type and key, with no name, no
	 * type check against input and no description update; security is read from the session.
	 */
	public static boolean documentLink_createLinkIfRequired(HttpServletRequest req, HttpServletResponse res, String workflowId, String documentType, String key, ServletUiModule module) throws EvnoriaException
	{
		// Check that we have the required details.
		if (workflowId == null || workflowId.equals("")) {
			// Workflow details not in the input. We have no key.
			return false;
		}
		
		// Check if we need to create a document link record.
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		XData output = module.xpc(req, res, new XData(xml), "select;notfound", null);
		if (output.getRootType().equals("select")) {
			// The record already exists.
			return false;
		}
			
		// The 'createdBy' field comes from the current user's employee link.
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");

		// Create the document link record
		String userLink = security.getString("coEmployeeLink");
		xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"insert\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n"
				+ "    <createdBy>" + XData.xmlFmt(userLink) + "</createdBy>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		output = module.xpc(req, res, new XData(xml), "done", null);
		return true;
	}

	
	/**
	 * Checks whether the input data holds workflow link details.
	 * 
	 * @param uh
	 * @return true if this module was loaded from a workflow.
	 * @throws XDataNotFoundException
	 * @throws XDataException
	 */
	public static boolean documentLink_jumpedToThisModuleFromWorkflow(UimHelper uh)
			throws XDataNotFoundException, XDataException
	{
		// Get the workflow details from the input data.
		String dt = uh.getInput("/*/workflow_documentType");
		String workflowId = uh.getInput("/*/workflow_workflowId");
		if (dt.equals("") && workflowId.equals("")) {
			// Workflow details not in the input. So we have been loaded from the menu, or us related to current workflow.
			return false;
		} else {
			// We were loaded from the workflow
			return true;
		}
	}




	/**
	 * Create a new workflow (and document link record) for the specified key.
	 */
	public static boolean documentLink_createNewWorkflow_OWNER_USERCODE(UimHelper uh,
	        String workflowType, String initialValue, String initialStatus, String documentType, String name, String key,
	        String ownerUserCode, String description)
			throws ServletException, IOException, EvnoriaException
	{
		// Always creates a new workflow and its link, whatever the input holds; the caller's owner
		// or the current user is assigned as owner.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();


		// The owner defaults to the current logged in user.
		XpcSecurity security = uh.getCredentials();
		// When ownerUserCode is null the current user becomes the owner; the add method also
		// defaults an empty code.
		if (ownerUserCode == null) ownerUserCode = security.getUserName();
		
		// Create the new workflow instance.
		String workflowId = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(security,
		    workflowType, initialStatus, initialValue, null, null, ownerUserCode, description);
		
		String userName = security.getUserName();
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"insert\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <name>" + XData.xmlFmt(name) + "</name>\n"
				+ "    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n"
				+ "    <createdBy>" + XData.xmlFmt(userName) + "</createdBy>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		module.xpc(req, res, new XData(xml), "done", null);
		return true;
	}


	/**
	 * Create a new workflow (with document link record) if required
	 * (i.e. this module was not loaded from a workflow).
	 * 
	 * @param uh
	 * @param workflowType - the type of workflow to create
	 * @param initialValue - initial workflow.value (if the workflow is created)
	 * @param initialStatus - initial workflow.status (if the workflow is created)
	 * @param documentType - the document type (if the doc link is created)
	 * @param name - the document name (if the doc link is created)
	 * @param key - the document key (if the doc link is created)
	 * @param ownerUserCode - the 'owner' user (or null to use the 'current user')
	 * @param description - the workflow description
	 * 
	 * @return true if the workflow was created, false if this module was loaded from a workflow.
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static boolean documentLink_createWorkflowIfRequired_OWNER_USERCODE(UimHelper uh,
	        String workflowType, String initialValue, String initialStatus, String documentType, String name, String key,
	        String ownerUserCode, String description)
			throws ServletException, IOException, EvnoriaException
	{
		// Same steps as documentLink_createNewWorkflow_OWNER_USERCODE, but skipped (returning
		// false) when the input shows the module was opened from a workflow.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule)uh.getUim();

		// Get the workflow details from the input data.
		boolean jumpedFromWorkflow = documentLink_jumpedToThisModuleFromWorkflow(uh);
		
		if (jumpedFromWorkflow) {
			return false;
		}
		
		// There is currently no workflow - we need to create it.
		// The owner defaults to the current logged in user.
		XpcSecurity security = uh.getCredentials();
		if (ownerUserCode == null) ownerUserCode = security.getUserName();
		
		// Create the new workflow instance.
		String workflowId = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(security,
		    workflowType, initialStatus, initialValue, null, null, ownerUserCode, description);
		
		String userName = security.getUserName();
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"insert\">\n"
		        + "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
		        + "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <name>" + XData.xmlFmt(name) + "</name>\n"
				+ "    <documentKey>" + XData.xmlFmt(key) + "</documentKey>\n"
				+ "    <createdBy>" + XData.xmlFmt(userName) + "</createdBy>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		module.xpc(req, res, new XData(xml), "done", null);
		return true;
	}


	/**
	 * Finds the workflow linked to the document, using the first link found, and assigns the role
	 * on it; a missing link or an empty workflowId throws an EvnoriaException.
	 */
	public static void documentLink_setAssignee(XpcSecurity security, ServletUiModule module,
			String documentType, String documentKey,
			String role, String assigneeType, String assigneeKey,
			String editMode, String modeForOtherRoles, String priority)
					throws EvnoriaException, IOException, ServletException
	{
		// Get the workflow id from the document details.
		String xml = "<xpc>\n"
				+ "  <phinza.D.wfDocument method=\"select\">\n"
				+ "    <documentType>" + XData.xmlFmt(documentType) + "</documentType>\n"
				+ "    <documentKey>" + XData.xmlFmt(documentKey) + "</documentKey>\n"
				+ "  </phinza.D.wfDocument>\n"
				+ "</xpc>\n";
		Xpc xpc = new Xpc(security);
		XData output = xpc.op(new XData(xml), "select;notfound");
		if (output.getRootType().equals("select")) {
			// Get the linked workflow id.
			String workflowId = output.getText("/*/*/workflowId");
			if (workflowId.equals("")) {
				throw new EvnoriaException("Workflow link with null workflowId: "
						+ documentType + ":" + documentKey);
			}
			
			// Assign the document to the specified user.
			assign(security, workflowId, role, assigneeType, assigneeKey, editMode, modeForOtherRoles, priority);
			return;
		}
		throw new EvnoriaException("Could not update workflow.assignedTo: no workflow linked to document "
				+ documentType + "." + documentKey);
	}



    /**
     * Normalises and checks the modes, turns short assignee aliases into full codes, then sends
     * one assignWorkflowRole request with only the non-empty values and expects a "done" result.
     */
    public static void assign(XpcSecurity security, String workflowId, String role, String assigneeType, String assigneeKey,
                    String editMode, String modeForOtherRoles, String priority)
            throws EvnoriaException, IOException, ServletException
    {
        // Validate editMode if present.
        if (editMode != null) {
            // Modes are trimmed and upper-cased before the check, so " d " is accepted as "D"; an
            // empty or blank mode becomes "" and fails the check.
            editMode = editMode.toUpperCase().trim();
            if (!validEditMode(editMode)) {
                throw new WfException("WfInstance.assign: 'editMode' parameter has invalid value (" + editMode + ")");
            }
        }

        // Validate editMode for other role if present.
        if (modeForOtherRoles != null) {
            modeForOtherRoles = modeForOtherRoles.toUpperCase().trim();
            if (!validEditMode(modeForOtherRoles)) {
                throw new WfException("WfInstance.assign: 'modeForOtherRoles' parameter has invalid value (" + modeForOtherRoles + ")");
            }
        }

        // Convert the assignedToType short code (if used) to the full string.
        if (assigneeType != null && !assigneeType.equals("")) {
            if (assigneeType.equals(WfInstance.ASSIGNEE_USER)) {
                assigneeType = WfInstance.ASSIGNEE_TYPE_USER;
            } else if (assigneeType.equals(WfInstance.ASSIGNEE_GROUP)) {
                assigneeType = WfInstance.ASSIGNEE_TYPE_GROUP;
            } else if (assigneeType.equals(WfInstance.ASSIGNEE_QUEUE)) {
                assigneeType = WfInstance.ASSIGNEE_TYPE_QUEUE;
            } else if (assigneeType.equals(WfInstance.ASSIGNEE_EMPLOYEE)) {
                assigneeType = WfInstance.ASSIGNEE_TYPE_EMPLOYEE;
            } else if (assigneeType.equals(WfInstance.ASSIGNEE_ASSIGN_GROUP)) {
                assigneeType = WfInstance.ASSIGNEE_TYPE_ASSIGN_GROUP;
            }
        } else {
            // No assignment
            assigneeType = null;
        }


        // Assign the document to the specified user.
        String xml = "<xpc>\n"
                + "  <norbelio.V.assignWorkflowRole method=\"select\">\n"
                + "	<workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
                + "	<role>" + XData.xmlFmt(role) + "</role>\n";
        // Each optional element is left out when null or empty, so the request never carries an
        // empty tag.
        if (assigneeType != null && !assigneeType.equals("")) {
            xml += "	<assigneeType>" + XData.xmlFmt(assigneeType) + "</assigneeType>\n";
        }
        if (assigneeKey != null && !assigneeKey.equals("")) {
            xml += "	<assigneeKey>" + XData.xmlFmt(assigneeKey) + "</assigneeKey>\n";
        }
        if (editMode != null && !editMode.equals("")) {
            xml += "	<editMode>" + XData.xmlFmt(editMode) + "</editMode>\n";
        }
        if (modeForOtherRoles != null && !modeForOtherRoles.equals("")) {
            xml += "	<modeForOtherRoles>" + XData.xmlFmt(modeForOtherRoles) + "</modeForOtherRoles>\n";
        }
        if (priority != null && !priority.equals("")) {
            xml += "	<priority>" + XData.xmlFmt(priority) + "</priority>\n";
        }
        xml += "  </norbelio.V.assignWorkflowRole>\n"
                + "</xpc>\n";
        Xpc xpc = new Xpc(security);
        xpc.op(new XData(xml), "done");

    }

    public void assign(XpcSecurity security, String role, String assigneeType, String assigneeKey,
                    String editMode, String modeForOtherRoles, String priority)
            throws EvnoriaException, IOException, ServletException
    {
        // Instance form of assign: passes this workflow's id as a string.
        WfInstance.assign(security, this.getId() + "", role, assigneeType, assigneeKey, editMode, modeForOtherRoles, priority);
    }


    /**
     * Creates a wf_workflow row with a new id from the wfWorkflow sequence and active flag N,
     * assigns the owner role to a user, and returns the new id as a string.
     */
    public static String addWorkflowToDatabase_USERCODE_OWNER(XpcSecurity security, String workflowType,
            String initialStatus, String initialValue,
            String parentWorkflowId, String parentWorkflowStep,
            String ownerUserCode, String description)
                throws ServletException, IOException, EvnoriaException
    {
        // Apply defaults if required
        if (initialStatus == null || initialStatus.equals("")) initialStatus = "-";
        if (initialValue == null || initialValue.equals("")) initialValue = "-";
        if (parentWorkflowId == null || parentWorkflowId.equals("")) parentWorkflowId = "0";
        if (parentWorkflowStep == null || parentWorkflowStep.equals("")) parentWorkflowStep = "";

        // Create the instance record.
        String workflowIdStr = Sequence.nextNumber(security, "wfWorkflow");
        Xpc xpc = new Xpc(security);
        String xml = "<xpc>\n"
                + "  <phinza.D.wfWorkflow method=\"insert\">\n"
                + "    <workflowId>" + XData.xmlFmt(workflowIdStr) + "</workflowId>\n"
                + "    <type>" + XData.xmlFmt(workflowType) + "</type>\n"
                + "    <value>" + XData.xmlFmt(initialValue) + "</value>\n"
                + "    <status>" + XData.xmlFmt(initialStatus) + "</status>\n"
                + "    <active>" + XData.xmlFmt(WfInstance.ACTIVE_NEW) + "</active>\n"
                + "    <description>" + XData.xmlFmt(description) + "</description>\n"
                + "    <parentWorkflowId>" + XData.xmlFmt(parentWorkflowId) + "</parentWorkflowId>\n"
                + "    <parentWorkflowStep>" + XData.xmlFmt(parentWorkflowStep) + "</parentWorkflowStep>\n"
                + "  </phinza.D.wfWorkflow>\n"
                + "</xpc>\n";
        // The insert and the owner assignment are two separate Xpc operations.
        xpc.op(new XData(xml), "done");

        String user = security.getUserName();
        // An empty owner code falls back to the current user name.
        if (ownerUserCode == null || ownerUserCode.equals("")) ownerUserCode = user; 

        // Assign the owner to the specified user.
        assign(security, workflowIdStr, ROLE_OWNER, ASSIGNEE_TYPE_USER, ownerUserCode, EDIT_MODE_ACTION_REQUIRED, EDIT_MODE_DISPLAY_ONLY, DEFAULT_PRIORITY);
        
        return workflowIdStr;
    }
    
    /**
     * Same as addWorkflowToDatabase_USERCODE_OWNER, but the caller chooses the role and assignee
     * type, defaulting to owner and sysUserMaster; a short alias such as "group" is turned into
     * its full code by assign.
     */
    public static String addWorkflowToDatabase(XpcSecurity security, String workflowType,
            String initialStatus, String initialValue,
            String parentWorkflowId, String parentWorkflowStep,
            String role, String assigneeType, String ownerUserCode, String description)
                throws ServletException, IOException, EvnoriaException
    {
        // Apply defaults if required
        if (initialStatus == null || initialStatus.equals("")) initialStatus = "-";
        if (initialValue == null || initialValue.equals("")) initialValue = "-";
        if (parentWorkflowId == null || parentWorkflowId.equals("")) parentWorkflowId = "0";
        if (parentWorkflowStep == null || parentWorkflowStep.equals("")) parentWorkflowStep = "";

        // Create the instance record.
    	String workflowIdStr = Sequence.nextNumber(security, "wfWorkflow");
        Xpc xpc = new Xpc(security);
        String xml = "<xpc>\n"
                + "  <phinza.D.wfWorkflow method=\"insert\">\n"
                + "    <workflowId>" + XData.xmlFmt(workflowIdStr) + "</workflowId>\n"
                + "    <type>" + XData.xmlFmt(workflowType) + "</type>\n"
                + "    <value>" + XData.xmlFmt(initialValue) + "</value>\n"
                + "    <status>" + XData.xmlFmt(initialStatus) + "</status>\n"
                + "    <active>" + XData.xmlFmt(WfInstance.ACTIVE_NEW) + "</active>\n"
                + "    <description>" + XData.xmlFmt(description) + "</description>\n"
                + "    <parentWorkflowId>" + XData.xmlFmt(parentWorkflowId) + "</parentWorkflowId>\n"
                + "    <parentWorkflowStep>" + XData.xmlFmt(parentWorkflowStep) + "</parentWorkflowStep>\n"
                + "  </phinza.D.wfWorkflow>\n"
                + "</xpc>\n";
        xpc.op(new XData(xml), "done");

        String user = security.getUserName();
        if (ownerUserCode == null || ownerUserCode.equals("")) ownerUserCode = user;

        // These defaults make a call with null role and type give the same assignment as the
        // owner-only method.
        if (role == null || role.equals("")) role = WfInstance.ROLE_OWNER;
        if (assigneeType == null || assigneeType.equals("")) assigneeType = WfInstance.ASSIGNEE_TYPE_USER;
        assign(security, workflowIdStr, role, assigneeType, ownerUserCode, EDIT_MODE_ACTION_REQUIRED, EDIT_MODE_DISPLAY_ONLY, DEFAULT_PRIORITY);
        return workflowIdStr;
    }


	
	
	/**
	 * If a workflow record and all of its child workflows are new,
	 * they are deleted from the database.
	 * 
	 * Otherwise they are marked as deleted.
	 * 
	 * @param security
	 * @param workflowId
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static void deleteWorkflowFromDatabase(XpcSecurity security, String workflowId)
                throws ServletException, IOException, EvnoriaException
    {
        // workflowIsNew fills this list with the workflow id and every descendant id in the order
        // they were visited.
        Vector<String> ancestors = new Vector<String>();
            
        // If the workflow and all its descendants have active N, the rows are deleted; if any one
        // is not N, all of them are marked D instead.
        boolean delete = WfInstance.workflowIsNew(security, workflowId, ancestors);
		
        StringBuffer sql = new StringBuffer();
        if (delete) {
            sql.append("delete from wf_workflow where");
        } else {
            sql.append("update wf_workflow set ACTIVE='D' where");
        }
		Enumeration<String> enumx = ancestors.elements();
		// The first id is preceded by a space and later ones by " or ", e.g. ids 42 and 43 give
		// "... where WORKFLOW_ID=42 or WORKFLOW_ID=43".
		String sep = " ";
		while(enumx.hasMoreElements()) {
		    String id = enumx.nextElement();
			sql.append(sep);
			sql.append("WORKFLOW_ID=");
			sql.append(id);
			sep = " or ";
		}
		// Delete the record
		DatabaseContext context = null;
		Connection con = null;
		try {
			context = MiscInternal.getContextFromSecurity(security);
			con = context.getConnection();
			Statement s = con.createStatement();
			int numRows = s.executeUpdate(sql.toString());
			// Every collected id must match exactly one row; any other count throws after the
			// statement has run.
			if (numRows != ancestors.size()) {
				throw new EvnoriaException("Error: could not update active flag in all required workflow records.");
			}
			s.close();
			
		} catch(SQLException e) {
			throw new WfException("Could not select workflow records: " + e);
		} finally {
			if (con != null) {
				context.releaseConnection(con);
			}
		}
	}


	/**
	 * Opens one connection and runs the recursive check on it; pass a Vector to collect every id
	 * in the tree, or null to stop at the first non-new workflow.
	 */
	public static boolean workflowIsNew(XpcSecurity security, String workflowId, Vector<String> ancestors)
	            throws ServletException, IOException, EvnoriaException
    {
        DatabaseContext context = null;
        Connection con = null;
        try {
            context = MiscInternal.getContextFromSecurity(security);
            con = context.getConnection();
            return workflowIsNew_internal(security, workflowId, ancestors, con, false);
            
        } catch(SQLException e) {
            throw new WfException("Could not select workflow records: " + e);
        } finally {
            if (con != null) {
                context.releaseConnection(con);
            }
        }
    }
    
    /**
     * Returns whether this workflow (unless checkChildrenOnly) and all its descendants have active
     * N. With ancestors set, it keeps walking the whole tree and adds every visited id; with
     * ancestors null it returns false at the first other flag.
     */
    private static boolean workflowIsNew_internal(XpcSecurity security, String workflowId,
            Vector<String> ancestors, Connection con, boolean checkChildrenOnly)
                throws ServletException, IOException, EvnoriaException, SQLException
    {
        boolean isNew = true;
        Vector<String> children = new Vector<String>();
        // Recursive calls pass true because the parent's child query has already checked and
        // recorded the child's own row, so no id is added twice.
        if (!checkChildrenOnly) {
            String sql = "select ACTIVE from wf_workflow where WORKFLOW_ID=?";
            PreparedStatement s = con.prepareStatement(sql);
            s.setString(1, workflowId);
            ResultSet rs = s.executeQuery();
            // A workflow with no row counts as new and has no descendants to check.
            if (!rs.next()) {
                return true;
            }
            String active = rs.getString(1);
            if (!active.equals(WfInstance.ACTIVE_NEW)) {
                if (ancestors == null) {
                    return false;
                }
                isNew = false;
            }
            s.close();
            if (ancestors != null) {
                ancestors.add(workflowId);
            }
        }

        // Now get all of children
        String sql = "select WORKFLOW_ID,ACTIVE from wf_workflow where PARENT_WORKFLOW_ID=?";
        PreparedStatement s = con.prepareStatement(sql);
        s.setString(1, workflowId);
        ResultSet rs = s.executeQuery();

        while(rs.next()) {
            String id = rs.getString(1);
            String active = rs.getString(2);
            if (!active.equals(WfInstance.ACTIVE_NEW)) {
                if (ancestors == null) {
                    return false;
                }
                isNew = false;
            }
            children.add(id);
            if (ancestors != null) ancestors.add(id);
        }
        // The child statement is closed before the recursion below, so only one child query at a
        // time is open on the shared connection.
        s.close();
        
        // Check children
        Enumeration<String> enumx = children.elements();
        while(enumx.hasMoreElements()) {
            String child = enumx.nextElement();
            // Recursion goes as deep as the workflow tree, one call per level, so each descendant
            // is checked once.
            if (!workflowIsNew_internal(security, child, ancestors, con, true)) {
                if (ancestors == null) {
                    return false;
                }
                isNew = false;
            }
        }
        return isNew;
    }


    /**
     * Case-sensitive check against the five codes, e.g. "E" is valid but "e" and "X" are not;
     * assign upper-cases first.
     */
    public static boolean validEditMode(String editMode)
    {
        if (!editMode.equals(WfInstance.EDIT_MODE_ACTION_REQUIRED)
                && !editMode.equals(WfInstance.EDIT_MODE_DISPLAY_ONLY)
            && !editMode.equals(WfInstance.EDIT_MODE_EDITABLE)
            && !editMode.equals(WfInstance.EDIT_MODE_HIDDEN)
            && !editMode.equals(WfInstance.EDIT_MODE_MAY_OVERRIDE)) {
            return false;
        }
        return true;
    }

    
    public void dump()
    {
    	// Writes an empty debug line and a header before the definition dumps its tree at level 1.
    	WfDefinition.debug(definition, "dump", "");
    	WfDefinition.debug(definition, "dump", "WORKFLOW DEFINITION:");
    	definition.dump(1);
    }
    
}
