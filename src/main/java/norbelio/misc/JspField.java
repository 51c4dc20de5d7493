package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPermissionPlugin;
import norbelio.repository.DescriptionPair;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Static helpers that print HTML form fields, labels and headings into a JSP from XML field
 * definitions and repository attributes. Repository lookups here use the "phinza" scope.
 */
public class JspField {
	static Logger logger = LoggerFactory.getLogger(JspField.class);
	/** Page attribute that marks the field being drawn as deleted. */
	private static final String DELETED_ATTRIBUTE = JspField.class.getName() + ".isDeleted";
	
	
	/**
	 * Ticks the box for "Y", "YES" or "true" in any case; value must not be null. With no value
	 * attribute, a ticked box is submitted with the browser default "on" and an unticked one not
	 * at all.
	 */
	public static void checkboxField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		// A section "emp" with name "code" gives the field name "emp_code"; a null or empty
		// section adds nothing.
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		String name = fieldList.getText("name");
		String checked = "";
		if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true")) {
			checked = "checked";
		}
		
		out.print("<INPUT type='checkbox' name='" + prefix + name + "' "  + checked + ">");
	}
	
	public static void comment(PageContext pageContext, JspWriter out, String module, XNodes fields, String prefix, String suffix)
			throws ServletException, IOException {
		
		/*
		 * Get the comment from the XML.
		 */
		try {
			// Nothing is printed when both comment and commentXPath are empty. commentXPath
			// replaces the comment only when xdata is set too. Lookup errors are printed into the
			// page instead of thrown.
			String comment = fields.getText("comment");
			String commentXpath = fields.getText("commentXPath");
			String xdata = fields.getText("xdata");
			
			/*
			 * Exit if the comment is not defined
			 */
			if (comment.equals("") && commentXpath.equals("")) {
				return;
			}


			/*
			 * If a commentXPath is provided, get the comment from the data document.
			 */
			if (!xdata.equals("") && !commentXpath.equals("")) {
				XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);	
				// Without the data document, nothing is printed.
				if (fieldData == null) {
					return;
				}
				comment = fieldData.getText(commentXpath);
			}
		

			/*
			 * If the comment is a predefined value, use the description of the matching option.
			 */
			XNodes options = fields.getNodes("./option");
			// The first option whose value equals the comment replaces it with that option's
			// HTML-escaped description.
			for (options.first(); options.next(); ) {			
				String optValue = options.getText("value");
				
				if (optValue.equals(comment)) {
					String desc = options.getText("description");
			
					comment = XData.htmlString(desc);
					break;
				}
			}			
			// The prefix and suffix wrap only a non-empty comment.
			if (!comment.equals("")) {
				comment = prefix + comment + suffix;
			}
			out.print(comment);
			
		} catch (EvnoriaException e) {
			out.print("JspField.comment: Error accessing comment for field: " + e);
		}		
	}
	
	/**
	 * Shows the value's description as text and keeps the raw value in a hidden input of the
	 * field's name. Without a linkEntity, the first matching option's description is used; with
	 * one, the entity description is used unless it is empty. An unknown linkEntity is reported in
	 * the page by the catch below.
	 */
	public static void fixedField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		
		try {
			String prefix = "";
			if (section != null && !section.equals("")) {
				prefix = section + "_";
			}
			
			String description = value;
			
			String linkEntity = fieldList.getText("./linkEntity");
			if (linkEntity.equals("")) {	
				XNodes options = fieldList.getNodes("./option");
				for (options.first(); options.next(); ) {			
					String optValue = options.getText("value");
					
					if (optValue.equals(value)) {
						description = options.getText("description");
						break;
					}
				}			
			} else {
				//linkEntity field is found
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				String entityDesc = entity.getDescription(req, res, value);
				if (!entityDesc.equals("")){
					description = entityDesc;
				}
			}
			
			/*
			 * Create this as a fixed label, with a hidden field that holds the value.
			 */
			String name = fieldList.getText("name");
			value = ServletUiModule.quotedString(value);
			out.print(
					"<A class=fixedField>" +
					ServletUiModule.htmlString(description) +
					"<INPUT type='hidden' name='" + prefix + name + "' value=\"" + value + "\" >" +
					"</A>");
			
		} catch (EvnoriaException e) {
			out.print("JspField.fixedField: Error accessing options for field: " + e);
		}
	}

	/**
	 * A literal <value> child wins; otherwise the text at xpath in the named data document is
	 * used. Returns null when xdata or xpath is empty or the data is not available. fields is read
	 * at its current position.
	 */
	public static String getValue(PageContext pageContext, JspWriter out,
            String module, XNodes fields) throws IOException,
            UiModuleException, ServletException, XDataException, XDataNotFoundException {

		try {
			// getNode throwing XDataException is treated as there being no <value> child.
			Node node = fields.getNode("value", 0);
			String value = XData.getText(node);
			return value;
		} catch (XDataException e) {}

		/*
		 * If no value element exists, try and locate the data from an existing structured data
		 */
		String xdata = fields.getText("xdata");
		String xpath = fields.getText("xpath");
		if (xpath.equals("") || xdata.equals("")) {
			return null;
		}

		XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
		if (fieldData == null) {
			return null;
		}
		
		String value = fieldData.getText(xpath);
		return value;
	}

	public static String getValue(PageContext pageContext, JspWriter out, String module,
			XNodes fields, String fieldName) 
			throws UiModuleException, XDataException, XDataNotFoundException, IOException, ServletException
	{
		// Stops on the first field named fieldName and reads it at that position. Returns null
		// when none matches.
		for (fields.first(); fields.next(); ) {			
			String name = fields.getText("name");
			if (fieldName.equals(name)) {
				return getValue(pageContext, out, module, fields);
			}
		}

        /*
         * Not found.
         */
		return null;
	}
	
	public static void hiddenField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		String name = fieldList.getText("name");
		out.print("<INPUT type='hidden' name='" + prefix + name + "' value=\"" + ServletUiModule.quotedString(value) + "\" >");
	}
	
	/**
	 * Create a field when you don't care about exactly how the XML defines the field.
	 * This ordinarily assumes that A field definition exists out in the field-> section.
	 **/
	public static void jspField(PageContext pageContext, JspWriter out, String module, XNodes fields, String fieldName, String section, String value)
		throws ServletException, IOException, EvnoriaException {
		
		// Only the first field named fieldName is drawn, and nothing is printed when none matches.
		// The overload called reads fields at its current position.
		for (fields.first(); fields.next(); ) {			
			String name = fields.getText("name");
			if (fieldName.equals(name)) {
				jspField(pageContext, out, module, fields, section, value);
				break;
			}
		}
	}
	
	/**
	 * Create a field when you don't care about exactly how the XML defines the field.
	 * This ordinarily assumes that A field definition exists out in the field-> section.
	 **/
	public static void jspField(PageContext pageContext, JspWriter out, String module, XNodes fields, String section, String value)
		throws ServletException, IOException, EvnoriaException {

		// Types are matched case-sensitively, and an unknown type prints a bold message instead of
		// a field.
		String type = fields.getText("type");
		if (type.equals("text")) {
			textField(pageContext, out, module, fields, section, value);
		} else if (type.equals("textarea")) {
			textareaField(pageContext, out, module, fields, section, value);
		} else if (type.equals("checkbox")) {
			checkboxField(pageContext, out, module, fields, section, value);
		} else if (type.equals("select")) {
			selectField(pageContext, out, module, fields, section, value);
		} else if (type.equals("label")) {
			labelField(pageContext, out, module, fields, section, value);
		} else if (type.equals("fixed")) {
			fixedField(pageContext, out, module, fields, section, value);
		} else if (type.equals("hidden")) {
			hiddenField(pageContext, out, module, fields, section, value);
		} else if (type.equals("linkEntity")) {
			linkEntityField(pageContext, out, module, fields, section, value);
		} else if (type.equals("image")) {
			imageField(pageContext, out, module, fields, section, value);
		} else if (type.equals("custom")) {
			customField(pageContext, out, module, fields, section, value);
		} else {
			out.print("<B>Unknown field type '" + type + "'.</B>");
		}
	}
	
	
	
	/**
	 * Create a field when you don't care about exactly how the XML defines the field.
	 * This ordinarily assumes that A field definition exists out in the field-> section.
	 * 
	 * This is like the other JspField, but it allows a deleted flag to be passed in.
	 * For deleted records, the field is displayed differently.
	 **/
	public static void jspField(PageContext pageContext, JspWriter out, String module, XNodes fields, String section, String value, boolean deleted)
	throws ServletException, IOException, EvnoriaException {
		// The deleted flag travels through page scope because the type dispatch below has no
		// deleted argument; labelField reads it to choose the listDeleted class.
		pageContext.setAttribute(DELETED_ATTRIBUTE, Boolean.valueOf(deleted));
		try {
			jspField(pageContext, out, module, fields, section, value);
		} finally {
			// Removing the flag in finally keeps it from reaching fields drawn later on the same
			// page, even when drawing throws.
			pageContext.removeAttribute(DELETED_ATTRIBUTE, PageContext.PAGE_SCOPE);
		}
	}
	
	
	
	
	
	
	/**
	 * Resolves the entity and attribute by name, throwing when either is unknown, then draws
	 * through the DDAttribute overload.
	 */
	public static void jspField(PageContext pageContext, JspWriter out, String module, AltLang lang, String scopeType, String scope,
			String entityName, String attributeName, String section, String fieldName, XmlSectionDefinition fd, String value, int mode)
			throws ServletException, IOException, EvnoriaException {
		
		/*
		 * Find the database attribute.
		 */
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if (entity == null) {
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}

		jspField(pageContext, out, module, lang, attribute, section, fieldName, fd, value, mode);
	}

	/**
	 * Draws a field from its generated XML definition after a permission check. Add and edit modes
	 * ask for edit permission and any other mode asks for display. A display-only grant drops add
	 * and edit to display mode, and no grant prints nothing.
	 */
	public static void jspField(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute, String section,
			String fieldName, XmlSectionDefinition fd, String value, int mode)
			throws ServletException, IOException, EvnoriaException {
		
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		/*
		 * Check we have permission to edit or view this field
		 */
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		if (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) {
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		} else if (mode == ServletUiModule.MODE_DISPLAY) {
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		}
		
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		String operation = plugin.permittedOperation(sec, privilegeName, operationReq);
		
		/**
		 * Check whether we have permission to edit or display this field.
		 */
		if (! operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
			
			/*
			 * The user does not have permission to edit this field. Can we at least display it?
			 */
			if (operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
				
				/* The user can display this field, but not edit it.
				 */
				if (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) {
					mode = ServletUiModule.MODE_DISPLAY;
				}
				
			} else {
				/*
				 * The user does not have permission to display the field either
				 */
				return;
			}
		}


		/*
		 * Get the entity this attribute belongs to
		 */
		DDEntity entity = attribute.getEntity();

		
		
		/*
		 * Deal with the language used.
		 */
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		int languageMode;
		// The alternate language applies only when the session uses it and the attribute is
		// multi-language.
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage()) {
			languageMode = ServletUiModule.LANGUAGE_ALTERNATE;
		} else {
			languageMode = ServletUiModule.LANGUAGE_DEFAULT;
		}
		

		/*
		 * Get the XML that defines this field.
		 */
		if (fd == null) {
			fd = new XmlSectionDefinition();
		}
		// fd, or a new one when none is given, is stripped and then filled by fieldDefinition for
		// this mode. The result is read back from fd itself.
		fd.stripEverythingExceptFunctions();
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, mode, null, 3, null, languageMode);
		XData def = fd.getDefinition();


		
		/**
		 * Draw the XML area.
		 */
		try {
			XNodes fields = def.getNodes("/*/field");
			// No field left means the definition drops this field in the current mode, which is
			// reported as an error.
			if (!fields.next()) {
				/*
				 * These rows may have been stripped as defined to appear only in certain modes (such as add, edit or display)
				 */
				throw new EvnoriaException("JagField.fieldDefinition: field not used in " + ServletUiModule.getFieldModeDescription(mode) + " mode");
				
			}
			jspField(pageContext, out, module, fields, section, value);
			
		} catch (XDataException e) {
			// A read error in the generated definition is reported as an internal error.
			throw new EvnoriaException("Internal Error: JagField.fieldDefinition: assertion failed (-21)");
		}
	}
	
	public static void jspSelect(PageContext pageContext, JspWriter out, AltLang lang, String scopeType, String scope, String entityName,
			String keyField, String keyDesc, String section, String fieldName, String value, XData filterData)
		throws ServletException, IOException, EvnoriaException {
		// The mode defaults to display, which only affects the highlight class.
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, ServletUiModule.MODE_DISPLAY);
	}
public static void jspSelect(PageContext pageContext, JspWriter out, AltLang lang, String scopeType, String scope, String entityName,
			String keyField, String keyDesc, String section, String fieldName, String value, XData filterData, int mode)
		throws ServletException, IOException, EvnoriaException {
		// No extra attributes are added to the SELECT tag.
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, mode, null);
	}
	public static void jspSelect(PageContext pageContext, JspWriter out, AltLang lang, String scopeType, String scope, String entityName,
			String keyField, String keyDesc, String section, String fieldName, String value, XData filterData, int mode, String extraFieldParameters)
		throws ServletException, IOException, EvnoriaException {
		
		// Draws a selection over an entity's records: a drop-down of all records, or a read-only
		// search-popup field when the key's preload type is "d". The query and display parameters
		// are saved in the session so the popup search can fetch more records.
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		// This is the default width for option descriptions before the menu entity and the
		// description lengths are consulted.
		int maxLength = 30;

		// Use the field length of the attribute in the menu's entity for the displayed field
		{
			// The entity comes from the text after the last '.' of menuOption: "app.customer"
			// gives "customer", and a value with no '.' is used whole. The length of fieldName in
			// that entity replaces the default of 30.
			String origEntity = req.getParameter("menuOption");
			if (origEntity != null) {
				origEntity = origEntity.substring(origEntity.lastIndexOf('.') + 1);
				
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, origEntity);
                if (entity != null) {
 					DDAttribute attribute = entity.findAttribute(fieldName);
					if (attribute != null) {
						maxLength = (int)attribute.g_FieldLength();
					}
                }
			}
		}
	int descLen=0;

	String fieldType = "SELECT";

		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}

		// Without a filter, a bare <condition><filter/></condition> is used, so the lookups below
		// find their nodes and the query has no criteria.
		if (filterData == null) {
			filterData = new XData("<condition><filter/></condition>");
		}

		XNodes record = filterData.getNodes("/condition");
		record.next();
		String method = record.getText("method");
		String topLevel = record.getText("topLevel");

		/*
		 * Override this if defined in the XML
		 */
		if (keyField == null) {
			keyField = record.getText("keyField");
		}
		if (keyDesc == null) {
			keyDesc = record.getText("keyDesc");
		}

		// Extra details for each description shown in the select drop down
		XNodes descDetails = record.getNodes("descDetail");
		Hashtable htDescInfo = new Hashtable();
		Vector v;
		// Each descDetail is stored under its name as a three-element Vector in the order entity,
		// attribute, heading. The parameter block below reads it back by those positions. A
		// repeated name keeps the last entry.
		while (descDetails.next()) {
			v = new Vector();

			String name = descDetails.getText("name");
			String sourceEntity = descDetails.getText("entity");
			String sourceAttribute = descDetails.getText("attribute");

			String heading = descDetails.getText("heading");
			if (!heading.equals("")) {
				heading = lang.getString(heading, null, JspField.class.getName());
			}

			v.add(sourceEntity);
			v.add(sourceAttribute);
			v.add(heading);
			htDescInfo.put(name, v);
		}
		
		if (topLevel.equals("")) {
			topLevel = entityName;
		}

		if (method.equals("")) {
			method = "select";
		}
		
		// An empty entity name, scope or scope type is rejected before any query is built.
		if (entityName.equals("") || scope.equals("") || scopeType.equals("")) {
			throw new EvnoriaException("Internal Error: No entity defined");
		}
		
		/*
		 * Set up the XML for the query
		 */
		Node child = filterData.getNode("/condition/filter", 0);
		if (child.getNodeType() != Node.ELEMENT_NODE) {
			throw new EvnoriaException("Internal Error: No <filter> element defined");
		}
		// The query element is named scope.scopeType.entityName, e.g. "phinza.D.customer".
		String name = scope + "." + scopeType + "." + entityName;
		String xml = "<xpc>\n" +
					 "  <" + name + " method='" + method + "' maxRecords='" + -2L + "'>\n";

		/*
		 * Include each of the criteria in the query
		 */
		NodeList grandChildren = child.getChildNodes();
		// Only element children of <filter> become criteria, so whitespace text nodes are skipped.
		for (int i = 0; i < grandChildren.getLength(); ++i) {
		      Node node = grandChildren.item(i);
		      if (node.getNodeType() == Node.ELEMENT_NODE) {
		    	  Element criteria = (Element) node;
		    	  String field = criteria.getNodeName();
		    	  
		    	  if (field.equals("whereClause")) {
		    		  
		    		  /*
		    		   * Special case - if we find a where clause we'll add it at this level
		    		   * including all the existing children
		    		   */
		    		  XData whereData = new XData(node);
		    		  String whereClause = whereData.getXml();
		    		  
		    		  // The serialized XML is cut at the first "<whereClause>", so anything
		    		  // written before the element, such as an XML declaration, is dropped. The
		    		  // element and all its children are then copied into the query unchanged,
		    		  // which needs the opening tag to serialize exactly as "<whereClause>".
		    		  int startWhere = whereClause.indexOf("<whereClause>");
		    		  xml += whereClause.substring(startWhere) + "\n" ;
		    		  
		    	  } else {
			    	  String fieldValue = XData.getText(criteria);
			    	  
			    	  /*
			    	   * If the criteria value is like %%<xxx> this indicates we should
			    	   * take the value from the users session.
			    	   */
			    	  if (fieldValue.startsWith("%%")) {
			    		  String sessionVar = fieldValue.substring(2);
			    		  fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);
			    	  }

			    	    
			    	  /*
			    	   * Check for an operation specified as an attribute
			    	   */
			    	  String op = criteria.getAttribute("op");
			    	  if (op.equals("")) {
				    	  xml += "    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
			    	  } else {
				    	  xml += "    <" + field + " op='" + op + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
			    	  }
		    	  }
		      }
		}
		xml += "  </" + name + ">\n" +
			   "</xpc>";

		// A RepositoryException leaves entity null. That only fails later if the key or the
		// descriptions have to come from the entity.
		DDEntity entity = null;
		try {
			String baseEntity = record.getText("baseEntity");
			if (!baseEntity.equals("")) {
				entity = NorbeLio.findEntity("phinza", EntityType.TABLE, baseEntity);
			} else {
				entity = NorbeLio.findEntity(scopeType, scope, entityName);
			}
		} catch (RepositoryException e) {
			
		}
		
		
		/*
		 * Get the key field 
		 */
		if (keyField.equals("")) {
			if (entity == null) throw new EvnoriaException(JspField.class.getName() + ": No entity defined");
			DDAttribute keyAttribute = entity.findUniqueKey();
			if (keyAttribute == null) throw new EvnoriaException(JspField.class.getName() + ": No unique key defined for entity - " + entity.getName());	
			keyField = keyAttribute.getName();
			
			if (keyAttribute.g_PreloadType().equals("d"))
			{
				fieldType = "SEARCHPOPUP";
			}
			
		} else {
			// With a given key field, the popup is chosen only if both the entity and that
			// attribute resolve.
			if (entity != null) {
				DDAttribute keyAttribute = entity.findAttribute(keyField);
				if (keyAttribute != null) {
					String preloadType = keyAttribute.g_PreloadType();
					if (preloadType.equals("d"))
					{	
						fieldType = "SEARCHPOPUP";
					}
				}
			}
		}
		
		Vector descriptionList = new Vector();
		if (keyDesc.equals("")) {
			/*
			 * Get the descriptional fields, based on the entity
			 */
			if (entity == null) throw new EvnoriaException(JspField.class.getName() + ": No entity defined");
			Enumeration attribs = entity.getDescriptionAttributes();
			
			for (Enumeration enumx = attribs; enumx.hasMoreElements(); ) {
				DDAttribute attr = (DDAttribute)enumx.nextElement();
				long fldLen = attr.g_FieldLength();
				if (fldLen > 0){
					descLen += fldLen;
				}
				descriptionList.addElement(attr.getName());
			}
			// Description column lengths are summed and can only raise the limit. Lengths 20 and
			// 25 give 45, which replaces 30; a total under 30 keeps 30. Non-positive lengths are
			// ignored.
			if (descLen > maxLength)
			{
				maxLength = descLen;
			}
		} else {
			/*
			 * Get the description from the keyDesc. Multiple descriptions are
			 * separated by ';'.
			 */
			StringTokenizer st = new StringTokenizer(keyDesc, ";");
			while (st.hasMoreTokens()) {
				String attribName = st.nextToken();
				if (entity != null) {
					DDAttribute attr = entity.findAttribute(attribName);
					if (attr != null) {
						long fldLen = attr.g_FieldLength();
						if (fldLen > 0) {
							descLen += fldLen;
						}
					}
				}
				descriptionList.addElement(attribName);
			}
			if (descLen > maxLength)
			{
				maxLength = descLen;
			}
		}
		
		
		XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		Xpc xpc = new Xpc(securityDetails);
		XData input = new XData(xml);
		Vector currentOption = null;
		// Any non-empty current value is looked up first, so its description can be shown even
		// when the full list would not contain it.
		if (!value.equals("")) {
			
			/*
			 * There is a current value for the field.
			 * Access the repository to get details, and add this value to the options.
			 */		
			XData newInput = new XData(input.getXml());
	        // newInput is built from input's XML text, so the key criterion and maxRecords='1'
	        // added below change only newInput. input keeps the full-list query that is stored in
	        // the session and run for the drop-down. The first child of /xpc is the
	        // scope.scopeType.entityName element built above.
	        Element     elem    = (Element) newInput.getNode("/xpc/*", 0);
	        Document	doc		= elem.getOwnerDocument();

	        Element newElem	= doc.createElement(keyField);
	        elem.appendChild(newElem);		
	        Text text = doc.createTextNode(value);
	        newElem.appendChild(text);
			elem.appendChild(doc.createTextNode("\n"));
			elem.setAttribute("maxRecords", "1");		
			newInput.notifyDocumentChanged();
		 
		    XData newOutput = xpc.op(newInput);
		    XNodes newRecord = newOutput.getNodes("/*/" + topLevel);
		    // Only a "select" root with at least one record sets currentOption. Otherwise the list
		    // is drawn with "(none)" selected.
		    if (newOutput.getRootType().equalsIgnoreCase("select") && newRecord.next()) {
		    	newRecord.getText(keyField);
		    	StringBuffer desc = new StringBuffer();
				String sep = "";
				// Each column prefers the alternate-language text (column name + "AltLang") when
				// the session uses the alternate language and falls back to the default text, or
				// the reverse. Columns are joined with " - ", so "ACME" and "North" give "ACME -
				// North".
				for (int i = 0; i < descriptionList.size(); ++i) {
					desc.append(sep);
					String szDescField = (String)descriptionList.elementAt(i);
					String szDesc = newRecord.getText(szDescField);
					String szDescAltLang = newRecord.getText(szDescField + "AltLang");
					 
					if (lang.useAlternateLanguage()) {
						if (! szDescAltLang.equals("")) {
							 desc.append(szDescAltLang);
						} else {
							desc.append(szDesc);
						}
					} else {
						if (! szDesc.equals("")) {
							 desc.append(szDesc);
						} else {
							desc.append(szDescAltLang);
						}
					}
					sep = " - ";
		    	}
				currentOption = new Vector();
				currentOption.addElement(value);
				currentOption.addElement(desc.toString());
	        }
		}
		
		
		
		/*
		 * Save the query and the select parameters in the session,
		 * so the popup search can retrieve further options.
		 */
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		String classStyle = "textField";
		if (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) {
			classStyle = "textFieldHighlight";
		}
		if (extraFieldParameters == null) {
			extraFieldParameters = "";
		}
		
		HttpSession session = pageContext.getSession();
		String className = (String)session.getAttribute("module");
		// The session store is found through the session attribute "module", not through a module
		// argument. The query and the parameters are saved under prefix + fieldName + "_xpcinput"
		// and "_selectparams" for the popup search.
		UimDataStoredInSession uimDataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0);
		uimDataStoredInSession.setXml(prefix + fieldName + "_xpcinput", input);
		
		/*
		 * Save some additional parameters against this session object
		 */
		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();
		XData.createChild(otherParam.getRootElement(), "keyField", keyField);				
		XData.createChild(otherParam.getRootElement(), "topLevel", topLevel);				
		for (int cnt = 0; cnt < descriptionList.size(); ++cnt) {
			Element element = doc.createElement("keyDesc");
			String descElem = (String)descriptionList.elementAt(cnt);

			
			XData.createChild(element, "name", descElem);
			v = (Vector) htDescInfo.get(descElem);
			if (v != null) {
				XData.createChild(element, "sourceEntity", (String) v.elementAt(0));
				XData.createChild(element, "sourceAttribute", (String) v.elementAt(1));
				XData.createChild(element, "heading", (String) v.elementAt(2));
			}
			otherParam.getRootElement().appendChild(element);
		}
		otherParam.notifyDocumentChanged();
		uimDataStoredInSession.setXml(prefix + fieldName + "_selectparams", otherParam);
		
		// The search popup only needs the stored query, so the full option list is fetched only
		// for the drop-down form.
		if (!fieldType.equals("SEARCHPOPUP"))
		{
		    XData output = xpc.op(input);

		    // A "truncated" status means more records exist than were returned, and it decides
		    // whether the popup search icon is visible.
		    String dataStatus = output.getRootElement().getAttribute("status");
		    boolean pageEnabled = dataStatus.equals("truncated");  /* Allow for more than the maximum records */
			
			/*
			 * Sort the output
			 */
			for (int cnt = descriptionList.size() - 1; cnt >= 0; --cnt) {
				output.sortElements("/*/" + topLevel, (String)descriptionList.elementAt(cnt), true);
			}
			
			/*
			 * Display the options
			 */
			record = output.getNodes("/*/" + topLevel);
			String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "' " + extraFieldParameters + ">\n";	
			
			/*
			 * First add the current option
			 */
			if (currentOption != null) {
				String selValue = (String)currentOption.elementAt(0);
				String selDesc = (String)currentOption.elementAt(1);
				html += "  <OPTION value='" + XData.quotedString(selValue) + "' selected>" + XData.htmlString(selDesc) + "</OPTION>\n";
				html += "  <OPTION value=''>(none)</OPTION>\n";	// Add a null option for deselecting
			} else {
				html += "  <OPTION value='' selected>(none)</OPTION>\n";
			}
			out.print(html);
			

			/*
			 * Add all other records
			 */
			for (record.first(); record.next(); ) {
				String key = record.getText(keyField);
				
				/*
				 * Skip duplicate of current value
				 */
				if (!value.equals("") && value.equals(key)) {
					continue;
				}
				
				StringBuffer desc = new StringBuffer();
				String sep = "";
				for (int cnt = 0; cnt < descriptionList.size(); ++cnt) {
					desc.append(sep);
					String szDescField = (String)descriptionList.elementAt(cnt);
					String szDesc = record.getText(szDescField);
					String szDescAltLang = record.getText(szDescField + "AltLang");
					
					if (lang.useAlternateLanguage()) {
						 if (! szDescAltLang.equals("")) {
							 desc.append(szDescAltLang);
						 } else {
							 desc.append(szDesc);
						 }
					 } else {
						 if (! szDesc.equals("")) {
							 desc.append(szDesc);
						 } else {
							 desc.append(szDescAltLang);
						 }
					 }
					sep = " - ";
				}
				String description = desc.toString();
				// A 35-character description with maxLength 30 becomes its first 30 characters
				// plus "...".
				if (description.length() > maxLength) {
					description = description.substring(0, maxLength) + "...";
				}
				html = "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\">" + XData.htmlString(description) + "</OPTION>\n";
				out.print(html);
			}
			html = "</SELECT>\n";
			out.print(html);
			
			
			/*
			 * Provide the popup button to select extra options
			 */
			String url = ServletUiModule.serverUrl(req, res);
			url += "/ttsvr/servlet/phinza.misc.JspSelectPageOptionsServlet";
			// The icon is always written; without truncation it gets the hidden style.
			if (pageEnabled) {
				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12,
						ServletUiModule.visibleStyle() + "cursor:hand",
						"onclick=\"jspPopupSearch('" + prefix + fieldName + "'); return false\""));
			} else {
	            		out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12,
	            						(ServletUiModule.hiddenStyle()) + ";cursor:hand", null));
	 				
			}
		} else
		{
			// This is for the SearchPopup field type
			String selValue = "";
			String selDesc = "";

			// Search popup: the read-only box shows the description, the hidden input carries the
			// key, and the two icons open the search and clear the field. Width and maxlength both
			// use maxLength.
			if (currentOption != null) {
				selValue = (String)currentOption.elementAt(0);
				selDesc = (String)currentOption.elementAt(1);
			}
			
			// name is reused here because the query text built from it is already complete.
			name = fieldName +"_searchDescription";
			int fieldlength = maxLength;
			out.println("<INPUT type='text' name='" + prefix + name + "' value=\"" + ServletUiModule.quotedString(selDesc) + "\" size='" + fieldlength + "' maxlength='" + maxLength + "' READONLY class='textField'>");
			out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(selValue) + "\">");
			out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"jspPopupSearch('" + prefix + fieldName + "'); return false\""));
			out.print(" ");
			out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101, prefix + fieldName + "_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"clearSearch('" + prefix + fieldName + "'); return false\""));
		}
	}

	/**
	 * Output the heading for the specified attribute.
	 **/
	public static void jspHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, String scopeType, String scope,
			String entityName, String attributeName)
		throws ServletException, IOException, EvnoriaException {
		// A "linear" heading is followed by a colon, while jspColumnHeading passes "column" for
		// none.
		jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "linear");
	}
	
	
	public static void jspColumnHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, String scopeType, String scope,
			String entityName, String attributeName)
		throws ServletException, IOException, EvnoriaException {
		jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "column");
	}

	/**
	 * Output the heading for the specified attribute.
	 **/
	public static void jspHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, String scopeType, String scope,
			String entityName, String attributeName, String headingType)
		throws ServletException, IOException, EvnoriaException {
	
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}

    	/*
		 * Find the entity
		 */
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if (entity == null) {
			throw new EvnoriaException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}

		/*
		 * Find the attribute
		 */
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}

		/*
		 * If the attribute is hidden don't display the heading
		 */
		String initialVisibility = attribute.g_InitialVisibility();
		// Visibility "I" or "N" hides the heading; the DDAttribute overloads do not make this
		// check.
		if (initialVisibility.equals("I") || initialVisibility.equals("N")) {
			return;
		}
		
		jspHeading(pageContext, out, module, lang, attribute, headingType);
	}	
	public static void jspHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute)
		throws ServletException, IOException, EvnoriaException {
		
		jspHeading(pageContext, out, module, lang, attribute, "linear");
	}	
	public static void jspHeading(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute, String headingType)
		throws ServletException, IOException, EvnoriaException {
	
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		
		/*
		 * Check we have permission to edit or view this field
		 */
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// With no privilege mode, the heading is shown without asking a plugin. A mode with no
		// plugin is an error.
		if (privilegeMode != null && ! privilegeMode.equals("")) {
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			if (plugin == null) {
				throw new ServletException("No Permission Plugin found for privilege mode = " + privilegeMode);
			}
			operation = plugin.permittedOperation(sec, privilegeName, operation);
		}
		// The heading prints only when the permitted operation equals PERMISSION_DISPLAY, and any
		// other result prints nothing.
		if (! operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			return;
		}

		/*
		 * Get the most suitable heading.
		 */
		
		String heading = attribute.g_Heading(lang);
		if (heading == null) {
			heading = "";
		}
		out.print(heading);
		if (headingType.equals("linear")) {
			out.print(":");
		}
	}
	
	public static void label(PageContext pageContext, JspWriter out, String module, XNodes fieldList)
			throws IOException {
		out.print(ServletUiModule.htmlString(fieldList.getText("label")));
	}
	
	/**
	 * Prints the label of the first field named fieldName, and nothing when none matches.
	 */
	public static void label(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String fieldName)
			throws IOException {
		for (fieldList.first(); fieldList.next(); ) {			
			String name = fieldList.getText("name");
			if (fieldName.equals(name)) {
				out.print(fieldList.getText("label"));
				break;
			}
		}
	}
	
	public static void labelField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {
	    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
	    HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
	    // Shows a value as a read-only label: an option's description, or for a linkEntity the
	    // record's display columns or the entity description. Lookup errors are printed into the
	    // page.
	    AltLang lang  = new AltLang(req, res, "phinza");	 
	    
		final int maxLength = 30;
		try {
			String linkEntity = fieldList.getText("./linkEntity");
			if (linkEntity.equals("")) {
				XNodes options = fieldList.getNodes("./option");
				for (options.first(); options.next(); ) {			
					String optValue = options.getText("value");
					
					if (optValue.equals(value)) {
						value = options.getText("description");
						// Option descriptions over 30 characters are cut to 30 plus "...".
						if (value.length() > maxLength)
						{
							value = value.substring(0, maxLength) + "...";
						}
						break;
					}
				}			
			} else {
				//linkEntity field is found
                             if(value == null || value.equals("") || value.equals("0") || value.equals("null")){

                                 // null, "", "0" and the text "null" all mean no linked record, so
                                 // the label is empty and no lookup runs.
                                 value=""; //make sure value is "" instead of null
                             }else{
					DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
					if (entity == null) {
						throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
					}
					String displayValue="";
					// displayField lists the columns to show, separated by ';'. With none listed,
					// the entity description is used.
					String displayField = fieldList.getText("displayField");
					Vector displayList = new Vector();
					StringTokenizer st = new StringTokenizer(displayField, ";");
					while (st.hasMoreTokens()) {
						displayList.addElement(st.nextToken());
					}					

					if(displayList.size()>0)//there are multiple description fields defined to show.
					{

						String keyName = entity.findUniqueKey().getName();
						String entityName = "phinza." + entity.getScopeType() + "." + entity.getName();
						String xml = "<xpc>\n" +
							"  <" + entityName + " method=\"select\">\n" +
							"    <" + keyName + ">" + XData.xmlFmt(value) + "</" + keyName + ">\n" +
							"  </" + entityName + ">\n" +
							"</xpc>";
						// A "notfound" root is accepted as well as "select"; any other root makes
						// xpc throw.
						XData output = xpc(req, res, new XData(xml), "select;notfound");
						String sep="";
						String szDescField;
						String szDesc;
						String szDescAltLang;
						for (int cnt = 0; cnt < displayList.size(); ++cnt) {
							displayValue = displayValue + sep;
							szDescField = (String)displayList.elementAt(cnt);
							szDesc = output.getText("/*/*/"+szDescField);
							szDescAltLang = output.getText("/*/*/"+szDescField + "AltLang");
							 
							if (lang.useAlternateLanguage()) {
								if (! szDescAltLang.equals("")) {
									displayValue = displayValue + szDescAltLang;
								} else {
									displayValue = displayValue + szDesc;
								}
							} else {
								if (! szDesc.equals("")) {
									displayValue = displayValue + szDesc;
								} else {
									displayValue = displayValue + szDescAltLang;
								}
							}
							sep=" - ";
						}
					}else{	
						displayValue = entity.getDescription(req, res, value);
					}
					// An empty display value leaves the raw key as the label.
					if (displayValue != null && ! displayValue.equals("")){
						value = displayValue;
						
						//
						// Truncate the value to some specified field length
						//
						int fieldlen = NorbelioUtils.parseInt(fieldList.getText("./maxlen"));
						if (fieldlen <= 0) {
							if (value.length() > maxLength)
							{//Code to stop labels wrapping set to a default value of 30
					    			fieldlen = maxLength;
							}
						}
						if (fieldlen > 0) {
							if (value.length() > fieldlen) {
					    			value = value.substring(0, fieldlen) + "...";
					  		}
						}
						
					}
                            }
			}
			
			/*
			 * Output the value
			 */
			String labelClass = Boolean.TRUE.equals(pageContext.getAttribute(DELETED_ATTRIBUTE))? "listDeleted" : "labelField";
			value = "<A class=" + labelClass +">" + ServletUiModule.htmlString(value) + "</A>";
			out.print(value);
		} catch (EvnoriaException e) {
			out.print("JspField.labelField: Error accessing options for field: " + e);
		}
		
	}	
	
	/**
	 * Draws a search-popup field for the entity named in the definition: a read-only description
	 * box, a hidden key input, and search and clear icons. The query and parameters are stored in
	 * the session for the popup search.
	 */
	public static void linkEntityField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
		throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}
		String name = fieldList.getText("name");
		if(name==null)
			name="NoName";
		String descriptionName = name+"_searchDescription";
		String description = "";
		String entityName = fieldList.getText("entity");

		
		
		// Configuration errors are printed in the page and nothing else is drawn.
		if(entityName.equals("")) {
				out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '"+name+"' does not define an entity.</FONT></I>");
				return;
		}
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if(entity==null){
				out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '"+name+"' refers to unknown entity '"+entityName+"'.</FONT></I>");
				return;
		}
		// The width falls back from fieldLength to columns to 20.
		int columns=NorbelioUtils.parseInt(fieldList.getText("columns"));
		int fieldlength = NorbelioUtils.parseInt(fieldList.getText("fieldLength"));
		if (fieldlength <= 0) {
			fieldlength = columns;
		}
		if (fieldlength <= 0) {
			fieldlength = 20;
		}

		
		description = entity.getDescription(req, res, value );// the description to display in the textfield
		
		// The name has the form scope.scopeType.entityName, and ModuleHelper supplies the fixed
		// search criteria.
		String xpcName = entity.getScope()+"."+entity.getScopeType()+"."+entity.getName();// the scope.scopeType.Entityname of the primary entity
		// the following xml request is saved in the session, so the popup search can retrieve the options
		String xml ="<xpc>\n"+
				  "  <"+xpcName+" method='select' maxRecords='" + -2L + "'>\n"+
                                  ModuleHelper.fixedFieldXmlForSearch(req, res, null, entity)+
				  "  </"+xpcName+">\n"+
				  "</xpc>";

		Vector descriptionList = new Vector();
		DDAttribute keyAttribute = entity.findUniqueKey();
		// An entity without a unique key cannot supply the key for the hidden input.
		if (keyAttribute == null) throw new EvnoriaException(JspField.class.getName() + ": No unique key defined for entity - " + entity.getName());
		String keyField = keyAttribute.getName();

		int descLen=0;
		int maxLength=30;
		Enumeration attribs = entity.getDescriptionAttributes();
		for (Enumeration enumx = attribs; enumx.hasMoreElements(); ) {
			DDAttribute attr = (DDAttribute)enumx.nextElement();
			long fldLen = attr.g_FieldLength();
			if (fldLen > 0){
				descLen += fldLen;
			}
			descriptionList.addElement(attr.getName());
		}
		// The description lengths raise the 30-character limit the same way as in jspSelect.
		if (descLen > maxLength)
		{
			maxLength = descLen;
		}
		
		XData input = new XData(xml);
		HttpSession session = pageContext.getSession();
		// This store is found through the module argument, whereas jspSelect uses the session
		// attribute "module".
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, module, 0);
		dataStoredInSession.setXml(prefix + name + "_xpcinput", input);
		
		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();
		XData.createChild(otherParam.getRootElement(), "keyField", keyField);	
		// topLevel is the entity name as written in the field definition.
		XData.createChild(otherParam.getRootElement(), "topLevel", entityName);	
		for (int cnt = 0; cnt < descriptionList.size(); ++cnt) {
			Element element = doc.createElement("keyDesc");
			String descElem = (String)descriptionList.elementAt(cnt);
			
			XData.createChild(element, "name", descElem);
			otherParam.getRootElement().appendChild(element);
		}
		otherParam.notifyDocumentChanged();
		dataStoredInSession.setXml(prefix + name + "_selectparams", otherParam);
		
		// This is for the SearchPopup field type
		out.println("<INPUT type='text' name='" + prefix + descriptionName + "' value=\"" + ServletUiModule.quotedString(description) + "\" size='" + fieldlength + "' maxlength='" + maxLength + "' READONLY class='textField'>");
		out.println("<INPUT type='hidden' name='" + prefix + name + "' value=\"" + ServletUiModule.quotedString(value) + "\">");
		out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + name + "_popupsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"jspPopupSearch('" + prefix + name + "'); return false\""));
		out.print(" ");
		out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101, prefix + name + "_clearsearch", 14, 14, ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"clearSearch('" + prefix + name + "'); return false\""));

	}
	
	/**
	 * Draws a drop-down from the definition's options. For a linkEntity it draws either the full
	 * sorted list or a jspSelect with a session filter. Only XDataException is caught here, so an
	 * unknown linkEntity propagates to the caller.
	 */
	public static void selectField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		// Descriptions are cut at 100 characters when fieldLength is missing or not positive.
		final int defaultDescLen = 100;
		try {
			String prefix = "";
			if (section != null && !section.equals("")) {
				prefix = section + "_";
			}
			
			String classStyle = "textField";
			String required =  fieldList.getText("required");
			String mode = fieldList.getText("mode");

			/*
			 * Get the field length
			 */
			int fieldLength = NorbelioUtils.parseInt(fieldList.getText("fieldLength"));
			if (fieldLength <= 0) {
				fieldLength = defaultDescLen;
			}
			
			
			// A field is mandatory only with a true required flag and a definition mode of "add"
			// or "edit".
			boolean fieldMandatory = false;
			if (NorbelioUtils.evaluateBooleanString(required) &&
					(mode.equals("add") || mode.equals("edit")) 	) {

				classStyle = "textFieldHighlight";
				fieldMandatory = true;
			}
			
			String name = fieldList.getText("name");
			
			String linkEntity = fieldList.getText("./linkEntity");
			if (linkEntity.equals("")) {	
				
				
				String html = "<SELECT name='" + prefix + name + "' class='" + classStyle + "'>\n";
				XNodes options = fieldList.getNodes("./option");
				for (options.first(); options.next(); ) {			
					String optValue = options.getText("value");
					
					String selected = optValue.equals(value)? " selected" : "";
					
					//
					// Get the description for this entry.
					//
					String description = options.getText("description");
					
					//
					// Truncate the value to some specified field length
					//
					optValue = XData.textareaString(optValue);
					description = XData.textareaString(description);
					if (description.length() > fieldLength) {
						description = description.substring(0, fieldLength) + "...";
					}
					
					
					html += "  <OPTION value=\"" + ServletUiModule.quotedString(optValue) + "\" " + selected + ">" + XData.htmlString(description) + "</OPTION>\n";
				}
				html += "</SELECT>\n";
				out.print(html);
				out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + name + "_popupsearch", 12, 12,
						ServletUiModule.hiddenStyle() + ";cursor:hand",
						null));
				
			} else {
				
				/*
				 * A linkEntity is specified for this field.
				 */
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for select field: '" + linkEntity + "'");
				}
				
                                XData entityData = entity.getDescriptionData(req, res);
				String dataStatus = entityData.getRootElement().getAttribute("status");
				// If the description data is not truncated, every record fits in one list.
				// Otherwise the user picks through jspSelect, which offers the popup search.
				if (! dataStatus.equals("truncated")) {
					
					/*
					 * The table is small enough to drop down a list of all options.
					 */
					String html = "<SELECT name='" + prefix + name + "' class='" + classStyle + "'>\n";
					
					// "(none)" leads the list and is selected when the value is empty.
					String selected = value.equals("")? " selected" : "";
					html += "  <OPTION value='' " + selected + ">(none)</OPTION>\n";
					
					/*
					 * The user must select from a sorted list of all available entities
					 */
					Vector desc = entity.getSortedDescriptions(req, res, true, value);
					for (Enumeration enumx = desc.elements(); enumx.hasMoreElements(); ) {
						DescriptionPair pair = (DescriptionPair)enumx.nextElement();

						String key = pair.getValue();
						String description = pair.getDescription();
						if (description.length() > fieldLength) {
							description = description.substring(0, fieldLength) + "...";
						}
						
						selected = key.equals(value)? " selected" : "";
						html += "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\"" + selected + ">" + XData.htmlString(description) + "</OPTION>\n";
					}
					html += "</SELECT>\n";
					out.print(html);
					
					out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + name + "_popupsearch", 12, 12,
							ServletUiModule.hiddenStyle() + ";cursor:hand",
							null));

					
				} else {
				
					/*
					 * Build a filter from the attributes whose values are set from the
					 * session environment.
					 */
					String xml = "<condition>\n  <filter>\n";
					for (Enumeration<DDAttribute> attribs = entity.getAttributes(); attribs.hasMoreElements(); ) {
						DDAttribute attrib = attribs.nextElement();
						// Attributes whose set-value mode is "E" are filtered by the session value
						// stored under their environment name.
						if (attrib.g_SetValueMode().equals("E")) {
							String envName = attrib.g_EnvironmentName();
							String envValue = XpcSecurity.getString(req, res, "phinza", envName);
							xml += "    <" + envName + ">" + XData.xmlFmt(envValue) + "</" + envName + ">\n";
						}
					}
					xml += "  </filter>\n";
					xml += "</condition>";
					
					/*
					 * The user select an entity via a search box. A popup search may be selected to display
					 * more options than there is room for in the list.
					 */
					AltLang lang = new AltLang(req, res, "phinza");
					
					/*
					 * Define the keyField and key description
					 */
					String keyField = entity.findUniqueKey().getName();
					StringBuffer keyDesc = new StringBuffer();
					String sep = "";
					// Description names are joined with ';', the separator jspSelect splits
					// keyDesc on, e.g. "code;name".
					for (Enumeration enumx = entity.getDescriptionAttributes(); enumx.hasMoreElements(); ) {
						DDAttribute attrib = (DDAttribute)enumx.nextElement();
						keyDesc.append(sep);
						keyDesc.append(attrib.getName());
						sep = ";";
					}
					
					// In jspSelect the mode only chooses the highlight class, so MODE_EDIT marks a
					// mandatory field. The other call takes jspSelect's display-mode default.
					if (fieldMandatory) {
						
						jspSelect(pageContext, out, lang, entity.getScopeType(), "phinza", entity.getName(),
								keyField, keyDesc.toString(),
								section, name, value, new XData(xml), ServletUiModule.MODE_EDIT);
						
					} else {
						
						jspSelect(pageContext, out, lang, entity.getScopeType(), "phinza", entity.getName(),
								keyField, keyDesc.toString(),
								section, name, value, new XData(xml));
					}
				}
			}
			
		} catch (XDataException e) {
			out.print("JagField.selectField: Error accessing options for select field: " + e);
		}
	}

/**
 * The value is written unchanged between "<img " and ">", so it must already be attribute text.
 * null, "", "0" and "null" give "<img >".
 */
public static void imageField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
      throws EvnoriaException, IOException, ServletException {

    try {
                    if(value == null || value.equals("") || value.equals("0") || value.equals("null")){

                                 value=""; //make sure value is "" instead of null
                    }
	        /*
	         * Output the value as the attributes of an image tag
	         */
	            out.print("<img ");
                    out.print(value);
                    out.print(">");

    } catch (Exception e) {
	out.print("JspField.imageField: Error accessing options for field: " + e);
    }

}

/**
 * The value is printed unchanged as HTML; null, "", "0" and "null" print nothing.
 */
public static void customField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
           throws EvnoriaException, IOException, ServletException {

         try {
                         if(value == null || value.equals("") || value.equals("0") || value.equals("null")){

                                      value=""; //make sure value is "" instead of null
                         }
     	        /*
     	         * Just output the value (can be an html as a string)
     	         */
                         out.print(value);


         } catch (Exception e) {
     	out.print("JspField.customField: Error accessing options for field: " + e);
         }

     }

	/**
	 * True only for an empty value whose skipIfNull starts with Y in any case, e.g. "yes". value
	 * must not be null.
	 */
	public static boolean skipBecauseNull(XNodes fieldList, String value) {
		
		/*
		 * If the 'skipIfNull attribute' is specified and the value is empty, don't
		 * display this field.
		 */
		if (value.equals("")) {
			String skipIfNull = fieldList.getText("skipIfNull");
			if (skipIfNull.toUpperCase().startsWith("Y")) {
				return true;
			}
		}
		return false;
	}
	
	public static void textareaField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		String name = fieldList.getText("name");
		
		String columns = fieldList.getText("columns");
		// Columns default to 20 and rows to 2.
		if (columns.equals("")){
			columns="20";//default to 20
		}
		String rows = fieldList.getText("rows");
		if (rows.equals("")){
			rows="2";//default to 2
		}
				 
		try {
			// Widths over 80 are capped at 80 and non-numeric widths fall back to 20. Rows are
			// used as given.
			int num = Integer.valueOf(columns).intValue();
			if (num > 80){ //maximum column width
				columns="80";
			} 
		} catch (NumberFormatException e) {
			columns="20";//something wrong make it 20 again..
		}
		
		String classStyle = "textField";
		String required =  fieldList.getText("required");
		String mode = fieldList.getText("mode");
		
		if (NorbelioUtils.evaluateBooleanString(required) && (mode.equals("add") || mode.equals("edit")) 	) {
			classStyle = "textFieldHighlight";
		}
		/*
		 * Output the text area
		 */
		String textAreaHTML = "<TEXTAREA rows=" + rows + " cols=" + columns + " name=" + prefix + name + " class=\"" + classStyle + "\">" + ServletUiModule.textareaString(value) + "</TEXTAREA>";
		out.print(textAreaHTML);
		
		
	}
	
	/**
	 * DATE, DATETIME and TIME, in any case, add picker icons and size the box to the value. Only
	 * the plain text branch writes a maxlength.
	 */
	public static void textField(PageContext pageContext, JspWriter out, String module, XNodes fieldList, String section, String value)
			throws EvnoriaException, IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();

		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		//Check if there is a data type to format this field (date, datetime or time).
		//If no data type specified will just be a text field.
		
		String name = fieldList.getText("name");
		int columns = NorbelioUtils.parseInt(fieldList.getText("columns"));
		int fieldlength = NorbelioUtils.parseInt(fieldList.getText("fieldLength"));
		int maxlength = NorbelioUtils.parseInt(fieldList.getText("length"));
		
		// The display width falls back from fieldLength to columns.
		if (fieldlength <= 0) {
			fieldlength = columns;
		}
		
		
		
		String classStyle = "textField";
		String required =  fieldList.getText("required");
		String mode = fieldList.getText("mode");

		if (NorbelioUtils.evaluateBooleanString(required) && (mode.equals("add") || mode.equals("edit")) 	) {

			classStyle = "textFieldHighlight";
		}
		
		// add support for date fields
		String fieldType = fieldList.getText("fieldType");
		if(fieldType.equalsIgnoreCase("DATE")){
			if ((value != null) && (!value.equals(""))){
				// The box is one character wider than the current value, e.g. 11 for a
				// 10-character value.
				fieldlength = value.length() +1; //add an extra char on size of field

			}
			
			out.print("<INPUT type='text' name='" + prefix + name + "' id='" + prefix + name + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			String format = null;
			String calImagePath = null;
			String clockImagePath = null;
			DateUtilsSession dt = new DateUtilsSession(req,res);
			// The picker format comes from the session's date settings.
			format = dt.getJSDateFormat();
			calImagePath = "/ttsvr/images/calendar/cal.gif";
			clockImagePath = "/ttsvr/images/calendar/clock.gif";
			out.print("<img width='20' height='14' src='" + calImagePath + "' name='" + prefix + name + "_trigger' id='" + prefix + name + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix + name + "', '" + format +"', false);\" />");
			out.print("<img width='16' height='16' src='" + clockImagePath + "' name='" + prefix + name + "_trigger_clock' id='" + prefix + name + "_trigger_clock' style='cursor: pointer;' title='Set to current' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"setCurrentDate('" + prefix + name + "', '" + format +"', true);\" />");
		}else if(fieldType.equalsIgnoreCase("DATETIME")){
			if ((value != null) && (!value.equals(""))){
				fieldlength = value.length() +1; //add an extra char on size of field
			}
			
			out.print("<INPUT type='text' name='" + prefix + name + "' id='" + prefix + name + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			String format = null;
			String calImagePath = null;
			String clockImagePath = null;
			DateUtilsSession dt = new DateUtilsSession(req,res);
			format = dt.getJSDateTimeFormat();
			calImagePath = "/ttsvr/images/calendar/cal.gif";
			clockImagePath = "/ttsvr/images/calendar/clock.gif";
			out.print("<img width='20' height='14' src='" + calImagePath + "' name='" + prefix + name + "_trigger' id='" + prefix + name + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix + name + "', '" + format +"', false);\" />");
			out.print("<img width='16' height='16' src='" + clockImagePath + "' name='" + prefix + name + "_trigger_clock' id='" + prefix + name + "_trigger_clock' style='cursor: pointer;' title='Set to current' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"setCurrentDate('" + prefix + name + "', '" + format +"', true);\" />");
			
		}else if(fieldType.equalsIgnoreCase("TIME")){
			
			if ((value != null) && (!value.equals(""))){
				fieldlength = value.length() +1; //add an extra char on size of field

			}	
			 
			DateUtilsSession dt = new DateUtilsSession(req,res);
			
			out.print("<INPUT type='text' name='" + prefix + name + "' id='" + prefix + name + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");

			String format = dt.getJSTimeFormat();
			out.print("<img width='16' height='16' src='/ttsvr/images/calendar/clock.gif' id='" + name + "_trigger' style='cursor: pointer;' title='Time selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix + name + "', '" + format +"', true);\" />");
			
		}else if(maxlength > 0){
			out.print("<INPUT type='text' name='" + prefix + name + "' id='" + prefix + name + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' maxlength='" + maxlength + "' class='" + classStyle + "'>");	
		}else{
		
			out.print("<INPUT type='text' name='" + prefix + name + "' id='" + prefix + name + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
		}
		
	}
	
	/**
	 * Execute an XPC method inside a data view.
	 * 
	 * The key feature of this over just calling an XPC directly is that it throws an exception
	 * if the expected results are not returned. This can happen if, for example, you attempt
	 * to retrieve a record that has been deleted. The exception will allow a suitable message
	 * to be thrown up to the end user.
	 * 
	 * @param expectedRoot	Allowed root types of the output, separated by ';'
	 */
	@Deprecated
	public static XData xpc(HttpServletRequest req, HttpServletResponse res, XData input, String expectedRoot)
		throws EvnoriaException {
		// Security details come straight from the session attribute. Without them the call fails
		// as "not logged in" and no XPC runs.
		XpcSecurity securityDetails = (XpcSecurity)req.getSession().getAttribute(XpcSecurity.securityDetailsSessionName("phinza"));
		if (securityDetails == null) {
			logger.debug("Session timeout - no security details (but the module seems to exist!)");
			throw new EvnoriaException("JagField - cannot perform Xpc - not logged in");
		}
		Xpc xpc = new Xpc(securityDetails);
		XData output = xpc.op(input);
		// A null expectedRoot returns the output without any check.
		if (expectedRoot != null) {
			boolean matched = false;
			String rootType = output.getRootType();
			// expectedRoot is split on ';' and empty pieces are skipped, so "select;notfound" and
			// "select;;notfound;" accept the same roots. Matching is exact and case-sensitive: a
			// root of "Select" does not match "select".
			for (String newTypes = expectedRoot; !newTypes.equals(""); ) {
				int index = newTypes.indexOf(";");
				String type = "";
				if (index < 0) {
					type = newTypes;
					newTypes = "";
				} else {
					type = newTypes.substring(0, index);
					newTypes = newTypes.substring(index + 1);
				}
				if (type.equals("")) {
					continue;
				}
				if (rootType.equals(type)) {
					matched = true;
					break;
				}
			}
			if (!matched) {
				throw new XpcException("UiModule.xpc: operation returned unexpected root (" + rootType + ")");
			} else {
				return output;
			}
		}
		return output;
	}

	/**
	 * Get the display description for a field value, using the field's options or
	 * a foreign entity ID to look up the description in an associated table
	 */
	public static String getTableDisplay(PageContext pageContext, XNodes fieldList, String value)
	throws EvnoriaException, IOException, ServletException {
		
		// Any EvnoriaException, including an unknown linkEntity, falls back to the raw value.
		// Unlike fixedField, an empty entity description is returned as it is.
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		try {
			String description = value;
			String linkEntity = fieldList.getText("./linkEntity");
			if (linkEntity.equals("")) {
			XNodes options = fieldList.getNodes("./option");
			for (options.first(); options.next(); ) {			
				String optValue = options.getText("value");
				if (optValue.equals(value)) {
					description = options.getText("description");
					break;
				}
			}			
			
			} else {
				//linkEntity field is found
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if (entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				description = entity.getDescription(req, res, value);
			}
			return description;
		} catch (EvnoriaException e) {
			return value;
		}
	}

	/**
	 * This method evaluates and returns the result of an DOUBLE expresion in a Views controlfile 
	 * <field name="Total Hrs." type="label" >
	 *   <value type="expression" return="double">
	 *     <expr op="+">
	 *       <timeNormalHours type="entity">
	 *       </timeNormalHours>
	 *     </expr>
	 *     <expr op="+">
	 *       <timeOvertimeHours type="entity">
	 *       </timeOvertimeHours>
	 *     </expr>
	 *   </value>
	 *</field>
	 *
	 * The above is an example of what an expression looks like, which will return a double.
	 */

	public static double EvaluateExpressionDouble(XNodes source, Node fd) {

		/*
		 * Get the operation
		 */
		Element elem = (Element)fd;
		// The op attribute of this <expr> applies to all of its children. "*", "/" and "-" are
		// recognised; anything else, including no op, adds. A nested <expr> child is evaluated
		// recursively. Any other child holds a field name to read from source when its type is
		// empty or "entity", and a literal number otherwise.
		String operator = elem.getAttribute("op");
		double result;

		/*
	 	* Initialise the result depending on the operator being used
		 */
		if ((operator.equals("*")) || (operator.equals("/"))) {
			// Multiplication starts from 1.0, so "*" over 2, 3 and 4 gives 24. Addition and
			// subtraction start from 0.0.
			result = 1.0;
		} else {
			result = 0.0;
		}

		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;

		for (int i = 0; i < grandChildren.getLength(); ++i) {
			Node node = grandChildren.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element) node;
				String field = criteria.getNodeName();

				/*
				 *  If this element is the start of a new expression,
				 *  call this method to evaluate the expression
				 */
				if (field.equals("expr")) {
					double retVal = 0.0;
					if (operator.equals("*")) {
						result = result * EvaluateExpressionDouble(source, node); //multiply
					} else if (operator.equals("/")) {
						retVal = EvaluateExpressionDouble(source, node);
						if (retVal != 0.0) {
							if (firstEntry) {
								result = retVal;
							} else {
								result = result / retVal;
							}
						}
					} else if (operator.equals("-")) {
						// The first child sets the result and later ones are subtracted, so "-"
						// over 10, 3 and 2 gives 5 rather than -15.
						if (firstEntry) {
							result = EvaluateExpressionDouble(source, node);
						} else {
							result = result - EvaluateExpressionDouble(source, node); //subtract
						}
					}else {
						result = result + EvaluateExpressionDouble(source, node); //add as default
					}
				} else {
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");

					/*
					 * If the XPC has requested we can use a value from the database
					 */
					if (operator.equals("*")) {//multiply
						if (type.equals("") || type.equals("entity")) {//is this a table value
							result = result * NorbelioUtils.parseDouble(source.getText(fieldValue)); //multiply using the value from the data view
						} else {
							result = result * NorbelioUtils.parseDouble(fieldValue);
						}
					} else if (operator.equals("/")) { //division
						double divisor = 0.0;
						if (type.equals("") || type.equals("entity")) {//is this a table value
							divisor = NorbelioUtils.parseDouble(source.getText(fieldValue)); //divide using the value from the data view
						} else {
							divisor = NorbelioUtils.parseDouble(fieldValue);
						}
						// A zero divisor is skipped and the first usable value becomes the
						// dividend, so "/" over 20, 0 and 4 gives 5.
						if (divisor != 0.0) {
							if (firstEntry) {
								result = divisor;
							} else {
								result = result / divisor;
							}
							firstEntry = false;
						}
					} else if (operator.equals("-")) { //subtraction
						if (type.equals("") || type.equals("entity")) {//is this a table value
							if (firstEntry) {
								result = NorbelioUtils.parseDouble(source.getText(fieldValue));
							} else {
								result = result - NorbelioUtils.parseDouble(source.getText(fieldValue)); //subtract using the value from the data view
							}
						} else {
							if (firstEntry) {
								result = NorbelioUtils.parseDouble(fieldValue);
							} else {
								result = result - NorbelioUtils.parseDouble(fieldValue);
							}
						}
					} else { //addition
						if (type.equals("") || type.equals("entity")) {//is this a table value
							result = result + NorbelioUtils.parseDouble(source.getText(fieldValue)); //add using the value from the data view
						} else {
							result = result + NorbelioUtils.parseDouble(fieldValue);
						}
					}
				}
				firstEntry = false;
			}
		}

		return result;
	}

	/**
	 * This method evaluates and returns the result of an INTEGER expresion in a Views controlfile 
	 * <field name="Total Hrs." type="label" >
	 *   <value type="expression" return="integer">
	 *     <expr op="+">
	 *       <timeNormalHours type="entity">
	 *       </timeNormalHours>
	 *     </expr>
	 *     <expr op="+">
	 *       <timeOvertimeHours type="entity">
	 *       </timeOvertimeHours>
	 *     </expr>
	 *   </value>
	 *</field>
	 *
	 * The above is an example of what an expression looks like, which will return an Integer.
	 */

	public static int EvaluateExpressionInteger(XNodes source, Node fd) {

		/*
		 * Get the operation
		 */
		Element elem = (Element)fd;
		// The rules match EvaluateExpressionDouble but use int arithmetic: "/" over 7 and 2 gives
		// 3, and large products wrap around instead of failing.
		String operator = elem.getAttribute("op");
		int result;

		/*
	 	* Initialise the result depending on the operator being used
		 */
		if ((operator.equals("*")) || (operator.equals("/"))) {
			result = 1;
		} else {
			result = 0;
		}

		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;

		for (int i = 0; i < grandChildren.getLength(); ++i) {
			Node node = grandChildren.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element) node;
				String field = criteria.getNodeName();

				/*
				 *  If this element is the start of a new expression,
				 *  call this method to evaluate the expression
				 */
				if (field.equals("expr")) {
					int retVal = 0;
					if (operator.equals("*")) {
						result = result * EvaluateExpressionInteger(source, node); //multiply
					} else if (operator.equals("/")) {
						retVal = EvaluateExpressionInteger(source, node);
						if (retVal != 0.0) {
							if (firstEntry) {
								result = retVal;
							} else {
								result = result / retVal;
							}
						}
					} else if (operator.equals("-")) {
						if (firstEntry) {
							result = EvaluateExpressionInteger(source, node);
						} else {
							result = result - EvaluateExpressionInteger(source, node); //subtract
						}
					} else {
						result = result + EvaluateExpressionInteger(source, node); //add as default
					}
				} else {
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");

					/*
					 * If the XPC has requested we can use a value from the database
					 */
					if (operator.equals("*")) {//multiply
						if (type.equals("") || type.equals("entity")) {//is this a table value
							result = result * NorbelioUtils.parseInt(source.getText(fieldValue)); //multiply using the value from the data view
						} else {
							result = result * NorbelioUtils.parseInt(fieldValue);
						}
					} else if (operator.equals("/")) { //division
						int divisor = 0;
						if (type.equals("") || type.equals("entity")) {//is this a table value
							divisor = NorbelioUtils.parseInt(source.getText(fieldValue)); //divide using the value from the data view
						} else {
							divisor = NorbelioUtils.parseInt(fieldValue);
						}
						if (divisor != 0.0) {
							if (firstEntry) {
								result = divisor;
							} else {
								result = result / divisor;
							}
							firstEntry = false;
						}
					} else if (operator.equals("-")) { //subtraction
						if (type.equals("") || type.equals("entity")) {//is this a table value
							if (firstEntry) {
								result = NorbelioUtils.parseInt(source.getText(fieldValue));
							} else {
								result = result - NorbelioUtils.parseInt(source.getText(fieldValue)); //subtract using the value from the data view
							}
						} else {
							if (firstEntry) {
								result = NorbelioUtils.parseInt(fieldValue);
							} else {
								result = result - NorbelioUtils.parseInt(fieldValue);
							}
						}
					} else { //addition
						if (type.equals("") || type.equals("entity")) {//is this a table value
							result = result + NorbelioUtils.parseInt(source.getText(fieldValue)); //add using the value from the data view
						} else {
							result = result + NorbelioUtils.parseInt(fieldValue);
						}
					}
				}
				firstEntry = false;
			}
		}
		return result;
	}

	/**
	 * This method will evaluate the expression in a field definition.
	 * The expression must be in a specific format.
	 *
	 * <value type="expression" return="double">
	 *   <expr op="+">
	 *     <timeNormalHours type="entity">
	 *     </timeNormalHours>
	 *   </expr>
	 *   <expr op="+">
	 *     <timeOvertimeHours type="entity">
	 *     </timeOvertimeHours>
	 *   </expr>
	 * </value>
	 */

	public static String checkExpression(XNodes rows, XNodes cols)
	throws XDataException, EvnoriaException, IOException, ServletException {

		/*
		 *  First see if this is an expression
		 */
		Node child = null;
		try {
			child = cols.getNode("value", 0);
		} catch (Exception e) {
			// A field with no <value> child yields "" instead of an error.
			return "";
		}
		if (child.getNodeType() != Node.ELEMENT_NODE) {
			return "";
		}
		Element elem = (Element) child;
		String type = elem.getAttribute("type");

		if (type.equals("expression")) {

			// Any return value other than "double", including none, evaluates as an integer.
			String returnValue = elem.getAttribute("return");

			/*
			 *  We are evaluating an expression, get the expression
			 */
			child = cols.getNode("value/expr", 0);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				elem = (Element) child;

				/*
				 * We have found the beginning of the expression
				 */
				if (returnValue.equals("double")) {
					double dResult = 0.0;
					dResult = EvaluateExpressionDouble(rows, child);
					// The double is formatted by Java, so a total of 8 gives "8.0".
					return "" + dResult;
				} else {
					int iResult = 0;
					iResult = EvaluateExpressionInteger(rows, child);
					return "" + iResult;
				}

			}
		}
		return "";
	}

	public static String jspGetFieldName(PageContext pageContext, AltLang lang, String scopeType, String scope, String entityName,
			String attributeName, String section, String fieldName)
	throws ServletException, IOException, EvnoriaException {
		// Returns the posted field name. Section "emp" and field "desc" give "emp_desc", or
		// "emp_descAltLang" when the session uses the alternate language and the attribute is
		// multi-language. An unknown entity or attribute throws.
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		/*
		 * Find the entity
		 */
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if (entity == null) {
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}

		/*
		 * Find the attribute
		 */
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}
		String prefix = "";
		if (section != null && !section.equals("")) {
			prefix = section + "_";
		}

		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		String name = prefix + fieldName;
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage()) {
			name += "AltLang";
		}
		return name;
	}
	/*
	 *  Another method to draw a field, but with extra parameters supplied, for
	 * when we don't want to render the field from the XML.
	 *
	 * Parameters marked as 'optional' may be null to get the default processing.
	 */

	/**
	 * Draw a field for the specified attribute. The user can override The fieldType (optional), 
	 * to control how the information will be displayed (eg as a select field). If no fieldType
	 * is specified the field is drawn from its XML definition.
	 * 
	 * Possible values are:
	 * 	"textfield"		A single line text field
	 * 	"textarea"		A multiple line text area
	 * 	"checkbox"
	 * 	"datefield"		A text field with a date picker
	 * 	"select"
	 *  
	 * @param module	The module name
	 * @param lang		If this is left null the current language for the session will be found. If needed specify this.
	 * @param scopeType	Scope type of the entity this attribute belongs to
	 * @param scope		Scope of the entity this attribute belongs to
	 * @param entityName	Name of the entity this attribute belongs to
	 * @param attributeName Name of the attribute
	 * @param section	A prefix added in front of the field name (a '_' is appended to this)
	 * @param fieldName	The name of the field attribute
	 * @param fd		Field definition. This may be used for extra information held in the database, using the controlfile XML
	 * @param value		The value to be rendered
	 * @param fieldType		Optional. E.g. "textfield", "textarea", "checkbox", "datefield", "select".
	 * @param row		Optional. Used to specify the number of rows in a multi-line field. Zero or negative will take the default.
	 * @param col   	Optional. Used to specify the width of the field. Zero or negative will take the default.
	 * @param filterData	Optional filter used for select fields
	 * @param mode	902 or 903 (add or edit), or 905 (display)
	 */
	public static void jspField(PageContext pageContext, JspWriter out, String module, AltLang lang, String scopeType, String scope,
			String entityName, String attributeName, String section, String fieldName,
			XmlSectionDefinition fd, String value, String fieldType, int row, int col, XData filterData, int mode)
	throws ServletException, IOException, EvnoriaException {
		
		// If no field type is specified, set it to a blank string to avoid any NPE below
		if(fieldType == null) fieldType = "";
		
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		/*
		 * Check we have permission to edit or view this field
		 */
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		DDEntity entity = null;
		DDAttribute attribute = null;
		// Only scope type "D" is looked up here, so permission, visibility and the required
		// highlight apply only to it. Other scope types are drawn with attribute null. Every
		// branch except select still calls jspGetFieldName, which looks up the entity and throws
		// when it is unknown.
		if(scopeType.equals("D")){ // only scope type D is looked up in the repository
		
			/*
			 * Find the entity
			 */
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if (entity == null) {
				throw new ServletException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
			}
	
			/*
			 * Find the attribute
			 */
			attribute = entity.findAttribute(attributeName);
			if (attribute == null) {
				throw new ServletException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
			}
			// This is the same rule as the DDAttribute overload. An edit grant draws as asked, a
			// display-only grant turns add and edit into display, and anything else prints
			// nothing.
			String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
			if (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) {
				operation = DDPermissionPlugin.PERMISSION_EDIT;
			} else if (mode == ServletUiModule.MODE_DISPLAY) {
				operation = DDPermissionPlugin.PERMISSION_DISPLAY;
			}
			
			String privilegeMode = attribute.g_PrivilegeMode();
			String privilegeName = attribute.g_PrivilegeName();
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			operation = plugin.permittedOperation(sec, privilegeName, operation);
			
			/**
			 * Check whether we have permission to edit or display this field.
			 */
			if (! operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
				
				/*
				 * The user does not have permission to edit this field. Can we at least display it?
				 */
				if (operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
					
					/* The user can display this field, but not edit it.
					 */
					if (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) {
						mode = ServletUiModule.MODE_DISPLAY;
					}
				} else {
					/*
					 * The user does not have permission to display the field either
					 */
					return;
				}
			}
	
			/*
			 * If the attribute is hidden don't display the field
			 */
			String initialVisibility = attribute.g_InitialVisibility();
			// A hidden attribute still gets a hidden input, so its value is posted back with the
			// form. Visibility "I" or "N" hides it.
			if (initialVisibility.equals("I") || initialVisibility.equals("N")) {

				/*
				 * Create a hidden field, so that the value is still preserved
				 */
				fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
				out.print("<INPUT type='hidden' name='" + fieldName + "' id='" + fieldName + 
							"' value=\"" + XData.quotedString(value) + "\">\n");

				return;
			}
		}
				
		/*
		 * Draw supplied values
		 */
		String classStyle = "textField";
		//If there is no attribute (a simpleton) we won't highlight required fields.
		//If there is one, only highlight required fields in ADD or EDIT mode.
		if( attribute != null && (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) && attribute.g_Required()){
			// Highlighting needs a resolved attribute, add or edit mode and a required attribute.
			classStyle = "textFieldHighlight";
		}
		if (fieldType.equalsIgnoreCase("textarea")) {
			/*
			 * Output the text area
			 */
			String columnString = "";
			String rowString = "";
			if (col > 0) {
				columnString = " cols='" + col + "'";
			}
			if (row > 0) {
				rowString = " rows='" + row + "'";
			}
			String textMode = "";
			// In display mode the text area is read-only and restyled; read-only controls are
			// still submitted with the form.
			if (mode == ServletUiModule.MODE_DISPLAY) {
				textMode = " readonly";
				classStyle = "textFieldDisplay";
			}

			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			out.print("<TEXTAREA class='" + classStyle + "'" + rowString + columnString + " name='" + fieldName + "' " + textMode +
					">" + XData.textareaString(value) + "</TEXTAREA>\n");
		} else if (fieldType.equalsIgnoreCase("textfield")) {
			/*
			 * Output the text field
			 */
			String columnString = "";
			if (col > 0) {
				columnString = " size='" + col + "'";
			}
			String textMode = "";
			if (mode == ServletUiModule.MODE_DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' " + columnString +
					" value=\"" + XData.quotedString(value) + "\" class='" + classStyle + "' " + textMode + ">\n");
		} else if (fieldType.equalsIgnoreCase("checkbox")) {
			/*
			 * Output a checkbox field
			 */
			boolean checked = false;
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			String disabled = "";
			// A disabled checkbox is not submitted with the form, and an unticked one sends
			// nothing. The server sees the 'true' or 'false' value only for a ticked, enabled box.
			if (mode == ServletUiModule.MODE_DISPLAY) {
				disabled = "disabled='true'";
			}

			// Only "Y" or "T", in any case, tick this box, whereas checkboxField accepts "Y",
			// "YES" and "true".
			if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("T")) {
				checked = true;
			}

			if (checked) {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' checked " + disabled + ">");
			} else {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='false' " + disabled + ">");
			}
		} else if (fieldType.equalsIgnoreCase("datefield")) {
			/*
			 * Output a date text field with date picker button
			 */
			String textMode = "";
			if (mode == ServletUiModule.MODE_DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			
				
				int fieldlength = 10; //default Size
				// The size is one more than the value's length, e.g. 11 for a 10-character value,
				// or 10 when the value is empty.
				if ((value != null) && (!value.equals(""))){
					fieldlength = value.length() +1; //add an extra char on size of field
				
				}
				
				out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "' " + textMode + ">");
				// The date picker icons are left out in display mode.
				if (mode != ServletUiModule.MODE_DISPLAY) {
					String format = null;
					String calImagePath = null;
					String clockImagePath = null;
					DateUtilsSession dt = new DateUtilsSession(req,res);
					format = dt.getJSDateFormat();
					calImagePath = "/ttsvr/images/calendar/cal.gif";
					clockImagePath = "/ttsvr/images/calendar/clock.gif";
					out.print("<img width='20' height='14' src='" + calImagePath + "' name='" + fieldName + "_trigger' id='" + fieldName + "_trigger' style='cursor: pointer;' title='Date selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + fieldName + "', '" + format +"', false);\" />");
					out.print("<img width='16' height='16' src='" + clockImagePath + "' name='" + fieldName + "_trigger_clock' id='" + fieldName + "_trigger_clock' style='cursor: pointer;' title='Set to current' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"setCurrentDate('" + fieldName + "', '" + format +"', true);\" />");
				}
			 
		} else if (fieldType.equalsIgnoreCase("select")) {
			/*
			 * Output the select list using the jspSelect function
			 */
			jspSelect(pageContext, out, lang, scopeType, scope, entityName, null, null, section, fieldName, value, filterData);
			
		} else {
			
			/*
			 * Output the field in the normal XML way
			 */
			jspField(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, section, fieldName, fd, value, mode);
		}	
	}
	
	/**
	 * Check whether the field definition is used in the given mode.
	 */
	public static boolean jspFieldAllowed(PageContext pageContext, JspWriter out, String module, AltLang lang, DDAttribute attribute, String section, String fieldName, XmlSectionDefinition fd, String value, int mode)
	throws ServletException, IOException, EvnoriaException {
		// True when the definition built for this mode still contains a field; a read error also
		// counts as allowed. No permission check is made here.
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();


		/*
		 * Get the entity this attribute belongs to
		 */
		DDEntity entity = attribute.getEntity();

		/*
		 * Get the XML that defines this field.
		 */
		if (lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		int languageMode;
		if (lang.useAlternateLanguage() && attribute.g_MultiLanguage()) {
			languageMode = ServletUiModule.LANGUAGE_ALTERNATE;
		} else {
			languageMode = ServletUiModule.LANGUAGE_DEFAULT;
		}
		if (fd == null) {
			fd = new XmlSectionDefinition();
		}
		fd.stripEverythingExceptFunctions();
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, mode, null, 3, null, languageMode);
		XData def = fd.getDefinition();

		/**
		 * Check whether the field remains in the definition.
		 */
		try {
			XNodes fields = def.getNodes("/*/field");
			if (fields.next()) {
				return true;
			}
		} catch (XDataException e) {
			return true;
		}
        /*
         * These fields were filtered out for this mode.
         */
		return false;
	}

	/**
	 * Looks up a phinza.D record by its key and returns its "name" in lang's language, or "" when
	 * no record matches.
	 */
	public static String getValue(PageContext pageContext, String keyField, String linkEntity, String keyValue, AltLang lang)
	throws XDataException, EvnoriaException {
		String value = "";
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		String name = "phinza.D." + linkEntity;
		String xml = "<xpc>\n" +
				"  <" + name + " method=\"select\">\n" +
				"    <" + keyField + ">" + XData.xmlFmt(keyValue) + "</" + keyField + ">\n" +
				"  </" + name + ">\n" +
				"</xpc>";
		XData output = xpc(req, res, new XData(xml), "select;notfound");
		if (output.getRootType().equals("notfound")) {
			value = "";
		} else {
			value = output.getText(lang, "/*/*/name");
		}
		return value;
	}
}
