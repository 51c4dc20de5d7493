package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for pluggins which delete records from the database.
 */
public abstract class DeletePluggin implements XpcMethod {

	static Logger logger = LoggerFactory.getLogger(DeletePluggin.class);
	
	/**
	 * One column/attribute mapping. After mapColumn, attributeName is never null (it falls back to
	 * the column name), and columnType is one of the type codes below, VARCHAR when not given.
	 */
	class ColumnMap {
		String columnName;
		String attributeName;
		boolean primaryKey;
		int columnType;
	}
	/**
	 * Searched in the order added. The first mapping whose attribute name matches a criterion
	 * wins, so a later duplicate attribute name is never used.
	 */
	private Vector<ColumnMap> columnMap = new Vector<ColumnMap>();
	private String entityName = null;
	private String shortEntityName = null;
	private String tableName = null;

	/**
	 * These are this class's own type codes, not java.sql.Types. They decide whether "like" is
	 * kept and whether a numeric-looking value is bound as a BigDecimal or as a string.
	 */
	public static final int VARCHAR = 1;
	public static final int INTEGER = 2;
	public static final int DOUBLE = 3;
	public static final int TIMESTAMP = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int CHARACTER = 7;
	public static final int LONG = 8;

	
	/**
	 * Depending on which application this is in the EvnoriaLift application it may be
	 * necessary to initialise objects using data in the various XpcSecurity objects
	 * associated with the transaction.
	 * 
	 * @param securityDetails
	 * @param objInput
	 * @throws XpcException 
	 */
	public abstract void initialize(XpcSecurity securityDetails, XData objInput) throws XpcException;
	
	
	/**
	 * Return the database context which tells us how to connect  to the database.
	 * 
	 * @param securityDetails
	 * @return
	 * @throws XpcException 
	 */
	public abstract DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException;
	
	
	/**
	 * Map the entity being deleted with the associated table in the database.
	 * 
	 * @param entityName			Name of the entity in the object model, with the package name.
	 * @param shortEntityName		Name of the entity in the object model, with no package name.
	 */
	public void mapEntity(String entityName, String shortEntityName)
	{
		this.entityName = entityName;
		this.shortEntityName = shortEntityName;
	}
	
	
	/**
	 * Map the entity being deleted with the associated table in the database.
	 * 
	 * @param tableName				Name of the table in the database.
	 */
	public void mapTable(String tableName)
	{
		this.tableName = tableName;
	}
	
	
	/**
	 * Mapping from a column name to an entity attribute for use by this pluggin.
	 * 
	 * @param columnName	Name of the column in the database.
	 * @param attributeName	The entity's attribute name for the column,
	 * 						or null to use the column name.
	 */
	public void mapColumn(String columnName, String attributeName, boolean primaryKey)
	{
		mapColumn(columnName, attributeName, primaryKey, VARCHAR);
	}
	
	/**
	 * Mapping from a column name to an entity attribute for use by this pluggin.
	 * 
	 * @param columnName	Name of the column in the database.
	 * @param attributeName	The entity's attribute name for the column,
	 * 						or null to use the column name.
	 * @param columnType	Type of the column.
	 */
	public void mapColumn(String columnName, String attributeName, boolean primaryKey, int columnType)
	{
		ColumnMap m = new ColumnMap();
		m.columnName = columnName;
		if (attributeName == null) {
			attributeName = columnName;	// default to the column name
		}
		m.attributeName = attributeName;
		m.primaryKey = primaryKey;
		m.columnType = columnType;
		columnMap.add(m);
	}
	
	/**
	 * Mapping from a column name to an entity attribute for use by this pluggin.
	 * 
	 * @param columnName	Name of the column in the database.
	 * @param attributeName	The entity's attribute name for the column,
	 * 						or null to use the column name.
	 */
	public void mapColumn(String columnName, String attributeName, String unused1,
			boolean primaryKey, boolean unused2)
	{
		// unused1 and unused2 are accepted and ignored; the mapping always gets the VARCHAR type.
		mapColumn(columnName, attributeName, primaryKey, VARCHAR);
	}

	/**
	 * Mapping from a column name to an entity attribute for use by this pluggin.
	 * 
	 * @param columnName	Name of the column in the database.
	 * @param attributeName	The entity's attribute name for the column,
	 * 						or null to use the column name.
	 * @param type			The type of the column.
	 */
	public void mapColumn(String columnName, String attributeName, String unused1,
			boolean primaryKey, boolean unused2, int type)
	{
		mapColumn(columnName, attributeName, primaryKey, type);
	}

	
	/**
	 * Do whatever processing this pluggin does.
	 * 
	 * @param securityDetails
	 * @param objInput
	 * @return
	 */
	@Override
	public XData runMethod(XpcSecurity securityDetails, Element objInput)
				throws EvnoriaException {
		
		Connection con = null;
		DatabaseContext context = null;
		XData inputData;
		
		try {
			inputData = new XData(objInput);
		} catch(XDataException e) {
			throw new XpcException("Error constructing document from input element: " + e);
		}
		
		// initialize runs before getContext and before the mapping checks below, so a subclass may
		// set its context and call mapEntity/mapTable/mapColumn from inside initialize.
		initialize(securityDetails, inputData);
		context = getContext(securityDetails);
		if (context == null)
			throw new XpcException("Pluggin " + this.getClass().getName() +
					": not initialized properly: use setDbContext()");
		if (entityName == null || shortEntityName == null)
			throw new XpcException("Pluggin " + this.getClass().getName() +
					": not constructed properly: use mapEntity() to specify entity mapping");
		if (tableName == null)
			throw new XpcException("Pluggin " + this.getClass().getName() +
					": not constructed properly: use mapTable() to specify table mapping");
		if (columnMap.size() < 1)
			throw new XpcException("Pluggin " + this.getClass().getName() +
					": not constructed properly: use mapColumn() to specify column/attribute mappings");
		XData output = null;
		
		try {
			/*
			 * Construct the delete statement.
			 */
			String sql = "delete from " + tableName + " where ";
			Vector<Object> params = new Vector<Object>();
			
			/*
			 * Run through the criteria, building the where clause.
			 */
			NodeList criteriaList = objInput.getChildNodes();
			int whereCnt = 0;
			
			for (int i = 0; i < criteriaList.getLength(); i++) {
				Node node = criteriaList.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Element criteria = (Element)node;
				String field = criteria.getNodeName();
				String value = XData.getText(criteria);
				// getAttribute returns "" when the attribute is absent, so a missing op is treated
				// as "=".
				String op = criteria.getAttribute("op");
				
				// Look for the attribute name in the column map.
				ColumnMap map = null;
				for (int j = 0; j < columnMap.size(); j++) {
					ColumnMap candidate = columnMap.elementAt(j);
					if (candidate.attributeName.equals(field)) {
						// Found the data
						map = candidate;
						break;
					}
				}
				if (map == null) {
					// An unknown attribute rejects the whole request before any connection is
					// taken.
					throw new XpcException("delete specifies unknown attribute: '"
								+ field + "'");
				}

				// Handle specific operators.
				if (op == null || op.equals("") || op.equals("="))
					op = "=";
				else if (op.equals("like")) {
						// it is not possible to match like an int
						if (map.columnType == VARCHAR || map.columnType == CHARACTER)
							op = " like ";
						else
							op = "=";
				} else if (op.equals("ne"))
					op = "!=";
				else if (op.equals("gt"))
					op = ">";
				else if (op.equals("ge"))
					op = ">=";
				else if (op.equals("lt"))
					op = "<";
				else if (op.equals("le"))
					op = "<=";
				else if (op.equals("any order")) {
					// Special case - not necessarily what was intended
					// by the delete, but........
					String subSql = getAnyOrderSql(map.columnName, value, params);
					// whereCnt++ > 0 is true for every clause after the first, so " and " goes
					// only between clauses.
					if (whereCnt++ > 0)
						sql += " and ";
					sql += " (" + subSql + ")";
					continue;
				}
				else {
					throw new XpcException("Operator '" + op
							+ "' not supported by " + this.getClass().getName());
				}
				
				// Add this clause to the where clause
				if (whereCnt++ > 0)
					sql += " and ";
				// Quote the value if required (anything that isn't a plain number is quoted).
				if (map.columnType == VARCHAR
						|| map.columnType == CHARACTER 
						|| map.columnType == DATE 
						|| map.columnType == TIME 
						|| map.columnType == TIMESTAMP 
						|| value.equals("")
						|| !value.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?")) {
					params.add(value);
				} else {
					params.add(new BigDecimal(value));
				}
				// The column name comes from the mapping, never from the input; the value is
				// always bound through the placeholder.
				sql += map.columnName + op + "?";
			}
			logger.info("sql=" + sql);
	
			// Delete the records from the database.
			con = context.getConnection();
			PreparedStatement ps = con.prepareStatement(sql);
			for (int p = 0; p < params.size(); p++) {
				// JDBC parameters are 1-based, so params entry p fills placeholder p + 1, in the
				// order the clauses were appended.
				ps.setObject(p + 1, params.elementAt(p));
			}
			// A count of zero gives <notFound/>; any positive count gives <done/>.
			int num = ps.executeUpdate();
			
			
			// Check if deleting an unknown record
			if (num < 1) {
				output = new XData("<notFound/>");
			} else {
				output = new XData("<done/>");
			}
			
			ps.close();
			
			/*
			 * Do anything else.
			 */
			runAfterUpdate(inputData);
				
			return output;

		} catch (SQLException e) {
			throw new XpcException(this.getClass().getName()
					+ ": Could not select/update records for "
					+ entityName + ": " + e);

		} finally {
			// The connection is released on every path, but only if one was obtained.
			if (con != null)
				context.releaseConnection(con);
		}
	}

	
	/**
	 * This can be overridden by classes which extend this one in order to do some
	 * additional processing after the records are deleted.
	 * 
	 * @throws EvnoriaException
	 */
	public void runAfterUpdate(XData input) throws EvnoriaException {
		// Derived classes can override this method.
	}

	/**
	 * Build a clause matching a column containing every word of the value,
	 * in any order, adding the like patterns to the parameter list.
	 */
	private static String getAnyOrderSql(String name, String value, Vector<Object> params)
	{
		// A null value is treated as empty, which yields a single "%%" pattern. Splitting is on
		// spaces only and trimming collapses runs of them. For example, "red  big car" gives three
		// like clauses joined by " and ", with "%red%", "%big%", "%car%".
		String tmp = (value == null) ? "" : value;
		String sql = "";
		int i = 0;
		while (true) {
			tmp = tmp.trim();
			int pos = tmp.indexOf(" ");
			if (pos < 0)
				break;
			String start = tmp.substring(0, pos);
			if (i++ > 0)
				sql = sql + " and ";
			sql = sql + name + " like ?";
			params.add("%" + start + "%");
			tmp = tmp.substring(pos).trim();
		}
		if (i > 0)
			sql = sql + " and ";
		sql = sql + name + " like ?";
		params.add("%" + tmp + "%");
		return sql;
	}
}
