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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import norbelio.misc.DateUtilsSession;
import norbelio.repository.Audit;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

/**
 * Base class for pluggins which write records to the database, the mirror of DeletePluggin.
 * <p>
 * The request's method attribute chooses the operation; each child element of the request is an
 * attribute value:
 * <ul>
 * <li>insert: insert a record with the values given.</li>
 * <li>update: update the record found by its key (all primary key attributes given, else all
 * unique key attributes) with the other values given; &lt;notfound/&gt; if there is none.</li>
 * <li>put: update as above when the key is given and the record exists, otherwise insert.</li>
 * </ul>
 * The reply is &lt;done/&gt;, holding the value of any IDENTITY column the database generated
 * or, after an update, found for the record (e.g. &lt;done&gt;&lt;xLink&gt;7&lt;/xLink&gt;&lt;/done&gt;).
 * An empty value of a non-text column is written as NULL.
 */
public abstract class UpdatePluggin implements XpcMethod {

	static Logger logger = LoggerFactory.getLogger(UpdatePluggin.class);

	public static final int VARCHAR = 1;
	public static final int INTEGER = 2;
	public static final int DOUBLE = 3;
	public static final int TIMESTAMP = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int CHARACTER = 7;
	public static final int LONG = 8;
	public static final int DATETIME = 9;
	public static final int IDENTITY = 10;

	/**
	 * Not overriding equals, so given.indexOf and contains match only the very instances held in
	 * columnMap.
	 */
	class ColumnMap {
		String columnName;
		String attributeName;
		boolean primaryKey;
		boolean uniqueKey;
		int columnType;
	}

	/**
	 * Mapping order sets the order of key columns, identity columns and the first key column used
	 * as audit link.
	 */
	private Vector<ColumnMap> columnMap = new Vector<ColumnMap>();
	private String entityName = null;
	private String shortEntityName = null;
	private String tableName = null;

	/**
	 * Set up the mappings (mapEntity, mapTable, mapColumn) for the request.
	 */
	public abstract void initialize(XpcSecurity securityDetails, XData objInput) throws XpcException;

	/**
	 * Return the database context which tells us how to connect to the database.
	 */
	public abstract DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException;

	/**
	 * Map the entity being written.
	 * 
	 * @param entityName		Name of the entity, with the package name.
	 * @param shortEntityName	Name of the entity, with no package name.
	 */
	public void mapEntity(String entityName, String shortEntityName) {
		this.entityName = entityName;
		this.shortEntityName = shortEntityName;
	}

	/**
	 * @param tableName Name of the table in the database.
	 */
	public void mapTable(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Mapping from a column to an entity attribute.
	 * 
	 * @param columnName	Name of the column in the database.
	 * @param attributeName	The attribute name, or null to use the column name.
	 * @param unused		Not used.
	 * @param primaryKey	The column is (part of) the primary key.
	 * @param uniqueKey		The column is (part of) a unique key.
	 * @param columnType	VARCHAR ... IDENTITY.
	 */
	public void mapColumn(String columnName, String attributeName, String unused,
			boolean primaryKey, boolean uniqueKey, int columnType) {
		ColumnMap m = new ColumnMap();
		m.columnName = columnName;
		m.attributeName = (attributeName == null) ? columnName : attributeName;
		m.primaryKey = primaryKey;
		m.uniqueKey = uniqueKey;
		m.columnType = columnType;
		// With two mappings of one attribute name, findAttribute always finds the first.
		columnMap.add(m);
	}

	/**
	 * Derived classes can override this to do more after the record is written.
	 */
	public void runAfterUpdate(XData input) throws EvnoriaException {
	}

	@Override
	public XData runMethod(XpcSecurity securityDetails, Element objInput) throws EvnoriaException {
		XData inputData;
		try {
			// A copy made before initialize; runAfterUpdate receives this copy.
			inputData = new XData(objInput);
		} catch (XDataException e) {
			throw new XpcException("Error constructing document from input element: " + e);
		}
		// getAttribute gives "" when the attribute is missing, which falls to the unsupported
		// method error.
		String method = objInput.getAttribute("method");

		initialize(securityDetails, inputData);
		DatabaseContext context = getContext(securityDetails);
		if (context == null)
			throw new XpcException("Pluggin " + getClass().getName() + ": not initialized properly: getContext() returned null");
		if (entityName == null || shortEntityName == null)
			throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapEntity() to specify entity mapping");
		if (tableName == null || tableName.equals(""))
			throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapTable() to specify table mapping");
		if (columnMap.size() < 1)
			throw new XpcException("Pluggin " + getClass().getName() + ": not constructed properly: use mapColumn() to specify column/attribute mappings");

		// The values given, in request order.
		Vector<ColumnMap> given = new Vector<ColumnMap>();
		Vector<String> values = new Vector<String>();
		// Only element children count. An attribute given twice is added twice, and key lookups
		// use its first value.
		NodeList list = objInput.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String field = node.getNodeName();
			ColumnMap map = findAttribute(field);
			if (map == null)
				throw new XpcException(method + " specifies unknown attribute '" + field + "' for " + entityName);
			given.add(map);
			// All the element's text, not trimmed.
			values.add(XData.getText(node));
		}

		// The key that finds an existing record: the primary key, else a unique key.
		Vector<ColumnMap> key = givenKey(given, values, true);
		if (key == null)
			key = givenKey(given, values, false);

		boolean doUpdate;
		boolean doInsert;
		if (method.equals("insert")) {
			doUpdate = false;
			doInsert = true;
		} else if (method.equals("update")) {
			if (key == null)
				throw new XpcException("update of " + entityName + " needs the values of its primary or unique key");
			doUpdate = true;
			doInsert = false;
		} else if (method.equals("put")) {
			// A put without a key goes straight to insert.
			doUpdate = (key != null);
			doInsert = true;
		} else {
			throw new XpcException("Method '" + method + "' not supported by " + getClass().getName());
		}

		Connection con = null;
		try {
			con = context.getConnection();
			DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
			StringBuilder reply = new StringBuilder();
			boolean found = false;
			if (doUpdate) {
				DDEntity audited = auditedEntity();
				// Read before the update so it holds the old values; skipped when the entity is
				// not audited.
				XData before = (audited == null) ? null : read(con, dateUtils, given, values, key);
				found = update(con, dateUtils, given, values, key, reply);
				// Only an update that found its record is audited. A put that falls through to
				// insert is not.
				if (found && before != null)
					audit(securityDetails, audited, before, given, values, key);
			}
			// A put whose key finds no record inserts instead. reply is still empty then, because
			// update appends only after finding the record.
			if (!found && doInsert) {
				insert(con, dateUtils, given, values, reply);
				found = true;
			}
			XData output;
			if (found) {
				output = new XData("<done>" + reply + "</done>");
				// Runs only after something was written, and before the connection is released.
				// Its exceptions propagate, and finally still releases the connection.
				runAfterUpdate(inputData);
			} else {
				output = new XData("<notfound/>");
			}
			return output;
		} catch (SQLException e) {
			throw new XpcException(getClass().getName() + ": Could not " + method + " records for " + entityName + ": " + e);
		} finally {
			if (con != null)
				context.releaseConnection(con);
		}
	}

	/*
	 * === IMPLEMENTATION ===============================================
	 */

	/**
	 * The repository entity written, when its changes are audited (auditEnabled); else null.
	 */
	private DDEntity auditedEntity() throws EvnoriaException {
		DDEntity entity = NorbeLio.findEntity(DDEntity.getScopeTypeFromNewId(entityName),
				DDEntity.getScopeFromNewId(entityName), DDEntity.getNameFromNewId(entityName));
		return (entity != null && entity.getAuditEnabled()) ? entity : null;
	}

	/**
	 * The record with the key as it is in the database, its given attributes only:
	 * &lt;select&gt;&lt;shortEntityName&gt;&lt;attribute&gt;value...; null if there is none.
	 */
	private XData read(Connection con, DateUtilsSession dateUtils, Vector<ColumnMap> given, Vector<String> values,
			Vector<ColumnMap> key) throws SQLException, XDataException {
		StringBuilder cols = new StringBuilder();
		StringBuilder where = new StringBuilder();
		Vector<Object> keyParams = new Vector<Object>();
		// Columns are selected in given order, so result column i + 1 belongs to given element i.
		for (ColumnMap m : given)
			cols.append(cols.length() > 0 ? ", " : "").append(m.columnName);
		for (ColumnMap m : key) {
			where.append(where.length() > 0 ? " and " : "").append(m.columnName).append("=?");
			keyParams.add(sqlValue(m, values.elementAt(given.indexOf(m)), dateUtils));
		}
		PreparedStatement ps = con.prepareStatement("select " + cols + " from " + tableName + " where " + where);
		try {
			bind(ps, keyParams);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			StringBuilder record = new StringBuilder();
			for (int i = 0; i < given.size(); i++) {
				String v = rs.getString(i + 1);
				// A NULL column reads as "", matching an empty value in the request.
				appendValue(record, given.elementAt(i).attributeName, v == null ? "" : v);
			}
			rs.close();
			return new XData("<select><" + shortEntityName + ">" + record + "</" + shortEntityName + "></select>");
		} finally {
			ps.close();
		}
	}

	/**
	 * Audit the fields the update changed (Audit.compareAndAudit) under a new record audit trail
	 * number, which joins the user's audit transaction (AuditTransactionTracking), so the audit
	 * notes module asks for the reason. The document link is the value of the record's audit
	 * parent (findAuditParent) when the update gives it, else the record's key.
	 */
	private void audit(XpcSecurity security, DDEntity entity, XData before, Vector<ColumnMap> given,
			Vector<String> values, Vector<ColumnMap> key) throws EvnoriaException {
		StringBuilder record = new StringBuilder();
		for (int i = 0; i < given.size(); i++)
			appendValue(record, given.elementAt(i).attributeName, values.elementAt(i));
		XData after = new XData("<update><" + shortEntityName + ">" + record + "</" + shortEntityName + "></update>");
		DDAttribute parent = entity.findAuditParent();
		// givenKey never returns an empty key, so firstElement has an element.
		ColumnMap link = key.firstElement();
		// When no mapping has the parent's name, findAttribute gives null, which given never
		// holds, so the key stays the link.
		if (parent != null && given.indexOf(findAttribute(parent.getName())) >= 0)
			link = findAttribute(parent.getName());
		String documentLink = values.elementAt(given.indexOf(link));
		Audit.compareAndAudit(security, after, before, shortEntityName, documentLink, getClass().getName(),
				Audit.getNextAuditTrailNo(security), null);
	}

	private ColumnMap findAttribute(String attributeName) {
		for (ColumnMap m : columnMap) {
			if (m.attributeName.equals(attributeName))
				return m;
		}
		return null;
	}

	/**
	 * The primary (or unique) key columns, if every one of them is given a non-empty value.
	 */
	private Vector<ColumnMap> givenKey(Vector<ColumnMap> given, Vector<String> values, boolean primary) {
		Vector<ColumnMap> key = new Vector<ColumnMap>();
		for (ColumnMap m : columnMap) {
			// Primary: the primary key columns. Unique: unique key columns that are not also
			// primary key columns.
			if (primary ? !m.primaryKey : (m.primaryKey || !m.uniqueKey))
				continue;
			int index = given.indexOf(m);
			// Any key column missing or empty discards the whole key; a partial key is never used.
			if (index < 0 || values.elementAt(index).equals(""))
				return null;
			key.add(m);
		}
		// No key columns mapped at all also gives null.
		return key.size() > 0 ? key : null;
	}

	/**
	 * Update the record with the key. Returns false if there is none.
	 */
	private boolean update(Connection con, DateUtilsSession dateUtils, Vector<ColumnMap> given,
			Vector<String> values, Vector<ColumnMap> key, StringBuilder reply) throws SQLException {
		StringBuilder set = new StringBuilder();
		Vector<Object> params = new Vector<Object>();
		for (int i = 0; i < given.size(); i++) {
			ColumnMap m = given.elementAt(i);
			// Key columns appear only in the where clause and are never set.
			if (key.contains(m))
				continue;
			if (set.length() > 0)
				set.append(", ");
			set.append(m.columnName).append("=?");
			params.add(sqlValue(m, values.elementAt(i), dateUtils));
		}
		StringBuilder where = new StringBuilder();
		Vector<Object> keyParams = new Vector<Object>();
		for (ColumnMap m : key) {
			if (where.length() > 0)
				where.append(" and ");
			where.append(m.columnName).append("=?");
			keyParams.add(sqlValue(m, values.elementAt(given.indexOf(m)), dateUtils));
		}

		int num;
		if (set.length() > 0) {
			String sql = "update " + tableName + " set " + set + " where " + where;
			logger.info("sql=" + sql);
			// Set values come first and key values after, matching the order of "?" in "set ...
			// where".
			params.addAll(keyParams);
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				bind(ps, params);
				num = ps.executeUpdate();
			} finally {
				ps.close();
			}
		} else {
			// Nothing to change: just check the record exists.
			num = count(con, where.toString(), keyParams);
		}
		// A key matching several rows still counts as found.
		if (num < 1)
			return false;

		// Report the record's identity columns that the request did not give.
		StringBuilder cols = new StringBuilder();
		Vector<ColumnMap> identities = new Vector<ColumnMap>();
		for (ColumnMap m : columnMap) {
			// Identity values the request gave are not echoed back.
			if (m.columnType == IDENTITY && !given.contains(m)) {
				if (cols.length() > 0)
					cols.append(", ");
				cols.append(m.columnName);
				identities.add(m);
			}
		}
		if (identities.size() > 0) {
			String sql = "select " + cols + " from " + tableName + " where " + where;
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				bind(ps, keyParams);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					for (int i = 0; i < identities.size(); i++) {
						String v = rs.getString(i + 1);
						// A NULL identity column is left out of the reply.
						if (v != null)
							appendValue(reply, identities.elementAt(i).attributeName, v);
					}
				}
				rs.close();
			} finally {
				ps.close();
			}
		}
		return true;
	}

	private int count(Connection con, String where, Vector<Object> params) throws SQLException {
		PreparedStatement ps = con.prepareStatement("select count(*) from " + tableName + " where " + where);
		try {
			bind(ps, params);
			ResultSet rs = ps.executeQuery();
			rs.next();
			int num = rs.getInt(1);
			rs.close();
			return num;
		} finally {
			ps.close();
		}
	}

	private void insert(Connection con, DateUtilsSession dateUtils, Vector<ColumnMap> given,
			Vector<String> values, StringBuilder reply) throws SQLException {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		Vector<Object> params = new Vector<Object>();
		for (int i = 0; i < given.size(); i++) {
			ColumnMap m = given.elementAt(i);
			String value = values.elementAt(i);
			// The database generates an identity column left empty.
			if (m.columnType == IDENTITY && value.equals(""))
				continue;
			if (cols.length() > 0) {
				cols.append(", ");
				marks.append(", ");
			}
			cols.append(m.columnName);
			marks.append("?");
			params.add(sqlValue(m, value, dateUtils));
		}
		ColumnMap identity = null;
		// When several identity columns lack a value, only the last mapped one is reported.
		for (ColumnMap m : columnMap) {
			if (m.columnType == IDENTITY) {
				int index = given.indexOf(m);
				if (index < 0 || values.elementAt(index).equals(""))
					identity = m;
			}
		}

		String sql = "insert into " + tableName + " (" + cols + ") values (" + marks + ")";
		logger.info("sql=" + sql);
		// Generated keys are asked for only when the database is expected to make one.
		PreparedStatement ps = (identity != null)
				? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
				: con.prepareStatement(sql);
		try {
			bind(ps, params);
			ps.executeUpdate();
			if (identity != null) {
				ResultSet rs = ps.getGeneratedKeys();
				if (rs.next())
					appendValue(reply, identity.attributeName, rs.getString(1));
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	private static void appendValue(StringBuilder reply, String name, String value) {
		// Names come from mapColumn through findAttribute, so only the value needs escaping.
		reply.append("<").append(name).append(">").append(XData.xmlFmt(value)).append("</").append(name).append(">");
	}

	private static void bind(PreparedStatement ps, Vector<Object> params) throws SQLException {
		for (int p = 0; p < params.size(); p++) {
			Object value = params.elementAt(p);
			// NULL is always bound as VARCHAR, whatever the column type.
			if (value == null)
				ps.setNull(p + 1, java.sql.Types.VARCHAR);
			else
				ps.setObject(p + 1, value);
		}
	}

	/**
	 * The JDBC value for an attribute value: text as given; empty non-text values NULL; numbers
	 * as numbers; dates and times parsed with the session's formats (as SelectPluggin reads them),
	 * or passed as given when they do not parse.
	 */
	private static Object sqlValue(ColumnMap m, String value, DateUtilsSession dateUtils) {
		switch (m.columnType) {
		case VARCHAR:
		case CHARACTER:
			// Returned even when empty, so empty text is written as '' rather than NULL.
			return value;
		default:
			break;
		}
		if (value.equals(""))
			return null;
		try {
			switch (m.columnType) {
			case INTEGER:
			case DOUBLE:
			case LONG:
			case IDENTITY:
				// Matches "12", "-3.5", ".5" and "1e3", but not "5." or "1,000"; those are passed
				// on as text.
				if (value.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?"))
					return new BigDecimal(value);
				return value;
			case DATE:
				Date d = dateUtils.stringToDate(value);
				return new java.sql.Date(d.getTime());
			case TIME:
				Date t = dateUtils.stringToTime(value);
				return new Time(t.getTime());
			case TIMESTAMP:
			case DATETIME:
				Date ts = dateUtils.stringToDateTime(value);
				return new Timestamp(ts.getTime());
			default:
				return value;
			}
		} catch (Exception e) {
			// Any failure while converting, a date that does not parse included, passes the text
			// on unchanged.
			return value;
		}
	}
}
