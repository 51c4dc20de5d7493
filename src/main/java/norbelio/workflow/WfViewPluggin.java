/*
 * Answers four XPC workflow views, each a parameter-driven query or update against the workflow
 * tables, and replies with XML. runMethod takes the view name from the request element, turns its
 * child elements into a parameter table, borrows a connection and hands both to the matching view
 * method. The read views (jobList, statusHistory, assigneeDtls) build SQL and a column-to-element
 * name list for query, which formats the rows. assignWorkflowRole writes through update and count
 * instead. All of them share the one connection, which runMethod releases whatever the outcome.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.MiscInternal;

/**
 * The "select" method of the workflow views (conf-xpc/workflow.xpc): their callers pass
 * parameters rather than columns and read replies shaped for them, so each view is its own query
 * on the SQL views and tables of sql/workflow.sql.
 * <ul>
 * <li>norbelio.V.jobList (userName, optional editModes: letters of the edit modes wanted):
 * the user's active jobs, &lt;select&gt;&lt;wfWorkflow&gt;... (WorkflowListUIM)</li>
 * <li>norbelio.V.workflowStatusHistory (workflowId, optional &lt;recentFirst/&gt;):
 * &lt;select&gt;&lt;statusHistory&gt;status, user, timestamp, description</li>
 * <li>norbelio.V.assigneeDtls (workflowId, optional role): &lt;select&gt;&lt;assigneeDtls&gt;...</li>
 * <li>norbelio.V.assignWorkflowRole (workflowId, role, optional assigneeType, assigneeKey,
 * editMode, modeForOtherRoles, priority): creates or updates the role, gives the other roles
 * modeForOtherRoles, replies &lt;done/&gt; (WfInstance.assign)</li>
 * </ul>
 * Queries with no rows reply &lt;notfound/&gt;.
 */
public class WfViewPluggin implements XpcMethod {
	static Logger logger = LoggerFactory.getLogger(WfViewPluggin.class);

	/**
	 * Only the text after the last dot picks the view, so "norbelio.V.jobList" becomes "jobList".
	 * Each child element becomes a parameter holding its trimmed text. If two children share a
	 * name, the later one wins, because Hashtable.put overwrites.
	 */
	public XData runMethod(XpcSecurity security, Element request) throws EvnoriaException {
		String view = request.getNodeName();
		view = view.substring(view.lastIndexOf('.') + 1);
		Hashtable<String, String> params = new Hashtable<String, String>();
		NodeList list = request.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				params.put(node.getNodeName(), XData.getText(node).trim());
			}
		}

		// The connection is released in the finally block after the view returns or throws. SQL
		// errors reach the caller as a WfException carrying the request name.
		DatabaseContext context = MiscInternal.getContextFromSecurity(security);
		Connection con = context.getConnection();
		try {
			if (view.equals("jobList")) {
				return jobList(con, params);
			} else if (view.equals("workflowStatusHistory")) {
				return statusHistory(con, params);
			} else if (view.equals("assigneeDtls")) {
				return assigneeDtls(con, params);
			} else if (view.equals("assignWorkflowRole")) {
				return assignWorkflowRole(con, params);
			}
			throw new WfException(getClass().getName() + ": unknown view " + request.getNodeName());
		} catch (SQLException e) {
			throw new WfException(request.getNodeName() + ": " + e);
		} finally {
			context.releaseConnection(con);
		}
	}

	private XData jobList(Connection con, Hashtable<String, String> params) throws SQLException, EvnoriaException {
		// userName is always the first bind value. The edit-mode loop below relies on that to know
		// when to add commas.
		String userName = mandatory(params, "userName");
		List<String> args = new ArrayList<String>();
		args.add(userName);
		StringBuilder sql = new StringBuilder("select workflow_id, description, type, value, status, active, role,"
				+ " edit_mode, assignee_type, assignee_key, assignee_description, priority"
				+ " from v_wf_job_list where user_name=?");
		String editModes = params.get("editModes");
		// Each letter of editModes becomes its own bind value. For "EV", args is [user, "E", "V"]
		// and the clause is " and edit_mode in (?,?)". The first letter sees args.size() == 1 and
		// writes "?"; later letters see a larger size and write ",?".
		if (editModes != null && !editModes.equals("")) {
			sql.append(" and edit_mode in (");
			for (int i = 0; i < editModes.length(); i++) {
				sql.append(args.size() > 1 ? ",?" : "?");
				args.add(editModes.substring(i, i + 1));
			}
			sql.append(")");
		}
		sql.append(" order by workflow_id");
		// These names must follow the select list's column order, because query pairs them with
		// columns by position.
		return query(con, sql.toString(), args, "wfWorkflow", new String[] { "workflowId", "description", "type",
				"value", "status", "active", "role", "editMode", "assigneeType", "assigneeKey", "assigneeDescription",
				"priority" });
	}

	private XData statusHistory(Connection con, Hashtable<String, String> params) throws SQLException, EvnoriaException {
		List<String> args = new ArrayList<String>();
		args.add(mandatory(params, "workflowId"));
		// Any recentFirst element, even an empty one, reverses the order to newest id first. Its
		// text is never read.
		String sql = "select workflow_id, status, usercode, created_time, description from v_wf_status_history"
				+ " where workflow_id=? order by id" + (params.get("recentFirst") != null ? " desc" : "");
		return query(con, sql, args, "statusHistory",
				new String[] { "workflowId", "status", "user", "timestamp", "description" });
	}

	private XData assigneeDtls(Connection con, Hashtable<String, String> params) throws SQLException, EvnoriaException {
		List<String> args = new ArrayList<String>();
		args.add(mandatory(params, "workflowId"));
		String sql = "select workflow_id, role, assignee_type, assignee_key, edit_mode, priority, display_name"
				+ " from v_wf_assignee_dtls where workflow_id=?";
		// With no role, or an empty one, every role of the workflow is listed.
		String role = params.get("role");
		if (role != null && !role.equals("")) {
			sql += " and role=?";
			args.add(role);
		}
		return query(con, sql + " order by role", args, "assigneeDtls", new String[] { "workflowId", "role",
				"assigneeType", "assigneeKey", "editMode", "priority", "displayName" });
	}

	private XData assignWorkflowRole(Connection con, Hashtable<String, String> params) throws SQLException, EvnoriaException {
		String workflowId = mandatory(params, "workflowId");
		String role = mandatory(params, "role");
		// names and columns are parallel arrays. Index i pairs a request parameter with its table
		// column.
		String[] names = { "assigneeType", "assigneeKey", "editMode", "priority" };
		String[] columns = { "assignee_type", "assignee_key", "edit_mode", "priority" };

		// Update the given fields of the role, or add the role
		List<String> args = new ArrayList<String>();
		StringBuilder set = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			String value = params.get(names[i]);
			// Only parameters that are present take part in the update. A present but empty value
			// still sets the column to "".
			if (value != null) {
				set.append(set.length() == 0 ? "" : ", ").append(columns[i]).append("=?");
				args.add(value);
			}
		}
		int num = 0;
		if (set.length() > 0) {
			// workflowId and role go after the SET values, so the bind order matches the SQL.
			args.add(workflowId);
			args.add(role);
			num = update(con, "update wf_workflow_role set " + set + " where workflow_id=? and role=?", args);
		}
		// The count covers the case where no field was given. Then no update ran and num is 0, yet
		// the role may already exist and must not be inserted twice. The insert binds all four
		// fields, and absent ones are bound as null.
		if (num == 0 && count(con, workflowId, role) == 0) {
			args = new ArrayList<String>();
			args.add(workflowId);
			args.add(role);
			for (String name : names) {
				args.add(params.get(name));
			}
			update(con, "insert into wf_workflow_role (workflow_id, role, assignee_type, assignee_key, edit_mode, priority)"
					+ " values (?,?,?,?,?,?)", args);
		}

		// The other roles get the given edit mode
		String modeForOtherRoles = params.get("modeForOtherRoles");
		// Every other role of the same workflow gets this edit mode. The role just assigned keeps
		// its own.
		if (modeForOtherRoles != null) {
			args = new ArrayList<String>();
			args.add(modeForOtherRoles);
			args.add(workflowId);
			args.add(role);
			update(con, "update wf_workflow_role set edit_mode=? where workflow_id=? and role<>?", args);
		}
		return new XData("<done/>");
	}

	private String mandatory(Hashtable<String, String> params, String name) throws WfException {
		String value = params.get(name);
		// An empty value counts as missing, like an absent element.
		if (value == null || value.equals("")) {
			throw new WfException(getClass().getName() + ": missing <" + name + ">");
		}
		return value;
	}

	private int count(Connection con, String workflowId, String role) throws SQLException {
		PreparedStatement s = con.prepareStatement("select count(*) from wf_workflow_role where workflow_id=? and role=?");
		try {
			s.setString(1, workflowId);
			s.setString(2, role);
			ResultSet rs = s.executeQuery();
			// count(*) without GROUP BY returns exactly one row, so next() is called without
			// checking its result.
			rs.next();
			return rs.getInt(1);
		} finally {
			s.close();
		}
	}

	/**
	 * Binds args as strings in order and returns the number of rows changed.
	 */
	private int update(Connection con, String sql, List<String> args) throws SQLException {
		logger.debug(sql);
		PreparedStatement s = con.prepareStatement(sql);
		try {
			for (int i = 0; i < args.size(); i++) {
				s.setString(i + 1, args.get(i));
			}
			return s.executeUpdate();
		} finally {
			s.close();
		}
	}

	/**
	 * Run a query and write each row as &lt;rowName&gt; with one element per column (in the order of
	 * names), leaving out NULL columns.
	 */
	private XData query(Connection con, String sql, List<String> args, String rowName, String[] names) throws SQLException {
		logger.debug(sql);
		PreparedStatement s = con.prepareStatement(sql);
		StringBuilder xml = new StringBuilder();
		int rows = 0;
		try {
			for (int i = 0; i < args.size(); i++) {
				s.setString(i + 1, args.get(i));
			}
			ResultSet rs = s.executeQuery();
			// Columns are read by position 1..names.length, so the SQL must select at least as
			// many columns as there are names.
			while (rs.next()) {
				rows++;
				xml.append("<").append(rowName).append(">");
				for (int i = 0; i < names.length; i++) {
					String value = rs.getString(i + 1);
					// A NULL column leaves out its element entirely rather than writing an empty
					// one.
					if (value != null) {
						xml.append("<").append(names[i]).append(">").append(XData.xmlFmt(value)).append("</").append(names[i]).append(">");
					}
				}
				xml.append("</").append(rowName).append(">\n");
			}
		} finally {
			s.close();
		}
		// An empty result replies <notfound/>, not an empty <select>.
		if (rows == 0) {
			return new XData("<notfound/>");
		}
		return new XData("<select>\n" + xml + "</select>");
	}
}
