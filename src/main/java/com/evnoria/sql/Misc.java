package com.evnoria.sql;

import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.misc.AltLang;
import com.evnoria.misc.SelectLimitsConfig;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import norbelio.misc.Context;
import norbelio.misc.DateUtilsSession;
import norbelio.misc.DebugOptions;

/**
 * Static helpers for building SQL fragments, running paged queries, and copying result-set columns
 * into DOM elements.
 */
public class Misc {
	static Logger logger = LoggerFactory.getLogger(Misc.class);

	/**
	 * Escape quotes within a returned value, so it doesn't
	 * terminate the enclosing quoted string in the SQL.<br>
	 * 
	 * Could do with something more extensive, but this should
	 * get us by for now.
	 * 
	 * @param value
	 * @return
	 */
	public static String escapeForSql(String value)
	{
		// Null becomes "". Quotes are doubled, then backslashes are doubled. For example,
		// O'Brien\x becomes O''Brien\\x. replace never rescans its own output, so the doubled
		// characters are not doubled again.
		if (value == null)
			return "";
		value = replace(value, '\'', "''");
		value = replace(value, '\\', "\\\\");
		return value;
	}
	/**
	 * Construct some dynamic SQL from the input element, to
	 * restrict the select to the range of records requested.<br>
	 * Restrictions in the input are:<br>
	 * maxRecords		Controls the number of records which may be returned.
	 * firstRecord		Just ignored. Must be handled in code.
	 * 
	 * @param sql			The SQL that has been constructed so far.
	 * @param inputElement	The input document.
	 * @return				Extra conditions for the where clause
	 * @throws SQLException
	 * @throws XpcException
	 * @throws XDataException
	 */
	public static String getWhereSpecificDBMS(
			String sql,
			Element inputElement)
		throws SQLException, XDataException, XpcException
	{
		
		/*
		 * Check for values which restric the records returned.
		 */
		String sMaxRecords = inputElement.getAttribute("maxRecords");
		String sFirstRecord = inputElement.getAttribute("firstRecord");
		
		// A missing or non-numeric maxRecords leaves 0, which means no limit.
		long maxRecords = 0L;
		if (!sMaxRecords.equals("")) {
			try {
				maxRecords = Long.parseLong(sMaxRecords);
			} catch (NumberFormatException e) {
				// Use default
			}
		}
		if (!sFirstRecord.equals("")) {
			// firstRecord is ignored here
		}
		
		// A negative maxRecords asks SelectLimitsConfig for the page size. If that result is also
		// zero or less, the query is not limited.
		if (maxRecords < 0L) {
			// Use the configured value
			maxRecords = SelectLimitsConfig.getPageSize(maxRecords);
		}
		if (maxRecords <= 0L) {
			// Not limiting the query
			return null;
		}
		
		// Use DB specific SQL to limit the records returned.
		Context objContext = new Context();
		if (objContext.getDbType() == 2) {
			/*
			 * Oracle version
			 * 
			 * ROWNUM <= 11
			 */
			// add one for the extra 'one too many'
			long newMaxRecords = maxRecords + 1;
			String condition = "ROWNUM <= " + newMaxRecords;
			return condition;
		}
		return null;
	}

	/**
	 * Execute a query which restricts the number of records being returned,
	 * if this has some value more than zero.  Also, if a flag is passed indicating
	 * that a count of the records should be returned, do this first.<br>
	 * Restrictions in the input are:<br>
	 * maxRecords		Controls the number of records which may be returned.
	 * firstRecord		Index of the first record, used for the MySQL limit.
	 * countRecord		If maxRecords is positive, then if this is "Y",
	 * 					get the count of the total number and return this
	 *					in the output.
	 * 
	 * @param s				A statement, ready to execute
	 * @param sql			The SQL to be executed, before the paging SQL is added.
	 * @param output		The output which may get some indications
	 * @param inputElement	The input document.
	 * @return				The result set, ready to read.
	 * @throws SQLException
	 * @throws XpcException
	 * @throws XDataException
	 */
	public static ResultSet executeQuery(
			Statement s,
			String sql,
			XData output,
			Element inputElement)
		throws SQLException, XDataException, XpcException
	{
		
		/*
		 * Check for values which restric the records returned.
		 */
		String sMaxRecords = inputElement.getAttribute("maxRecords");
		String sFirstRecord = inputElement.getAttribute("firstRecord");
		String sCountRecord = inputElement.getAttribute("countRecord");
		
		long maxRecords = 0L;
		if (!sMaxRecords.equals("")) {
			try {
				maxRecords = Long.parseLong(sMaxRecords);
			} catch (NumberFormatException e) {
				// Use default
			}
		}
		long firstRecord = 0L;
		if (!sFirstRecord.equals("")) {
			try {
				firstRecord = Long.parseLong(sFirstRecord);
			} catch(NumberFormatException e) {
				// Use default
			}
		}
		
		String tempStr = null;
		ResultSet rs = null;
		
		if (maxRecords < 0L) {
			// Use the configured value
			maxRecords = SelectLimitsConfig.getPageSize(maxRecords);
		}
		if (maxRecords <= 0L) {
			// Not limiting the query
			output.getRootElement().setAttribute("status", "all");
			logger.info("query=" + sql);
			rs = s.executeQuery(sql);
			return rs;
		}
		
		if (sCountRecord.equals("Y")) {
			/*
			 * Count the total number of records.
			 */
			tempStr = sql.toLowerCase();
			// Precondition: sql must contain " from " in some case. The lowercased copy only
			// locates it; the tail is cut from the original sql. For example, "select a, b FROM t
			// where x=1" becomes "select count(*) as rowcount FROM t where x=1". The first " from
			// " found is the one used.
			String tempStr2 = sql.substring(tempStr.indexOf(" from "));
			tempStr = "select count(*) as rowcount" + tempStr2;
			rs = s.executeQuery(tempStr);
			rs.next();
			long resultSetCount = rs.getLong("rowcount");
			rs.close();
			output.getRootElement().setAttribute("totalRecords", "" + resultSetCount);
			output.notifyDocumentChanged();

		}
		// Echoed so the caller knows which page it got and can detect the extra row.
		output.getRootElement().setAttribute("firstRecord", "" + firstRecord);
		output.getRootElement().setAttribute("maxRecords", "" + maxRecords);
		
		/*
		 * Main SQL query
		 */
		Context objContext = new Context();
		tempStr = sql;
		// For example, firstRecord 20 and maxRecords 10 give "limit 20, 11". For other types the
		// full result comes back with status "all", and the caller must skip and truncate rows
		// itself.
		if (objContext.getDbType() == 1) {
			// Use the LIMIT sql if it is MySQL
			tempStr = sql + " limit " + firstRecord
				+ ", " + (maxRecords+1);	// One more is deliberate
		}
		else {
			// Ask the client code to maunall remove some results
			// (for example if an ORACLE we could have created a
			// sub-select, or use ROWNUM, but its a pain).
			output.getRootElement().setAttribute("status", "all");
		}
			
		// This logs sql before any limit suffix is added.
		logger.info("query=" + sql);
		rs = s.executeQuery(tempStr);
		
		return rs;
	}
	
	/**
	 * Create a child element containing a text value, with some whitespace
	 * around it for readability.
	 * 
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  value   The text for the added node.
	 */
	public static void createChildElement(Element parent, String name, String value)
		throws SQLException
	{
		// Output shape is two spaces, then <name>value</name>, then a newline, appended as
		// siblings under parent. A DOMException, such as one caused by an invalid element name, is
		// rethrown as SQLException.
		try {
			Document doc = parent.getOwnerDocument();
			
			// Add indentation to the output.
			parent.appendChild(doc.createTextNode("  "));
			
			// Create the element in the parent.
			Element newElem = doc.createElement(name);
			parent.appendChild(newElem);
		
			// Add the text element.
			Text text = doc.createTextNode(value);
			newElem.appendChild(text);
		
			// Add a linefeed to the output.
			parent.appendChild(doc.createTextNode("\n"));
		} catch(DOMException e) {
			throw new SQLException("com.evnoria.sql.Misc.createChildElement("
				+ "name='" + name + "', value='" + value + "'): DOM error: "
				+ e.toString() + "\n- is there a space in the name?");
		}
	}
	
	/**
	 * Create a child element for a document, making sure the node
	 * which is created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromDateResultSet(Document doc, Element parent, String name, ResultSet rs, int index)
		throws SQLException
	{
		// wasNull applies to the column just read, so it must follow the getter. On null nothing
		// is added.
		Date val = rs.getDate(index);
		if(rs.wasNull()) {
			return false;
		} else {
			createChildElement(parent, name, val.toString());
		}
		return true;
	}
	
	/**
	 * Create a child element for a document using the default session settings
	 * for date/time formatting, making sure the node which is created is 
	 * not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromDateResultSet(XpcSecurity securityDetails, Document doc, Element parent, String name, ResultSet rs, int index)
		throws SQLException
	{
		Date val = rs.getDate(index);
		
		if(rs.wasNull()) {
			return false;
		} 
		
		DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
		String text = "";
		if (dateUtils != null) {
			java.util.Date utilDate = new java.util.Date(val.getTime());
			text = dateUtils.dateToString(utilDate);
		} else {
			text = val.toString();
		}
		
		createChildElement(parent, name, text);
		return true;
	}
	
	/**
	 * Create a child element for a document, making sure the node which is
	 * created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromDoubleResultSet(Document doc, Element parent, String name, ResultSet rs, int index, boolean defaultToZero)
		throws SQLException
	{
		// With defaultToZero, a null still writes 0.0 but returns false, so the caller can tell a
		// stored null from a real zero.
		double val = rs.getDouble(index);
		boolean hadValue = true;
		if(rs.wasNull()) {
			if (defaultToZero) {
				val = 0.0;
				hadValue = false;
			} else {
				return false;
			}
		} 
		createChildElement(parent, name, String.valueOf(val));
		return hadValue;
	}
	
	/**
	 * Create a child element for a document, making sure the node which is
	 * created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromIntegerResultSet(Document doc, Element parent, String name, ResultSet rs, int index, boolean defaultToZero)
		throws SQLException
	{
		// Same rule as the double variant: a null with defaultToZero writes "0" and returns false.
		long val = rs.getLong(index);
		boolean hadValue = true;
		if(rs.wasNull()) {
			if (defaultToZero) {
				val = 0;
				hadValue = false;
			} else {
				return false;
			}
		} 
		createChildElement(parent, name, String.valueOf(val));
		return hadValue;
	}
	
	/**
	 * Create a child element for a document, making sure the node which
	 * is created is not <null></null> if the value is a  null.<br>
	 * 
	 * The string is returned unchanged, as read from the database. <br>
	 * 
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */

	public static boolean createChildFromResultSet(Document doc, Element parent, String name, ResultSet rs, int index, String defaultOnNull)
		throws SQLException, XpcException
	{
		DebugOptions.loadingAttributeFromDatabase(name);

		String val;
		
		try {
			// A failure reading the column is logged and the value becomes "", instead of aborting
			// the row. wasNull below still decides whether it counts as null.
			String tmpval = rs.getString(index);
			if (tmpval != null) {
				val = tmpval;
			} else {
				val = "";
			}
		} catch (Exception e) {
			// Need to trap this error and isolate the problem
			logger.error("Could not encode bytes read from database:\nindex = " + index + "\nname=" + name + "\n" + e);
			val = "";
		}
		
		boolean hadValue = true;
		if(rs.wasNull()) {
			// A null defaultOnNull means leave the element out. Otherwise its text is written and
			// false is returned.
			if (defaultOnNull == null) {
				return false;
			}
			hadValue = false;
			val = defaultOnNull;
		}
		createChildElement(parent, name, val);
		return hadValue;
	}
		/**
	 * Create a child element for a document, making sure the node which
	 * is created is not <null></null> if the value is a  null.<br>
	 * 
	 * The bytes of the string read from the database are decoded
	 * using the AltLang encoding. <br>
	 * 
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromClobResultSet(Document doc, Element parent, String name, ResultSet rs, int index, String defaultOnNull)
		throws SQLException, XpcException
	{
		DebugOptions.loadingAttributeFromDatabase(name);

		String val = null;
		String clobVal = null;
		try {
			clobVal = rs.getString(index);
			if (clobVal != null) {
				// getBytes() encodes with the platform default charset, and the bytes are then
				// decoded with AltLang.encoding(). Unlike createChildFromResultSet, a failure here
				// is thrown, not logged.
				val = new String(clobVal.getBytes(), AltLang.encoding());
			} else {
				val = "";
			}
		} catch (Exception e) {
			throw new XpcException("Could not encode bytes read from database: " + e);
		}
		boolean hadValue = true;
		if(rs.wasNull()) {
			if (defaultOnNull == null) {
				return false;
			}
			hadValue = false;
			val = defaultOnNull;
		}
		createChildElement(parent, name, val);
		return hadValue;
	}
			
	/**
	 * Create a child element for a document, making sure the node which is
	 * created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromTimeResultSet(Document doc, Element parent, String name, ResultSet rs, int index)
		throws SQLException
	{
		Time val = rs.getTime(index);
		if(rs.wasNull()) {
			return false;
		} else {
			createChildElement(parent, name, val.toString());
		}
		return true;
	}
	
	/**
	 * Create a child element for a document using the default session
	 * settings for date/time handling, making sure the node which is
	 * created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromTimeResultSet(XpcSecurity securityDetails, Document doc, Element parent, String name, ResultSet rs, int index)
		throws SQLException
	{
		Time val = rs.getTime(index);
		
		if(rs.wasNull()) {
			return false;
		} 
		
		DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
		String text = "";
		if (dateUtils != null) {
			java.util.Date utilDate = new java.util.Date(val.getTime());
			text = dateUtils.timeToString(utilDate);
		} else {
			text = val.toString();
		}
		createChildElement(parent, name, text);
		
		return true;
	}
	
	/**
	 * Create a child element for a document, making sure the node which is
	 * created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromTimestampResultSet(Document doc, Element parent, String name, ResultSet rs, int index)
		throws SQLException
	{
		Timestamp val = rs.getTimestamp(index);
		if(rs.wasNull()) {
			return false;
		} else {
			String text = val.toString();
			
			// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..."; keeping 16 characters leaves
			// "yyyy-mm-dd hh:mm", dropping seconds and fractions.
			if (text.length() > 16) {
				text = text.substring(0, 16);
			}
			
			createChildElement(parent, name, text);
		}
		return true;
	}
	
	/**
	 * Create a child element for a document using default session settings
	 * for date/time formatting, making sure the node which is created is not
	 * <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromTimestampResultSet(XpcSecurity securityDetails, Document doc, Element parent, String name, ResultSet rs, int index)
		throws SQLException
	{
		Timestamp val = rs.getTimestamp(index);
		
		if(rs.wasNull()) {
			return false;
		} 
		
		DateUtilsSession dateUtils = new DateUtilsSession(securityDetails);
		String text = "";
		if (dateUtils != null) {
			text = dateUtils.datetimeToString(val);
		} else {
			text = val.toString();
			if (text.length() > 16) {
				text = text.substring(0, 16);
			}
		}
		createChildElement(parent, name, text);
		
		return true;
	}
	
	/**
	 * Create a child element for a document, making sure the node which is
	 * created is not <null></null> if the value is a  null.
	 * 
	 * @param  doc     The document to which the node must be added.
	 * @param  parent  The parent element to which the node must be added.
	 * @param  name    The name for the added node.
	 * @param  rs      The result set data for the node.
	 * @return         TRUE if a value was created, FALSE if a null.
	 */
	public static boolean createChildFromTimestampResultSet(Document doc, Element parent, String name, ResultSet rs, int index, boolean defaultToZero)
		throws SQLException
	{
		Timestamp val = rs.getTimestamp(index);
		boolean hadValue = true;
		if(rs.wasNull()) {
			if (defaultToZero) {
				hadValue = false;
				// A null becomes time zero, written in full by Timestamp.toString without the
				// 16-character cut, and false is returned.
				val = new Timestamp((long)0);
			} else {
				return false;
			}
		} 
		createChildElement(parent, name, String.valueOf(val));
		return hadValue;
	}
		
	/**
	 * Get SQL which matches a column containing every word of the value,
	 * in any order.
	 *
	 * E.g. value="john smith"
	 *     and name="employeeName" would produce...
	 *     employeeName like '%john%' and
	 *     employeeName like '%smith%'
	 * 
	 * @param name  Name of column to compare
	 * @param value Value against which the column must be compared
	 *
	 */
	public static String getAnyOrderSql(String name, String value)
	{
		// value must not be null, since trim would throw. Splitting is on spaces only, runs of
		// spaces collapse, and a single word gives one clause. Words are placed inside the quotes
		// exactly as given.
		logger.debug("seaching for " + name + "=" + value);
		String tmp = value;
		String sql = "";
		int i = 0;
		while(true) {
			tmp = tmp.trim();
			int pos = tmp.indexOf(" ");
			if (pos < 0)
				break;
			String start = tmp.substring(0, pos);
			if (i++ > 0)
				sql = sql + " and ";
			sql = sql + name + " like '%" + start + "%'";
			tmp = tmp.substring(pos).trim();
		}
		if (i > 0)
			sql = sql + " and ";
		sql = sql + name + " like '%" + tmp + "%'";
		return (sql);
	}
	/**
	 * Get SQL which matches a column against the words of the value.
	 * A like clause is generated for each word; the clauses are joined
	 * with " and ", except the last word, which is joined with " or ".
	 *  
	 * @param name
	 * @param value
	 * @return
	 */
	public static String getEveryOrderSql(String name, String value)
	{
		logger.debug("seaching for " + name + "=" + value);
		String tmp = value;
		String sql = "";
		int i = 0;
		while(true) {
			tmp = tmp.trim();
			int pos = tmp.indexOf(" ");
			if (pos < 0)
				break;
			String start = tmp.substring(0, pos);
			if (i++ > 0)
				sql = sql + " and ";
			sql = sql + name + " like '%" + start + "%'";
			tmp = tmp.substring(pos).trim();
		}
		// Only the last word is joined with " or ". SQL binds "and" tighter than "or", so "a b c"
		// matches (a and b) or c.
		if (i > 0)
			sql = sql + " or ";
		sql = sql + name + " like '%" + tmp + "%'";
		return (sql);
	}	
	/**
	* Replace every instance of a character in a string.    <br>
	* <pre>
	  String dd= replace("ab,cd,ef", ',', "','");
	  yields dd = "ab','cd','ef"
	 * </pre>
	* 
	* @param inputString      Original string.
	* @param searchString     Character to search for.
	* @param replaceString    Replacement string.
	*/

	public static String replace(String inputString,char searchString, String replaceString) {
		String tmp = "";
		String desc = "";
		// Each pass searches only the text after the last match, so a replacement containing the
		// search character is not rescanned. This is what lets "'" become "''" without looping. A
		// null inputString throws.
		while (inputString.indexOf(searchString) != -1) {
			tmp = inputString.substring(0,inputString.indexOf(searchString));
			inputString = inputString.substring(inputString.indexOf(searchString) + 1);
			desc = desc + tmp.concat(replaceString);
		}
		desc = desc.concat(inputString);
		return desc;
   }
}
