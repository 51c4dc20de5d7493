/*
 * Compares the table definitions of repository entities against the live MySQL tables, then lists
 * or applies the column changes needed to make them match. doPost builds an HTML form and calls
 * checkEntity for one named entity or for every entity in a fixed scope. checkEntity reads the
 * table with DESCRIBE into Column objects, sends each attribute to a type-specific check method,
 * and finally flags table columns that no attribute claims. The check methods, addColumn,
 * updateColumn and deleteColumn all end in report, which writes one line per change. A first
 * request without doUpdate shows each change with a checkbox; submitting with doUpdate reruns the
 * same comparison and applies only the changes whose checkbox parameter came back, so both
 * requests must see the same entities and tables.
 */
package norbelio.util;

import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class UpdateSchemaServlet extends HttpServlet {
	private static final long serialVersionUID = -8636231653176162538L;

	/**
	 * When true, each DDL statement is echoed in light blue just before it runs; it is static and
	 * only assigned here, so it applies to every instance.
	 */
	private static boolean showDDL = true;
	/**
	 * When set, report prints nothing and entityMsg writes an SQL comment header, so the output
	 * holds only the headers and statements.
	 */
	public boolean sqlScript = false;	// with doUpdate: write the checked changes' DDL as a script instead of doing them

	/**
	 * Holds one column's shape, either read from DESCRIBE in checkEntity or built by a check
	 * method as the wanted shape, and renders it back as DDL.
	 */
	private class Column {
		String table;
		String field;
		String type;
		/**
		 * Length and decimals are -1 when no size is known, which makes definition leave out the
		 * parentheses.
		 */
		long length;
		int decimals;
		boolean notNull;
		String defaultVal;
		boolean autoIncrement;

		public Column(String table, String field, String type, long length, int decimals, boolean notNull, String defaultVal, boolean autoIncrement) {
			this.table= table;
			this.field= field;
			// Upper-casing lets the check methods compare against names like "INT", although
			// DESCRIBE reports lower-case types such as "int(1)".
			this.type= type.toUpperCase();
			this.length= length;
			this.decimals= decimals;
			this.notNull= notNull;
			this.defaultVal= defaultVal;
			this.autoIncrement= autoIncrement;
		}
		
		@Override
		public String toString() {
			return field + " " + definition();
		}

		/**
		 * Return a SQL definition for this column
		 */
		public String definition() {
			// Builds the type clause for ALTER TABLE: DOUBLE with length 10 and decimals 2 gives
			// "DOUBLE(10,2)", INT with length 11, notNull and autoIncrement gives "INT(11) NOT
			// NULL AUTO_INCREMENT", and DATETIME with length -1 gives just "DATETIME".
			String def= type;
			// A size is written only for these numeric and character types and only when positive,
			// so TEXT, BLOB or DATETIME never get parentheses even when the attribute carries a
			// length.
			if (length > 0 && (
					type.equals("TINYINT")
					|| type.equals("SMALLINT")
					|| type.equals("INT")
					|| type.equals("MEDIUMINT")
					|| type.equals("INT")
					|| type.equals("INTEGER")
					|| type.equals("BIGINT")
					|| type.equals("REAL")
					|| type.equals("DOUBLE")
					|| type.equals("FLOAT")
					|| type.equals("DECIMAL")
					|| type.equals("NUMERIC")
					|| type.equals("CHAR")
					|| type.equals("VARCHAR"))) {
				
				def += "(" + length;
				// For INT with length 11 and decimals 2 the result is only "INT(11)".
				if (decimals > 0 && (
						type.equals("REAL")
						|| type.equals("DOUBLE")
						|| type.equals("FLOAT")
						|| type.equals("DECIMAL")
						|| type.equals("NUMERIC"))) {
					// Only do decimals for these types, not for int types.
					def += "," + decimals;
				}
				
				def += ")";
			}
			// No DEFAULT clause is ever emitted, so defaultVal has no effect on the generated DDL.
			if (notNull) {
				def += " NOT NULL";
			}
			if (autoIncrement) {
				def += " AUTO_INCREMENT";
			}
			return def;
		}

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The form has no method attribute and is therefore sent by GET, so this makes form
		// submissions run the same code as a POST.
		doPost(req, res);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		PrintWriter writer= res.getWriter();
		try {

			// Check what the user just did
			boolean selectEntity= req.getParameter("selectEntity") != null;
			// The Go Back button on the preview page sends selectEntity, which forwards to
			// updateSchema.jsp before any login or database access.
			if (selectEntity) {
				// Display the select entries page
		        RequestDispatcher rd = req.getRequestDispatcher("/norbelio/util/updateSchema.jsp");
		        rd.forward(req, res);
		        return;
			}

			// Absent on a preview request; present when Update Database was pressed, which
			// switches every change method from listing changes to applying the ticked ones.
			boolean doUpdate= req.getParameter("doUpdate") != null;
			

			String scope= "phinza";			// TODO: allow this to be specified
			// Together with scope this limits which entities are checked when no single entity is
			// named.
			String scopeType= "D";

			// Get the entity name from the passed parameters
			String entityName= req.getParameter("entity");
			if (entityName == null) {
				// An empty name selects the check of every entity in the scope.
				entityName= "";
			}

			// Log in as a user with full access
			XpcSecurity securityDetails= XpcLogin.login("norbelio.admin", norbelio.misc.TtConfig.getInternalLoginName(), norbelio.misc.TtConfig.getInternalLoginPassword());
			// Extract the context
			Context context= MiscInternal.getContextFromSecurity(securityDetails);
			// Without a context there is no connection, so a plain-text error is written before
			// any HTML.
			if (context == null) {
				writer.println("Error: could not database context");
				writer.flush();
				return;
			}
			Connection connection= context.getConnection();

			// Return a simple HTML page
	        writer.println("<HTML>\n");
	        writer.println("<HEAD>\n");
	        writer.println("<TITLE>Check Links between Tables</TITLE>\n");
	        writer.println("<STYLE type=\"text/css\">\n");
	        writer.println("<!--\n");
	        writer.println(".content {\n");
	        writer.println("color: #000000;\n");
	        writer.println("FONT: 8pt tahoma, sans-serif, arial;\n");
	        writer.println("}\n");
	        writer.println(".frame {\n");
	        writer.println("font: 8pt tahoma, sans-serif, arial;\n");
	        writer.println("color: #ffffff;\n");
	        writer.println("line-height: 120%;\n");
	        writer.println("background-color:#777777;\n");
	        writer.println("}\n");
	        writer.println("-->\n");
	        writer.println("</STYLE>\n");
	        writer.println("</HEAD>\n");
	        writer.println("  <BODY class=content>\n");
	        // Submits back to this servlet; the hidden entity field makes the next request check
	        // the same entity or set, and every checkbox report writes inside this form is sent
	        // along with it.
	        writer.println("    <FORM action='/ttsvr/servlet/" + this.getClass().getName() + "'>\n");
	        writer.println("      <INPUT type='hidden' name='entity' value='" + escapeHtml(entityName) + "'>\n");
	        // After an update only a Go Back button is offered; doPost does not test its
	        // showChanges name, so that request simply previews again.
	        if (doUpdate) {
	        	writer.println("      <INPUT type='submit' name='showChanges' value='Go Back'>\n");
	        } else {
		        writer.println("      <INPUT type='submit' name='selectEntity' value='Go Back'>\n");
		        writer.println("      <INPUT type='submit' name='doUpdate' value='Update Database'>\n");
	        }
	        writer.println("      <BR>\n");
	        writer.println("      <BR>\n");

			if (entityName.equals("")) {
				// No entity was specified, so check them all.

				// First, create a list of entities used in this scope, sorted by name
		        Vector<String> entityNames= new Vector<String>();
				// Walks all entities and keeps the names of those in this scope and scope type;
				// the sort below uses String natural order, so upper-case names come before
				// lower-case ones.
				Enumeration<?> entityEnum= NorbeLio.getEntitiesInAlphabeticOrder();
				while (entityEnum.hasMoreElements()) {
					DDEntity entity= (DDEntity)entityEnum.nextElement();
					if (entity.getScope().equals(scope)
							&& entity.getScopeType().equals(scopeType)) {
						entityNames.add(entity.getName());
					}
				}
				Collections.sort(entityNames);

				// Now process each
				entityEnum= entityNames.elements();
				while (entityEnum.hasMoreElements()) {

					String name= (String)entityEnum.nextElement();
					// Each kept name is looked up again as a TABLE entity to get the object that
					// checkEntity needs.
					DDEntity entity= NorbeLio.findEntity(scope, EntityType.TABLE, name);
					checkEntity(req, res, doUpdate, writer, connection, entity );
				}

			} else {
				
				// Check a single entity
				DDEntity entity= NorbeLio.findEntity(scopeType, scope, entityName);
				checkEntity(req, res, doUpdate, writer, connection, entity);
			}
			// The footer wording depends only on the request mode, not on whether any change was
			// found or applied.
			if (doUpdate) {
				writer.println("<BR>-- Update complete --<BR>");
	        } else {
				writer.println("<BR>-- End of Changes --<BR>");
			}

	        // Close the form and the page
	        writer.println("    </FORM>\n");
	        writer.println("  </BODY>\n");
	        writer.println("</HTML>\n");
	        writer.flush();


		} catch (Exception e) {
			// Any failure, including an SQL error from a DDL statement, ends the page with the
			// exception and its stack trace, and entities after the failing one are not checked.
			writer.println("<PRE>");
			writer.println("Excepton: " + e.toString());
			e.printStackTrace(writer);
			writer.println("</PRE>");
		}
	}

	// Escape a value for use inside an HTML attribute
	private static String escapeHtml(String value) {
		// Replaces the five characters that could end or alter a quoted attribute, so a'b becomes
		// a&#39;b; the caller passes a non-null value because doPost turns a missing entity into
		// an empty string.
		StringBuilder sb= new StringBuilder();
		for (int i= 0; i < value.length(); i++) {
			char c= value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\'': sb.append("&#39;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Check whether the structure of the supplied entity matches
	 * the actual DBMS table structure.
	 */
	public long checkEntity(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer,
			Connection connection, DDEntity entity) throws RepositoryException, SQLException {
		
		// Find the name DBMS table
		String table= entity.getTableName().toLowerCase();
		// TODO: MySQL specific
		String sql= "describe " + table;
		// DESCRIBE returns one row per table column; each row becomes a Column keyed by the
		// lower-cased table name, which later forms part of every checkbox name.
		Statement statement= connection.createStatement();
		ResultSet rs= statement.executeQuery(sql);
		Vector<Column> cols= new Vector<Column>();
		while (rs.next()) {
			String field= rs.getString("field");
			String typeStr= rs.getString("type");			// e.g. int(1)
			String type= typeStr;
			int length= -1;
			int decimals= -1;
			// Splits the type string at its parentheses: "decimal(10,2)" gives type decimal,
			// length 10 and decimals 2; "int(11)" gives length 11 and decimals -1; "datetime" has
			// no "(" and keeps both at -1.
			int pos= typeStr.indexOf("(");
			if (pos >= 0) {
				type= typeStr.substring(0, pos);
				typeStr= typeStr.substring(pos + 1);
				pos= typeStr.indexOf(",");
				if (pos >=0) {
					length= Integer.parseInt(typeStr.substring(0, pos));
					typeStr= typeStr.substring(pos + 1);
					pos= typeStr.indexOf(")");
					if (pos >=0) {
						decimals= Integer.parseInt(typeStr.substring(0, pos));
					}
				} else {
					pos= typeStr.indexOf(")");
					if (pos >=0) {
						length= Integer.parseInt(typeStr.substring(0, pos));
					}
				}
			}
			
			boolean notNull= "NO".equalsIgnoreCase(rs.getString("null"));	// "YES"/"NO" (getBoolean reads both as true)
			String defaultVal= rs.getString("default");
			String extra= rs.getString("extra");	// E.g. "auto_increment"
			// Any Extra text containing auto_increment marks the column; other Extra values leave
			// it false.
			boolean autoIncrement= (extra.indexOf("auto_increment") >= 0);
			
			// Save the result
			Column col= new Column(table, field, type, length, decimals, notNull, defaultVal, autoIncrement);
			cols.add(col);
		}
		rs.close();
		
		// Counts the changes found for this entity; the first increment also triggers entityMsg,
		// so the entity heading appears once and only when there is something to report.
		long numChanges= 0;
		
		// Run through the entity process each of the attributes
		Enumeration<?> attribEnum= entity.getAttributes();
		while (attribEnum.hasMoreElements()) {
			DDAttribute attrib= (DDAttribute) attribEnum.nextElement();
			
			// There may be an alternate language field
			int end= attrib.g_MultiLanguage() ? 1 : 0;
			for (int cnt= 0; cnt <= end; cnt++) {
				String columnName= attrib.g_DatabaseColumn();
				if (cnt == 1) {
					columnName= columnName + "_ALT_LANG";
				}

				// Find the matching column
				Enumeration<?> colEnum= cols.elements();
				Column column= null;
				while (colEnum.hasMoreElements()) {
					Column tmpCol= (Column) colEnum.nextElement();
					String field= tmpCol.field;
					// Names match case-insensitively, so a column that differs only in case counts
					// as present and is neither added nor dropped.
					if (field.equalsIgnoreCase(columnName)) {
						column= tmpCol;
						break;
					}
				}
				
				if (column == null) {	
					// There is no column in the DBMS table corresponding to this attribute.
					// Add it.
					String field= columnName;
					String type= attrib.g_ColumnType();
					long length= attrib.g_ColumnLength();
					int decimals= -1;
					// Only primary or unique key attributes require NOT NULL; every other added
					// column is nullable and gets no default.
					boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
					// An IDENTITY attribute is added as INT(11) NOT NULL-if-key AUTO_INCREMENT,
					// the same target that checkIdentity builds for an existing column.
					boolean autoIncrement= type.equalsIgnoreCase("identity");
					if (autoIncrement) {
						type= "INT";	// IDENTITY is no SQL type: the column checkIdentity wants
						length= 11;
					}
					Column newCol= new Column(table, field, type, length, decimals, notNull, null, autoIncrement);
					// Post-increment: the heading is written only when the count was still zero
					// before this change.
					if (numChanges++ == 0) {
						entityMsg(writer, entity, doUpdate);
					}
					addColumn(req, res, doUpdate, writer, connection, newCol);

				} else {
					// We found a valid DBMS column, so check whether it is the expected data type.
					String type= attrib.g_ColumnType();
					// Dispatches on the attribute type with case-sensitive equals; each check
					// method returns the updated count, which must be assigned back or the entity
					// heading could repeat.
					if (type.equals("IDENTITY")) {
						numChanges= checkIdentity(req, res, numChanges, doUpdate, writer, connection, attrib, column);
	
					} else if (type.equals("VARCHAR")) {
						numChanges= checkVarchar(req, res, numChanges, doUpdate, writer, connection, attrib, column);
	
					} else if (type.equals("CHAR")) {
						numChanges= checkChar(req, res, numChanges, doUpdate, writer, connection, attrib, column);
	
					} else if (type.equals("INTEGER")) {
						numChanges= checkInteger(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("DATETIME")) {
						numChanges= checkDatetime(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("TIMESTAMP")) {
						numChanges= checkTimestamp(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("DATE")) {
						numChanges= checkDate(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("TIME")) {
						numChanges= checkTime(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("LONG")) {
						numChanges= checkLong(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("TEXT")) {
						numChanges= checkText(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("BLOB")) {
						numChanges= checkBlob(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("DOUBLE")) {
						numChanges= checkDouble(req, res, numChanges, doUpdate, writer, connection, attrib, column);

					} else if (type.equals("UNKNOWN")) {
						// An UNKNOWN attribute type is counted and shown as an error, but gets no
						// checkbox and no DDL.
						if (numChanges++ == 0) {
							entityMsg(writer, entity, doUpdate);
						}
						writer.println("<B><FONT color='#ff0000' size='4'>");
						writer.println("&nbsp;&nbsp;&nbsp;Error: " + attrib.getName() + " has unknown type</FONT></B><BR>\n");

					} else {
						if (numChanges++ == 0) {
							entityMsg(writer, entity, doUpdate);
						}
						writer.println("<B><FONT color='#ff0000' size='4'>");
						writer.println("&nbsp;&nbsp;&nbsp;Internal Error: " + attrib.getName() + " has unknown type (" + type + ")</FONT></B><BR>\n");
					}
				}
			}
		}
		// Second pass over the original DESCRIBE list: a table column that no attribute claims is
		// offered for dropping, while columns added above are not in this list and cannot be
		// flagged.
		Enumeration<?> colEnum= cols.elements();
		while (colEnum.hasMoreElements()) {
			Column col= (Column) colEnum.nextElement();
			
			// E.g. field "customer_email_ALT_LANG" should match if there is an attribute of "customer_email";
			String field= col.field;
			boolean alternate= false;
			// For example customer_email_ALT_LANG is compared as customer_email and only counts as
			// claimed when that attribute is multi-language.
			if (field.endsWith("_ALT_LANG")) {
				alternate= true;
				field= field.substring(0, field.length() - "_ALT_LANG".length());
			}
			
			// Check if this field actually exists in the entity attributes.
			Enumeration<DDAttribute> attribEnum2= entity.getAttributes();
			boolean found= false;
			while (attribEnum2.hasMoreElements()) {
				DDAttribute attrib= attribEnum2.nextElement();
				String columnName= attrib.g_DatabaseColumn();
				if (columnName.equalsIgnoreCase(field)) {
					if (alternate && !attrib.g_MultiLanguage()) {
						// A matching attribute that is not multi-language does not claim the
						// alternate column, so the search goes on in case another attribute maps
						// to the same name.
						continue;
					}
					found= true;
					break;
				}
			}
			if (!found) {
				// This column does not match any entity attribute.
				// Delete it
				if (numChanges++ == 0) {
					entityMsg(writer, entity, doUpdate);
				}
				deleteColumn(req, res, doUpdate, writer, connection, col);
			}
		}

		writer.flush();
		// The count includes skipped changes and error lines, not just statements that ran.
		return numChanges;
	}

	/**
	 * Writes the entity heading, worded for preview or update, as an SQL comment line in script
	 * mode and as bold HTML otherwise.
	 */
	private void entityMsg(PrintWriter writer, DDEntity entity, boolean doUpdate) {
		String op= doUpdate ? "Update " : "Changes for entity ";
		writer.println(sqlScript ? "\n-- " + op + entity.getName() + ":" : "<B>" + op + entity.getName() + ":</B><BR>\n");
		writer.flush();
	}

	/**
	 * This DBMS column should be an auto increment integer.
	 */
	private long checkIdentity(HttpServletRequest req, HttpServletResponse res, long numChanges,
			boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {

		// The wanted shape is fixed at INT(11) AUTO_INCREMENT whatever length the attribute gives.
		String type= "INT";		// TODO: MySQL specific
		int length= 11;
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		boolean autoIncrement= true;
		// warning asks only for the exact width of 11; problem marks a column that differs more,
		// e.g. INT(10), a BIGINT, a key column without NOT NULL, or one lacking AUTO_INCREMENT.
		boolean warning= (column.length != length);
		boolean problem= (!column.type.equals("INT") || column.length < length || (notNull && !column.notNull) || !column.autoIncrement);

		// Either flag yields one update line; problem only decides whether the preview shows it
		// orange rather than grey, and on update both kinds run only if ticked.
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}

			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, true);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}


	/**
	 * This attribute should be a variable length string.
	 */
	private long checkVarchar(HttpServletRequest req, HttpServletResponse res, long numChanges,
			boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {

		String type= "VARCHAR";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		// With attribute length 50: VARCHAR(100) is a warning only and is shown grey as a shrink
		// to VARCHAR(50); VARCHAR(30) is a problem because it is shorter; a TEXT column is a
		// warning only, since its length check is skipped.
		boolean warning= ((!column.type.equals("VARCHAR") && !column.type.equals("CHAR")) || (column.length != length));
		boolean problem= ((!column.type.equals("VARCHAR") && !column.type.equals("TEXT") && !column.type.equals("CHAR"))
				|| (!column.type.equals("TEXT") && column.length < length)
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}

		return numChanges;
	}


	private long checkChar(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "CHAR";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		// Any length difference is reported; another type such as VARCHAR, a shorter column, a key
		// column without NOT NULL or an auto-increment column is a problem.
		boolean warning= (column.length != length);
		boolean problem= (!column.type.equals(type)
				|| column.length < length
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}


	private long checkInteger(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "INT";
		long length= attrib.g_ColumnLength();
		// A negative attribute length means none was given and is compared as 11.
		if (length < 0) {
			length= 11;
		}
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		// A BIGINT(20) column for an INT attribute of length 11 is a warning only, since BIGINT is
		// accepted and 20 is not shorter than 11.
		boolean warning= (!column.type.equals("INT") || column.length != length);
		boolean problem= ((!column.type.equals("INT") && !column.type.equals("BIGINT"))
				|| column.length < length
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}

	private long checkDatetime(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "DATETIME";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		// Date and time types carry no size, so only type, key nullability and auto increment are
		// checked and there is never a warning-only case.
		boolean warning= false;
		boolean problem= (!column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			// The attribute length is passed along, but definition drops it for DATETIME, so the
			// DDL reads just DATETIME.
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}

	private long checkTimestamp(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "TIMESTAMP";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		boolean warning= false;
		// Same rules as checkDatetime; a DATETIME column for a TIMESTAMP attribute is a problem.
		boolean problem= (!column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}

	private long checkDate(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "DATE";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		boolean warning= false;
		// A DATETIME column for a DATE attribute is a problem because the types must match
		// exactly.
		boolean problem= (!column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}

	private long checkTime(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "TIME";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		boolean warning= false;
		// Same rules as checkDate, with TIME as the only accepted column type.
		boolean problem= (!column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}


	private long checkLong(HttpServletRequest req, HttpServletResponse res, long numChanges,
			boolean doUpdate, PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		// LONG attributes map to BIGINT, so an existing INT column is always a problem.
		String type= "BIGINT";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		boolean warning= (column.length != length);
		// A BIGINT column narrower than the attribute length is a problem; a wider one is only a
		// warning.
		boolean problem= (!column.type.equals(type)
				|| column.length < length
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}


	private long checkText(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "TEXT";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		// A VARCHAR column is tolerated as a warning only and shown grey; any other type, such as
		// BLOB, is a problem.
		boolean warning= !column.type.equals(type);
		boolean problem= ((!column.type.equals("TEXT") && !column.type.equals("VARCHAR"))
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}


	private long checkBlob(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "BLOB";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		boolean warning= false;
		// Only an exact BLOB type passes; the attribute length has no effect because definition
		// gives BLOB no size.
		boolean problem= (!column.type.equals(type)
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}

	private long checkDouble(HttpServletRequest req, HttpServletResponse res, long numChanges, boolean doUpdate,
			PrintWriter writer, Connection connection, DDAttribute attrib, Column column) throws RepositoryException, SQLException {
		String type= "DOUBLE";
		long length= attrib.g_ColumnLength();
		int decimals= -1;
		boolean notNull= (attrib.g_PrimaryKey() || attrib.g_UniqueKey());
		// Length is compared only when both sides give a positive size, so a bare DOUBLE on either
		// side is never flagged for its size.
		boolean warning= (length > 0 && column.length > 0 && column.length != length);
		// decimals is -1 here, so a column read as DOUBLE(10,2) has decimals 2 and is a problem,
		// while a bare DOUBLE reads -1 and passes.
		boolean problem= (!column.type.equals(type)
				|| (length > 0 && column.length > 0 && column.length < length)
				|| column.decimals != decimals
				|| (notNull && !column.notNull)
				|| column.autoIncrement);
		if (warning || problem) {
			if (numChanges++ == 0) {
				entityMsg(writer, attrib.getEntity(), doUpdate);
			}
			Column newColumn= new Column(column.table, column.field, type, length, decimals, notNull, null, false);
			updateColumn(req, res, doUpdate, writer, connection, column, newColumn, problem);
		}
		return numChanges;
	}
	
	

	private void addColumn(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer,
			Connection connection, Column column) throws RepositoryException, SQLException {
		
		// The parameter name ties the preview checkbox to this change: for table orders and field
		// note it is add_orders.note, and on the update request the box counts as ticked when that
		// parameter is present at all.
		String param= "add_" + column.table + "." + column.field;
		if (doUpdate) {
			// See if the user requested the column be added.
			String val= req.getParameter(param);
			if (val == null) {
				// Skip it
				report(writer, "#555555", null, "Add", column.field, null, column, "skipped");
				
			} else {
				// Create the column
				String ddl= "ALTER TABLE " + column.table
						+ " ADD " + column.field + " " + column.definition();
				// Script mode prints the statement and returns before executing it, so the table
				// is left unchanged and no result line follows.
				if (sqlScript) {
					writer.println(ddl + ";");
					return;
				}
				if (showDDL) {
					writer.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					writer.print("<FONT color='#bbbbff'>" + ddl + "</FONT><BR>");
				}
				// Each statement runs at once on the shared connection; MySQL commits ALTER TABLE
				// implicitly, so earlier changes stay even if a later one fails.
				Statement statement= connection.createStatement();
				statement.execute(ddl);
				report(writer, "#0000ff", null, "Add", column.field, null, column, "done");
			}
			writer.flush();
		
		} else {
			// Show what should be done
			report(writer, "#00aa00", param, "Add", column.field, null, column, "");
		}

	}

	private void updateColumn(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer,
			Connection connection, Column oldColumn, Column newColumn, boolean isProblem) throws SQLException {
		
		// Uses the update_ prefix so an update checkbox never collides with an add or delete one
		// for the same field.
		String param= "update_" + newColumn.table + "." + newColumn.field;
		if (doUpdate) {
			// See if the user requested the column be updated.
			String val= req.getParameter(param);
			if (val == null) {
				// Skip it
				report(writer, "#555555", null, "Update", newColumn.field, oldColumn, newColumn, "skipped");
				
			} else {
				// Update the column
				String ddl= "ALTER TABLE " + newColumn.table
						+ " MODIFY " + newColumn.field + " " + newColumn.definition();
				if (sqlScript) {
					writer.println(ddl + ";");
					return;
				}
				if (showDDL) {
					writer.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					writer.print("<FONT color='#bbbbff'>" + ddl + "</FONT><BR>");
				}
				Statement statement= connection.createStatement();
				statement.execute(ddl);
				report(writer, "#0000ff", null, "Update", newColumn.field, oldColumn, newColumn, "done");
			}
			writer.flush();
		
		} else {
			// Show what should be done
			String color= isProblem ? "#ff8800" : "#888888";	// orange, or grey
			report(writer, color, param, "Update", newColumn.field, oldColumn, newColumn, "");
		}
	}


	private void deleteColumn(HttpServletRequest req, HttpServletResponse res, boolean doUpdate, PrintWriter writer,
			Connection connection, Column column) throws SQLException {
		// Uses the delete_ prefix; the column shape passed is the one read from DESCRIBE.
		String param= "delete_" + column.table + "." + column.field;
		if (doUpdate) {
			// See if the user requested the column be deleted.
			String val= req.getParameter(param);
			if (val == null) {
				// Skip it
				report(writer, "#555555", null, "Delete", column.field, column, null, "skipped");
				
			} else {
				// Drop the column
				String ddl= "ALTER TABLE " + column.table
						+ " DROP " + column.field;
				if (sqlScript) {
					writer.println(ddl + ";");
					return;
				}
				if (showDDL) {
					writer.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
					writer.print("<FONT color='#bbbbff'>" + ddl + "</FONT><BR>");
				}
				Statement statement= connection.createStatement();
				statement.execute(ddl);
				report(writer, "#0000ff", null, "Delete", column.field, column, null, "done");
			}
			writer.flush();
		
		} else {
			// Show what should be done
			report(writer, "#ff0000", param, "Delete", column.field, column, null, "");
		}
	}


	/**
	 * Matches the spacing written before each echoed DDL statement so report lines line up with
	 * it.
	 */
	private void indent(PrintWriter writer) {
		writer.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
	}

	private void report(PrintWriter writer, String color, String checkBoxParam, String op, String column,
			Column oldColumn, Column newColumn, String result) {
		
		if (sqlScript) {
			return;		// the script has only the statements
		}
		// A missing side prints as an empty string; adds pass only the new column and deletes only
		// the old one.
		String oldDesc= (oldColumn == null) ? "" : oldColumn.definition();
		String newDesc= (newColumn == null) ? "" : newColumn.definition();

		indent(writer);
		
		// Start off e.g. "&nbsp;<font color='#ff0066'>Add field INT(1) NOT NULL</font>"
		if (checkBoxParam != null) {
			// Only preview calls pass a parameter name, so checkboxes appear only before an
			// update; update calls pass null and report the outcome instead.
			writer.println("<INPUT type='checkbox' name='" + checkBoxParam + "'>\n");
		}
		writer.print("<font color='" + color + "'>");
		writer.print(op);
		writer.print(" " + column);
		writer.print(" " + oldDesc);
		// The arrow appears only for updates, which pass both columns, e.g. "Update price
		// DOUBLE(10,2) -> DOUBLE".
		if (oldColumn != null && newColumn != null) {
			writer.print(" -> ");
		}
		writer.print(" " + newDesc);
		// The result is appended only when non-empty: "skipped" or "done" on update, nothing on
		// preview.
		if (result != null && !result.equals("")) {
			writer.println("... " + result);
		}
		writer.println("</font>");
		writer.println("</BR>");
		
		writer.flush();
	}

}
