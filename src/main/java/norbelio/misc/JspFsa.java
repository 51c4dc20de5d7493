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

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPermissionPlugin;
import norbelio.repository.DescriptionPair;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Provide lots of useful JSP functions for displaying fields.
 * 
 * Supported fields are:
 * - textField			A field with a heading, typically on the left of the screen
 * 						        -------------------------------------------
 *                     |     <field>
 *                     |       <type>textField</type>
 *                     |       <desc>Company:</desc>
 *                     |       <value cols='60'>%customer.name</value>
 *                     |     </field>
 *                      -------------------------------------------
 *                                 
 * - labelField     A field which is never editable, such as the 
 *                  existing value in an edit panel.
 * 
 * - comment        To list of multi-line comment on the screen
 *                      -------------------------------------------
 *                     |     <comment paddingLeft='40' paddingRight='40' color='blue'>
 *                     |       Sorry this is currently under development.
 *                     |       Be assured that it will be completed shortly.
 *                     |     </comment>
 *                     |     <comment>
 *                     |       Sorry this is currently under development.
 *                     |       Be assured that it will be completed shortly.
 *                     |     </comment>
 *                      -------------------------------------------
 *                               
 */
public class JspFsa
{
	/* (non-Javadoc)
	 * This class is designed for holding static variables and methods
	 * used by the servlet.
	 * 
	 */
  
 	/**
	 * Class level logger.
 	 */
	static Logger logger = LoggerFactory.getLogger(JspFsa.class);
	
	
	
	
	/**
	 * The size of a generated text input is kept within MIN_FIELD_LENGTH and MAX_FIELD_LENGTH, so
	 * a length of 0 gives 20 and a length of 120 gives 80.
	 */
	private static final int MIN_FIELD_LENGTH = 20;
	private static final int MAX_FIELD_LENGTH = 80;
	

	
	
	/**
	 * Generate an HTML heading for the field specified by scope, entity and attribute.
	 * 
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param lang
	 * @param scopeType
	 * @param scope
	 * @param entityName
	 * @param attributeName
	 * @param headingType
	 */
	public static void jspHeading(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName,
			String headingType) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Pass the buck
		 */
		jh_jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, headingType);
	}
	
	
	/**
	 * Generate an HTML heading for the field heading specified
	 * by scope, entity and attribute, preceeded by an optional section
	 * prefix.
	 * 
	 * @param pageContext		The page context from the servlet.
	 * @param out				The output stream.
	 * @param module			The module calling this method.
	 * @param scopeType			The associated S.T.E.N. name for the scope for this field. 
	 * @param entityName		The table name for the entity inside that scope.
	 * @param attributeName		The column name for the attribute of that entity.
	 * @param headingType		Either "linear" or "columm".
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static void jh_jspHeading(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName,
			String headingType) throws ServletException, IOException, EvnoriaException
	{
		// Resolves the attribute from scope, entity and attribute names, then hands over to the
		// attribute overload.
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		/*
		 * Perhaps acquire a default language.
		 */
		if(lang == null) {
			// With no language given, one is built for the phinza scope from the request.
			lang = new AltLang(req, res, "phinza");
		}
		
		/*
		 * Find the entity definition.
		 */
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		// An unknown entity or attribute is a configuration error, so it throws rather than
		// printing an empty heading.
		if(entity == null) {
			throw new EvnoriaException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}
		
		/*
		 * Find the attribute definition.
		 */
		DDAttribute attribute = entity.findAttribute(attributeName);
		if(attribute == null) {
			throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}
		
		/*
		 * If the attribute is hidden from the current user, don't display anything.
		 */	
		String initialVisibility = attribute.g_InitialVisibility();
		if(initialVisibility.equals("I")
		|| initialVisibility.equals("N")) {
			return;
		}
		
		/*
		 * Do the work
		 */
		jspHeading(pageContext, out, module, lang, attribute, headingType);
	}
	
	
	
	
	
	/**
	 * Defaults headingType to "linear", which appends a colon after the heading.
	 */
	@Deprecated
	public static void jspHeading(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Pass the buck
		 */
		jh_jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "linear");
	}
	
		
	@Deprecated
	public static void jspColumnHeading(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName) throws ServletException, IOException, EvnoriaException
	{
		// "column" headings are printed without the trailing colon.
		jh_jspHeading(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, "column");
	}

	
	@Deprecated
	public static void jspHeading(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			DDAttribute attribute) throws ServletException, IOException, EvnoriaException
	{
		jspHeading(pageContext, out, module, lang, attribute, "linear");
	}
			
	
	/**
	 * Generate an HTML heading for the attribute specified preceeded by
	 * an optional section prefix.
	 * 
	 * @param pageContext
	 * @param out
	 * @param section
	 * @param attribute
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Deprecated
	public static void jspHeading(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			DDAttribute attribute,
			String headingType) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * See if the current user has permission to view this attribute.
		 */
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		if(lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		
		String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// The plugin is consulted only when the attribute names a privilege mode; a null or empty
		// mode leaves display permitted. A named mode with no registered plugin throws.
		if(privilegeMode != null && !privilegeMode.equals("")) {
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			if(plugin == null) {
				throw new ServletException("No Permission Plugin found for privilege mode = " + privilegeMode);
			}
		    operation = plugin.permittedOperation(sec, privilegeName, operation);
		}

	    /*
	     * If the current user is not allowed to display this field,
	     * don't display any heading.
	     */
		if(!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			return;
		}

		/*
		 * Display the heading in the current language.
		 */
		String heading = attribute.g_Heading(lang);
		// A missing heading prints as empty text, and a linear heading still gets its colon.
		// headingType must not be null.
		if (heading == null)
			heading = "";
		out.print(heading);
		if(headingType.equals("linear")) {
			out.print(":");
		}
	}
	

	

	// --------------------------------------------------------------------------------


	/**
	 * This method generates an input field determined by information from the database,
	 * restricted by the privilege mode and name of the attribute.
	 * 
	 * @deprecated The method should now only be used for backward compatibility with
	 * 			   old XML definitions.
	 */
	@Deprecated
	public static void jspField(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName,
			String section,
			String fieldName,
			XmlSectionDefinition fd,
			String value,
			int mode) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Find the definition for the entity-field.
		 */
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if(entity == null) {
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}
		
		DDAttribute attribute = entity.findAttribute(attributeName);
		if(attribute == null) {
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}
		
		
		/*
		 * See if the current user has permission to access this field.
		 */
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");

	    // Add and edit ask for edit permission. Display and every other mode ask for display
	    // permission.
	    String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		if (mode==ServletUiModule.MODE_ADD)
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		else if (mode==ServletUiModule.MODE_EDIT)
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		else if (mode==ServletUiModule.MODE_DISPLAY)
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
			
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// This path always consults a plugin and uses its answer directly, so every attribute
		// reaching it needs a privilege mode that resolves to a plugin.
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
	    String operation = plugin.permittedOperation(sec, privilegeName, operationReq);
	    // Edit permission keeps the requested mode. Display-only permission downgrades add and
	    // edit to display. Anything else renders nothing, not even a hidden input, so no value is
	    // posted back for the field.
	    if (operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
	        // go ahead and display the field normally

	    } else
	    if (operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
	        // only read display is allowed for this field
	    	if (mode==ServletUiModule.MODE_ADD)
	    		mode = ServletUiModule.MODE_DISPLAY;
	    	else if (mode==ServletUiModule.MODE_EDIT)
	    		mode = ServletUiModule.MODE_DISPLAY;

	    } else {
		    /*
		     * No operation is allowed on this field.
		     */
	    	return;
	    }

		
		/*
		 * Display the required field.
		 */
		jspField(pageContext, out, attribute, module, mode, section, fieldName, value);
	}



	/**
	 * Generate an input field in HTML for the attribute specified
	 * preceeded by an optional section prefix.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param mode
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Deprecated
	public static void jspField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
    	throws ServletException, IOException, EvnoriaException
    {
		/*
		 * Obtain the type.
		 */
		String type = getType(attribute, mode);
		
		/*
		 * Now that we have established the type, we'll build the field...
		 */
		if(type.equals("text")) {
			// Each type name here must match a value returned by getType. Any other name is
			// reported inline in bold rather than thrown.
			textField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("textarea")) {
			textareaField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("checkbox")) {
			checkboxField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("select")) {
			selectField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("fixed")) {
			fixedField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("hidden")) {
			hiddenField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("linkEntity")) {
			linkEntityField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("image")) {
			imageField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else if(type.equals("custom")) {
			customField(pageContext, out, attribute, module, mode, section, fieldName, value);
		} else {
			out.print("<B>Unknown field type '" + type + "'.</B>");
		}
	}
	
	
	/**
	 * Generate an input field for the menu fields.
	 * 
	 * Menu field attributes will be handled here
	 * 
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param language
	 * @param scope
	 * @param entityName
	 * @param fieldName
	 * @param section
	 * @param fd
	 * @param value
	 * @param fieldType
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Deprecated
	public static void jspField(PageContext pageContext,
			JspWriter out,
			String module, 
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName,
			String section,
			String fieldName,
			XmlSectionDefinition fd,
			String value,
			String fieldType,
			int row,
			int col,
			XData filterData,
			int mode) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Validate parameters.
		 */
		if(fieldType == null) {
			// A null type becomes empty and falls through to the ordinary field at the end.
			fieldType = "";
		}
		
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		if(lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		
		// Only scope type D loads the attribute definition. For other scope types attribute stays
		// null, so there is neither a visibility check nor a required highlight.
		DDEntity entity = null;
		DDAttribute attribute = null;
		

		/*
		 * Generate the database field name for the form
		 * The default is the attribute name but to allow for multiple
		 * language support of field, the language code would be appended to this.
		 */
		if(scopeType.equals("D")) {
			/*
			 * Find the entity definition.
			 */
			entity = NorbeLio.findEntity(scopeType, scope, entityName);
			if(entity == null) {
				throw new EvnoriaException("JagField.jspHeading() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
			}
			
			/*
			 * Find the attribute definition.
			 */
			attribute = entity.findAttribute(attributeName);
			if(attribute == null) {
				throw new EvnoriaException("JagField.jspHeading() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
			}
			
			
			/*
			 * If the attribute is hidden from the current user, don't display anything.
			 */
			String initialVisibility = attribute.g_InitialVisibility();
			

			// Invisible fields still emit a hidden input so the value carries to the next screen.
			// The name goes through jspGetFieldName, so the AltLang suffix matches the visible
			// form.
			if(initialVisibility.equals("I")
			|| initialVisibility.equals("N")) {

				/*
				 * If the field is invisible, create a hidden field
				 * instead, so the value gets passed from input screen to
				 * the next screen.
				 */
				fieldName= jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
				out.print("<INPUT type='hidden' name='" + fieldName + "' id='" + fieldName + "' value=\"" + XData.quotedString(value) + "\">\n");
				
				return;
			}
		}
		String classStyle = "textField";
		if(attribute != null) {
			// Required fields are highlighted only in add and edit modes.
			if(mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT) {
				if(attribute.g_Required()) {
					classStyle = "textFieldHighlight";
				}
			}
		}		
		if(fieldType.equalsIgnoreCase("textarea")) {
			/*
			 * Text Area fields.
			 */
			String columnString = "";
			String rowString = "";
			// A zero or negative row or column count omits the attribute, leaving the browser's
			// default size.
			if(col > 0) {
				columnString = " cols='" + col + "'";
			}
			if(row > 0) {
				rowString = " rows='" + row + "'";
			}
			
			String textMode = "";
			// In display mode the textarea is read-only and uses the display style. The text and
			// date branches keep classStyle and only add readonly.
			if(mode == ServletUiModule.MODE_DISPLAY) {
				textMode = " readonly";
				classStyle = "textFieldDisplay";
			}
				
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			out.print("<TEXTAREA class='" + classStyle + "'" + rowString + columnString + " name='" + fieldName + "' " + textMode + ">" +
				XData.textareaString(value) +
				"</TEXTAREA>\n");
		} else if(fieldType.equalsIgnoreCase("textfield")) {
			/*
			 * Text fields.
			 */
			String columnString = "";
			if(col > 0) {
				columnString = " size='" + col + "'";
			}
			String textMode = "";
			if(mode == ServletUiModule.MODE_DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' " + columnString +
					" value=\"" + XData.quotedString(value) + "\" class='" + classStyle + "' " + textMode + ">\n");
		} else if(fieldType.equalsIgnoreCase("checkbox")) {
			/*
			 * Check box fields
			 */
			boolean checked = false;
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			String disabled = "";
			if(mode == ServletUiModule.MODE_DISPLAY) {
				disabled = "disabled='true'";
			}
			// value must be non-null; Y or T, in any case, checks the box. Browsers submit nothing
			// for an unchecked or disabled box, so value='false' is never posted, and display mode
			// posts nothing.
			if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("T")) {
				 checked = true;
			}
			if(checked) {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' checked " + disabled + ">");
			} else {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='false' " + disabled + ">");
			}
		} else if(fieldType.equalsIgnoreCase("datefield")) {
			/*
			 * Date Field
			 */
			String textMode = "";
			if(mode == ServletUiModule.MODE_DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(pageContext, lang, scopeType, scope, entityName, attributeName, section, fieldName);
			// Date fields are sized to the current value plus one, so a 16-character value gives
			// size 17. An empty value gives size 10.
			int fieldlength = 10;
			if(value != null && !value.equals("")) {
				fieldlength = value.length() + 1; 
			}
			out.print("<INPUT type='text' name='" + fieldName + "' id='" + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "' " + textMode + ">");	
			// The calendar icon is added only to editable fields. Its id is the field name plus
			// _trigger.
			if(mode != ServletUiModule.MODE_DISPLAY) {
			    DateUtilsSession dt = new DateUtilsSession(req, res);
			    String format = dt.getJSDateFormat();
			    out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' " +
			    		"id='" + fieldName + "_trigger' style='cursor: pointer;' " +
			    		"title='Date selector' " +
			    		"onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" " +
			    		"onclick=\"showCalendar('" + fieldName + "', '" + format + "', false);\" />");
			  }
		} else if(fieldType.equalsIgnoreCase("select")) {
			/*
			 * Select list field
			 */
			jspSelect(pageContext, out, lang, scopeType, scope, entityName, null, null, section, fieldName, value, filterData);
		} else {
			/*
			 * An ordinary field
			 */
			jspField(pageContext, out, module, lang, scopeType, scope, entityName, attributeName, section, fieldName, fd, value, mode);
		}
	}
	
	
	/**
	 * Decide which kind of field to display for an attribute, based on its
	 * preload type, column type, key status, visibility and the current mode.
	 */
	private static String getType(DDAttribute attribute, int mode) throws ServletException, IOException, EvnoriaException
	{
		// The first block picks a type from the preload type and column type. The second block
		// overrides it by key status, visibility and mode, so a BOOLEAN non-key field in display
		// mode becomes fixed, not checkbox.
		DDEntity linkEntity = attribute.findLinkedEntity(true);
		String fieldType = attribute.g_ColumnType();
		String preloadType = attribute.g_PreloadType();
		String initialVisibility = attribute.g_InitialVisibility();
		String typeTag = "text";
		// Preload types are compared case-sensitively. D needs a linked entity, L or A always give
		// a select list, and lower-case l with a linked entity gives a linkEntity popup. Column
		// types are compared ignoring case.
		if((preloadType.equals("D") && linkEntity != null) || preloadType.equals("L") || preloadType.equals("A")) {
			typeTag = "select";
		} else if(preloadType.equals("l") && linkEntity != null) {
			typeTag = "linkEntity";
		} else if(fieldType.equalsIgnoreCase("BOOLEAN")) {
			typeTag = "checkbox";
		} else if(fieldType.equalsIgnoreCase("TEXT") || fieldType.equalsIgnoreCase("LONGTEXT")) {
			typeTag = "textarea";
		}
		
		// IDENTITY columns are hidden in edit mode, and in display mode only when visibility is I.
		// In add mode they keep the type chosen above. This comparison is case-sensitive.
		if(attribute.g_ColumnType().equals("IDENTITY")) {
			if(mode == ServletUiModule.MODE_EDIT || (mode == ServletUiModule.MODE_DISPLAY && attribute.g_InitialVisibility().equals("I"))) {
				typeTag = "hidden";
			}
		} else if(!attribute.g_PrimaryKey() && !attribute.g_UniqueKey()) {
			if(initialVisibility.equals("I") || initialVisibility.equals("N")) {
				typeTag = "hidden";
			} else if(mode == ServletUiModule.MODE_DISPLAY) {
				typeTag = "fixed";
			}
		} else {
			/*
			 * Key fields can't be changed once the record exists.
			 */
			if(mode == ServletUiModule.MODE_EDIT || mode == ServletUiModule.MODE_DISPLAY) {
				typeTag = "fixed";
			}
			// Checked after the mode rule, so an invisible key field is hidden rather than fixed.
			if(initialVisibility.equals("I") || initialVisibility.equals("N")) {
				typeTag = "hidden";
			}
		}
		return typeTag;
	}
	
	
	/**
	 * Handle text field types, including date, date-time and time fields.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param mode
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void textField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		// A non-empty section prefixes the name with the section and an underscore, so section hdr
		// and field NAME give hdr_NAME.
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		/*
		 * Determine the size of the field.
		 */
		long columns = attribute.g_ColumnLength();
		// The size is the field length, else the column length, else MIN_FIELD_LENGTH, capped at
		// MAX_FIELD_LENGTH; maxlength uses the raw column length. A field length of 0 with a
		// column length of 255 gives size 80 and maxlength 255.
		long fieldlength = attribute.g_FieldLength();
		long maxlength = columns;
		if(fieldlength <= 0) {
			fieldlength = columns;
		}
		if(fieldlength <= 0) {
			fieldlength = MIN_FIELD_LENGTH;
		} else if(fieldlength > MAX_FIELD_LENGTH) {
			fieldlength = MAX_FIELD_LENGTH;
		}
		
		String classStyle = "textField";
		// Required fields are highlighted only in add and edit mode, as named by getMode.
		String required = Boolean.toString(attribute.g_Required());
		String modeType = getMode(mode);
		if (NorbelioUtils.evaluateBooleanString(required)) {
			if (modeType.equals("add") || modeType.equals("edit"))
				classStyle = "textFieldHighlight";
		}
		
		String fieldType = attribute.g_ColumnType();
		// Date, date-time and time fields are sized to the current value plus one, ignoring the
		// cap, and get no maxlength.
		if(fieldType.equalsIgnoreCase("DATE")) {
			if(value != null && !value.equals("")) {
				fieldlength = value.length() + 1;
			}
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
		    DateUtilsSession dt = new DateUtilsSession(req, res);
		    String format = dt.getJSDateFormat();
		    out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' " +
		    		"id='" + fieldName + "_trigger' style='cursor: pointer;' " +
		    		"title='Date selector' " +
		    		"onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" " +
		    		"onclick=\"showCalendar('" + prefix + fieldName + "', '" + format + "', false);\" />");
		} else if(fieldType.equalsIgnoreCase("DATETIME")) {
			if(value != null && !value.equals("")) {
				fieldlength = value.length() + 1;
			}
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
		    DateUtilsSession dt = new DateUtilsSession(req, res);
		    String format = dt.getJSDateTimeFormat();
		    out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' " +
		    		"id='" + fieldName + "_trigger' style='cursor: pointer;' " +
		    		"title='Date & time selector' " +
		    		"onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" " +
		    		"onclick=\"showCalendar('" + prefix + fieldName + "', '" + format + "', false);\" />");
		} else if(fieldType.equalsIgnoreCase("TIME")) {
			if(value != null && !value.equals("")) {
				fieldlength = value.length() + 1;
			}
		    DateUtilsSession dt = new DateUtilsSession(req, res);
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
		    String format = dt.getJSTimeFormat();
		    out.print("<img width='16' height='16' src='/ttsvr/images/calendar/clock.gif' " +
		    		"id='" + fieldName + "_trigger' style='cursor: pointer;' " +
		    		"title='Time selector' " +
		    		"onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" " +
		    		"onclick=\"showCalendar('" + prefix + fieldName + "', '" + format + "', true);\" />");
		} else if(maxlength > 0) {
			// maxlength is emitted only for a positive column length.
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' maxlength='" + maxlength + "' class='" + classStyle + "'>");
		} else {
			out.print("<INPUT type='text' name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
		}
	}
	
	
	
	/**
	 * Build the field name taking into account the multi language option.
	 * @param pageContext
	 * @param lang
	 * @param scope
	 * @param entityName
	 * @param attributeName
	 * @param section
	 * @param name
	 * @return
	 * @throws IOException 
	 * @throws ServletException 
	 */
	@Deprecated
	public static String jspGetFieldName(PageContext pageContext,
			AltLang lang, 
			String scopeType,
			String scope,
			String entityName,
			String attributeName,
			String section, 
			String fieldName) throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		// The definition is loaded only to read the multi-language flag. An unknown entity or
		// attribute throws.
		DDEntity entity = NorbeLio.findEntity(scopeType, scope, entityName);
		if(entity == null) {
			throw new EvnoriaException("JagField.field() - unknown entity '" + DDEntity.getId(scopeType, scope, entityName) + "'");
		}
		
		/*
		 * Find the attribute definition.
		 */
		DDAttribute attribute = entity.findAttribute(attributeName);
		if(attribute == null) {
			throw new EvnoriaException("JagField.field() - unknown attribute '" + DDAttribute.getId(scopeType, scope, entityName, attributeName) + "'");
		}
		
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		if(lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		// Section hdr and field NAME give hdr_NAMEAltLang when the alternate language is in use
		// and the attribute is multi-language, and hdr_NAME otherwise.
		String name = prefix + fieldName;
		if(lang.useAlternateLanguage()) {
			if(attribute.g_MultiLanguage()) {
				name += "AltLang";
			}
		}
		return name;
	}

	
	private static String getMode(int mode) {

		// Turns a mode constant into the name the field builders compare. An unknown mode becomes
		// "other", which matches none of them, so nothing is highlighted.
		String modeString = "";
		
		switch(mode)
		{
		case ServletUiModule.MODE_SEARCH:
			modeString = "search";
			break;
		case ServletUiModule.MODE_LIST:
			modeString = "list";
			break;
		case ServletUiModule.MODE_EDIT:
			modeString = "edit";
			break;
		case ServletUiModule.MODE_ADD:
			modeString = "add";
			break;
		case ServletUiModule.MODE_FIELD:
			modeString = "field";
			break;
		case ServletUiModule.MODE_DISPLAY:
			modeString = "display";
			break;
		default:
			modeString = "other";
			break;
		}
		
		return modeString;
	}
	


	
	// --------------------------------------------------------------------------------
	
	
	
	/**
	 * Handle text area field types.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param type
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void textareaField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		/*
		 * Determine the size of the field.
		 */
		long columns = attribute.g_ColumnLength();
		// A zero or negative column length gives 40 columns.
		columns = (columns <= 0 ? 40 : attribute.g_ColumnLength());
		long fieldlength = attribute.g_FieldLength();
		if(fieldlength <= 0) {
			fieldlength = columns;
		}
		if(fieldlength <= 0) {
			fieldlength = 20;
		} else if(fieldlength > MAX_FIELD_LENGTH) {
			fieldlength = MAX_FIELD_LENGTH;
		}
		/*
		 * Get the number of rows to be displayed.
		 */
		String rows = "";
		if (rows.equals(""))
			rows = "2";
		
		String classStyle = "textField";
		String required = Boolean.toString(attribute.g_Required());
		String modeDesc = getMode(mode);
		if (NorbelioUtils.evaluateBooleanString(required)) {
			if (modeDesc.equals("add") || modeDesc.equals("edit"))
				classStyle = "textFieldHighlight";
		}
		
		
		/*
		 *  Display the field.
		 */
		String textAreaHTML = "<TEXTAREA rows=" + rows + " cols=" + columns + " name=" + prefix + fieldName+ " class=\"" + classStyle + "\">" +
				ServletUiModule.textareaString(value) +
				"</TEXTAREA>";
		out.print(textAreaHTML);


	}
	
	
	/**
	 * Handle checkbox field types.
	 * 
	 * @param pageContext
	 * @param out
	 * @param section
	 * @param fieldList
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	public static void checkboxField(PageContext pageContext,
    		JspWriter out,
			String module, 
			XNodes fieldList,
			String section,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		/*
		 * Add the prefix to build the actual field name
		 */
		String prefix = "";
		// section and value must be non-null here. Y, YES or true, in any case, check the box,
		// unlike the checkbox in jspField, which accepts Y or T. With no value attribute, a
		// checked box submits the browser default "on".
		if(section.equals("")) {
		} else {
			prefix = section + "_";
		}
		String name = fieldList.getText("name");
		
		String checked = "";
		if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true")) {
			checked = "checked";
		}
		
		out.print("<INPUT type='checkbox' name='" + prefix + name + "' " + checked + ">");

	}

	
	/**
	 * Handle checkbox field types.
	 * 
	 * @param pageContext
	 * @param out
	 * @param section
	 * @param fieldList
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void checkboxField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{

		
		/*
		 * Add the prefix to build the actual field name
		 */
		String prefix = "";
		// Same rules as the XNodes variant, with the name taken from fieldName.
		if(section.equals("")) {
		} else {
			prefix = section + "_";
		}
		
		String checked = "";
		if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true")) {
			checked = "checked";
		}
		
		out.print("<INPUT type='checkbox' name='" + prefix + fieldName + "' " + checked + ">");

	}

	
	/**
	 * Generate a select drop down field from the allowable values of the
	 * attribute, or from the records of its linked entity.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param mode
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void selectField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		DDEntity entityLink = null;
		int defaultDescLen = 100;
		
		try {
			String prefix = "";
			if(section != null && !section.equals("")) {
				prefix = section + "_";
			}
			
			String classStyle = "textField";
			String required = Boolean.toString(attribute.g_Required());
			String modeDesc = getMode(mode);
			// Two limits are kept. fieldLength (default 100) cuts allowable-value descriptions,
			// and fieldlength (20 to 80) cuts linked-entity descriptions. With a field length of 0
			// they cut at 100 and 20 characters respectively.
			long fieldLength = attribute.g_FieldLength();
			if (fieldLength <= 0)
				fieldLength = defaultDescLen;
			boolean fieldMandatory = false;
			if (NorbelioUtils.evaluateBooleanString(required)) {
				if (modeDesc.equals("add") || modeDesc.equals("edit")) {
					classStyle = "textFieldHighlight";
					fieldMandatory = true;
				}	
			}
			
			long fieldlength = attribute.g_FieldLength();
			if(fieldlength <= 0) {
				fieldlength = MIN_FIELD_LENGTH;
			} else if(fieldlength > MAX_FIELD_LENGTH) {
				fieldlength = MAX_FIELD_LENGTH;
			}

			String linkEntity = "";
			entityLink = attribute.findLinkedEntity(true);
			if (entityLink == null)
				linkEntity = "";
			else
				linkEntity = entityLink.getName();
			 if(linkEntity.equals("")) {
				/*
				 * The data to display in the drop down list comes from the allowable values.
				 */
				if (modeDesc.equals("display")) {
					 	// In display mode only the matching description is shown, with a hidden
					 	// input carrying the value. If no allowable value matches, nothing at all
					 	// is printed.
					 	Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
					    while(enumx.hasMoreElements()) {
					    	DDAllowableValue av = enumx.nextElement();
					    	String description = av.getDescription();
					    	if (av.getValue().equals(value)) {
						        out.print("<A class='fixedField'>" + XData.quotedString(description) + "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" >" + "</A>");
						         break;
					    	}
					    }
				 } else {
					/*
					 * Display the field as a drop down list. 
					 */ 
					    String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
					    // add blank entry
					    if (attribute.getAllowableValue("")==null)
					    	html += "  <OPTION value=''>(none)</OPTION>\n";
					    // add regular values
							
					    Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
					    while(enumx.hasMoreElements()) {
					    	DDAllowableValue av = enumx.nextElement();
					    	String description = av.getDescription();
					    	// When value matches no option, none is marked selected and the
					    	// browser shows the first option.
					    	String selected = av.getValue().equals(value) ? "selected" : "";
					    	
					    	// A 130-character description under the default limit of 100 shows 100
					    	// characters plus "...".
					    	if (description.length() > fieldLength) {
					    		description = description.substring(0, (int) fieldLength) + "...";
					    	}
					    	
					    	
					        html += "  <OPTION value=\"" + ServletUiModule.quotedString(av.getValue()) + "\" " + selected + ">" +
					        				description + "</OPTION>\n";
					    }
					    html += "</SELECT>\n";
				        out.print(html);
				        out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12,
		            			ServletUiModule.hiddenStyle() + ";cursor:hand", null));
						}	
			} else {
				/*
				 * The data to display in the drop down list comes from another entity.
				 */
				
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				// The linked entity is looked up as a table in the phinza scope, whatever the
				// attribute's own scope.
				if(entity == null) {
					throw new EvnoriaException("Unknown linkEntity for select field: '" + linkEntity + "'");
				}
				
				XData entityData = entity.getDescriptionData(req, res);
				// A truncated status means the description data is incomplete. The choice is then
				// handed to jspSelect with a filter instead of being listed here.
				if (entityData.getRootElement().getAttribute("status").equals("truncated")) {
					String xml = "<condition>\n"
					+"  <filter>\n";
					
					// Filter on attributes whose values come from the environment
					Enumeration<DDAttribute> attribs = entity.getAttributes();
					while (attribs.hasMoreElements()) {
						DDAttribute attrib = attribs.nextElement();
						// Only attributes whose set-value mode is E become filter criteria. Each
						// takes its value from the session entry named by its environment name.
						if (!attrib.g_SetValueMode().equals("E"))
							continue;
						String envName = attrib.g_EnvironmentName();
					    String envValue = XpcSecurity.getString(req, res, "phinza", envName);
					    xml += "    <" + envName + ">" + XData.xmlFmt(envValue) + "</" + envName + ">\n";
					}
					xml += "  </filter>\n";
					xml += "</condition>";
					
					AltLang lang = new AltLang(req, res, "phinza"); 
					// The linked entity must define a unique key.
					String keyField = entity.findUniqueKey().getName();
					StringBuffer keyDesc = new StringBuffer();
			    	Enumeration<DDAttribute> enumx = entity.getDescriptionAttributes();
					String sep = "";
			    	
			    	while(enumx.hasMoreElements()) {
						DDAttribute attrib = enumx.nextElement();
						// Joined with ";" to match the tokenizer jspSelect uses for keyDesc,
						// giving for example CODE;NAME.
						keyDesc.append(sep);
						keyDesc.append(attrib.getName());
						sep = ";";
			    	}
			    	
			    	// A mandatory field goes through the MODE_EDIT overload, which highlights the
			    	// list. Otherwise the display-mode overload leaves it plain.
			    	if (fieldMandatory)
			    		jspSelect(pageContext, out, lang, entity.getScopeType(), "phinza", entity.getName(), keyField, keyDesc.toString(), section, fieldName, value, new XData(xml), ServletUiModule.MODE_EDIT);
			    	else
			    		jspSelect(pageContext, out, lang, entity.getScopeType(), "phinza", entity.getName(), keyField, keyDesc.toString(), section, fieldName, value, new XData(xml));
				} else {
					/*
					 * There are not too many records in the cross reference entity,
					 * so display them all.
					 */
					String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
					// value must be non-null here. An empty value selects (none).
					String selected = value.equals("") ? " selected" : "";
					html +=	"  <OPTION value='' " + selected +">(none)</OPTION>\n";
					Vector<DescriptionPair> desc = entity.getSortedDescriptions(req, res, true, value);
					Enumeration<DescriptionPair> enumx = desc.elements();
					while(enumx.hasMoreElements()) {
						DescriptionPair pair = enumx.nextElement();
						String key = pair.getValue();
						String description = pair.getDescription();
						if (description.length() > fieldlength)
							description = description.substring(0, (int) fieldlength) + "..."; 

						selected = key.equals(value) ? " selected" : "";
						html +=	"  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\"" + selected + ">" + ServletUiModule.htmlString(description) + "</OPTION>\n";
					}
					html += "</SELECT>\n";
			        out.print(html);
			        out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12,
		            			ServletUiModule.hiddenStyle() + ";cursor:hand", null));
				}
			}
		} catch(XDataException e) {
			// An XDataException is written into the page instead of propagating.
			out.print("JagField.selectField: Error accessing options for select field: " + e);
		}	
	}
	
	
	/**
	 * Generate a select drop down field (or a popup search field) listing the
	 * records of an entity, filtered by the criteria in filterData.
	 * 
	 * @param pageContext
	 * @param out
	 * @param lang
	 * @param scopeType
	 * @param scope
	 * @param entityName
	 * @param keyField
	 * @param keyDesc
	 * @param section
	 * @param fieldName
	 * @param value
	 * @param filterData
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void jspSelect(PageContext pageContext,
    		JspWriter out,
    		AltLang lang,
    		String scopeType,
    		String scope,
			String entityName,
			String keyField,
			String keyDesc,
			String section,
			String fieldName,
			String value,
			XData filterData) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Draw it.
		 */
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, ServletUiModule.MODE_DISPLAY);
	}
	
	
	
	/**
	 * Same as the full jspSelect, with no extra SELECT attributes.
	 */
	@Deprecated
	public static void jspSelect(PageContext pageContext,
    		JspWriter out,
    		AltLang lang,
    		String scopeType,
    		String scope,
			String entityName,
			String keyField,
			String keyDesc,
			String section,
			String fieldName,
			String value,
			XData filterData,
			int mode) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Draw it.
		 */
		jspSelect(pageContext, out, lang, scopeType, scope, entityName, keyField, keyDesc, section, fieldName, value, filterData, mode, null);
	}
	
	
	
	/**
	 * extraFieldParameters is inserted verbatim into the SELECT tag of a normal list. The popup
	 * form does not use it.
	 */
	@Deprecated
	public static void jspSelect(PageContext pageContext,
    		JspWriter out,
    		AltLang lang,
    		String scopeType,
    		String scope,
			String entityName,
			String keyField,
			String keyDesc,
			String section,
			String fieldName,
			String value,
			XData filterData,
			int mode,
			String extraFieldParameters)	// eg "style='width:100%' onChange='return xyz()'"
			throws ServletException, IOException, EvnoriaException
	{

		/*
		 * The maximum length of the options shown in the select list.
		 */
		int maxLength = 30;
		// maxLength is both the cut-off for option text and the maxlength of the popup description
		// box. It starts at 30 and rises to the sum of the description attributes' field lengths
		// when that is larger, so lengths 40 and 10 give 50.
		int descLen = 0;
		String fieldType = "SELECT";

		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();

		/*
		 * If no language is specified, use the default language.
		 */
		if(lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		
		if(filterData == null) {
			// With no filter, method, topLevel, keyField and keyDesc all fall back to their
			// defaults below, and the query has no criteria.
			filterData = new XData("<condition><filter/></condition>");
		}


		XNodes record = filterData.getNodes("/condition");
		// Moves onto the single <condition> element so that the getText calls below read its
		// children.
		record.next();
	
		
		/*
		 * Obtain various parameters.
		 */
		String method = record.getText("method");
		String topLevel = record.getText("topLevel");
		// Explicit keyField and keyDesc arguments take precedence over the values held in
		// filterData.
		if(keyField == null) {
			keyField = record.getText("keyField");
		}
		if(keyDesc == null) {
			keyDesc = record.getText("keyDesc");
		}
		
		/*
		 * Other modules may want more detailed descriptions.
		 * Get the details as a hashtable
		 */
        XNodes descDetails = record.getNodes("descDetail");
        // Each entry maps a description field name to a four-element vector in fixed order: source
        // entity, source attribute, translated heading, returnDesc. Later code reads these by
        // index 0 to 3, so the order must not change.
        Hashtable<String,Vector<String>> htDescInfo = new Hashtable<String,Vector<String>>();
		while(descDetails.next()) {
            Vector<String> v = new Vector<String>();
            
            String name = descDetails.getText("name");
            String sourceEntity = descDetails.getText("entity");
            String sourceAttribute = descDetails.getText("attribute");
            String heading = descDetails.getText("heading");
            
            if (!(heading).equals("")) 
            	heading= lang.getString(heading, null, JspFsa.class.getName());
            
            
            String returnDesc = descDetails.getText("returnDesc");

            v.add(sourceEntity);
            v.add(sourceAttribute);
            v.add(heading);
            v.add(returnDesc);
            // A repeated descDetail name replaces the earlier entry.
            htDescInfo.put(name, v);
		}
		

		// topLevel is the element name of each result record under the output root. It defaults to
		// the entity name.
		if(topLevel.equals(""))
			topLevel = entityName;
	
		if(method.equals(""))
			method = "select";
		
		// Checked after the defaults are applied. scope and scopeType must be non-null as well as
		// non-empty.
		if(entityName.equals("") || scope.equals("") || scopeType.equals("")) {
			throw new EvnoriaException("Internal Error: No entity defined");
		}
		
		/*
		 * Build the xml xpc to execute.
		 * <xpc>
		 *    <select maxRecords='NNN'>
		 *       <field1>abc</field1>
		 *       <field2>def</field2>
		 *       <whereClause>...</whereClause>
		 *    </select>
		 * </xpc>
		 */
		
		Node child = filterData.getNode("/condition/filter", 0);
		if(child.getNodeType() != Node.ELEMENT_NODE) {
			throw new EvnoriaException("Internal Error: No <filter> element defined");
		}
		
		// The request element is named scope.scopeType.entityName, for example phinza.D.CUSTOMER.
		String name = scope + "." + scopeType + "." + entityName;
		String xml = "<xpc>\n" +
			"  <" + name + " method='" + method + "' maxRecords='" + (-2) + "'>\n";
		NodeList grandChildren = child.getChildNodes();
		for(int i = 0; i < grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {

				Element criteria = (Element) node;
				String field = criteria.getNodeName();
				
				if(field.equals("whereClause")) {
					/*
					 * This field contains literal XML - simply send it as is.
					 */
					XData whereData = new XData(node);
					String whereClause = whereData.getXml();
					// The serialised whereClause is copied from its opening tag onward, dropping
					// anything written before it. The element must be exactly <whereClause> with
					// no attributes; otherwise indexOf returns -1 and substring(-1) throws.
					int startWhere = whereClause.indexOf("<whereClause>");
					xml += whereClause.substring(startWhere) + "\n";
					
				} else {
					/*
					 * This is an ordinary field.
					 */
					String fieldValue = XData.getText(criteria);
					// If it the value begins %%, it is a reference to a session variable
					if (fieldValue.startsWith("%%")) {
						// A value written as %%name is replaced by the session value of that name,
						// so %%userId looks up userId.
						String sessionVar = fieldValue.substring(2);
					    fieldValue = XpcSecurity.getString(req, res, "phinza", sessionVar);						
					}
					String op = criteria.getAttribute("op");
					// The op attribute is copied onto the generated criterion only when it is
					// present.
					if(op.equals("")) {
						xml += "    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
					} else {
						xml += "    <" + field + " op='" + op + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
					}
				}
			}
		}		
		xml += "  </" + name + ">\n";
		xml += "</xpc>";

		DDEntity entity = null;
		try {
			// baseEntity only changes which definition supplies the key and description
			// attributes; the query still targets entityName. A RepositoryException leaves entity
			// null, and the checks below throw only when the definition is actually needed.
			String baseEntity = record.getText("baseEntity");
			if (!baseEntity.equals("")) {
				entity = NorbeLio.findEntity("phinza", EntityType.TABLE, baseEntity);
			} else {
				entity = NorbeLio.findEntity(scopeType, scope, entityName);
			}
		} catch (RepositoryException e) { }
		
		DDAttribute keyAttribute = null;
		int fieldLength = 0;
		// An empty keyField falls back to the entity's unique key, which must then exist.
		if(keyField.equals("")) {
			// Get the name of the unique key
			if(entity == null) {
				throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
			}
			keyAttribute = entity.findUniqueKey();
			if(keyAttribute == null) {
				throw new EvnoriaException(JspFsa.class.getName() + ": No unique key defined for entity - " + entity.getName());
			}
			keyField = keyAttribute.getName();
		} else {
			if(entity != null) {
				keyAttribute = entity.findAttribute(keyField);
			}
		}
		if (keyAttribute != null) {
			String preloadType = keyAttribute.g_PreloadType();
			// A key attribute with preload type "d" (lower case) produces a popup search box
			// instead of a select list. The key's field length sizes that box, and defaults to 0.
			if (preloadType.equals("d")) {
				fieldType = "SEARCHPOPUP";
			}
			// Get field length
			try {
				fieldLength = (int) (keyAttribute.g_FieldLength());
			} catch (NullPointerException e) {
				fieldLength = 0;
			}
		}
		// For SearchPopup
		Vector<String> descriptionList = new Vector<String>();
		
		if(keyDesc.equals("")) {
			// Get the description attributes
		   	if(entity == null) {
		   		throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
			}
	    	Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
			while(attribs.hasMoreElements()) {
				DDAttribute attr = attribs.nextElement();
				// get maxResultLen
				long fldLen = attr.g_FieldLength();
				if (fldLen > 0)
					descLen += (int) fldLen;
				descriptionList.addElement(attr.getName());
			}
			if (descLen > maxLength)
				maxLength = descLen;
		} else {
			StringTokenizer st = new StringTokenizer(keyDesc, ";",false);
			while(st.hasMoreTokens()) {
				String attribName = st.nextToken();
				// keyDesc names not found on the entity are still used as description fields. They
				// simply add nothing to maxLength.
				if(entity != null) {
					DDAttribute attr = entity.findAttribute(attribName);
					if (attr != null) {
						long fldLen = attr.g_FieldLength();
						if (fldLen > 0)
							descLen += (int) fldLen;
					}
				}
				descriptionList.addElement(attribName);
			}
			if (descLen > maxLength)
				maxLength = descLen;
		}


    	XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		Xpc xpc = new Xpc(securityDetails);

		
		XData input = new XData(xml);
		
        Vector<String> currentOption = null;
        // When a value is already set, a one-record query fetches its description, so the current
        // choice can be shown even when the main list would not contain it. The copy is made from
        // the XML text, so input, which is stored in the session below, gets neither the key
        // criterion nor maxRecords 1.
        if (!value.equals("")) {
        		// Acquire a copy of the initial input
        		
				XData newInput = new XData(input.getXml());
				
				// The key for the /xpc
				Element elem = (Element) newInput.getNode("/xpc/*", 0);
				Document doc = elem.getOwnerDocument();
				// Add <keyField>value</keyField>
				Element newElem = doc.createElement(keyField);
				elem.appendChild(newElem);
				Text text = doc.createTextNode(value);
				newElem.appendChild(text);
				elem.appendChild(doc.createTextNode("\n"));
				elem.setAttribute("maxRecords", "1");
				// XData is notified of the direct DOM edits before the document is sent.
				newInput.notifyDocumentChanged();

				/*
				 * Execute the XPC. 
				 */
				
				XData newOutput = xpc.op(newInput);
				 

				XNodes newRecord = newOutput.getNodes("/*/" + topLevel);
				// Any root other than select, or no returned record, leaves currentOption null.
				// The list then starts with (none) selected.
				if(newOutput.getRootType().equalsIgnoreCase("select")) {
					if (newRecord.next()) {
						/*
						 * Create the new unique key and desc
						 */
		                String key = newRecord.getText(keyField);
	                    // Get the description
	                    StringBuffer desc = new StringBuffer();
	                    String sep = "";
	                    for(int i = 0; i < descriptionList.size(); i++) {
	                        String szDescField = descriptionList.elementAt(i);
	                        Vector<String> v = htDescInfo.get(szDescField);
	                        String szReturnDesc;
	                        // A description field is left out only when its descDetail has
	                        // returnDesc N, in any case. Fields without a descDetail are always
	                        // included.
	                        if(v == null || (szReturnDesc = v.elementAt(3)) == null 
	                                || !(szReturnDesc.equalsIgnoreCase("N"))) {
	                            
	    		                desc.append(sep);
	    		                
					            String szDesc = newRecord.getText(szDescField);
	    		                String szDescAltLang = newRecord.getText(szDescField + "AltLang");
	    		               
	    		                // In the alternate language the AltLang column is preferred and
	    		                // the default column is the fallback; otherwise the reverse
	    		                // applies. With NAME "Red" and an empty NAMEAltLang, both
	    		                // languages show Red.
	    		                if(lang.useAlternateLanguage()) {
	    		                    if(!szDescAltLang.equals("")) {
	    		                        desc.append(szDescAltLang);
	    		                    } else {
	    		                        desc.append(szDesc);
	    		                    }
	    		                } else {
	    		                    if(!szDesc.equals("")) {
	    		                        desc.append(szDesc);
	    		                    } else {
	    		                        desc.append(szDescAltLang);
	    		                    }
	    		                }
	    		                // Fields are joined with " - ", giving text such as "C01 - Red".
	    		                sep = " - ";
	                        }
	                    }
	                    currentOption = new Vector<String>();
	                    // Element 0 is the caller's value, not the key returned by the query.
	                    // Element 1 is the joined description.
	                    currentOption.addElement(value);
	                    currentOption.addElement(desc.toString());
	                
	                }
				}

        }

		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		String classStyle = "textField";
		// Any add or edit mode highlights the list, whether or not the field is required.
		// selectField passes MODE_EDIT only for mandatory fields.
		if (mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT)
			classStyle = "textFieldHighlight";
		// Add parameter for any extra parameters
		if(extraFieldParameters == null) {
			extraFieldParameters = "";
		}
		
		/*
		 * Save the FilterData XData object and other parameters to be used if the
		 * user clicks on the popup button.
		 * 
		 * These values are only used if we are going to use a popup search.
		 */
		HttpSession session = pageContext.getSession();
		// The session store is found through the session attribute "module", not through a module
		// argument.
		final String className = (String) session.getAttribute("module");
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0);
		// Both entries are keyed by the prefixed field name plus a suffix. This is the same name
		// used for the _popupsearch image and the jspPopupSearch call, so the entries pair with
		// that button.
		dataStoredInSession.setXml(prefix + fieldName + "_xpcinput", input);
		
		/*
		 * Add other data which may be required to build a popup panel equivalent 
		 * to this select panel.
		 */
        XData otherParam = new XData("<parameters/>");
        Document doc = otherParam.getDocument();
        // The parameters document holds keyField, topLevel and one keyDesc element per description
        // field. Source, heading and returnDesc are added only where a descDetail was given.
        XData.createChild(otherParam.getRootElement(), "keyField", keyField);
        XData.createChild(otherParam.getRootElement(), "topLevel", topLevel);
        // add a keyDesc element for each description field
        for(int cnt = 0; cnt < descriptionList.size(); cnt++) {
        	Element element = doc.createElement("keyDesc");
            String descElem = descriptionList.elementAt(cnt);
        	XData.createChild(element, "name", descElem);
        	Vector<String> v = htDescInfo.get(descElem);
        	if (v != null) {
        		XData.createChild(element, "sourceEntity", v.elementAt(0));
            	XData.createChild(element, "sourceAttribute", v.elementAt(1));
            	XData.createChild(element, "heading", v.elementAt(2));
            	XData.createChild(element, "returnDesc", v.elementAt(3));
        	}
        	otherParam.getRootElement().appendChild(element);
        }
        otherParam.notifyDocumentChanged();
		
		/*
		 * Make it available for the popup servlet if required.
		 */
		dataStoredInSession.setXml(prefix + fieldName + "_selectparams", otherParam);
		
		
		/*
		 * Display the field.
		 */
		if (fieldType.equals("SEARCHPOPUP")) {
			/*
			 * Display a popup search input (a selection)
			 */
	    	String selValue = "";
	    	// The popup form never runs the main query. It shows only the current option, taken
	    	// from the one-record lookup above, in a read-only box.
	    	String selDesc = "";
	    	if (currentOption != null) {
		    	selValue = currentOption.elementAt(0);
		    	selDesc = currentOption.elementAt(1);
	    	}

	    	String descriptionName = fieldName + "_searchDescription";
	    	out.println("<INPUT type='text' name='" + prefix + descriptionName + "' value=\"" + ServletUiModule.quotedString(selDesc) + "\" size='" + fieldLength + "' maxlength='" + maxLength + "' READONLY class='textField'>");	
			out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(selValue) + "\">" );
		    out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 14, 14,
	        			ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"jspPopupSearch('" + prefix + fieldName + "'); return false\""));
			out.print(" ");		
			out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101, prefix + fieldName + "_clearsearch", 14, 14,
					ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"clearSearch('" + prefix + fieldName + "'); return false\""));

		} else {
			/*
			 * Display a normal select list.
			 */
		    XData output = xpc.op(input);
		    
	        // The list query runs only for a select list. A truncated status means not every
	        // record came back, and that makes the popup search icon visible below.
	        String dataStatus = output.getRootElement().getAttribute("status");
	        boolean pageEnabled = dataStatus.equals("truncated");

	        /*
	    	 * Sort the records.
	    	 */
	    	int cnt = descriptionList.size() - 1;
	    	// Sorting by each description field from last to first applies the first field last,
	    	// so the first field becomes the main order.
	    	while (cnt >= 0) {
	    		output.sortElements("/*/" + topLevel, descriptionList.elementAt(cnt), true);
	    		cnt--;
	    	}
	    	record = output.getNodes("/*/" + topLevel);
	    	String key, description;
	    	/*
	    	 * Build the select list.
	    	 */
	    	String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "' " + extraFieldParameters + ">\n";
	        // add blank entry
	        if (currentOption!=null) {
	        	// The current value is listed first and selected, followed by a (none) option.
	        	// Without a current option, (none) is the selected first entry.
	        	String selValue = currentOption.elementAt(0);
	        	String selDesc = currentOption.elementAt(1);
	        	html += "  <OPTION value='" + ServletUiModule.htmlString(selValue) + "' selected>" + ServletUiModule.htmlString(selDesc) + "</OPTION>\n";
	        	html += "  <OPTION value=''>(none)</OPTION>\n";

	        } else {
	                    html += "  <OPTION value='' selected>(none)</OPTION>\n";
	         }
	    	
	    	
	        // The opening tag and fixed options are printed now; each record's option is printed
	        // as it is read.
	        out.print(html);
		    
		    
	    	record.first();
	    	while(record.next()) {
	    		// The current value was already emitted as the selected option, so its record is
	    		// skipped to avoid a duplicate.
	    		key = record.getText(keyField);
	    		// The current value has already been added as the selected option
	    		if (!value.equals("") && (value.equals(key)))
	    			continue;
	    		// Get the description
                StringBuffer desc = new StringBuffer();
                String sep = "";
                for(cnt = 0; cnt < descriptionList.size(); cnt++) {
                    String szDescField = descriptionList.elementAt(cnt);
                    Vector<String> v = htDescInfo.get(szDescField);
                    String szReturnDesc;
                    if(v == null || (szReturnDesc = v.elementAt(3)) == null 
                            || !(szReturnDesc.equalsIgnoreCase("N"))) {
		                desc.append(sep);
		                
			            String szDesc = record.getText(szDescField);
		                String szDescAltLang = record.getText(szDescField + "AltLang");
		               
		                if(lang.useAlternateLanguage()) {
		                    if(!szDescAltLang.equals("")) {
		                        desc.append(szDescAltLang);
		                    } else {
		                        desc.append(szDesc);
		                    }
		                } else {
		                    if(!szDesc.equals("")) {
		                        desc.append(szDesc);
		                    } else {
		                        desc.append(szDescAltLang);
		                    }
		                }
		                sep = " - ";
                    }
                }
                description = desc.toString();
	            
	    		// With maxLength 30, a 45-character description shows its first 30 characters
	    		// followed by "...".
	    		if (description.length() > maxLength) {
	    			description = description.substring(0, maxLength) + "...";
	    		}
	    		
		        html = "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\">" + ServletUiModule.htmlString(description) + "</OPTION>\n";
		        out.print(html);
	    	}
	    	html = "</SELECT>\n"; 
	        out.print(html);
			
	    	String url = ServletUiModule.serverUrl(req, res);
	    	url += "/ttsvr/servlet/phinza.misc.JspSelectPageOptionsServlet";
	    	if (pageEnabled)
	    		out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12,
	        			ServletUiModule.visibleStyle() + "cursor:hand", "onclick=\"jspPopupSearch('" + prefix + fieldName + "'); return false\""));
	    	else
		    	out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 12, 12,
		    			ServletUiModule.hiddenStyle() + ";cursor:hand", null));
		    
		}
	}
	
	@Deprecated
	public static void hiddenField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		out.print("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(value) + "\" >");	
	}
	



	@Deprecated
	public static void linkEntityField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		// A null field name becomes NoName.
		if (fieldName==null)
			fieldName = "NoName";
		String descriptionName = fieldName + "_searchDescription";
		String description = "";
		
		// getType chooses linkEntity only when this lookup returns an entity.
		DDEntity entityLink = attribute.findLinkedEntity(true);
		String entityName = entityLink.getName();
        // An empty or unknown entity prints a red inline error and returns without a hidden input,
        // so no value is posted for the field.
        if(entityName.equals("")) {
        	out.println("<I>" + 
        					"<FONT color='#ff0000' size='3' face='Arial'>" +
        						"ERROR: linkEntity field '" + fieldName + "' does not define an entity." + 
        					"</FONT>" +
			        	"</I>");
            return;
        }
		
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if(entity == null) {
			out.println("<I>" + 
        					"<FONT color='#ff0000' size='3' face='Arial'>" +
        						"ERROR: linkEntity field '" + fieldName + "' refers to unknown entity '" + entityName + "'." + 
        					"</FONT>" +
			        	"</I>");
            return;
		}

		long columns = attribute.g_ColumnLength();
		long fieldlength = attribute.g_FieldLength();
		// The size is the field length, else the column length, else MIN_FIELD_LENGTH. Unlike
		// textField, there is no upper cap here.
		if(fieldlength <= 0) {
			fieldlength = columns;
		}
		if(fieldlength <= 0) {
			fieldlength = MIN_FIELD_LENGTH;
		} 
		
		description = entity.getDescription(req, res, value);
		
		String xpcName = entity.getScope() + "." + entity.getScopeType() + "." + entity.getName();
		String xml = "<xpc>\n" +
			"  <" + xpcName + " method='select' maxRecords='" + -2 + "'>\n" +
				ModuleHelper.fixedFieldXmlForSearch(req, res, null, entity) +
			"  </" + xpcName + ">\n" + 
			"</xpc>";
		Vector<String> descriptionList = new Vector<String>();
		int maxLength = 30;
		DDAttribute keyAttribute = entity.findUniqueKey();
		if(keyAttribute == null) {
			throw new EvnoriaException(JspFsa.class.getName() + ": No unique key defined for entity - " + entity.getName());
		}
		String keyField = keyAttribute.getName();
		int descLen = 0;
		
		Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
		while(attribs.hasMoreElements()) {
			DDAttribute attr = attribs.nextElement();
			long fldLen = attr.g_FieldLength();
			if (fldLen > 0)
				descLen += (int) fldLen;
			descriptionList.addElement(attr.getName());
		}
		if (descLen > maxLength)
			maxLength = descLen;
		
		XData input = new XData(xml);
		
		/*
		 * Save the FilterData XData object and other parameters to be used if the
		 * user clicks on the popup button.
		 * 
		 * These values are only used if we are going to use a popup search.
		 */
		HttpSession session = pageContext.getSession();
		// The session store is found through the module argument here, while jspSelect uses the
		// session's module attribute.
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, module , 0);
		dataStoredInSession.setXml(prefix + fieldName + "_xpcinput", input);
		
		/*
		 * Add other data which may be required to build a popup panel equivalent 
		 * to this select panel.
		 */
        XData otherParam = new XData("<parameters/>");
        Document doc = otherParam.getDocument();
        XData.createChild(otherParam.getRootElement(), "keyField", keyField);
        // Records come back as elements named after the entity, so the entity name is the topLevel
        // for the popup.
        XData.createChild(otherParam.getRootElement(), "topLevel", entityName);
        // add a keyDesc element for each description field
        for(int cnt = 0; cnt < descriptionList.size(); cnt++) {
        	Element element = doc.createElement("keyDesc");
            String descElem = descriptionList.elementAt(cnt);
        	XData.createChild(element, "name", descElem);
        	otherParam.getRootElement().appendChild(element);
        }
        otherParam.notifyDocumentChanged();
		
		/*
		 * Make it available for the popup servlet if required.
		 */
		dataStoredInSession.setXml(prefix + fieldName + "_selectparams", otherParam);
		
		// A read-only box shows the description, while a hidden input carries the value. The popup
		// and clear icons are always visible.
		out.println("<INPUT type='text' name='" + prefix + descriptionName + "' value=\"" + ServletUiModule.quotedString(description) + "\" size='" + fieldlength + "' maxlength='" + maxLength +"' READONLY class='textField'>");	
		out.println("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(value) + "\">" );
	    out.print(ServletUiModule.jspImage(req, res, "icons/smallSearch", 101, prefix + fieldName + "_popupsearch", 14, 14,
        			ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"jspPopupSearch('" + prefix + fieldName + "'); return false\""));
		out.print(" ");		
		out.print(ServletUiModule.jspImage(req, res, "icons/smallBack", 101, prefix + fieldName + "_clearsearch", 14, 14,
				ServletUiModule.visibleStyle() + ";cursor:hand", "onclick=\"clearSearch('" + prefix + fieldName + "'); return false\""));
	}
	

	/**
	 * Handle the images being displayed as a rendered jpg instead of a blob value.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param type
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void imageField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{	
		try {
			// Blank, "0" and "null" values render an empty <img > tag. Any other value is placed
			// inside the tag as its attributes, so src='logo.jpg' gives <img src='logo.jpg'>.
			if(value == null || value.equals("") || value.equals("0") || value.equals("null")) {
				value = "";
			}
			out.print("<img " + value + ">");			
		} catch(Exception e) {
			out.print("JspFsa.imageField: Error accessing options for field: " + e);
		}
	}
	
	/**
	 * Handle the custom display fields to be displayed in a customized method.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param type
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void customField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{	
		try {
			// The value is printed as markup as it stands. Blank, "0" and "null" print nothing.
			if(value == null || value.equals("") || value.equals("0") || value.equals("null")) {
				value = "";
			}
			out.print(value);			
		} catch(Exception e) {
			out.print("JspFsa.customField: Error accessing options for field: " + e);
		}
	}
	
	
	
	/**
	 * A field is defined to execute an expression.
	 * 
	 * <type>expression</type>
	 * <value type='expression' return='integer'>
	 *    <expr op='+'>
	 *       <grantedQty>
	 *       <procured>
	 *    </expr>
	 * </value>
	 */
	public static String checkExpression(XNodes rows, XNodes cols)
    	throws XDataException, EvnoriaException, IOException, ServletException
    {
		Node child = null;
		try {
			// A field without a <value> child yields an empty string instead of an exception.
			child = cols.getNode("value", 0);
		} catch (Exception e) {
			return "";
		}
		if(child.getNodeType() != Node.ELEMENT_NODE) return "";
		Element elem = (Element) child;
		String type = elem.getAttribute("type");
		// Only <value type='expression'> is evaluated; any other value yields an empty string.
		// return='double' selects double arithmetic, and any other return, including none, selects
		// integer arithmetic.
		if (type.equals("expression")) {
			String returnValue = elem.getAttribute("return");
			/*
			 * Find the expr element
			 */
			child = cols.getNode("value/expr", 0);
			if(child.getNodeType() != Node.ELEMENT_NODE) return "";
			elem = (Element) child;
			if (returnValue.equals("double")) {
				double dResult = 0.0;
				dResult = EvaluateExpressionDouble(rows, child);
				// With <expr op='+'> over grantedQty 5 and procured 3 this returns "8.0". The
				// integer branch returns "8".
				return "" + dResult;
			} else {
				int iResult = 0;
				iResult = EvaluateExpressionInteger(rows, child);
				return "" + iResult;
			}
			
		}
		return "";
    }

	public static double EvaluateExpressionDouble(XNodes source, Node fd) {
		// Evaluates one <expr> element against a source row. Element children are the operands,
		// taken in document order. Nested <expr> elements are evaluated recursively, and text and
		// other non-element nodes are ignored.
		Element elem = (Element) fd;
		String operator = elem.getAttribute("op");
		double result;
		// The starting value is the identity for the operator: 1 for '*' and '/', 0 for '+' and
		// '-'. Any other or missing op falls through to the addition branch below.
		if (operator.equals("*") || operator.equals("/"))
			result = 1;
		else
			result = 0;
		/*
		 * Find the element within the expression
		 */
		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;
		for(int i = 0; i < grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {

				Element criteria = (Element) node;
				String field = criteria.getNodeName();
			
				if(field.equals("expr")) {
					double retVal = 0.0;
					if (operator.equals("*"))
						result *= EvaluateExpressionDouble(source, node);
					else if (operator.equals("/")) {
						// A nested expression that evaluates to zero is skipped when dividing,
						// rather than used as a divisor.
						retVal = EvaluateExpressionDouble(source, node);
						if (retVal != 0) {
							if (firstEntry)
								result = retVal;
							else
								result /= retVal;
						}
					} else if (operator.equals("-")) {
						// For '-' the first operand becomes the starting value and the rest are
						// subtracted from it. Operands 10, 3 and 2 give 5.
						if (firstEntry)
							result = EvaluateExpressionDouble(source, node);
						else
							result -= EvaluateExpressionDouble(source, node);
					} else
						result += EvaluateExpressionDouble(source, node);
				} else {
					// A leaf's text names a column of the current source row when its type
					// attribute is empty or "entity". With any other type the text itself is the
					// number. So <f>grantedQty</f> reads the row's grantedQty, while <f
					// type='const'>4</f> uses 4.
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");
					if (operator.equals("*")) {
						if (type.equals("") || type.equals("entity"))
							result *= NorbelioUtils.parseDouble(source.getText(fieldValue));
						else
							result *= NorbelioUtils.parseDouble(fieldValue);
					} else if (operator.equals("/")) {
						// For '/' the first non-zero operand becomes the dividend, and later zero
						// divisors are skipped, so 12, 0, 4 gives 3. A zero first operand is
						// skipped as well, yet firstEntry is still cleared below, so 0 then 4
						// gives 1 / 4 = 0.25.
						double divisor = 0.0;
						if (type.equals("") || type.equals("entity"))
							divisor = NorbelioUtils.parseDouble(source.getText(fieldValue));
						else
							divisor = NorbelioUtils.parseDouble(fieldValue);
						if (divisor != 0.0) {
							if (firstEntry)
								result = divisor;
							else
								result /= divisor;
							firstEntry = false;
						}
					} else if (operator.equals("-")) {
						if (type.equals("") || type.equals("entity")) {
							if (firstEntry)
								result = NorbelioUtils.parseDouble(source.getText(fieldValue));
							else
								result -= NorbelioUtils.parseDouble(source.getText(fieldValue));
						} else {
							if (firstEntry)
								result = NorbelioUtils.parseDouble(fieldValue);
							else
								result -= NorbelioUtils.parseDouble(fieldValue);
						}
					} else {
						if (type.equals("") || type.equals("entity"))
							result += NorbelioUtils.parseDouble(source.getText(fieldValue));
						else
							result += NorbelioUtils.parseDouble(fieldValue);
					}
				} 
				// Cleared after every element child, including skipped zero divisors, so only the
				// first element child can set the starting value.
				firstEntry = false;
			}
		}
		return result;
	}


	/**
	 * @param source
	 * @param fd
	 * @return
	 */
	public static int EvaluateExpressionInteger(XNodes source, Node fd) {
		// Follows the same rules as EvaluateExpressionDouble, but with int arithmetic. Division
		// truncates, so 7 then 2 under '/' gives 3.
		Element elem = (Element) fd;
		String operator = elem.getAttribute("op");
		int result;
		if (operator.equals("*") || operator.equals("/"))
			result = 1;
		else
			result = 0;
		/*
		 * Find the element within the expression
		 */
		NodeList grandChildren = fd.getChildNodes();
		boolean firstEntry = true;
		for(int i = 0; i < grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {

				Element criteria = (Element) node;
				String field = criteria.getNodeName();
			
				if(field.equals("expr")) {
					int retVal = 0;
					if (operator.equals("*"))
						result *= EvaluateExpressionInteger(source, node);
					else if (operator.equals("/")) {
						retVal = EvaluateExpressionInteger(source, node);
						if (retVal != 0) {
							if (firstEntry)
								result = retVal;
							else
								result /= retVal;
						}
					} else if (operator.equals("-")) {
						if (firstEntry)
							result = EvaluateExpressionInteger(source, node);
						else
							result -= EvaluateExpressionInteger(source, node);
					} else
						result += EvaluateExpressionInteger(source, node);
				} else {
					String fieldValue = XData.getText(criteria);
					String type = criteria.getAttribute("type");
					if (operator.equals("*")) {
						if (type.equals("") || type.equals("entity"))
							result *= NorbelioUtils.parseInt(source.getText(fieldValue));
						else
							result *= NorbelioUtils.parseInt(fieldValue);
					} else if (operator.equals("/")) {
						int divisor = 0;
						if (type.equals("") || type.equals("entity"))
							divisor = NorbelioUtils.parseInt(source.getText(fieldValue));
						else
							divisor = NorbelioUtils.parseInt(fieldValue);
						if (divisor != 0.0) {
							if (firstEntry)
								result = divisor;
							else
								result /= divisor;
							firstEntry = false;
						}
					} else if (operator.equals("-")) {
						if (type.equals("") || type.equals("entity")) {
							if (firstEntry)
								result = NorbelioUtils.parseInt(source.getText(fieldValue));
							else
								result -= NorbelioUtils.parseInt(source.getText(fieldValue));
						} else {
							if (firstEntry)
								result = NorbelioUtils.parseInt(fieldValue);
							else
								result -= NorbelioUtils.parseInt(fieldValue);
						}
					} else {
						if (type.equals("") || type.equals("entity"))
							result += NorbelioUtils.parseInt(source.getText(fieldValue));
						else
							result += NorbelioUtils.parseInt(fieldValue);
					}
				} 
				firstEntry = false;
			}
		}
		return result;
	}


	/**
	 * Dump out a comment.
	 * 
	 * Format is:
	 * <comment paddingLeft='40' paddingRight='40' color='red'>
	 * 	  abcdefg
	 * 	  ghi
	 * </comment>
	 * 
	 * The optional comment attributes are:
	 * - color			The colour of the comment
	 * - paddingLeft	Number of pixels padding on the left
	 * - paddingRight	Number of pixels padding on the right
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param fieldList
	 * @param prefix HTML to be put in front of the comment before it is displayed.
	 * @param suffix HTML to be put after the comment before it is displayed.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static void comment(PageContext pageContext,
    		JspWriter out,
			String module, 
			XNodes fields,
			String prefix,
			String suffix) throws ServletException, IOException
	{
		
		try {
			String comment = fields.getText("comment");
			String commentXpath = fields.getText("commentXPath");
			String xdata = fields.getText("xdata");
			// Nothing is printed when there is neither a literal comment nor a commentXPath.
			if(comment.equals("") && commentXpath.equals("")) {
				return;
			}
			
			/*
			 * Get the contents from an XData object
			 */
			if(!xdata.equals("") && !commentXpath.equals("")) {
				XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
				if(fieldData == null) {
					return;
				}
				comment = fieldData.getText(commentXpath);
			}
			
			/*
			 * Convert the comment from value to description using the list of options.
			 */
            XNodes options = fields.getNodes("./option");
            options.first();
            // A matching option replaces the comment with its description passed through
            // htmlString. An unmatched comment is printed as it stands.
            while(options.next()) {
                String optValue = options.getText("value");
                if(optValue.equals(comment)) {
                	String desc = options.getText("description");
                	comment = XData.htmlString(desc);
                    break;
                }
            }
            
            /*
             * Add any prefix/suffix.
             */
            if(!comment.equals("")) {
            	// The prefix and suffix wrap only a non-empty comment.
            	comment = prefix + comment + suffix;
            }
            out.print(comment);
	    	
		} catch(EvnoriaException e) {
			out.print("JspFsa.comment: Error accessing comment for field: " + e);
		}	
	}
	
	
	/**
	 * Handle fixed field types.
	 * 
	 * Fixed fields either have predefined preload options that cannot be changed, or
	 * reference records from another pre-existing entity.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param type
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Deprecated
	public static void fixedField(PageContext pageContext,
    		JspWriter out,
			DDAttribute attribute,
			String module, 
			int mode,				// current mode (add, edit, display) 
			String section,
			String fieldName,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		DDEntity entityLink = null;
		int defaultDescLen = 100;
		
		try {
			String prefix = "";
			if(section != null && !section.equals("")) {
				prefix = section + "_";
			}
			
			
			// The raw value is shown when no description is found.
			String description = value;
			
			/*
			 * Find the linked entity, e.g. for select fields.
			 */
	        entityLink = attribute.findLinkedEntity(true);

	        // Allowable-value descriptions are cut at the field length, or at 100 characters when
	        // that is not positive, and end in "...".
	        long fieldLength = attribute.g_FieldLength();
		    if (fieldLength<=0)
		    	fieldLength = defaultDescLen;
			long fieldlength = attribute.g_FieldLength();
			if(fieldlength <= 0) {
				fieldlength = MIN_FIELD_LENGTH;
			} else if(fieldlength > MAX_FIELD_LENGTH) {
				fieldlength = MAX_FIELD_LENGTH;
			}
			String linkEntity = "";
			if (entityLink == null)
				linkEntity = "";
			else
				linkEntity = entityLink.getName();
			 if(linkEntity.equals("")) {
				/*
				 * The description comes from the allowable values.
				 */
				
			 	Enumeration<DDAllowableValue> enumx = attribute.getAllowableValues(false);
			    while(enumx.hasMoreElements()) {
			    	DDAllowableValue av = enumx.nextElement();
			    	if (value.equals(av.getValue())) {
			    		description = av.getDescription();
				    	if (description.length() > fieldLength)
				    		description = description.substring(0, (int) fieldLength) + "..."; 
			    		break;
			    	}
			    }
			 } else {
				 /*
					 * The description comes from another entity.
					 */
				
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if(entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				String entityDesc = entity.getDescription(req, res, value);
				// A linked-entity description replaces the value only when it is non-empty.
				if (!entityDesc.equals("")) {
					description = entityDesc;
				}
			}
		        
			// The hidden input carries the quoted original value, while the visible text is the
			// escaped description.
			value = ServletUiModule.quotedString(value);
			out.print("<A class=fixedField>" + ServletUiModule.htmlString(description) + "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + value + "\" ></A>");
	    	
		} catch(EvnoriaException e) {
			out.print("JspFsa.fixedField: Error accessing options for field: " + e);
		}
	}
	
	
	/**
	 * Find the value to display in a fixed field or label field.
	 *  
	 * Fixed fields either have predefined preload options that cannot be changed, or
	 * reference records from another pre-existing entity.
	 * 
	 *                  |     <field>
	 *                  |       <type>fixedField</type>
	 *                  |       <desc>Customer:</desc>
	 *                  |       <value>%CUSTOMER.SAP_ID</value>
	 *                  |       <linkEntity schema='public'>CUSTOMER</linkEntity>
	 *                  |       <displayField>LOACTION_NAME</displayField>
	 *                  |     </field>
	 *                  |     <field>
	 *                  |       <type>fixedField</type>
	 *                  |       <desc>Status:</desc>
	 *                  |       <value>%COST_PLAN.OPTION_STATUS</value>
	 *                  |       <option><value>COMPLETE</value><description>Complete</description></option>
	 *                  |       <option><value>SENT</value><description>Sent</description></option>
	 *                  |     </field>
	 *                  |     <field>
	 *                  |       <type>fixedField</type>
	 *                  |       <desc>Status:</desc>
	 *                  |       <value>NEW</value>
	 *                  |       <option><value>COMPLETE</value><description>Complete</description></option>
	 *                  |       <option><value>NEW</value><description>New</description></option>
	 *                  |     </field>
	 * 
	 * @param pageContext
	 * @param fieldList
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	public static String getTableDisplay(PageContext pageContext, XNodes fieldList, String value)
	throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		try {
			// Returns the option or linked-entity description for value, else value itself. Unlike
			// fixedField, an empty linked description is returned as is. An EvnoriaException
			// returns the raw value.
			String description = value;
			
			/*
			 * See if the table is a fixed list or a linked entity.  
			 */
	        String linkEntity = fieldList.getText("./linkEntity");
			 if(linkEntity.equals("")) {
				/*
				 * The data to display in the drop down list comes from the XML definition.
				 */
				
				XNodes options = fieldList.getNodes("./option");
			    options.first();
			    while(options.next()) {
			        String optValue = options.getText("value");
			        if(optValue.equals(value)) {
			            description = options.getText("description");
			            break;
			        }
			    }
				
			 } else {
				/*
				 * The data to display in the drop down list comes from another entity.
				 */
				
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if(entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				description = entity.getDescription(req, res, value);
			}
			
			return description;
		        
	    	
		} catch(EvnoriaException e) {
			return value;
		}
	}
	
	
	
	
	
	/**
	 * Find the value to display in a field.
	 * 
                    |     <field>
                    |       <type>textField</type>
                    |       <desc>^No. of Vouchers</desc>
                    |       <value enabledBy='comboChequeVoucher'>%FROM_INVOICE.NUMBER_OF_VOUCHERS</value>
                    |     </field>
                    |     <field>
                     |     <type>checkBox|text|list</type>
                     |     <desc>Add this item to Summary Show?</desc>
                     |     <value enabledBy='cbAddItemToSpend' hideIfDisabled='true'>0</value>
                     |     <label>
                     |       <xpath>cbAddItemToSpendHidden</xpath>
                     |       <xdata>VIEW_MEMO</xdata>
                     |       <attr>value</attr>
                     |     </label>
                     |   </field>
	 * 
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param fields
	 * @throws IOException
	 * @throws ServletException
	 */
	public static String getValue(PageContext pageContext, JspWriter out, String module, XNodes fields)
    	throws IOException, UiModuleException, ServletException, XDataException, XDataNotFoundException
	{
		
		/*
		 * See if the value for the field has been hard coded.
		 */
		Node node;
		try {
			// A <value> element wins even when its text is empty. Only its absence, reported as an
			// XDataException, falls back to the xdata and xpath pair. null means neither source
			// gave a value.
			node = fields.getNode("value", 0);
			String value = XData.getText(node);
			return value;
		} catch(XDataException e) {
			
			/*
			 * See if the value comes from a field on another screen.
			 */
			String xdata = fields.getText("xdata");
			String xpath = fields.getText("xpath");
			if(!xpath.equals("") && !xdata.equals("")) {
				XData fieldData = ServletUiModule.jspGetXData(pageContext, module, xdata, 1);
				if(fieldData == null) {
					return null;
				}
				return fieldData.getText(xpath);
			}
			return null;
		}
	}
	
	
	/**
	 * Get the value for a field with a particular name, from a group
	 * of fields defined in the XML.
	 * 
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param fields
	 * @param filedName
	 * @return
	 * @throws UiModuleException
	 * @throws XDataException
	 * @throws XDataNotFoundException
	 * @throws IOException
	 * @throws ServletException
	 */
	public static String getValue(PageContext pageContext, JspWriter out, String module, XNodes fields, String fieldName)
  		throws UiModuleException, XDataException, XDataNotFoundException, IOException, ServletException
	{
    	// The search restarts from the first field and leaves the cursor on the match, which
    	// getValue then reads. null means no field has that name.
    	fields.first();
    	
    	/*
    	 * Look for a <field> with a matching name.
    	 */
    	while(fields.next()) {
    		String name = fields.getText("name");
    		if(fieldName.equals(name)) {
    			/*
    			 * If the field being searched for is found, get it's value.
    			 */
    			return getValue(pageContext, out, module, fields);    			
    		}
    	}

    	/*
    	 * The field was not found.
    	 */
    	return null;
	}
		

	/**
	 * Handle hidden fields whose contents change because the value changed
	 * or it was enabled/disabled by another field.
	 * 
	 * @param pageContext
	 * @param out
	 * @param section
	 * @param fieldList
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	public static void hiddenField(PageContext pageContext,
    		JspWriter out,
			String module, 
			XNodes fieldList,
			String section,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		String name = fieldList.getText("name");
		
		out.print("<INPUT type='hidden' name='" + prefix + name + "' value=\"" + ServletUiModule.quotedString(value) + "\" >");	
	}
	

	/**
	 * See if a definition exists for a field on the screen.
	 * 
	 * The underlying attribute might not have a real column definition in the
	 * database schema. This function checks to see if the field definition
	 * produces a field, and if not it returns false. 
	 * 
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param entity
	 * @param section
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static boolean jspFieldAllowed(PageContext pageContext,
    		JspWriter out,
			String module, 
			AltLang lang,
			DDAttribute attribute,
			String section,
			String fieldName,
			XmlSectionDefinition fd,
			String value,
			int mode)
			throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		DDEntity entity = attribute.getEntity();

		if(lang == null) {
			lang = new AltLang(req, res, "phinza");
		}
		
		/*
		 * Set the standard parameters.
		 */
		int languageMode = (lang.useAlternateLanguage() && attribute.g_MultiLanguage() ?
				ServletUiModule.LANGUAGE_ALTERNATE  :
				ServletUiModule.LANGUAGE_DEFAULT);

		// A new definition is used when none is passed; otherwise the caller's fd is the one
		// stripped and filled.
		if (fd==null)
			fd = new XmlSectionDefinition();
		fd.stripEverythingExceptFunctions();
		
		ServletUiModule.fieldDefinition(req, res, fieldName, entity, attribute, fd, mode, null, 3, null, languageMode);
		XData def = fd.getDefinition();
		
		try {
			XNodes fields = def.getNodes("/*/field");
			if (fields.next())
				// got some field data
				return true;
			return false;
		} catch (XDataException e) {
			// the definition could not be read, so allow the field
			return true;
		}
	}
	
	
	/**
	 * Handle the images being displayed as a rendered jpg instead of a blob value.
	 * 
	 * @param pageContext
	 * @param out
	 * @param attribute
	 * @param module
	 * @param type
	 * @param section
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException
	 * @throws IOException
	 * @throws ServletException
	 */
	public static void imageField(PageContext pageContext,
    		JspWriter out,
			String module, 
			XNodes fieldList,
			String section,
			String value)
			throws EvnoriaException, IOException, ServletException
	{	
		try {
			if(value == null || value.equals("") || value.equals("0") || value.equals("null")) {
				value = "";
			}
			out.print("<img "+value+">");			
		} catch(Exception e) {
			out.print("JspFsa.imageField: Error accessing options for field: " + e);
		}
	}
	
	
	
	
	/**
	 * Find the description to display from a reference linked field.
	 * 
	 * @param pageContext
	 * @param keyField
	 * @param linkEntity
	 * @param keyValue
	 * @param lang
	 * @param fieldDesc
	 * @return
	 * @throws XDataException
	 * @throws EvnoriaException
	 */
	public static String getValue(PageContext pageContext,
			String keyField,
			String linkEntity,
			String keyValue,
    		AltLang lang,
    		String fieldDesc) throws XDataException, EvnoriaException
	{
		String value = "";
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		// The query always targets scope phinza and scope type D, whatever the entity.
		String name = "phinza.D." + linkEntity;
		
		/*
		 * Build the XPC query to run to fetch the value from the DB.
		 */
		String xml = "<xpc>\n" +
			"  <" + name + " method=\"select\">\n" +
			"    <" + keyField + ">" +
				XData.xmlFmt(keyValue) +
			"</" + keyField + ">\n" +
			"  </" + name + ">\n" + 
			"</xpc>";

		// A result other than select or notfound throws inside xpc(). notfound gives an empty
		// string.
		XData output = xpc(req, res, new XData(xml), "select;notfound");
		if(output.getRootType().equals("notfound"))
			value = "";
			
		else
			value = output.getText(lang, "/*/*/" + fieldDesc);
		
		return value;
	}
	


	/**
	 * Dump out a label field.
	 * 
	 * Format is:
	 * <field>
	 * 	  <type>labelField|fixedField</type>
	 *    <desc>Heading</desc>
	 * 	  <value>CODE</value>
	 *    <maxlen>?
	 * </field>
	 * 
	 * @param pageContext
	 * @param out
	 * @param module
	 * @param fieldList
	 * @param value 
	 * @return
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static void labelField(PageContext pageContext,
    		JspWriter out,
			String module, 
			XNodes fieldList,
			String section,
			String value)
			throws EvnoriaException, IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();
		
		// The language always comes from the request.
		AltLang lang = new AltLang(req, res, "phinza"); 
		int maxLength = 30;
		
		try {
	        String linkEntity = fieldList.getText("./linkEntity");
			 if(linkEntity.equals("")) {
				/*
				 * The data to display any type of comes from the XML definition.
				 */
				
				XNodes options = fieldList.getNodes("./option");
			    options.first();
			    while(options.next()) {
			        String optValue = options.getText("value");
			        if(optValue.equals(value)) {
			            value = options.getText("description");
			    		// Option descriptions are cut at 30 characters regardless of maxlen.
			    		if (value.length() > maxLength)
			    			value = value.substring(0, maxLength) + "..."; 
			            break;
			        }
			    }
				
			 } else {
				// For a linked entity, blank, "0" and "null" values display as empty text without
				// running a query.
				if(value != null && !value.equals("") && !value.equals("0") && !value.equals("null")) {
					/*
					 * The data to display comes from another entity.
					 */
					
					DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
					if(entity == null) {
						throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
					}
					String displayValue = "";
					
					/*
					 * See if we need to display multiple fields separated by a semicolon.
					 */
	                String displayField = fieldList.getText("displayField");
					Vector<String> displayList = new Vector<String>();
					// displayField is a semicolon-separated list, so CODE;NAME shows text such as
					// "C01 - Red". An empty list uses the entity's own description.
					StringTokenizer st = new StringTokenizer(displayField, ";",false);
					while(st.hasMoreTokens()) {
						String name = st.nextToken();
						displayList.addElement(name);
					}
					if (displayList.size() > 0) {
						// The entity must define a unique key when displayField is given.
						String keyName = entity.findUniqueKey().getName();
						String entityName = "phinza." + entity.getScopeType() + "." + entity.getName();
						
						/*
						 * We need to run an XPC to find these fields.
						 */
						String xml = "<xpc>\n" +
							"  <" + entityName + " method=\"select\">\n" +
							"    <" + keyName + ">" +
								XData.xmlFmt(value) +
							"</" + keyName + ">\n" +
							"  </" + entityName + ">\n" + 
							"</xpc>";
						XData output = xpc(req, res, new XData(xml), "select;notfound");
						
						/*
						 * Find each of the fields and glue their values together.
						 */
				        String sep = "";
				        for(int cnt = 0; cnt < displayList.size(); cnt++) {
				             displayValue += sep;
	                         String szDescField = displayList.elementAt(cnt);
	                         String szDesc = output.getText("/*/*/" + szDescField);
				             String szDescAltLang = output.getText("/*/*/" + szDescField  + "AltLang");
							
				             if(lang.useAlternateLanguage()) {
							                	
				            	 if(!szDescAltLang.equals("")) {
				                	displayValue += szDescAltLang;
				                 } else {
				                	displayValue += szDesc;
				                 }
				             } else {
				            	if(!szDesc.equals("")) {
				                	displayValue += szDesc;
				                 } else {
				                    displayValue += szDescAltLang;
				                 }
				             }
				             sep = " - ";
					    }
					} else {
						displayValue = entity.getDescription(req, res, value);
					}
			    	// An empty display value keeps the raw value.
			    	if (displayValue != null && !displayValue.equals("")) {
			    		value = displayValue;
			    		// A positive maxlen wins; a missing or non-positive maxlen caps at 30.
			    		// maxlen 10 with a 15-character value shows 10 characters plus "...".
			    		int fieldlen = NorbelioUtils.parseInt(fieldList.getText("./maxlen"));
			    		if (fieldlen <= 0 && value.length() > maxLength) {
		    				fieldlen = maxLength;
				        }
			    		if (fieldlen > 0 && value.length() > fieldlen) {
			    	    	value = value.substring(0, fieldlen) + "..."; 
						}
				        
			    	}
				 } else {
					value = "";
				 }
			}

	        out.print("<A class=labelField>" + ServletUiModule.htmlString(value) + "</A>");	
			
	    	
		} catch(EvnoriaException e) {
			out.print("JspFsa.labelField: Error accessing options for field: " + e);
		}
	}
	
	
	/**
	 * Determine whether we can skip this field because no value has been
	 * set for it and the field definition says
	 * 
	 * 		<field>
	 *			<skipIfNull>yes</skipIfNull>
	 *			...
	 *		</field>
	 * @param fieldList
	 * @return
	 */
	public static boolean skipBecauseNull(XNodes fieldList, String value)
	{
		// value must be non-null, and only an empty value can be skipped. skipIfNull counts when
		// it starts with Y in any case, so yes, Y and Yes all skip.
		if(value.equals("")) {
        	String skipIfNull = fieldList.getText("skipIfNull");
			if(skipIfNull.toUpperCase().startsWith("Y")) {
				/*
				 * Return true, to skip this field.
				 */
				return true;
			}
		}
		return false;
	}
	
	
	
	// --------------------------------------------------

	
	
	
	/**
	 * Do an XPC operation, checking that the root type of the result is one
	 * of the semicolon separated types in expectedRoot (if specified).
	 * 
	 * @param req
	 * @param res
	 * @param input
	 * @param expectedRoot
	 * @return
	 * @throws EvnoriaException
	 */
	public static XData xpc(HttpServletRequest req,
			HttpServletResponse res,
			XData input,
			String expectedRoot) throws EvnoriaException
	{
    	HttpSession session = req.getSession();
    	// Security details are read directly from the session. If they are absent, this throws a
    	// not-logged-in exception before any operation runs.
    	XpcSecurity securityDetails = (XpcSecurity) session.getAttribute(XpcSecurity.securityDetailsSessionName("phinza"));
    	if (securityDetails == null) {
            logger.debug("Session timeout - no security details (but the module seems to exist!)");
            throw new EvnoriaException("JagField - cannot perform Xpc - not logged in");
    	}
        Xpc xpc = new Xpc(securityDetails);
    
        XData output = xpc.op(input);
        
        /*
         * If output root type is not as expected, generate an exception.
         */
        if(expectedRoot != null) {
        	// expectedRoot is a semicolon-separated list, and null skips the check. Empty segments
        	// are ignored, so "select;;notfound" behaves like "select;notfound". An empty
        	// expectedRoot matches nothing and always throws.
        	boolean matched = false;
	        String rootType = output.getRootType();
	        String newTypes = expectedRoot;
	        while(!newTypes.equals("")) {
	        	int index = newTypes.indexOf(";");
	        	String type;
	        	if(index < 0) {
	        		type = newTypes;
	        		newTypes = "";
	        	} else {
	        		type = newTypes.substring(0, index);
	        		newTypes = newTypes.substring(index + 1);
	        	}
				
	        	if(!type.equals("")) {
		            if(rootType.equals(type)) {
		                matched = true;
		                break;
		            }
	        	}
	        }
	        if (!matched) {
	            throw new XpcException("UiModule.xpc: operation returned unexpected root (" + rootType + ")");
	        }
        }
        return output;
	}
}
