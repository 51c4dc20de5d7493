package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.misc.TtConfig;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * The workbench's schema update tab over the compare-and-ALTER logic of
 * norbelio.util.UpdateSchemaServlet (its checkEntity): for the given entities the differences
 * between their attributes and their tables' columns are listed with a checkbox each
 * (MODE_SHOW_CHANGES), done for the checked ones (MODE_DO_UPDATE), or written as an SQL script of
 * the checked ones (MODE_SQL_SCRIPT). The output goes to a PrintWriter or, from a JSP, to its
 * JspWriter. The checkboxes are named add_&lt;table&gt;.&lt;column&gt;, update_&lt;table&gt;.&lt;column&gt;
 * and delete_&lt;table&gt;.&lt;column&gt;, so several entities fit in one form.
 */
public class UpdateSchemaHelper
{
	static Logger logger = LoggerFactory.getLogger(UpdateSchemaHelper.class);

	/**
	 * These are the values setModeFlag takes. Any mode other than MODE_SHOW_CHANGES passes
	 * doUpdate true to checkEntity.
	 */
	public static final int MODE_SHOW_CHANGES = 101;
	public static final int MODE_DO_UPDATE = 102;
	public static final int MODE_SQL_SCRIPT = 103;

	/**
	 * By default the changes are only listed.
	 */
	private int mode = MODE_SHOW_CHANGES;
	private PrintWriter printWriter = null;
	private JspWriter jspWriter = null;

	public UpdateSchemaHelper()
	{
	}

	/** MODE_SHOW_CHANGES (101), MODE_DO_UPDATE (102) or MODE_SQL_SCRIPT (103). */
	public void setModeFlag(int mode)
	{
		this.mode = mode;
	}

	public void setPrintWriter(PrintWriter printWriter)
	{
		this.printWriter = printWriter;
	}

	public void setJspWriter(JspWriter jspWriter)
	{
		this.jspWriter = jspWriter;
	}

	/**
	 * Compare (and, in MODE_DO_UPDATE, alter) the tables of the given entities.
	 *
	 * @param entityIds entity ids ("D:phinza:coCompany"); null or empty means every table entity
	 *        (scope type D)
	 * @param connection the database to use; null logs in internally and uses the webapp's database
	 */
	public void updateSchema(HttpServletRequest req, HttpServletResponse res, Vector<String> entityIds,
			Connection connection) throws EvnoriaException
	{
		// One of the two writers must be set. When both are set, the PrintWriter is used.
		PrintWriter out = (printWriter != null) ? printWriter : new PrintWriter(jspWriter);
		try {
			// Without a connection, this logs in as the internal user with the norbelio.admin type
			// and takes the connection from that login's context.
			if (connection == null) {
				XpcSecurity security = XpcLogin.login("norbelio.admin", TtConfig.getInternalLoginName(),
						TtConfig.getInternalLoginPassword());
				Context context = MiscInternal.getContextFromSecurity(security);
				if (context == null) {
					throw new RepositoryException("Could not get the database context");
				}
				connection = context.getConnection();
			}

			// The entities to check
			Vector<DDEntity> entities = new Vector<DDEntity>();
			// Null and an empty list both mean every entity of scope type D, in alphabetical
			// order.
			if (entityIds == null || entityIds.size() == 0) {
				Enumeration<DDEntity> all = NorbeLio.getEntitiesInAlphabeticOrder();
				while (all.hasMoreElements()) {
					DDEntity entity = all.nextElement();
					if (entity.getScopeType().equals("D")) {
						entities.add(entity);
					}
				}
			} else {
				for (String id : entityIds) {
					DDEntity entity = NorbeLio.findEntity(DDEntity.getScopeTypeFromId(id),
							DDEntity.getScopeFromId(id), DDEntity.getNameFromId(id));
					// All ids are resolved before any table is checked, so one unknown id stops
					// the run with nothing altered.
					if (entity == null) {
						throw new RepositoryException("Unknown entity " + id);
					}
					entities.add(entity);
				}
			}

			// The comparing, altering and reporting are the standalone servlet's
			norbelio.util.UpdateSchemaServlet checker = new norbelio.util.UpdateSchemaServlet();
			// MODE_SQL_SCRIPT sets sqlScript and passes doUpdate true. Only MODE_SHOW_CHANGES
			// passes false.
			checker.sqlScript = (mode == MODE_SQL_SCRIPT);
			boolean doUpdate = (mode != MODE_SHOW_CHANGES);

			if (mode == MODE_SQL_SCRIPT) {
				out.println("-- Schema updates");
			}
			// total adds up the counts checkEntity returns. Only the show-changes footer uses it,
			// to say no changes are needed.
			long total = 0;
			for (DDEntity entity : entities) {
				try {
					total += checker.checkEntity(req, res, doUpdate, out, connection, entity);
				} catch (SQLException e) {
					// E.g. the entity's table does not exist: report it and go on with the next
					logger.warn("Schema update of " + entity.getName() + ": " + e.getMessage());
					error(out, entity.getName() + " (table " + entity.getTableName() + "): " + e.getMessage());
				}
			}
			if (mode == MODE_SQL_SCRIPT) {
				out.println("-- End of updates");
			} else if (mode == MODE_DO_UPDATE) {
				out.println("<BR>-- Update complete --<BR>");
			} else if (total == 0) {
				out.println("<BR>No changes are needed.<BR>");
			} else {
				out.println("<BR>-- End of Changes --<BR>");
			}
		} finally {
			// The writer is flushed even when an exception leaves, so the output written so far is
			// sent.
			out.flush();
		}
	}

	private void error(PrintWriter out, String message)
	{
		// In a script the error is written as an SQL comment line. Otherwise it is red HTML with
		// the message passed through XData.htmlString.
		if (mode == MODE_SQL_SCRIPT) {
			out.println("-- Error: " + message);
			return;
		}
		out.println("<B><FONT color='#ff0000'>&nbsp;&nbsp;&nbsp;Error: " + XData.htmlString(message) + "</FONT></B><BR>");
	}
}
