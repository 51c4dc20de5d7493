package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A utility for building the XML definition of a page 'section'.
 */
public class XmlSectionDefinition
{
	// Used by getDefinition to specify how/when a function is to be encoded.
	class Function {
		String name;
		int type;
		int location;
		String definition;

		Function(String name, int type, int location, String definition) {
			this.name = name;
			this.type = type;
			this.location = location;
			this.definition = definition;
		}
	}

	// Field types
	public final int EXTERNAL = 1;
	public final int LABEL = 2;
	public final int TEXT = 3;
	public final int TEXTAREA = 4;
	public final int SELECT = 5;
	public final int CHECKBOX  = 6;
	public final int LINK_ENTITY = 7;
	public final int FIXED = 8;
	public final int HIDDEN = 9;
	public final int BUTTON = 10;

	// Function types
	public final int VALIDATION_FUNCTION = 100;
	public final int BUTTON_FUNCTION = 101;
	public final int POPUP_FUNCTION = 102;
	public final int CHANGE_FUNCTION = 103;

	// Function locations
	public final int JAVASCRIPT = 1;
	public final int CLIENTJAVA = 2;
	public final int SERVERJAVA = 3;

	// The XML definition being assembled
	private StringBuffer xmlDef = new StringBuffer();
	private boolean inTable = false;	// If we are in the middle of a table
	private boolean inField = false;	// If we are in the middle of a field
	private String currentFieldName = null;		// Name of the field currently being defined

	// The functions that have been added
	private Vector<Function> functions = new Vector<Function>();

	/**
	 * Add the definition for a page field.
	 *
	 * @param fieldName		The name of the field.
	 * @param fieldType		The type of field (TEXT, SELECT etc)
	 */
	public void startField(String fieldName, int fieldType)
	throws EvnoriaException
	{
		// Any open field is closed first, so fields never nest; inside a table this closes the
		// previous column before the next one starts.
		endField();
		String type = "";
		switch(fieldType) {
	      case EXTERNAL:
	    	  type = "external";
	   		  break;
		   case LABEL:
	    	   type = "label";
	  		   break;
	       case TEXT: 
	    	   type = "text";
	  		   break;
	      case TEXTAREA:
	    	  type = "textarea";
	  		  break;
	      case SELECT:
	    	  type = "select";
	  		  break;
	      case CHECKBOX:
	    	  type = "checkbox";
	  		  break;
	      case LINK_ENTITY:
	    	  type = "linkEntity";
	  		  break;
	      case FIXED:
	    	  type = "fixed";
	  		  break;
	      case HIDDEN:
	    	  type = "hidden";
	  		  break;
	      case BUTTON:
	    	  type = "button";
	  		  break;
	      default:
	    	  throw new EvnoriaException("FieldDefinition: unknown field type for field '"+fieldName+"' (type "+fieldType+")");
		}
		// Inside a table a field is written as a column within the table's own field element.
		// endField chooses its closing tag from the same flag, so inTable must not change while a
		// field is open.
		xmlDef.append(inTable ? "  <column>\n" : "<field>\n");
		// The name and type go in unescaped, unlike the attribute and table helpers, so fieldName
		// must not contain XML markup characters.
		xmlDef.append("  <name>"+fieldName+"</name>\n");
		xmlDef.append("  <type>"+type+"</type>\n");
		inField = true;
		currentFieldName = fieldName;
 	}

	/**
	 * Add the code for a javascript function.
	 *
	 * @param name			The name of the function. This is what will appear in the XML <function> section of the
					 *				page definition.
	 * @param type			The type of function (VALIDATION_FUNCTION etc)
	 * @param location		The location where the function code can be found (JAVASCRIPT,
					 *				SERVERJAVA or CLIENTJAVA)
	 * @param xmlDefinition	A definition of the function to be included in the
					 *				page definition.
	 * @throws EvnoriaException 
	 */
	public void addFunction(String name, int type, int location, String xmlDefinition)
	throws EvnoriaException
	{
		String tag;
		switch (type) {
		case VALIDATION_FUNCTION:
			tag = "validationFunction";
			break;
		case BUTTON_FUNCTION:
			tag = "callback";
			break;
		case POPUP_FUNCTION:
			tag = "popupFunction";
			break;
		case CHANGE_FUNCTION:
			tag = "changeFunction";
			break;
		default:
			throw new EvnoriaException("FieldDefinition: Unknown function type ("+type+") for function '"+name+"'");
		}

		// If we are in the middle of a field, include the function as part of the field definition.
		if (inField) {
			// The inline reference is written only while a field or heading is open; the function
			// is registered below either way.
			xmlDef.append("  <" + tag + ">" + name + "</"+tag+">\n");
		}

		// Add the function to our list of functions, but remember to check
		// that the function has only one type/location/xmlDefinition.
		Function func = new Function(name, type, location, xmlDefinition);
		Function tmp;
		// Each name may be registered once. A repeat must have the same type and location, and for
		// JAVASCRIPT functions two non-null definitions must be equal. A null definition on either
		// side never conflicts.
		for (Enumeration<Function> enumx = functions.elements(); enumx.hasMoreElements(); ) {
			tmp = enumx.nextElement();
			if (tmp.name.equals(name)) {
				if (type != tmp.type
				 || location != tmp.location
				 || (location == JAVASCRIPT &&
				 			(xmlDefinition != null && tmp.definition != null && !xmlDefinition.equals(tmp.definition)))) {
					throw new EvnoriaException("FieldDefinition: multiple definitions for function '"+name+"'");
				}
				// A later call can supply a definition that an earlier one left out. For example,
				// ("f", CHANGE_FUNCTION, JAVASCRIPT, null) followed by ("f", CHANGE_FUNCTION,
				// JAVASCRIPT, "x") stores "x".
				if (tmp.definition == null && xmlDefinition != null) {
					tmp.definition = xmlDefinition;
				}
				return;
			}
		}
		// Vector keeps insertion order, so functions are output in the order their names were
		// first added.
		functions.addElement(func);
	}

	/*
	 * Add a heading within a section (or page)
	 */
	public void addHeading(String heading)
	throws EvnoriaException
	{
		// A heading is always top level, so any open field and table are closed before it.
		endField();
		endTable();
		xmlDef.append("<field>\n");
		xmlDef.append("  <type>section</type>\n");
		xmlDef.append("  <label>"+heading+"</label>\n");
		// The heading stays open as a field, so attributes and functions added next attach to it
		// until the next endField.
		inField = true;
		currentFieldName = heading;
 		
	}

	public void appendSectionXml(String def)
	throws EvnoriaException
	{
		// This closes an open field but not an open table.
		endField();
		xmlDef.append(def);
	}

	public void appendFieldXml(String def)
	throws EvnoriaException
	{
		// This appends inside whatever is currently open and closes nothing. The fragment must be
		// well-formed by itself.
		xmlDef.append(def);
	}

	public void endField()
	{
		if (inField) {
			xmlDef.append(inTable ? "  </column>\n\n" : "</field>\n\n");
			inField = false;
			currentFieldName = null;
		}
	}

	public void endTable() {
		// The open column is closed while inTable is still true, so it gets </column>. Clearing
		// inTable first would emit </field> instead.
		if (inField) {
			endField();
		}
		if (inTable) {
			// This closes the table's own field element. Unlike the other closing tags, no newline
			// follows it.
			xmlDef.append("</field>");
			inTable = false;
		}
	}

	/**
	 * Returns the XML definition built so far. All the functions added
	 * using the addFunction(name, type, location, xmlDefinition) method will
	 * be appended to the definition.
	 *
	 * @return the XML definition
	 * @throws EvnoriaException 
	 */
	public XData getDefinition()
	throws EvnoriaException
	{
		// Make sure all pending fields have been ended.
		if (inTable) {
			endTable();
		}
		if (inField) {
			endField();
		}

		// Build the definition section
		StringBuffer def = new StringBuffer();
		def.append("<definition>\n");
		// xmlDef is copied and not reset, so this can be called again, and building can continue
		// afterwards.
		def.append(xmlDef);

		// Append the functions.
		Function func;
		for (Enumeration<Function> enumx = functions.elements(); enumx.hasMoreElements(); ) {
			func = enumx.nextElement();
				
			// Add the definition if we have one.
			if (func.type == VALIDATION_FUNCTION
			|| (func.location == JAVASCRIPT && func.definition != null)) {
				switch (func.type) {
				case VALIDATION_FUNCTION:
					String typeChar = "S";
					if (func.location == CLIENTJAVA) {
						typeChar = "C";
					} else if (func.location == SERVERJAVA) {
						typeChar = "J";
					}
					def.append("<validationFunction>\n");
					def.append("  <name>"+func.name+"</name>\n");
					def.append("  <type>"+typeChar+"</type>\n");
					def.append("  <useUrl>N</useUrl>\n");
					if (func.location == JAVASCRIPT && func.definition != null) {
						// Definitions are escaped here, while getFunctionDefinitionString inserts
						// them unchanged.
						def.append("  <javascript>"+XData.xmlFmt(func.definition)+"</javascript>\n");
					}
					def.append("</validationFunction>\n\n");
					break;

				case BUTTON_FUNCTION:
					def.append("<ZZZ>ZZZZZ</ZZZ>\n");
					def.append("<function>\n");
					def.append("  <name>"+func.name+"</name>\n");
					if (func.location == JAVASCRIPT && func.definition != null) {
						def.append("  <javascript>"+XData.xmlFmt(func.definition)+"</javascript>\n");
					}
					def.append("</function>\n\n");
					break;

				case POPUP_FUNCTION:
					def.append("<ZZZ>ZZZZZ</ZZZ>\n");
					def.append("<function>\n");
					def.append("  <name>"+func.name+"</name>\n");
					if (func.location == JAVASCRIPT && func.definition != null) {
						def.append("  <javascript>"+XData.xmlFmt(func.definition)+"</javascript>\n");
					}
					def.append("</function>\n\n");
					break;

				case CHANGE_FUNCTION:
					typeChar = "S";
					if (func.type == CLIENTJAVA) {
						typeChar = "C";
					} else if (func.type == SERVERJAVA) {
						typeChar = "J";
					}
					def.append("<ZZZ>ZZZZZ</ZZZ>\n");
					def.append("<changeFunction>\n");
					def.append("  <name>"+func.name+"</name>\n");
					def.append("  <type>"+typeChar+"</type>\n");
					def.append("  <useUrl>N</useUrl>\n");
					if (func.location == JAVASCRIPT && func.definition != null) {
						def.append("  <javascript>"+XData.xmlFmt(func.definition)+"</javascript>\n");
					}
					def.append("</changeFunction>\n\n");
					break;
				}
			}
		}

		// Close the definition section and return the XML
		def.append("</definition>\n");
		XData rv = new XData(def, true);

		// Make sure it is valid
		rv.getDocument();
		return rv;
	}

	/**
	 * Returns just the functions required for this definition.
	 *
	 * @return the XML core definition
	 * @throws EvnoriaException 
	 */
	public XData getFunctionDefinition()
	throws EvnoriaException
	{
		return new XData(getFunctionDefinitionString());
	}

	/**
	 * As above, but returns a string instead of an XData object.
	 */
	public String getFunctionDefinitionString()
	throws EvnoriaException
	{
		// With no functions this returns an empty string. Otherwise it returns several top-level
		// elements with no enclosing root.
		String def = "";

		// Append the functions.
		Function func;
		for (Enumeration<Function> enumx = functions.elements(); enumx.hasMoreElements(); ) {
			func = enumx.nextElement();
				
			// Add the definition if we have one.
			if (func.type == VALIDATION_FUNCTION
			|| (func.location == JAVASCRIPT && func.definition != null)) {
				switch (func.type) {
				case VALIDATION_FUNCTION:
					String typeChar = "S";
					if (func.location == CLIENTJAVA) {
						typeChar = "C";
					} else if (func.location == SERVERJAVA) {
						typeChar = "J";
					}
					def += "<ZZZ>ZZZZZ</ZZZ>\n";
					def += "<function>\n";
					def += "  <name>"+func.name+"</name>\n";
					def += "  <type>"+typeChar+"</type>\n";
					def += "  <useUrl>N</useUrl>\n";
					if (func.location == JAVASCRIPT && func.definition != null) {
						// The definition text is inserted as-is and must already be valid XML
						// content.
						def += "  <javascript>"+func.definition+"</javascript>\n";
					}
					def += "</function>\n\n";
					break;

				case BUTTON_FUNCTION:
					def += "<ZZZ>ZZZZZ</ZZZ>\n";
					def += "<function>\n";
					def += "  <name>"+func.name+"</name>\n";
					if (func.location == JAVASCRIPT && func.definition != null) {
						def += "  <javascript>"+func.definition+"</javascript>\n";
					}
					def += "</function>\n\n";
					break;

				case POPUP_FUNCTION:
					def += "<ZZZ>ZZZZZ</ZZZ>\n";
					def += "<function>\n";
					def += "  <name>"+func.name+"</name>\n";
					if (func.location == JAVASCRIPT && func.definition != null) {
						def += "  <javascript>"+func.definition+"</javascript>\n";
					}
					def += "</function>\n\n";
					break;

				case CHANGE_FUNCTION:
					typeChar = "S";
					if (func.type == CLIENTJAVA) {
						typeChar = "C";
					} else if (func.type == SERVERJAVA) {
						typeChar = "J";
					}
					def += "<ZZZ>ZZZZZ</ZZZ>\n";
					def += "<changeFunction>\n";
					def += "  <name>"+func.name+"</name>\n";
					def += "  <type>"+typeChar+"</type>\n";
					def += "  <useUrl>N</useUrl>\n";
					if (func.location == JAVASCRIPT && func.definition != null) {
						def += "  <javascript>"+func.definition+"</javascript>\n";
					}
					def += "</changeFunction>\n\n";
					break;
				}
			}
		}
		return def;
	}

	/**
	 * Specify a 'saveAs' attribute on the current field.
	 */
	public void saveAs() {
		// This uses the name of the open field or heading, which is null once endField has run.
		appendAttributeXml("saveAs", currentFieldName);
	}

	/**
	 * Specify a 'saveAs' attribute on the current field.
	 */
	public void saveAs(String saveAs) {
		appendAttributeXml("saveAs", saveAs);
	}

	/**
	 * Add an attribute to the current field
	 */
	public void appendAttributeXml(String attrName, String attrValue) {
		// Only the value is escaped. The tag name must be a valid XML name. The text is appended
		// at the current position whether or not a field is open.
		xmlDef.append("  <"+attrName+">"+XData.xmlFmt(attrValue)+"</"+attrName+">\n");
	}

	/**
	 * Starts a table consisting of multiple columns.
	 */
	public void startTable() {
		// An open field or table is not closed first, so callers must end them before starting a
		// table.
		inTable = true;
		xmlDef.append("<field>\n");
		xmlDef.append("  <type>table</type>\n");
	}
	public void startTable(String fieldName, String tableDef, String description, String rowData) {
		inTable = true;
		xmlDef.append("<field>\n");
		xmlDef.append("  <type>table</type>\n");
		if (fieldName != null) {
			xmlDef.append("  <name>"+XData.xmlFmt(fieldName)+"</name>\n");
		}
		if (tableDef != null) {
			xmlDef.append("  <tableData>"+XData.xmlFmt(tableDef)+"</tableData>\n");
		}
		if (description != null) {
			xmlDef.append("  <rowDescription>"+XData.xmlFmt(description)+"</rowDescription>\n");
		}
		if (rowData != null) {
			xmlDef.append("  <rowData>"+XData.xmlFmt(rowData)+"</rowData>\n");
		}
	}

	/**
	 * Appends a mode definition for this section.
	 * 
	 * @param modeName			The name of the mode.
	 * @param modeDescription	A short description of the mode.
	 * @throws EvnoriaException 
	 */
	public void appendModeXml(String modeName, String modeDescription)
	throws EvnoriaException
	{
		// Only the first call can close an open field; the remaining calls append inside the mode
		// element.
		appendSectionXml("<mode>\n");
		appendSectionXml("  <name>"+XData.xmlFmt(modeName)+"</name>\n");
		appendSectionXml("  <description>"+XData.xmlFmt(modeDescription)+"</description>\n");
		appendSectionXml("</mode>\n");
	}

	/**
	 * Strip everything except the functions.
	 */
	public void stripEverythingExceptFunctions()
	{
		// The registered functions are kept, so getFunctionDefinition still returns all of them.
		xmlDef = new StringBuffer();
		inField = false;
		inTable = false;
		currentFieldName = null;
	}

	/**
	 * Default toString method, which returns just the XML definition created
	 * so far. If you want the functions for an XData definition,
	 * you should call the getDefinition method.
	 * 
	 * @return		The current XML structure being built.
	 */
	@Override
	public String toString() {
		// Functions are not included, and tags that are still open are not closed.
		return xmlDef.toString();
	}
}
