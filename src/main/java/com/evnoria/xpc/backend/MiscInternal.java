/*
 * Static helpers that connect JDBC and DOM work. They bind strings that may be null into prepared
 * statements and read nullable columns with a fallback value. They also append text-bearing child
 * elements to a DOM element and double single quotes for SQL text built by hand.
 */
package com.evnoria.xpc.backend;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class MiscInternal {
	public static final int NUM_INDEXES = 5;
	
	
	static public void bindString(PreparedStatement ps, int paramIndex, String value) throws SQLException
	{
		// A null value is bound as an SQL NULL of VARCHAR type rather than being passed to
		// setString.
		if (value == null)
			ps.setNull(paramIndex, java.sql.Types.VARCHAR);
		else
			ps.setString(paramIndex, value);
	}

	
	static public void createChildElement(Element parent, String name, String value)
	{
		Document doc = parent.getOwnerDocument();
		
		Element newElem = doc.createElement(name);
		parent.appendChild(newElem);
		Text text = doc.createTextNode(value);
		newElem.appendChild(text);
		
		
		// A newline text node follows each new child, so repeated calls serialize as one element
		// per line.
		parent.appendChild(doc.createTextNode("\n"));
	}
	
	static public void createChildFromResultSet(Document doc, Element parent,
			String name,ResultSet rs, int index) throws SQLException
	{
		String val = rs.getString(index);
		// wasNull only reports on the column read just before it, so it must come straight after
		// getString; an SQL NULL becomes "-".
		if (rs.wasNull())
			val = "-";
		MiscInternal.createChildElement(parent, name, val);	
	}
	static public void createChildFromResultSet(Document doc, Element parent,
			String name, ResultSet rs, int index, String defaultValue) throws SQLException
	{
		String val = rs.getString(index);
		if (rs.wasNull())
			val = defaultValue;
			
		MiscInternal.createChildElement(parent, name, val);	
	}
	

	static public String escapeForSql(String value)
	{
		if (value == null)
			return "";
		// For example, it's becomes it''s; a null value yields an empty string rather than "null".
		value = replace(value, '\'', "''");
		return value;
	}
	static public String replace(String inputString, char searchString, String replaceString) 
	{
		String tmp="";
		String desc="";

		// Each pass copies the text before the next match plus the replacement, then drops up to
		// and including the match. For "a'b" with "''", the first pass gives desc "a''" and rest
		// "b", and the tail makes "a''b".
		while (inputString.indexOf(searchString) != -1) {
			tmp = inputString.substring(0, inputString.indexOf(searchString));
			inputString = inputString.substring(inputString.indexOf(searchString) + 1);
			desc += tmp.concat(replaceString);
		}
		desc += inputString;

		return desc;
	}
	
	static public String resultSetString(ResultSet rs, int index) throws SQLException
	{
		return rs.getString(index);
	}
	static public String resultSetString(ResultSet rs, int index, String defaultValue)
		throws SQLException
	{
		String value = rs.getString(index);
		// The default is used only for SQL NULL; an empty string is returned as read.
		if (rs.wasNull())
			return defaultValue;
		return value;
	}
}
