package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * The compare-and-ALTER logic of norbelio.util.UpdateSchemaServlet, callable from the workbench's
 * schema update tab: each entity's attributes are compared with the columns MySQL/MariaDB
 * "describe" gives for its table, and the differences (columns to add, to modify, to drop) are
 * listed with a checkbox each (MODE_SHOW_CHANGES), done for the checked ones (MODE_DO_UPDATE), or
 * written as an SQL script of the checked ones (MODE_SQL_SCRIPT, 103). The output goes to a
 * PrintWriter or, from a JSP, to its JspWriter.
 *
 * The checkboxes are named add_&lt;table&gt;.&lt;column&gt;, update_&lt;table&gt;.&lt;column&gt; and
 * delete_&lt;table&gt;.&lt;column&gt;, so several entities can be listed in one form.
 */
public class UpdateSchemaHelper
{
	static Logger logger = LoggerFactory.getLogger(UpdateSchemaHelper.class);

	public static final int MODE_SHOW_CHANGES = 101;
	public static final int MODE_DO_UPDATE = 102;
	public static final int MODE_SQL_SCRIPT = 103;

	private int mode = MODE_SHOW_CHANGES;
	private PrintWriter printWriter = null;
	private JspWriter jspWriter = null;

	private PrintWriter out;
	private HttpServletRequest req;
	private Connection connection;
	private long numChanges;

	/** A column as the database has it, or as the entity wants it. */
	private static class Column
	{
		String table;
		String field;
		String type;
		long length;
		int decimals;
		boolean notNull;
		boolean autoIncrement;

		Column(String table, String field, String type, long length, int decimals, boolean notNull, boolean autoIncrement)
		{
			this.table = table;
			this.field = field;
			this.type = type.toUpperCase();
			this.length = length;
			this.decimals = decimals;
			this.notNull = notNull;
			this.autoIncrement = autoIncrement;
		}

		/** The SQL definition of the column, e.g. "VARCHAR(40) NOT NULL". */
		String definition()
		{
			String def = type;
			boolean sized = type.matches("TINYINT|SMALLINT|MEDIUMINT|INT|INTEGER|BIGINT|REAL|DOUBLE|FLOAT|DECIMAL|NUMERIC|CHAR|VARCHAR");
			if (length > 0 && sized) {
				def += "(" + length;
				if (decimals > 0 && type.matches("REAL|DOUBLE|FLOAT|DECIMAL|NUMERIC")) {
					def += "," + decimals;
				}
				def += ")";
			}
			if (notNull) {
				def += " NOT NULL";
			}
			if (autoIncrement) {
				def += " AUTO_INCREMENT";
			}
			return def;
		}
	}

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
	 * @param entityIds entity ids ("D:phinza:coCompany"); null or empty means every entity of
	 *        scope type D
	 * @param connection the database to use; null logs in internally and uses the webapp's database
	 */
	public void updateSchema(HttpServletRequest req, HttpServletResponse res, Vector<String> entityIds,
			Connection connection) throws EvnoriaException
	{
		this.req = req;
		this.out = (printWriter != null) ? printWriter : new PrintWriter(jspWriter);
		try {
			if (connection == null) {
				XpcSecurity security = XpcLogin.login("norbelio.admin", TtConfig.getInternalLoginName(),
						TtConfig.getInternalLoginPassword());
				Context context = MiscInternal.getContextFromSecurity(security);
				if (context == null) {
					throw new RepositoryException("Could not get the database context");
				}
				connection = context.getConnection();
			}
			this.connection = connection;

			// The entities to check
			Vector<DDEntity> entities = new Vector<DDEntity>();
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
					if (entity == null) {
						throw new RepositoryException("Unknown entity " + id);
					}
					entities.add(entity);
				}
			}

			if (mode == MODE_SQL_SCRIPT) {
				out.println("-- Schema updates");
			}
			long total = 0;
			for (DDEntity entity : entities) {
				checkEntity(entity);
				total += numChanges;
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
		} catch (SQLException e) {
			throw new RepositoryException("Schema update: " + e.getMessage());
		} finally {
			out.flush();
		}
	}

	/**
	 * Check the table of one entity against its attributes.
	 */
	private void checkEntity(DDEntity entity) throws RepositoryException, SQLException
	{
		numChanges = 0;
		String table = entity.getTableName().toLowerCase();

		// The columns the table has (MySQL/MariaDB)
		Vector<Column> cols = new Vector<Column>();
		Statement statement = connection.createStatement();
		ResultSet rs;
		try {
			rs = statement.executeQuery("describe " + table);
		} catch (SQLException e) {
			entityMsg(entity);
			error("Cannot read table " + table + ": " + e.getMessage());
			statement.close();
			return;
		}
		while (rs.next()) {
			String typeStr = rs.getString("type").toLowerCase(); // e.g. int(11), decimal(10,2)
			String type = typeStr;
			long length = -1;
			int decimals = -1;
			int pos = typeStr.indexOf("(");
			if (pos >= 0) {
				type = typeStr.substring(0, pos);
				String size = typeStr.substring(pos + 1, typeStr.indexOf(")", pos));
				int comma = size.indexOf(",");
				if (comma >= 0) {
					length = Long.parseLong(size.substring(0, comma).trim());
					decimals = Integer.parseInt(size.substring(comma + 1).trim());
				} else if (size.matches("[0-9]+")) {
					length = Long.parseLong(size);
				}
			}
			boolean notNull = "NO".equalsIgnoreCase(rs.getString("null"));
			String extra = rs.getString("extra");
			boolean autoIncrement = extra != null && extra.toLowerCase().indexOf("auto_increment") >= 0;
			cols.add(new Column(table, rs.getString("field"), type, length, decimals, notNull, autoIncrement));
		}
		rs.close();
		statement.close();

		// Each attribute (and its alternate language column) against its column
		Enumeration<DDAttribute> attribs = entity.getAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attrib = attribs.nextElement();
			int end = attrib.g_MultiLanguage() ? 1 : 0;
			for (int cnt = 0; cnt <= end; cnt++) {
				String columnName = attrib.g_DatabaseColumn();
				if (cnt == 1) {
					columnName = columnName + "_ALT_LANG";
				}
				Column column = null;
				for (Column c : cols) {
					if (c.field.equalsIgnoreCase(columnName)) {
						column = c;
						break;
					}
				}
				checkAttribute(entity, attrib, table, columnName, column);
			}
		}

		// Columns no attribute uses
		for (Column col : cols) {
			String field = col.field;
			boolean alternate = false;
			if (field.endsWith("_ALT_LANG")) {
				alternate = true;
				field = field.substring(0, field.length() - "_ALT_LANG".length());
			}
			boolean found = false;
			Enumeration<DDAttribute> attribs2 = entity.getAttributes();
			while (attribs2.hasMoreElements()) {
				DDAttribute attrib = attribs2.nextElement();
				if (attrib.g_DatabaseColumn().equalsIgnoreCase(field)) {
					if (alternate && !attrib.g_MultiLanguage()) {
						continue;
					}
					found = true;
					break;
				}
			}
			if (!found) {
				change(entity, "delete", "Delete", col, null, true);
			}
		}
	}

	/**
	 * The column an attribute wants, and whether the one the table has differs a little (warning)
	 * or is unusable (problem); the same rules as norbelio.util.UpdateSchemaServlet.
	 */
	private void checkAttribute(DDEntity entity, DDAttribute attrib, String table, String field, Column col)
			throws RepositoryException, SQLException
	{
		String attrType = attrib.g_ColumnType();
		long length = attrib.g_ColumnLength();
		boolean notNull = attrib.g_PrimaryKey() || attrib.g_UniqueKey();
		String type;
		boolean autoIncrement = false;
		if (attrType.equals("IDENTITY")) {
			type = "INT";
			length = 11;
			autoIncrement = true;
		} else if (attrType.equals("INTEGER")) {
			type = "INT";
			if (length < 0) {
				length = 11;
			}
		} else if (attrType.equals("LONG")) {
			type = "BIGINT";
		} else if (attrType.matches("VARCHAR|CHAR|DATETIME|TIMESTAMP|DATE|TIME|TEXT|BLOB|DOUBLE")) {
			type = attrType;
		} else {
			entityMsg(entity);
			String what = attrType.equals("UNKNOWN") ? "" : "Internal Error: ";
			error(what + attrib.getName() + " has unknown type" + (what.equals("") ? "" : " (" + attrType + ")"));
			return;
		}
		Column wanted = new Column(table, field, type, length, -1, notNull, autoIncrement);
		if (col == null) {
			change(entity, "add", "Add", null, wanted, true);
			return;
		}

		String t = col.type.toUpperCase();
		boolean nn = notNull && !col.notNull;
		boolean warning;
		boolean problem;
		if (attrType.equals("IDENTITY")) {
			warning = col.length != length;
			problem = !t.equals("INT") || col.length < length || nn || !col.autoIncrement;
		} else if (attrType.equals("VARCHAR")) {
			warning = (!t.equals("VARCHAR") && !t.equals("CHAR")) || col.length != length;
			problem = (!t.equals("VARCHAR") && !t.equals("TEXT") && !t.equals("CHAR"))
					|| (!t.equals("TEXT") && col.length < length) || nn || col.autoIncrement;
		} else if (attrType.equals("CHAR")) {
			warning = col.length != length;
			problem = !t.equals(type) || col.length < length || nn || col.autoIncrement;
		} else if (attrType.equals("INTEGER")) {
			warning = !t.equals("INT") || col.length != length;
			problem = (!t.equals("INT") && !t.equals("BIGINT")) || col.length < length || nn || col.autoIncrement;
		} else if (attrType.equals("LONG")) {
			warning = col.length != length;
			problem = !t.equals(type) || col.length < length || nn || col.autoIncrement;
		} else if (attrType.equals("TEXT")) {
			warning = !t.equals(type);
			problem = (!t.equals("TEXT") && !t.equals("VARCHAR")) || nn || col.autoIncrement;
		} else if (attrType.equals("DOUBLE")) {
			boolean sized = length > 0 && col.length > 0;
			warning = sized && col.length != length;
			problem = !t.equals(type) || (sized && col.length < length) || col.decimals != -1 || nn
					|| col.autoIncrement;
		} else {
			// DATETIME, TIMESTAMP, DATE, TIME, BLOB
			warning = false;
			problem = !t.equals(type) || nn || col.autoIncrement;
		}
		if (warning || problem) {
			change(entity, "update", "Update", col, wanted, problem);
		}
	}

	/**
	 * Show, do or script one change. kind is add, update or delete.
	 */
	private void change(DDEntity entity, String kind, String op, Column oldColumn, Column newColumn, boolean isProblem)
			throws SQLException, RepositoryException
	{
		Column col = (newColumn != null) ? newColumn : oldColumn;
		String param = kind + "_" + col.table + "." + col.field;
		String ddl;
		if (kind.equals("add")) {
			ddl = "ALTER TABLE " + col.table + " ADD " + col.field + " " + col.definition();
		} else if (kind.equals("update")) {
			ddl = "ALTER TABLE " + col.table + " MODIFY " + col.field + " " + col.definition();
		} else {
			ddl = "ALTER TABLE " + col.table + " DROP " + col.field;
		}
		if (numChanges++ == 0) {
			entityMsg(entity);
		}

		if (mode == MODE_SHOW_CHANGES) {
			String color = kind.equals("add") ? "#00aa00" : kind.equals("delete") ? "#ff0000"
					: isProblem ? "#ff8800" : "#888888";
			report(color, param, op, col.field, oldColumn, newColumn, "");
			return;
		}
		boolean checked = req.getParameter(param) != null;
		if (mode == MODE_SQL_SCRIPT) {
			if (checked) {
				out.println(ddl + ";");
			}
			return;
		}
		if (!checked) {
			report("#555555", null, op, col.field, oldColumn, newColumn, "skipped");
			return;
		}
		out.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		out.println("<FONT color='#bbbbff'>" + XData.htmlString(ddl) + "</FONT><BR>");
		Statement statement = connection.createStatement();
		try {
			statement.execute(ddl);
			logger.info("Schema update: " + ddl);
			report("#0000ff", null, op, col.field, oldColumn, newColumn, "done");
		} catch (SQLException e) {
			report("#ff0000", null, op, col.field, oldColumn, newColumn, "failed: " + e.getMessage());
		} finally {
			statement.close();
		}
	}

	private void entityMsg(DDEntity entity) throws RepositoryException
	{
		if (mode == MODE_SQL_SCRIPT) {
			out.println();
			out.println("-- " + entity.getName() + " (table " + entity.getTableName() + ")");
			return;
		}
		String op = (mode == MODE_DO_UPDATE) ? "Update " : "Changes for entity ";
		out.println("<B>" + op + XData.htmlString(entity.getName()) + ":</B><BR>");
	}

	private void error(String message)
	{
		if (mode == MODE_SQL_SCRIPT) {
			out.println("-- Error: " + message);
			return;
		}
		out.println("<B><FONT color='#ff0000'>&nbsp;&nbsp;&nbsp;Error: " + XData.htmlString(message) + "</FONT></B><BR>");
	}

	private void report(String color, String checkBoxParam, String op, String column, Column oldColumn,
			Column newColumn, String result)
	{
		String oldDesc = (oldColumn == null) ? "" : oldColumn.definition();
		String newDesc = (newColumn == null) ? "" : newColumn.definition();
		out.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		if (checkBoxParam != null) {
			out.print("<INPUT type='checkbox' name='" + XData.htmlString(checkBoxParam) + "'>");
		}
		out.print("<font color='" + color + "'>" + op + " " + XData.htmlString(column) + " " + oldDesc);
		if (oldColumn != null && newColumn != null) {
			out.print(" -&gt;");
		}
		out.print(" " + newDesc);
		if (result != null && !result.equals("")) {
			out.print("... " + XData.htmlString(result));
		}
		out.println("</font><BR>");
	}
}
