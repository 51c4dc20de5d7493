/*
 * Maps repository tables and columns into a tree of nesting levels, then turns that tree and an
 * XML request into a select statement, runs it and returns the rows as an XML document. A subclass
 * builds the mappings through mapEntity, addLevel, mapTable, mapColumn and addJoin, which must
 * come in that order because each step depends on state set by the one before. runMethod calls
 * initialize and getContext, checks that at least one table is mapped, then builds the select,
 * where and order by parts and walks the result set through the top level. Custom where clauses
 * come from whereClause elements, whose expr trees EvaluateExpression turns into SQL fragments
 * recursively.
 */
package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.DateUtilsSession;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
  * Base class for pluggins that map tables and columns, then build
  * and run a select query from those mappings.
  */
public abstract class SelectPluggin implements XpcMethod {

	// Logging
	static Logger logger = LoggerFactory.getLogger(SelectPluggin.class);
	
	/**
	 * Numbering counters that start at 1; nothing in this class changes them.
	 */
	protected int nextTableNo = 1;
	protected int nextColumnNo = 1;
	
	// State used while mapping levels, tables and columns
	private String entityName = null;
	/**
	 * Root of the level tree, set by the first addLevel call; findEntity and EvaluateExpression
	 * search from here, so both need addLevel to have run first.
	 */
	private SelectPlugginNestingLevel topLevel = null;
	/**
	 * Each addLevel nests the new level under this one and then makes it current, so successive
	 * calls build a chain going deeper; nothing here moves back up.
	 */
	private SelectPlugginNestingLevel currentLevel = null;
	/**
	 * Cleared by addLevel, so after every new level mapTable must run before mapColumn.
	 */
	private SelectPlugginTable currentTable = null;
	/**
	 * Only mapTable assigns this, and only for entity names starting with "phinza"; otherwise it
	 * keeps its earlier value, which starts as null.
	 */
	private DDEntity currentDDEntity = null;
	
	/**
	 * Set by runMethod from countPrimaryKeys(0) and used to size both key arrays.
	 */
	protected int numPrimaryKeys;
	/**
	 * Key values of the current row; setNumberOfPrimaryKeyValuesThatHaveNotChanged moves them into
	 * previousPrimaryKeys before filling a new array.
	 */
	protected Object primaryKeys[];
	protected Object previousPrimaryKeys[];
	/**
	 * Stays -1 until setNumberOfPrimaryKeyValuesThatHaveNotChanged has run once.
	 */
	protected int numberOfPrimaryKeyValuesThatHaveNotChanged = -1;
	
	
	
	// Constants to identify mappings between table definitions and database columns.
	public static final int VARCHAR = 1;
	public static final int INTEGER = 2;
	public static final int DOUBLE = 3;
	public static final int TIMESTAMP = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int CHARACTER = 7;
	public static final int LONG = 8;
	public static final int DATETIME = 9;
	/**
	 * The repository lookup in mapColumn never yields TEXTAREA or TEXT, so these codes arrive only
	 * through the overloads that take an explicit type.
	 */
	public static final int TEXTAREA = 10;
	public static final int TEXT = 11;
	public static final int LONGTEXT = 12;

	
	/**
	 * Join an attribute of one mapped entity to an attribute of another.
	 * @throws XpcException 
	 */
	public void addJoin(String fromEntity, String fromAttribute, String toEntity, String toAttribute)
			throws XpcException {
		// Both ends are resolved, and any unknown table or attribute is rejected, before the join
		// object is created.
		SelectPlugginTable fromTable = findEntity(fromEntity);
		if (fromTable == null)
			throw new XpcException(getClass().getName()
					+ ": Unknown table '" + fromEntity+ "'");
		String fromColumnName = fromTable.mappedColumn(fromAttribute);
		if (fromColumnName == null)
			throw new XpcException(getClass().getName()
					+ ": Unknown column '" + fromEntity + "."
					+ fromAttribute + "'");
		
		SelectPlugginTable toTable = findEntity(toEntity);
		if (toTable == null)
			throw new XpcException(getClass().getName()
					+ ": Unknown table '" + toEntity+ "'");
		String toColumnName = toTable.mappedColumn(toAttribute);
		if (toColumnName == null)
			throw new XpcException(getClass().getName()
					+ ": Unknown column '" + toEntity + "." + toAttribute + "'");

		// The join is not stored here, so it takes effect only through what its constructor does
		// with the two tables it is given.
		new SelectPlugginJoin(fromTable, fromColumnName, toTable, toColumnName);
	}

	/**
	 * Join an attribute of a mapped entity to a fixed value.
	 * @throws XpcException 
	 */
	public void addJoin(String fromEntity, String fromAttribute, String value)
			throws XpcException {
		SelectPlugginTable fromTable = findEntity(fromEntity);
		if (fromTable == null)
			throw new XpcException(getClass().getName()
					+ ": Unknown table '" + fromEntity+ "'");
		String fromColumnName = fromTable.mappedColumn(fromAttribute);
		if (fromColumnName == null)
			throw new XpcException(getClass().getName()
					+ ": Unknown column '" + fromEntity + "."
					+ fromAttribute + "'");
		
		// Same checks as the two-entity form, but the right side is the given value instead of a
		// column.
		new SelectPlugginJoin(fromTable, fromColumnName, value);
	}

	/**
	 * Add a nesting level below the current one, and make it current.
	 */
	public SelectPlugginNestingLevel addLevel(String tablesKey) {
		// The parent argument is null; for every level after the first, the link to its parent is
		// made by currentLevel.addLevel.
		SelectPlugginNestingLevel newLevel = new SelectPlugginNestingLevel(this, null, tablesKey);
		if (currentLevel == null)
			topLevel = newLevel;
		else {
			currentLevel.addLevel(newLevel);
		}
		currentLevel = newLevel;
		currentTable = null;
		return newLevel;
	}
	

	/*
	 * A method to look up a table definition by entity name
	 */
	private SelectPlugginTable findEntity(String name) {
		// Returns whatever the level tree finds for the name; callers treat null as an unknown
		// table.
		return topLevel.findTable(name);
	}

	/**
	 * Get our conext, including database connection information.
	 * 
	 * @param securityDetails The disc, users and user profile.
	 * @return The context including database information.
	 * @throws XpcException
	 */
	public abstract DatabaseContext getContext(XpcSecurity securityDetails)
			throws XpcException;

	/**
	 * This method is called with the details of our select, so we can do
	 * anything extra, such as implementing a custom "where" clause.
	 * @throws XpcException 
	 * 
	 */
	public abstract void initialize(XpcSecurity securityDetails, XData elem)
			throws XpcException;

	/**
	 * Map a column of the current table, taking its type from the
	 * repository definition when one is available.
	 * @throws XpcException 
	 */
	public void mapColumn(String columnName, String attrib, String alias,
						  boolean includeInResults, boolean allowDelete) throws XpcException {
		if (currentTable == null) {
			throw new XpcException(getClass().getName()
					+ ": must call mapTable() before mapColumn()");
		}
		// VARCHAR is kept when there is no repository entity, no matching attribute, a column type
		// with no matching constant (for example "TEXT"), or a repository error, which the empty
		// catch absorbs.
		int type = VARCHAR;
		if(currentDDEntity!=null) {
			try {
				// The database column name is converted to an attribute name first, so "CAR_PRICE"
				// is looked up as "carPrice".
				DDAttribute attrib1 = currentDDEntity.findAttribute(convertToEntityName(columnName));
				if(attrib1!=null) {
					// Upper-casing makes the comparison ignore case; the tests are exact equals,
					// so at most one of them can match.
					String columnType = (attrib1.g_ColumnType()).toUpperCase();
					if(columnType.equals("VARCHAR"))
						type = VARCHAR;
					if(columnType.equals("INTEGER"))
						type = INTEGER;
					if(columnType.equals("DOUBLE"))
						type = DOUBLE;
					if(columnType.equals("TIMESTAMP"))
						type = TIMESTAMP;
					if(columnType.equals("DATETIME"))
						type = DATETIME;
					if(columnType.equals("DATE"))
						type = DATE;
					if(columnType.equals("TIME"))
						type = TIME;
					if(columnType.equals("CHARACTER"))
						type = CHARACTER;
					if(columnType.equals("LONG"))
						type = LONG;
					if(columnType.equals("LONGTEXT"))
						type = LONGTEXT;
				}
			} catch (RepositoryException e) {
			}
		}
		
		// A single column within a table
		currentTable.createColumnDefinition(columnName, attrib, alias,
							includeInResults, allowDelete,type);
	}
	
	/**
	 * Map a computed column of the current table.
	 * @throws XpcException 
	 */
	public void mapColumn(String columnText, boolean allowDelete, XData computedValue, int type) throws XpcException {
		// Computed columns skip the repository lookup and use the type they are given.
		if (currentTable == null) {
			throw new XpcException(getClass().getName()
					+ ": must call mapTable() before mapColumn()");
		}
		
		// A single column within a table
		currentTable.createColumnDefinition(columnText, allowDelete, computedValue, type);
	}
	/**
	 * Map a column of the current table with an explicit type.
	 * @throws XpcException 
	 */
	public void mapColumn(String columnName, String attrib, String alias,
						  boolean includeInResults, boolean allowDelete, int type) throws XpcException {
		// The caller's type is used as given, with no repository lookup.
		if (currentTable == null) {
			throw new XpcException(getClass().getName()
					+ ": must call mapTable() before mapColumn()");
		}
		
		// A single column within a table
		currentTable.createColumnDefinition(columnName, attrib, alias,
							includeInResults, allowDelete,type);
	}

	/**
	 * @param entityName
	 */
	public void mapEntity(String entityName) {
		// mapTable calls startsWith on this value, so it must be set before the first mapTable
		// call.
		this.entityName = entityName;
	}
	/**
	 * Map a table into the current level, and make it the current table.
	 * @throws XpcException
	 */
	public SelectPlugginTable mapTable(String table, String alias, String entity) throws XpcException {
		if (currentLevel == null) {
			throw new XpcException(getClass().getName()
					+ ": must call addLevel() before mapTable()");
		}
		// The level creates the table; it becomes the target of later mapColumn calls until
		// mapTable or addLevel runs again.
		currentTable = currentLevel.mapTable(table, alias, entity);
		if(entityName.startsWith("phinza")) {
			currentTable.setCreateAltLang(true);		
			try {
				String entityName1 = convertToEntityName(table);
				// The table name is converted the same way as column names, and any failure leaves
				// no entity, so mapColumn then falls back to VARCHAR.
				currentDDEntity = NorbeLio.findEntity("phinza",EntityType.TABLE,entityName1);
			} catch (Exception e) {
				currentDDEntity = null;		
			}
		}
		return currentTable;
	}

	
	/**
	 * @throws EvnoriaException 
	 * 
	 */
	public void runAfterSelect(XData results) throws EvnoriaException {
		// Override this if you want to process the results of the select.
		
	}

	/**
	 * Build and run the select, returning the results as XML.
	 */
	public XData runMethod(XpcSecurity securityDetails, Element elem) throws EvnoriaException {
		Connection con = null;
		DatabaseContext context = null;
		XData output = null;
		int dbType = -1;
		try {
			// Get the criteria
			XData criteria = new XData(elem);
			initialize(securityDetails, criteria);
			
			// Get the database context.
			// We need a valid database context to finish setting up.
			context = getContext(securityDetails);
			if (context == null) {
				throw new XpcException("Pluggin "
						+ getClass().getName()
						+ ": not initialized properly: use setDbContext()");
			}
			dbType = context.getDbType();
			// Stored in the security details so that EvaluateExpression, which only receives those
			// details, can pick SQL for this database type.
			securityDetails.setValue("dbType", new Integer(dbType));
			
			// A missing or empty level tree stops the request before any SQL is built.
			if (topLevel == null || topLevel.numTables() <= 0) {
				throw new XpcException("Pluggin "
						+ getClass().getName()
						+ ": not initialised properly: use addLevel()");
			}

			// Build our SQL
			topLevel.setDbType(dbType);
			numPrimaryKeys = topLevel.countPrimaryKeys(0);
			// Gives "select <mapped columns> from <mapped tables>"; the where and order by parts
			// are appended below.
			String sql = "select " + topLevel.selectColumnsSql() + " from "
					+ topLevel.tablesSql(true);
			// If the select element specifies a DBMS specific where clause, include it
			String dbmsWhere = Misc.getWhereSpecificDBMS(sql,elem);
			// This clause is added first, so the mapped and custom conditions below are joined to
			// it with "and".
			if (dbmsWhere != null) {
				sql += " where " + dbmsWhere;
			}
						
			// Add in the where clause
			String where = topLevel.whereSql(securityDetails, criteria.getRootElement());
			String customWhere = customWhereSql(securityDetails, criteria.getRootElement());
			// Example: a mapped where "a=1" and a custom "(b=2)" combine into "a=1 and (b=2)";
			// when both are empty no where clause is added.
			if(!customWhere.equals("")) {
				if(where.equals(""))
					where = customWhere;
				else
					where += " and " + customWhere;
			}
			if (!where.equals("")) {
				// Opens the where clause only if the DBMS-specific part has not already opened it.
				if(dbmsWhere == null) {
					sql += " where " + where;
				} else {
					sql += " and " + where;
				}
			}
			
			// Add the ordering for the DB query
			
			// First get the significance in defining the ordering.
			// We need to order these, so we sort by the key in the hashtable,
			// and then concatenates them in that order.
			Hashtable<Integer, String> orderByHash = new Hashtable<Integer, String>();
			// Keys are significance numbers and values are column expressions; keys 2 to "name"
			// and 1 to "id" sort into "order by id,name".
			topLevel.orderByClause(securityDetails, criteria.getRootElement(),orderByHash);
			if(orderByHash.size()>0) {
				Enumeration<Integer> enum1 = orderByHash.keys();
				Vector<Integer> orderByVector = new Vector<Integer>();
				
				while(enum1.hasMoreElements()) {
					Integer elemIn = enum1.nextElement();
					orderByVector.addElement(elemIn);
				}
				
				Collections.sort(orderByVector);
				
				String orderByClause = "";
				String separator = "";
				
				for(int i = 0; i<orderByVector.size();i++) {
					Integer key = orderByVector.elementAt(i);
					String value = orderByHash.get(key);
					orderByClause += separator + value;
					separator = ",";
				}
				
				sql += " order by " + orderByClause;
			}
			// Do database stuff
			con = context.getConnection();
			Statement s = null;
			// A scrollable result set is needed only with sub-levels, because rs.last() is called
			// below to count rows in that case.
			if(topLevel.countSubLevels()>0)
				s = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						 ResultSet.CONCUR_READ_ONLY);
			else
				s = con.createStatement();
			output = new XData("<select/>");
			ResultSet rs = Misc.executeQuery(s, sql, output,elem);
			int maxRecords = 0;
			try {
				// Read after executeQuery has run, so a maxRecords attribute it left on the root
				// applies; a missing attribute reads as an empty string, fails to parse and leaves
				// 0, which means no limit.
				maxRecords = Integer.parseInt(output.getRootElement().getAttribute("maxRecords"));
			}
			catch(NumberFormatException e) {
			}
			int cnt = 0;
			// Go through the list of records
			Document doc = output.getDocument();
			Element selectElement = doc.getDocumentElement();
			// A newline text node comes before the record elements.
			selectElement.appendChild(doc.createTextNode("\n"));
			boolean haveMore = rs.next();
			if(haveMore) {
				primaryKeys = new Object[numPrimaryKeys];
				// The first row's key values are read with no previous keys, and the same array
				// becomes previousPrimaryKeys, so the first comparison made later is against this
				// row.
				topLevel.howManyPrimaryKeyValuesHaveNotChanged(rs,primaryKeys,null);
				previousPrimaryKeys = primaryKeys; 
				boolean allRecords = true;
				// getValues reports whether rows remain, so it moves the cursor itself, and cnt
				// counts its calls.
				while (haveMore) {
					// The limit is checked before each call; with maxRecords 10 and more rows
					// left, the loop stops after ten calls and marks the output truncated.
					if (maxRecords > 0 && cnt == maxRecords) {
						allRecords = false; // More records no fetched
						break;
					}
					topLevel.setDbType(dbType);					
					haveMore = topLevel.getValues(securityDetails,rs, selectElement);
					cnt++;
				}
				if(allRecords)
					if(topLevel.countSubLevels()>0) {
						// Jumps to the last row to count all rows; with maxRecords 10 and 25 rows,
						// 24 >= 10 marks the output truncated and sets cnt to 25.
						rs.last();
						int rowCnt = rs.getRow();
						if(maxRecords>0) {
							if((rowCnt-1) >= maxRecords) {
								allRecords = false;
								cnt = rowCnt;
							}
						}
					}
				if(allRecords)
					output.getRootElement().setAttribute("status", "all");
				else {
					String firstRecord = output.getRootElement().getAttribute("firstRecord");
					long firstRecordNo = 0;
					// A missing or non-numeric firstRecord counts as 0; with firstRecord "20" and
					// cnt 10, nextRecord becomes "30".
					if(!firstRecord.equals("")) {
						try {
							firstRecordNo = Long.parseLong(firstRecord);
						}
						catch(NumberFormatException e) {
						}
					}
					output.getRootElement().setAttribute("nextRecord", (firstRecordNo + cnt)+ "");
					output.getRootElement().setAttribute("status", "truncated");
				}
			}
			// Called after the DOM edits above, before the document is handed on.
			output.notifyDocumentChanged();
			rs.close();
			s.close();
			// With no records the select document is replaced, and this replacement is what
			// runAfterSelect receives.
			if (cnt == 0) {
				output = new XData("<notfound/>");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new XpcException(getClass().getName()
					+ ": Could not select records for " + entityName + ": " + e);
		} catch (XDataException e) {
			throw new XpcException(getClass().getName()
					+ ": Could not select records for " + entityName + ": " + e);
		} finally {
			// Runs on every exit path; con is still null if the failure came before getConnection.
			if (con != null)
				context.releaseConnection(con);
		}
		// This runs after the connection is released and outside the try, so a EvnoriaException from
		// an override reaches the caller unchanged.
		runAfterSelect(output);
		return output;
		
	}
	/**
	 * Each call compares the current row's key values with the previous row's; when there is no
	 * previous array or the level reports a negative count, all numPrimaryKeys values are treated
	 * as unchanged, and the new array then becomes the previous one.
	 */
	public void setNumberOfPrimaryKeyValuesThatHaveNotChanged(ResultSet rs) throws SQLException {
		primaryKeys = new Object[numPrimaryKeys];
		int numberOfPrimaryKeyValuesThatHaveNotChangedTemp = topLevel.howManyPrimaryKeyValuesHaveNotChanged(rs,primaryKeys,previousPrimaryKeys);
		if(previousPrimaryKeys == null || numberOfPrimaryKeyValuesThatHaveNotChangedTemp<0)
			numberOfPrimaryKeyValuesThatHaveNotChanged = numPrimaryKeys;
		else
			numberOfPrimaryKeyValuesThatHaveNotChanged = numberOfPrimaryKeyValuesThatHaveNotChangedTemp;
		previousPrimaryKeys = primaryKeys;
	}
	/**
	 * Convert a database name like car_price to an Entity name like carPrice
	 * @param dbName
	 * @return the entity name
	 */
	public static String convertToEntityName(String dbName) {
		// Lower-cases the name, drops each underscore and upper-cases the next character:
		// "CAR_PRICE" gives "carPrice", "a__b" gives "aB", and a trailing underscore is dropped.
		String testStr =  dbName.toLowerCase();
		StringBuffer retStr = new StringBuffer();
		boolean isNextCharUpperCase = false;
		for(int i = 0 ; i<testStr.length();i++) {
			char c = testStr.charAt(i);
			
			if(c == '_')
				isNextCharUpperCase = true;
			else {
				if(isNextCharUpperCase) {
					c = Character.toUpperCase(c);
					isNextCharUpperCase = false;
				}
				retStr.append(c);
			}
		}
		return retStr.toString();
	}
	
	
	/**
	 * Only direct whereClause children are read, and only the first expr element inside each one
	 * is used; clauses without an expr are skipped. Each result is bracketed and joined with " and
	 * ", so two clauses give "(x) and (y)", and none gives the empty string that runMethod tests
	 * for.
	 */
	public String customWhereSql(XpcSecurity securityDetails,Element elem) throws XpcException {
		String returnSql = "";
		
		NodeList nl = elem.getChildNodes();
		int cnt1 = 0;
		for (int cnt = 0;cnt < nl.getLength();cnt++) {
			Node n = nl.item(cnt);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				String nodeName = child.getNodeName();
				if(nodeName.equals("whereClause")) {
					NodeList nl1 = n.getChildNodes();
					Node expr = null;
					boolean found = false;
					for(int i = 0; i<nl1.getLength();i++) {
						expr = nl1.item(i);
						if(expr.getNodeType() == Node.ELEMENT_NODE && "expr".equals(expr.getNodeName())) {
							found = true;
							break;
						}
					}
					if(found) {
						try {
							// A clause that fails to evaluate is printed and fails the select.
							String info = EvaluateExpression(securityDetails, expr);
							String where = "(" + info + ")";
							if(cnt1++>0) {
								returnSql += " and ";
							}
							returnSql += where;
						} catch (XpcException e) {
							e.printStackTrace();
							throw e;
						}
					}
				}
			}
		}
		return returnSql;
	}
	
	public String EvaluateExpression(XpcSecurity securityDetails,Node fd) throws XpcException {
		// Defaults to 1 when runMethod has not stored a dbType or it cannot be parsed.
		int dbType = 1;
		try {
			dbType = Integer.parseInt(securityDetails.getValue("dbType").toString());
		} catch (Exception e) {
			//OK, just use default
		}
		Element elem = (Element)fd;
		String operator = elem.getAttribute("op");
		String dataType = elem.getAttribute("returnType");
		// An expr without op compares for equality, and one without returnType is treated as a
		// number.
		if(operator == null || operator.equals(""))
			operator = "eq";
		if(dataType == null || dataType.equals(""))
			dataType = "number";
		int cnt = 0;
		String sql = "";
		// Adding strings together is written as concat(left,right)
		boolean dontAppendRigthAndBrackets = false;
		String dontAppendRigthAndBracketsString = "";
		// Adding two char operands is written as concat(left,right): a column "name" plus the
		// literal x gives "concat(name,'x')", with the right operand closing the call.
		if(operator.equals("+") && dataType.equals("char")) {
			dontAppendRigthAndBrackets = true;
			dontAppendRigthAndBracketsString = "concat";
		}

		NodeList nl = fd.getChildNodes();
		boolean first = true;
		for (int cnt1 = 0;cnt1 < nl.getLength();cnt1++) {
			Node n = nl.item(cnt1);
					
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) n;
				String nodeName = child.getNodeName();
				if (nodeName.equals("expr")) {
					// A nested expr is evaluated recursively and wrapped in parentheses, so
					// op="and" over two sub-expressions gives "(x) and (y)".
					if(first) {
						if(!dontAppendRigthAndBrackets)
							sql += "(" + EvaluateExpression(securityDetails,n) + ")";
						else
							sql += dontAppendRigthAndBracketsString + "(" + EvaluateExpression(securityDetails,n) + ",";
					} else {
						String opString = "";
						
						if(operator.equals("*")) opString = "*";
						else if(operator.equals("/")) opString = "/";
						else if(operator.equals("-")) opString = "-";
						else if(operator.equals("+")) opString = "+";
						else if(operator.equals("eq")) opString = "=";
						else if(operator.equals("ne")) opString = "!=";
						else if(operator.equals("like")) opString = " like ";
						else if(operator.equals("le")) opString = "<=";
						else if(operator.equals("ge")) opString = ">=";
						else if(operator.equals("lt")) opString = "<";
						else if(operator.equals("gt")) opString = ">";
						else if(operator.equals("and")) opString = " and ";
						else if(operator.equals("or")) opString = " or ";

						if(!dontAppendRigthAndBrackets)
							sql += opString + "(" + EvaluateExpression(securityDetails,n) + ")";
						else
							sql += EvaluateExpression(securityDetails,n) + ")";
					}
				} else {
					String type = child.getAttribute("type");
					
					String columnName = XData.getText(child);
					
					if(first) {
						if (type.equals("") || type.equals("entity")) {
							// An untyped or entity child names a mapped attribute and is replaced
							// by its column; names the level tree does not know are rejected.
							String mappedColumn = topLevel.findColumnName(columnName);
							if (mappedColumn.equals("")) {
								throw new XpcException("select specifies unknown attribute: '"
										+ columnName + "'");
							}
							columnName = mappedColumn;
							
							if(!dontAppendRigthAndBrackets) {
								// On database type 2, like on char values opens
								// REGEXP_LIKE(column, and ne wraps the column in COALESCE with ' '
								// or 0, so null values have something to compare against.
								if(operator.equals("like") && dataType.equals("char") && dbType == 2)
									sql += "REGEXP_LIKE(" + columnName + ",";
								else
									if(operator.equals("ne") && dbType == 2)
										if(dataType.equals("char"))
											sql += "COALESCE(" + columnName + ",' ')";
										else
											sql += "COALESCE(" + columnName + ",0)";
									else
										sql += columnName;
							} else
								sql += dontAppendRigthAndBracketsString + "(" + columnName + ",";
							// isnull and notnull return right after the first column, ignoring any
							// further children: "col is null".
							if(operator.equals("isnull"))
								return sql + " is null";
							else
								if(operator.equals("notnull"))
									return sql + " is not null";
						} else {
							// A literal value, formatted according to the return type
							if(dataType.equals("char")) {
								// A char literal on the left of a like on database type 2 also
								// gets the closing parenthesis.
								if(operator.equals("like") && dataType.equals("char") && dbType == 2 && !dontAppendRigthAndBrackets)
									columnName = "'" + Misc.escapeForSql(columnName) + "')";
								else
									columnName = "'" + Misc.escapeForSql(columnName) + "'";
							} else {
								if(dataType.equals("date")) {
									DateUtilsSession dU = new DateUtilsSession(securityDetails);
									Date d;
									try {
										// Date text is parsed in the session's format and written
										// as a java.sql.Date string, yyyy-mm-dd; text that cannot
										// be parsed is quoted as it stands.
										d = dU.stringToDate(columnName);
										java.sql.Date sqlDate = new java.sql.Date(d.getTime()); 
										columnName = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
									} catch (Exception e) {
										columnName = "'" + Misc.escapeForSql(columnName) + "'";
									}
								} else 
									if(dataType.equals("datetime")) {
										DateUtilsSession dU = new DateUtilsSession(securityDetails);
										Date d;
										try {
											// A datetime literal is written from a Timestamp,
											// which prints as yyyy-mm-dd hh:mm:ss with fractional
											// seconds.
											d = dU.stringToDateTime(columnName);
											Timestamp sqlDate = new Timestamp(d.getTime()); 
											columnName = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
										} catch (Exception e) {
											columnName = "'" + Misc.escapeForSql(columnName) + "'";
										}
									} else 
										if(dataType.equals("time")) {
											DateUtilsSession dU = new DateUtilsSession(securityDetails);
											Date d;
											try {
												// A time literal is written from a java.sql.Time,
												// which prints as hh:mm:ss.
												d = dU.stringToTime(columnName);
												Time sqlDate = new Time(d.getTime()); 
												columnName = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
											} catch (Exception e) {
												columnName = "'" + Misc.escapeForSql(columnName) + "'";
											}
										} else
											columnName = numericLiteral(columnName);
							}
							if(!dontAppendRigthAndBrackets) {
								sql += columnName;
							} else {
								sql += dontAppendRigthAndBracketsString + "(" + columnName + ",";			
							}
						}
					} else {
						String opString = "";
						if(operator.equals("*")) opString = "*";
						else if(operator.equals("/")) opString = "/";
						else if(operator.equals("-")) opString = "-";
						else if(operator.equals("+")) opString = "+";
						else if(operator.equals("eq")) opString = "=";
						else if(operator.equals("ne")) opString = "!=";
						else if(operator.equals("like")) opString = " like ";
						else if(operator.equals("le")) opString = "<=";
						else if(operator.equals("ge")) opString = ">=";
						else if(operator.equals("lt")) opString = "<";
						else if(operator.equals("gt")) opString = ">";
						else if(operator.equals("and")) opString = " and ";
						else if(operator.equals("or")) opString = " or ";

						if (type.equals("") || type.equals("entity")) {
							String mappedColumn = topLevel.findColumnName(columnName);
							if (mappedColumn.equals("")) {
								throw new XpcException("select specifies unknown attribute: '"
										+ columnName + "'");
							}
							columnName = mappedColumn;
							if(!dontAppendRigthAndBrackets) {
								// Example: op="ge" on column price and the literal 10 gives the
								// price column followed by ">=10".
								sql += opString + columnName;
							} else
								sql += columnName + ")";
									
						} else {
							// A literal value, formatted according to the return type
							if(dataType.equals("char")) {
								columnName = "'" + Misc.escapeForSql(columnName) + "'";
							} else {
								if(dataType.equals("date")) {
									DateUtilsSession dU = new DateUtilsSession(securityDetails);
									Date d;
									try {
										d = dU.stringToDate(columnName);
										java.sql.Date sqlDate = new java.sql.Date(d.getTime()); 
										columnName = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
									} catch (Exception e) {
										columnName = "'" + Misc.escapeForSql(columnName) + "'";
									}
								} else 
									if(dataType.equals("datetime")) {
										DateUtilsSession dU = new DateUtilsSession(securityDetails);
										Date d;
										try {
											d = dU.stringToDateTime(columnName);
											Timestamp sqlDate = new Timestamp(d.getTime()); 
											columnName = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
										} catch (Exception e) {
											columnName = "'" + Misc.escapeForSql(columnName) + "'";
										}
									} else 
										if(dataType.equals("time")) {
											DateUtilsSession dU = new DateUtilsSession(securityDetails);
											Date d;
											try {
												d = dU.stringToTime(columnName);
												Time sqlDate = new Time(d.getTime()); 
												columnName = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
											} catch (Exception e) {
												columnName = "'" + Misc.escapeForSql(columnName) + "'";
											}
										} else
											columnName = numericLiteral(columnName);
							}
							if(!dontAppendRigthAndBrackets) {
								// Here the quoted literal is passed through Misc.replace with '%'
								// and an empty string, then the REGEXP_LIKE call opened by the
								// left side is closed.
								if(operator.equals("like") && dataType.equals("char") && dbType == 2)
									sql += Misc.replace(columnName, '%', "") + ")";
								else
									sql += opString + columnName;
							} else
								sql += columnName + ")";
						}
					}
				}
				// Counts element children, both nested expressions and leaves, for the check after
				// the loop.
				cnt++;
				first = false;
			}
		}
		// Comparisons and concatenation need exactly a left and a right side
		if(!dontAppendRigthAndBrackets && !(operator.equals("eq") ||
				operator.equals("ne") ||
				operator.equals("like") ||
				operator.equals("le") ||
				operator.equals("ge") ||
				operator.equals("lt") ||
				operator.equals("gt")) || cnt == 2)
			return sql;
		else 
			throw new XpcException("Incorrect Rigth/Left expression for operator(" + operator + "): " + sql);
		
	}

	/*
	 * Check that a literal value is a number before it is placed in the SQL.
	 */
	private static String numericLiteral(String value) throws XpcException {
		// Surrounding spaces are removed and the text must parse as a BigDecimal: " 12.5 " becomes
		// "12.5", "1e3" passes unchanged, and empty or non-numeric text is rejected.
		String trimmed = value.trim();
		try {
			new java.math.BigDecimal(trimmed);
		} catch (NumberFormatException e) {
			throw new XpcException("select specifies invalid number: '" + value + "'");
		}
		return trimmed;
	}

}
