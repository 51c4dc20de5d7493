package com.evnoria.sql;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.DateUtilsSession;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

public class SelectPlugginTable {
	SelectPlugginNestingLevel parentLevel;
	private int dbType = -1;
	int tableNo;
	String tableName;				// Name of the underlying table
	String entityName;				// Name of the entity
	String alias;					// Table alias
	private Vector<ColumnMap> columns = new Vector<ColumnMap>();
	private Vector<SelectPlugginJoin> joins = new Vector<SelectPlugginJoin>();
	private int indexOfMyFirstPrimaryKey;

	private Hashtable<String, String> columnAltLangList = new Hashtable<String, String>();
	DDEntity tableEntity = null;
	private boolean bCreateAltLang = false;


	class ColumnMap {
		int columnNo;
		String columnName;
		String alias;
		String attributeName;
		boolean primaryKey;
		boolean allowAnyOrder;
		int columnType;

		XData computedField;
		@Override
		public String toString() {
			return attributeName + " <=> " + columnName;
		}
	}

	public SelectPlugginTable(final SelectPlugginNestingLevel parentLevel, String tableName, String entityName, String alias)
			throws XpcException {
		this.parentLevel = parentLevel;
		// Table numbers come from a counter shared across the whole pluggin. The aliases T<n> used
		// in the SQL are therefore unique across all nesting levels.
		this.tableNo = parentLevel.parentPluggin.nextTableNo++;
		if(tableName.equals("")) {
			throw new XpcException("Entity has no table defined: " + entityName);
		}
		this.tableName = tableName;

		if (entityName == null) {
			entityName = tableName;
		}
		this.entityName = entityName;
		// If no alias is given, the entity name is used. If no entity name is given, the table
		// name is used.
		this.alias = (alias != null) ? alias : entityName;
	}

	private void createAltLangField(final ColumnMap map, final int columnType) {

		if(map.columnName.equals("") ) {
			return;
		}
		if(tableEntity == null) {
			return;
		}

		try {
			DDAttribute attrib = tableEntity.findAttribute(SelectPluggin.convertToEntityName(map.columnName));
			if (attrib == null) {
				return;
			}
			else if (attrib.g_MultiLanguage() != true) {
				return;
			}
			else if (columnAltLangList.get(map.attributeName + "AltLang") == null) {
				// The recursive call passes primaryKey=false and allowAnyOrder=true. The new
				// column is named "<column>_alt_lang".
				createColumnDefinition(map.columnName + "_alt_lang", map.attributeName + "AltLang", map.alias + "AltLang", false, true, columnType);
				columnAltLangList.put(map.attributeName + "AltLang", "");
			}
		}
		catch (Exception e) {
			// Ignore errors looking up the attribute
		}
	}

	/**
	 * Add a join to the table's select statement.
	 */
 	public void addJoin(final SelectPlugginJoin join) {
 		joins.add(join);
 	}

 	/**
 	 * Increment the count of primary keys with the number contained in this table
 	 */
 	public int countPrimaryKeys(int numSoFar) {
 		// This records where this table's keys start in the shared key arrays. For example, if
 		// numSoFar is 3 and there are two key columns, they take indexes 3 and 4 and 5 is
 		// returned.
 		this.indexOfMyFirstPrimaryKey = numSoFar;
		for(int i = 0; i < columns.size(); i++) {
			final ColumnMap map = columns.elementAt(i);
 			if(map.primaryKey) {
 				numSoFar++;
 			}
		}
 		return numSoFar;
 	}

 	/**
 	 * Add a column definition to the table definition.
 	 */
 	public void createColumnDefinition(final String columnName, final String attributeName, final String alias,
 			final boolean primaryKey, final boolean allowAnyOrder, final int columnType) {

 		// If we're generating alternate language views, we want to ignore standard field creates for fields
		// that have alternate language counterparts.
 		if(bCreateAltLang && (attributeName != null && columnAltLangList.get(attributeName) != null)) {
 			return;
 		}

 		ColumnMap map = new ColumnMap();
 		// Column numbers come from a counter shared by all tables in the pluggin. They are the
 		// ResultSet positions that getValues() reads, so columns must be created in the same order
 		// that selectColumnsSql() lists them.
 		map.columnNo = parentLevel.parentPluggin.nextColumnNo++;
 		map.columnName = columnName;
 		map.attributeName = attributeName;
 		map.alias = alias;
 		map.primaryKey = primaryKey;
 		map.allowAnyOrder = allowAnyOrder;
 		map.columnType = columnType;
 		map.computedField = null;
 		columns.add(map);

 		// Create an alternate language column for the field just added.
 		if(bCreateAltLang && !(attributeName == null || attributeName.equals("") || (attributeName.indexOf("AltLang") != -1))) {
 			createAltLangField(map, columnType);
 		}
 	}

 	/**
 	 * Add a computed column definition to the table definition.
 	 */
 	public void createColumnDefinition(final String attributeName, final boolean allowAnyOrder, final XData computedField, final int columnType) {

 		ColumnMap map = new ColumnMap();
 		map.columnNo = parentLevel.parentPluggin.nextColumnNo++;
 		map.columnName = "";
 		map.attributeName = attributeName;
 		map.alias = attributeName;
 		map.primaryKey = false;
 		map.allowAnyOrder = allowAnyOrder;
 		map.columnType = columnType;
 		map.computedField = computedField;
 		columns.add(map);
 	}


	/**
	 *  Return the alias generated for this table
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 *  Return the name of the entity from which this table object was constructed.
	 */
	public String getEntityName() {
		return entityName;
	}

	/**
	 *  Select a row from the resultSet into child elements of the output
	 *  document below the specified element.
	 *
	 *  Returns true if at least one value was found. It's up to the caller
	 *  to check if the resultSet was exhausted. SQL errors are thrown
	 *  as XpcExceptions.
	 */
	public boolean getValues(final XpcSecurity securityDetails, final ResultSet rs, final Element elem) throws XpcException, SQLException {

		// dbType starts at -1 and is set by setDbType() or whereSql(). It decides whether type 12
		// columns are read as CLOBs.
		if(dbType == -1) {
			throw new XpcException("DB Type needs to be set before getValues() is called.");
		}

		final Document doc = elem.getOwnerDocument();
		boolean haveAtLeastOneValue = false;

		for(int i = 0; i < columns.size(); i++) {

			final ColumnMap map = columns.elementAt(i);

			// Columns without an attribute name are skipped
			if(map.attributeName == null || map.attributeName.equals("") ) {
				continue;
			}

			String sqlTypeName = "VARCHAR";
			try {
				// Type codes: 1, 7 and 11 are strings, 2 and 8 are integers, 3 is double, 4 and 9
				// are timestamps, 5 is date, 6 is time, and 12 is long text. Any other code is
				// read as a string.
				if(map.columnType == 1) {
					sqlTypeName = "VARCHAR";
					if(Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 2) {
					sqlTypeName = "INTEGER";
					if(Misc.createChildFromIntegerResultSet(doc, elem, map.attributeName, rs, map.columnNo, false)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 3) {
					sqlTypeName = "DOUBLE";
					if(Misc.createChildFromDoubleResultSet(doc, elem, map.attributeName, rs, map.columnNo, false)) {
						haveAtLeastOneValue = true;
					}
				}
				else if((map.columnType == 4)
							 || (map.columnType == 9)) {
					sqlTypeName = "TIMESTAMP";
					if(Misc.createChildFromTimestampResultSet(securityDetails, doc, elem, map.attributeName, rs, map.columnNo)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 5) {
					sqlTypeName = "DATE";
					if(Misc.createChildFromDateResultSet(securityDetails, doc, elem, map.attributeName, rs, map.columnNo)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 6) {
					sqlTypeName = "TIME";
					if(Misc.createChildFromTimeResultSet(securityDetails, doc, elem, map.attributeName, rs, map.columnNo)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 7) {
					sqlTypeName = "CHARACTER";
					if(Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 8) {
					sqlTypeName = "LONG";
					if(Misc.createChildFromIntegerResultSet(doc, elem, map.attributeName, rs, map.columnNo, false)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 11) {
					sqlTypeName = "VARCHAR";
					if(Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						haveAtLeastOneValue = true;
					}
				}
				else if(map.columnType == 12) {
					sqlTypeName = "VARCHAR";
					if(dbType == 2) {
						if(Misc.createChildFromClobResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
							haveAtLeastOneValue = true;
						}
					} else {
						if(Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
							haveAtLeastOneValue = true;
						}
					}
				}
				else {
					if(Misc.createChildFromResultSet(doc, elem, map.attributeName, rs, map.columnNo, null)) {
						haveAtLeastOneValue = true;
					}
				}
			}
			catch(SQLException e) {
				throw new XpcException("Error selecting "+sqlTypeName+" column '" + tableName + "." + map.columnName + "': " + e);
			}
		}
		return(haveAtLeastOneValue);
	}


	public int howManyPrimaryKeyValuesHaveNotChanged(final ResultSet rs, final Object[] newKeys, final Object[] previousKeys) throws SQLException {
		int numTheSame = -1;
		int cntKey = -1;
		for(int i = 0; i < columns.size(); i++) {
			final ColumnMap map = columns.elementAt(i);

 			if(map.primaryKey) {
 				cntKey++;
 				// Keys are stored at overall positions, starting from the offset that
 				// countPrimaryKeys() recorded. That method therefore has to run first, and both
 				// arrays must be sized to cover every table's keys.
 				int index = indexOfMyFirstPrimaryKey + cntKey;
 				newKeys[index] = rs.getString(map.columnNo);
 				if(rs.wasNull()) {
					newKeys[index] = null;
				}
 				// numTheSame holds the overall index of the first key that differs from the
 				// previous row, or -1 if all keys match. It is never reset once it has been set.
 				// When previousKeys is null, nothing is compared, the result is -1, and newKeys is
 				// still filled in.
 				if((numTheSame < 0) && (previousKeys != null)) {
	 				// Two nulls count as equal. A null next to a non-null value counts as a
	 				// change.
	 				if((newKeys[index] != null) || (previousKeys[index] != null)) { // At least one is not null
 						if((newKeys[index] != null) && (previousKeys[index] != null)) {	// Both are not null
 		 					if(!newKeys[index].equals(previousKeys[index])) {
 		 						numTheSame = index;
 		 					}
 						} else {
 							// One is null, other is not
 							numTheSame = index;
 						}
 					}
 				}
			}
		}
		return numTheSame;
	}

	public void joinColumnDead(final String columnInThisTable, final String columnInParentTable) {
	}

	/**
	 * Return the column name being mapped on to the given alias.
	 * If the column is not found, a null value is returned.
	 */
	protected String mappedColumn(final String alias) {
		for(int i = 0; i < columns.size(); i++) {
			final ColumnMap map = columns.elementAt(i);
 			if((map.alias != null) && (map.alias.equals(alias))) {
 				return map.columnName;
 			}
		}
		return null;
	}


	public int numColumns() {
		return columns.size();
	}

	/**
	 * Return the column list for the SQL select statement
	 */
	public String selectColumnsSql() {
		String sql = "";
		String sep = "";
		for(int i = 0; i < columns.size(); i++) {
			final ColumnMap map = columns.elementAt(i);
			// Computed columns are marked by an empty column name together with an XData. They are
			// emitted as "(expression)" in place of T<n>.<column>. The separator is still advanced
			// even if the expression can't be built.
			if((map.columnName == "") && (map.computedField != null)) {
				try {
					XNodes record = null;
					record = map.computedField.getNodes("/*");
					record.next();   // Skip to first row

					// Find the expression of the computed field
					Node child = record.getNode("expr", 0);
					if(child.getNodeType() == Node.ELEMENT_NODE) {
						sql += sep + "(" + EvaluateExpression(child) + ")";
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					sql += sep + "NULL";
				}

			}
			else {
				sql += sep + "T" + tableNo + "." + map.columnName;
			}
			sep = ",";
		}
		return sql;
	}

	/**
	 * Return the table list for the SQL select statement
	 */
	public String tablesSql(final boolean isFirst) {
		if(isFirst) {
			// The first table starts the from-list. Each later table is left outer joined, with
			// all of its joins combined using " and ".
			return tableName + " T" + tableNo; // No join required
		}
		else {
			String sql = "left outer join " + tableName + " T" + tableNo + " on ";
			for(int i = 0; i < joins.size(); i++) {
				final SelectPlugginJoin join = joins.elementAt(i);
				if(i > 0) {
					sql += " and ";
				}
				if(!join.isLiteral) {
					sql += "T" + join.table1.tableNo + "." + join.column1 + "=T" + join.table2.tableNo + "." + join.column2;
				}
				else {
					// A literal join compares against a quoted constant, and the constant is
					// inserted as it is.
					sql += "T" + join.table1.tableNo + "." + join.column1 + "='" + join.literal + "'";
				}
			}
			return sql;
		}
	}


	public String EvaluateExpression(final Node expression) throws XpcException {

		// Determine what the expression means
		String operator;
		String returnType;

		final Element elem = (Element)expression;
		operator = elem.getAttribute("op");
		returnType = elem.getAttribute("returnType");

		// Set default operator and return type
		if(operator == null || operator.equals("")) {
			operator = "eq";
		}
		if(returnType == null || returnType.equals("")) {
			returnType = "number";
		}

			// Scan through the children processing each record.
			int exprCnt = 0;
			String result = "";

			// "+" on character values is done with concat()
			boolean specialOp = false;
			String extendedOp = "";

			// When "+" has a char return type, it becomes concat(a,b). The first operand opens the
			// call and the second operand closes it.
			if(operator.equals("+") && returnType.equals("char")) {
				specialOp = true;
				extendedOp = "concat";
			}

			NodeList grandChildren = expression.getChildNodes();
			boolean firstEntry = true;
			for(int i = 0; i < grandChildren.getLength(); i++) {
				Node node = grandChildren.item(i);

				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element)node;

					String field = criteria.getNodeName();

					// Nested expression
					if(field.equals("expr")) {

						if(firstEntry) {
							if(!specialOp) {
								result += "(" + EvaluateExpression(node) + ")";
							}
							else {
								result = extendedOp + "(" + EvaluateExpression(node) + ",";
							}
						}
						else {
							// Checking if find correct operator using the tag defined in expression
							String op = "";
							if(operator.equals("*")) {
								op = "*";
							}
							else if(operator.equals("/")) {
								op = "/";
							}
							else if(operator.equals("-")) {
								op = "-";
							}
							else if(operator.equals("+")) {
								op = "+";
							}
							else if(operator.equals("eq")) {
								op = "=";
							}
							else if(operator.equals("ne")) {
								op = "!=";
							}
							else if(operator.equals("like")) {
								op = " like ";
							}
							else if(operator.equals("le")) {
								op = "<=";
							}
							else if(operator.equals("ge")) {
								op = ">=";
							}
							else if(operator.equals("lt")) {
								op = "<";
							}
							else if(operator.equals("gt")) {
								op = ">";
							}
							else if(operator.equals("and")) {
								op = " and ";
							}
							else if(operator.equals("or")) {
								op = " or ";
							}

							if(!specialOp) {
								result += op + "(" + EvaluateExpression(node) + ")";
							}
							else {
								result += EvaluateExpression(node) + ")";
							}
						}
					}
					else
					{
						String fieldValue = XData.getText(criteria);
						String type=criteria.getAttribute("type");

						if(firstEntry) {
							if(type.equals("") || type.equals("entity")) {
								// Might be refering to a field (ie. an entity)
								ColumnMap map = null;
								for(int j = 0; j < columns.size(); j++) {
									map = columns.elementAt(j);
						 			// Fields are looked up by alias, not by column name. A column
						 			// without an attribute name can't be matched.
						 			if((map.attributeName != null) && (map.alias != null) && (map.alias.equals(fieldValue))) {
						 				break;
						 			}
									map = null;
								}

								if(map == null) {
									throw new XpcException("select specifies unknown attribute: '" + fieldValue + "'");
								}
								fieldValue = "T" + tableNo + "." + map.columnName;

								if(!specialOp) {
									result = fieldValue;
								}
								else {
									result = extendedOp + "(" + fieldValue + ",";
								}

								// "isnull" and "notnull" return as soon as the first field operand
								// is seen. Any operands after it are ignored.
								if(operator.equals("isnull")) {
									return result + " is null";
								}
								else if(operator.equals("notnull")) {
									return result + " is not null";
								}
							}
							else {
								// Constant operands are quoted and escaped only when the return
								// type is char. All other constants go into the SQL unchanged.
								if(returnType.equals("char")) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
								if(!specialOp) {
									result = fieldValue;
								}
								else {
									result = extendedOp + "(" + fieldValue + ",";
								}
							}
						}
						else {
							// Checking if find correct operator using the tag defined in expression
							String op = "";
							if(operator.equals("*")) {
								op = "*";
							}
							else if(operator.equals("/")) {
								op = "/";
							}
							else if(operator.equals("-")) {
								op = "-";
							}
							else if(operator.equals("+")) {
								op = "+";
							}
							else if(operator.equals("eq")) {
								op = "=";
							}
							else if(operator.equals("ne")) {
								op = "!=";
							}
							else if(operator.equals("like")) {
								op = " like ";
							}
							else if(operator.equals("le")) {
								op = "<=";
							}
							else if(operator.equals("ge")) {
								op = ">=";
							}
							else if(operator.equals("lt")) {
								op = "<";
							}
							else if(operator.equals("gt")) {
								op = ">";
							}
							else if(operator.equals("and")) {
								op = " and ";
							}
							else if(operator.equals("or")) {
								op = " or ";
							}

							if(type.equals("") || type.equals("entity")) {
								// Might be refering to a field (ie. an entity)
								ColumnMap map = null;
								for(int j = 0; j < columns.size(); j++) {
									map = columns.elementAt(j);
						 			if((map.attributeName != null) && (map.alias != null) && (map.alias.equals(fieldValue))) {
						 				break;
						 			}
									map = null;
								}

								if(map == null) {
									throw new XpcException("select specifies unknown attribute: '" + field + "'");
								}
								fieldValue = "T" + tableNo + "." + map.columnName;

								if(!specialOp) {
									result +=  op + fieldValue;
								}
								else {
									result += fieldValue + ")";
								}
							}
							else {
								if(returnType.equals("char")) {
									fieldValue = "'" + Misc.escapeForSql(fieldValue) + "'";
								}
								if(!specialOp) {
									result += op + fieldValue;
								}
								else {
									result += fieldValue + ")";
								}
							}
						}
					}
					exprCnt++;
					firstEntry = false;
				}
			}
			// Binary operators need exactly two operands
			if((specialOp || operator.equals("eq") || operator.equals("ne") || operator.equals("like")
				|| operator.equals("le") || operator.equals("ge") || operator.equals("lt")
				|| operator.equals("gt"))
				&& exprCnt != 2)
			{
				throw new XpcException("Incorrect Rigth/Left expression for operator(" + operator + "): "+ result);
			}

			return result;
	}

	/**
	 * Find a field name in the table derived from the entity, and if
	 * successful return the associated table column name. If this
	 * field doesn't exist on this table, the empty string is returned.
	 */
	public String findColumnName(final String fieldName) {
		// Might be refering to a field (ie. an entity)
		String columnName = "";
		ColumnMap map = null;
		for(int j = 0; j < columns.size(); j++) {
			map = columns.elementAt(j);
 			if((map.attributeName != null) && (map.alias != null) && (map.alias.equals(fieldName))) {
 				// Found it
 				columnName = "T" + tableNo + "." + map.columnName;
 				map = null;
 				break;
 			}
			map = null;
		}
		return columnName;
	}

	/**
	 * Find a field name in the table derived from the entity, and if
	 * successful return the associated table field type. If this
	 * field doesn't exist on this table, type 1 (VARCHAR) is returned.
	 */
	public int findColumnType(final String fieldName) {
		// Might be refering to a field (ie. an entity)
		ColumnMap map = null;
		for(int j = 0; j < columns.size(); j++) {
			map = columns.elementAt(j);
 			if((map.attributeName != null) && (map.alias != null) && (map.alias.equals(fieldName))) {
 				break;
 			}
			map = null;
		}
		// If the field is unknown, the result is 1, so the caller treats it as a VARCHAR.
		if(map != null) {
			return map.columnType;
		}
		return 1;
	}

	public void orderByClause(final XpcSecurity securityDetails, final Element elem, final Hashtable<Integer, String> orderItems)
			throws XpcException {

		//	Create an XData object and specify an XPath.
		XData orderClauseData;
		XNodes orderRecords;
		try {
			// If there is no orderClause, or the data can't be read, this table adds nothing to
			// the order, and no error is raised.
			orderClauseData = new XData(elem);
			orderRecords = orderClauseData.getNodes("/*/orderClause");
		}
		catch(XDataException e) {
			// No order clause to process
			return;
		}


		int orderCnt=0;
		while(orderRecords.next()) {

			NodeList criteriaList;
			try {
				criteriaList = orderRecords.getCurrentNode().getChildNodes();
			}
			catch(XDataException e) {
				throw new XpcException("SelectPluginTable.orderByClause(): internal error: " + e);
			}

			for(int i = 0; i < criteriaList.getLength(); i++) {
				Node node = criteriaList.item(i);

				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element criteria = (Element)node;

					String fieldName = criteria.getNodeName();

					String orderType=criteria.getAttribute("orderType");

					ColumnMap map = null;
					for(int j = 0; j < columns.size(); j++) {
						map = columns.elementAt(j);
			 			if((map.attributeName != null) && (map.alias != null) && (map.alias.equals(fieldName))) {
			 				break;
			 			}
						map = null;
					}

					// Does it belong to this table?
					if(map == null) {
						// No, but it still takes up a position in the order
						orderCnt++;
						continue;
					}

					String sql = "";
					// Anything other than exactly "desc", including a missing attribute, sorts
					// ascending.
					if(orderType==null || !orderType.equals("desc"))
						sql = "T" + tableNo + "." + map.columnName + " asc";
					else
						sql = "T" + tableNo + "." + map.columnName + " desc";

					// Add it to the list
					orderItems.put(new Integer(orderCnt++),sql);
				}
			}
		}
		return;
	}



	/**
	 * Return the where clause for the criteria below the given element
	 * that belong to this table.
	 */
	public String whereSql(final XpcSecurity securityDetails, final Element elem) throws XpcException {
		final DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);

		// Get the database type
		try {
			// The dbType read here is also used by getValues(). This means whereSql() or
			// setDbType() must run before rows are read, otherwise getValues() throws. If the
			// value is missing or not a number, dbType keeps whatever it had before.
			dbType = Integer.parseInt(securityDetails.getValue("dbType").toString());
		}
		catch(Exception e) {
			// Ignore if it doesn't exist or isn't a number
		}

		String sql = "";

		//	Scan through the children looking for criteria fields
		NodeList criteriaList = elem.getChildNodes();
		int whereCnt = 0;
		for(int i = 0; i < criteriaList.getLength(); i++) {
			Node node = criteriaList.item(i);

			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element)node;

				String field = criteria.getNodeName();
				String value = XData.getText(criteria);
				String op = criteria.getAttribute("op");

				// whereClause elements are skipped here, and so is any criterion whose name is not
				// an alias of a column in this table. Each table only emits the criteria that
				// belong to it.
				if(field.equals("whereClause")) {
					// whereClause is not handled here
					continue;
				}

				// Check if the field with this name occurs in our table
				ColumnMap map = null;
				for(int j = 0; j < columns.size(); j++) {
					map = columns.elementAt(j);
		 			if((map.attributeName != null) && (map.alias != null) && (map.alias.equals(field))) {
		 				break;
		 			}
					map = null;
				}

				// Does it belong to this table?
				if(map == null) {
					continue;
				}

				// Translate the optional 'op' attribute into an SQL operator.
				if((op == null) || op.equals("") || op.equals("=")) {
					op = "=";
					// On dbType 2, equality on a type 12 column is turned into a REGEXP_LIKE call.
					// The value branch below closes this call with ")".
					if((dbType == 2) && (map.columnType == 12)) {
						op = " REGEXP_LIKE(T" + tableNo + "." + map.columnName+ ",";
					}

				}
				else if(op.equals("like")) {
					if(dbType == 2) {
						op = " REGEXP_LIKE(T" + tableNo + "." + map.columnName + ",";
					}
					else {
						op = " like ";
					}
				}
				else if(op.equals("ne") || op.equals("!=")) {
					if(dbType == 2) {
						if((map.columnType == 2)
							|| (map.columnType == 3)
							|| (map.columnType == 8)) {
							// On dbType 2, "ne" wraps the column in COALESCE, so rows where the
							// column is null still compare as unequal. Numeric columns default to
							// 0 and all others default to ' '.
							op = " COALESCE(T" + tableNo + "." + map.columnName + ",0)!=";
						}
						else {
							op = " COALESCE(T" + tableNo + "." + map.columnName + ",' ')!=";
						}
					}
					else {
						op = "!=";
					}
				}
				else if(op.equals("le")) {
					op = "<=";
				}
				else if(op.equals("ge")) {
					op = ">=";
				}
				else if(op.equals("lt")) {
					op = "<";
				}
				else if(op.equals("gt")) {
					op = ">";
				}
				else if(op.equals("any order")) {
					if(!map.allowAnyOrder) {
						throw new XpcException("Pluggin " + this.getClass().getName()
								+ ": may not use operator 'any order' for attribute '" + field + "'");
					}

					String subSql = Misc.getAnyOrderSql(map.columnName, value);

					// The counter is increased even for the "any order" and "every order" forms.
					// Because of this, a later criterion still gets its " and " separator before
					// it.
					if(whereCnt++ > 0) {
						sql += " and ";
					}
					sql += " (" + subSql + ")";
					continue;
				}
				else if(op.equals("every order")) {
					if(!map.allowAnyOrder) {
						throw new XpcException("Pluggin " + this.getClass().getName()
								+ ": may not use operator 'any order' for attribute '" + field + "'");
					}

					String subSql = Misc.getEveryOrderSql(map.columnName, value);

					if(whereCnt++ > 0) {
						sql += " and ";
					}
					sql += " (" + subSql + ")";
					continue;
				}
				else if(op.equals("isnull")) {
					op = " is null";
				}
				else if(op.equals("notnull")) {
					op = " is not null";
				}
				else {
					// Not supported
					throw new XpcException("Operator '" + op + "' not supported by " + this.getClass().getName());
				}

				// Glue an 'and' and the previous entry
				if(whereCnt++ > 0) {
					sql += " and ";
				}

				//	Format the value according to the column type.
				//  Non-empty values of non-string columns are handled first.
				if((map.columnType != 1) && (map.columnType != 11)
					 && (map.columnType != 12) && (map.columnType != 7)
					 && !value.equals("")
					 ) {

					if(map.columnType == 5) {
						try {
							Date dt = dateUtils.stringToDate(value);
							java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
							// dbType 2 gets the caller's text unchanged. Other databases get the
							// JDBC form, which is yyyy-mm-dd for DATE, yyyy-mm-dd hh:mm:ss.f for
							// TIMESTAMP, and hh:mm:ss for TIME. The parse still runs in both
							// cases, so the fallback to '' also applies to dbType 2.
							if(dbType == 2) {
								value = "'" + Misc.escapeForSql(value) + "'";
							} else {
								value = "'" + Misc.escapeForSql(sqlDate.toString()) + "'";
							}
						}
						catch(Exception e) {
							// A date that can't be parsed turns into an empty string literal ''.
							// The criterion stays in the SQL and does not raise an error.
							value = "''";
						}

					} else if((map.columnType == 4)
							 || (map.columnType == 9)) {
						try {
							Date dt = dateUtils.stringToDateTime(value);
							Timestamp ts = new Timestamp(dt.getTime());
							if(dbType == 2) {
								value = "'" + Misc.escapeForSql(value) + "'";
							} else {
								value = "'" + Misc.escapeForSql(ts.toString()) + "'";
							}
						}
						catch(Exception e) {
							value = "''";
						}

					} else if (map.columnType == 6) {
						try {
							Date dt = dateUtils.stringToTime(value);
							Time tm = new Time(dt.getTime());
							if(dbType == 2) {
								value = "'" + Misc.escapeForSql(value) + "'";
							} else {
								value = "'" + Misc.escapeForSql(tm.toString()) + "'";
							}
						}
						catch(Exception e) {
							value = "''";
						}
					} else {
						if(op.indexOf("like") != -1) {
							value = "'" + Misc.escapeForSql(value) + "'";
						}
						else {
							if(op.indexOf("REGEXP_LIKE") != -1) {
								// REGEXP_LIKE takes a pattern, not a like mask, so every '%' is
								// removed before quoting. For example, "ab%" becomes 'ab'), and
								// the trailing ")" closes the call that the operator opened.
								value = "'" + Misc.escapeForSql(Misc.replace(value, '%', "")) + "')";
							}
							else {
								value = numericLiteral(value);
							}
						}
					}
					if(((map.columnType == 4) || (map.columnType == 5) || (map.columnType == 6) || (map.columnType == 9)) && (op.indexOf("REGEXP_LIKE") != -1)) {
						value += ")";
					}
				}
				else {
					if(dbType == 2) {
						if((map.columnType == 2)
								|| (map.columnType == 8)
								|| (map.columnType == 3)) {
							if(value.equals("")) {
								// On dbType 2 an empty value for a numeric column compares against
								// 0. This matches the COALESCE(...,0) form used for "ne", so nulls
								// and empty criteria line up.
								value = "0";
							}
							else {
								value = Misc.escapeForSql(value);
							}

							// Numeric columns on dbType 2 fall back to plain equality instead of
							// REGEXP_LIKE or like. Without this, the REGEXP_LIKE operator would be
							// left open with no closing parenthesis after a bare number.
							if((op.indexOf("REGEXP_LIKE") != -1) || (op.indexOf("like") != -1)) {
								op = "=";
							}
						}
						else {
							if(op.indexOf("REGEXP_LIKE") != -1) {
								value = "'" + Misc.escapeForSql(Misc.replace(value, '%', "")) + "')";
							}
							else {
								value = "'" + Misc.escapeForSql(value) + "'";
							}
						}
					} else {
						value = "'" + Misc.escapeForSql(value) + "'";
					}
				}

				if(op.indexOf("REGEXP_LIKE") == -1 && op.indexOf("COALESCE") == -1) {
					if(op.indexOf("null") == -1) {
						// Only the column reference, the operator text and the value are joined
						// here, with no spaces added. Any spacing has to come from the operator
						// strings themselves, which is why " like " and " is null" carry their own
						// blanks.
						sql += "T" + tableNo + "." + map.columnName + op + value;
					}
					else {
						sql += "T" + tableNo + "." + map.columnName + op;
					}
				}
				else {
					// For REGEXP_LIKE and COALESCE the operator text already names the column
					// T<tableNo>.<column>. Only the value is appended here, and for REGEXP_LIKE
					// that value carries the closing ")".
					sql += op + value;
				}
			}
		}
		return sql;
	}

	/**
	 * Return the value as an SQL numeric literal if it is a number,
	 * otherwise as a quoted string literal.
	 */
	private static String numericLiteral(final String value) {
		// Only text that BigDecimal accepts goes in without quotes. Anything else becomes an
		// escaped string literal, so the WHERE clause always gets a single value token.
		String trimmed = value.trim();
		try {
			new BigDecimal(trimmed);
			return trimmed;
		}
		catch(NumberFormatException e) {
			return "'" + Misc.escapeForSql(value) + "'";
		}
	}

	public void setCreateAltLang(boolean flag) {
		bCreateAltLang = flag;
		if(bCreateAltLang) {
			try {
				String dbEntityName = SelectPluggin.convertToEntityName(tableName);
				// If the lookup fails, tableEntity is left null, which turns off the creation of
				// alternate language fields without raising an error.
				tableEntity = NorbeLio.findEntity("phinza" , EntityType.TABLE, dbEntityName);
			} catch(Exception e) {
				tableEntity = null;
			}
		} else {
			tableEntity = null;
		}
	}

	public boolean getCreateAltLang() {
		return bCreateAltLang;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}
}
