/*
 * Each call inserts one row into fsa_history. When value2 equals WORKFLOW_STATUS_CHANGE, it also
 * inserts a copy of that row into wf_status_history on the same connection. Database type 2 draws
 * row IDs from FSA_HISTORY_SEQ, while other types leave the ID column out of the insert. The
 * connection comes from the DatabaseContext and is handed back whether the inserts succeed or
 * fail.
 */
package norbelio.util;

import com.evnoria.EvnoriaException;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes records to the FSA_HISTORY table. Status changes are also
 * written to the WF_STATUS_HISTORY table.
 */
public class History
{
	public final static String CATEGORY_WORKFLOW = "workflow";	
	/**
	 * Stored as the category when the caller passes null.
	 */
	public final static String CATEGORY_UNKNOWN = "?";	

	
	/**
	 * These values are meant for value2. Only WORKFLOW_STATUS_CHANGE changes what writeRecord
	 * does.
	 */
	public final static String WORKFLOW_STATUS_CHANGE = "statusChange";
	public final static String WORKFLOW_VALUE_CHANGE = "valueChange";
	public final static String WORKFLOW_ACTIVE_CHANGE = "activeChange";
	public final static String WORKFLOW_STEP_VALUE_CHANGE = "stepValueChange";
	
	/**
	 * Nulls are replaced first, so the equals checks on value2 cannot throw and every placeholder
	 * gets a value. The user code comes from the security object, not from the arguments.
	 */
	public static void writeRecord(XpcSecurity security, DatabaseContext context, String category, String description, String value1, String value2, String value3, String value4)
		throws EvnoriaException
	{

		// Make sure none of the values are null
		if (category == null)
			category = CATEGORY_UNKNOWN;
		if (description == null)
			description = "";
		if (value1 == null)
			value1 = "";
		if (value2 == null)
			value2 = "";
		if (value3 == null)
			value3 = "";
		if (value4 == null)
			value4 = "";

		// Create the SQL prepared statement
		Connection connection = null;
		try {
			String userCode = security.getUserName();
			String sql = "";
			String sql2 ="";
			// Database type 2 takes its ID from a sequence
			if (context.getDbType() == 2) {
				sql = "insert into fsa_history (" +
						"ID,USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4" +
						") values (" +
						"FSA_HISTORY_SEQ.nextval,?,?,?,?,?,?,?" +
						")";
				// Both inserts call nextval on the same sequence, so the two rows for one status
				// change get different IDs.
				if(value2.equals(History.WORKFLOW_STATUS_CHANGE)){
					sql2 = "insert into wf_status_history (" +
							"ID,USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4" +
							") values (" +
							"FSA_HISTORY_SEQ.nextval,?,?,?,?,?,?,?" +
							")";
				}
			} else {
				// Don't specify the ID column
				sql = "insert into fsa_history (" +
						"USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4" +
						") values (" +
						"?,?,?,?,?,?,?" +
						")";
				
				if((value2).equals(History.WORKFLOW_STATUS_CHANGE)){
					sql2 = "insert into wf_status_history (" +
							"USERCODE,CATEGORY,DESCRIPTION,VALUE1,VALUE2,VALUE3,VALUE4" +
							") values (" +
							"?,?,?,?,?,?,?" +
							")";
				}
				
			}
			connection = context.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Placeholders are bound in the order of the column list: user code, category,
			// description, then value1 to value4.
			int col = 1;	// Column number is JDBC is base 1
			statement.setString(col++, userCode);
			statement.setString(col++, category);
			statement.setString(col++, description);
			statement.setString(col++, value1);
			statement.setString(col++, value2);
			statement.setString(col++, value3);
			statement.setString(col++, value4);
			
			
			PreparedStatement statement2=null;
			
			// The status-history row is inserted before the fsa_history row. If that insert fails,
			// the method throws before anything is written to fsa_history.
			if((value2).equals(History.WORKFLOW_STATUS_CHANGE)){
			statement2= connection.prepareStatement(sql2);
			col = 1;
			
			statement2.setString(col++, userCode);
			statement2.setString(col++, category);
			statement2.setString(col++, description);
			statement2.setString(col++, value1);
			statement2.setString(col++, value2);
			statement2.setString(col++, value3);
			statement2.setString(col++, value4);
			
			statement2.execute();
			}
			// Execute the SQL, and close the statement
			statement.execute();
			statement.close();
			
			if(statement2!=null){
			statement2.close();
			}

		} catch (SQLException e) {
			// SQL failures are wrapped in EvnoriaException with the driver's message.
			throw new EvnoriaException("History record not created: " + e.toString());
		} finally {
			// Runs on success and on failure alike, returning the connection to the context.
			if (connection != null)
				context.releaseConnection(connection);
		}
	}

}
