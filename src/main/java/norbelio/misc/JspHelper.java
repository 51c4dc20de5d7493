package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimData;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.xpc.ICredentials;
import com.evnoria.xpc.Xpc;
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
 * Helper for one JSP request. It holds the page context, writer, section and mode, plus the
 * credentials of the UIM data kept in session, and writes HTML fields and headings from repository
 * attribute definitions.
 */
public class JspHelper extends UimData implements ICredentials {
    
    /**
     * The logger.
     */
    static Logger logger = LoggerFactory.getLogger(JspHelper.class);
    
	/**
	 * Text input sizes are clamped to this range, for example 120 becomes 80 and 0 becomes 20.
	 */
	private static final int MIN_FIELD_LENGTH = 20;
	private static final int MAX_FIELD_LENGTH = 80;
    
	private PageContext pageContext;
	private String section;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private String servletUrl;
	private AltLang lang;
	private String uimClassName;
	private String currentMode;
	private JspWriter out;
	private String jspName;
	
	
	/**
	 * Section and mode are read from the request once, at creation, so later request changes are
	 * not seen.
	 */
	private JspHelper(PageContext pageContext, UimDataStoredInSession uimData,
			XpcSecurity credentials, String uimClassName, String jspName) throws EvnoriaException, ServletException, IOException
	{
		super(uimData, credentials);
		this.jspName = jspName;
		this.pageContext = pageContext;
		this.out = pageContext.getOut();
		this.request = (HttpServletRequest)pageContext.getRequest();
		this.response = (HttpServletResponse)pageContext.getResponse();
		this.uimClassName = uimClassName;
		this.section = AjaxUIM.jspSection(request);
		this.currentMode = AjaxUIM.jspMode(request);
		this.lang = new AltLang(credentials);
		
		// Set up the Servlet url used for xml operations.
		servletUrl = TtPage.jspServletUrl(request);
	}


	/**
	 * Return the appropriate JspHelper for JSP code for the active UIM.
	 * 
	 * This version assumes the attribute "AjaxUIM.uimClass" has been set in the
	 * request, indicating the current UIM.
	 */
	public static JspHelper getJspHelper(PageContext pageContext, String jspName) throws EvnoriaException, ServletException, IOException {
		return getJspHelper(pageContext, (String)null, jspName);
	}
	
	
	public static JspHelper getJspHelper(PageContext pageContext, String uimClassName, String jspName) throws EvnoriaException, ServletException, IOException {

		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		
		// An empty class name is treated like null and falls back to the UIM class set in the
		// request.
		if(uimClassName == null || uimClassName.equals("")) {
			uimClassName = (String)req.getAttribute("AjaxUIM.uimClass");
		}
		
		long uimId = 0;
		uimId = ServletUiModule.getUimidFromRequestAttribute(req, uimClassName);
		// No new session is created here. When no stored data exists for this class and uimId, the
		// call fails rather than render without credentials.
		HttpSession session = req.getSession(false);
		logger.debug("%%%%%%% JspHelper using uimId " + uimId);
		
		UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(session, uimClassName, uimId);
		if (dataStoredInSession == null) {
			throw new ServletException("No credentials are available for this uiModule");
		}
		XpcSecurity credentials = dataStoredInSession.getCredentials();
		return new JspHelper(pageContext, dataStoredInSession, credentials, uimClassName, jspName);
	}	
	
	
	/**
	 * Return the appropriate JspHelper for JSP code for a given UIM.
	 * 
	 * @param pageContext
	 * @param uimClass The class of interest
	 * @param jspName
	 * @return
	 * @throws EvnoriaException
	 */
	public static JspHelper getJspHelper(PageContext pageContext, Class<?> uimClass, String jspName) throws EvnoriaException, ServletException, IOException {
		
		return getJspHelper(pageContext, uimClass.getName(), jspName);
	}	
	
	
	public PageContext getPageContext() {
		return pageContext;
	}


	public JspWriter getOut() {
		return out;
	}
	
	@Override
	public AltLang getLang() {
		return lang;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
	
	
	public String getSection() {
		return section;
	}


	public String getCurrentMode() {
		return currentMode;
	}
	
	
	public XNodes jspGetXNodes(String xmlName, int actionIfNotFound, String xpath) throws ServletException, IOException {
		try {
			XData xmlData = getXml(xmlName, actionIfNotFound);

			return xmlData.getNodes(xpath);
			
		} catch(Exception e) {
			// Any failure becomes a ServletException that names the JSP and keeps the original
			// stack trace.
			ServletException exception = new ServletException("Error in JspHelper.jspGetXNodes() in " + jspName + ":" + e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	
	public String jspSectionStart() {
		return AjaxUIM.jspSectionStart(request);
	}
	
	public String jspSectionEnd() {
		return AjaxUIM.jspSectionEnd(request);
	}

	/**
	 * Display a linear heading for an attribute.
	 * 
	 * @throws EvnoriaException 
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public void jspHeading(String scope, EntityType type, String entityName, String attributeName) throws ServletException, IOException, EvnoriaException {
		jspHeading(scope, type, entityName, attributeName, "linear");
	}
	
	/**
	 * Display a heading for an attribute, unless it is invisible or not accessible.
	 * 
	 * @throws EvnoriaException 
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public void jspHeading(String scope, EntityType type, String entityName,
			String attributeName, String headingType) throws ServletException, IOException, EvnoriaException {
		
		// Find the EntityClass from the repository
		DDEntity entity = findEntity(scope, type, entityName);
		if(entity == null) {
			throw new EvnoriaException("JspHelper.jspHeading() - unknown entity '" + DDEntity.getId(scope, type, entityName) + "'");
		}
		
		
		// Find the attribute
		DDAttribute attribute = entity.findAttribute(attributeName);
		if(attribute == null) {
			throw new EvnoriaException("JspHelper.jspHeading() - unknown attribute '" + DDAttribute.getId(scope, type, entityName, attributeName) + "'");
		}
		String initialVisibility = attribute.g_InitialVisibility();
		// Visibility "I" or "N" means the field is rendered hidden, so its heading is left out
		// too.
		if(!initialVisibility.equals("I") && !initialVisibility.equals("N")) {
			jspHeading(attribute, headingType);
		}
	}
	
	/**
	 * @param attribute
	 * @throws EvnoriaException 
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public void jspHeading(DDAttribute attribute) throws ServletException, IOException, EvnoriaException  {
		jspHeading(attribute, "linear");
	}
	
	/**
	 * @param attribute
	 * @param headingType
	 * @throws EvnoriaException 
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public void jspHeading(DDAttribute attribute, String headingType) throws ServletException, IOException, EvnoriaException  {
		
		// Determine whether we are allowed to display the attribute
		String operation = DDPermissionPlugin.PERMISSION_DISPLAY;
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		// Only attributes with a privilege mode are checked, and an empty mode allows display. A
		// mode with no registered plugin throws rather than showing the heading.
		if(privilegeMode != null && !privilegeMode.equals("")) {
			// The permission plugin will check this
			DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
			if(plugin == null) {
				throw new ServletException("No Permission Plugin found for privilege mode = " + privilegeMode);
			}
			operation = plugin.permittedOperation(getCredentials(), privilegeName, operation);
		}
		
		if(!operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			// Not allowed to display the attribute
			return;
		}
		
		
		String heading = attribute.g_Heading(lang);
		if(heading == null) {
			heading = "";
		}
		out.print(heading);
		
		// A linear heading gets a trailing colon, as in "Name:". A column heading does not.
		if(headingType.equals("linear")) {
			out.print(":");
		}
	}


	/**
	 * Display a field for an entity attribute, according to the permitted operation.
	 * 
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws EvnoriaException 
	 */
	public void jspField(String scope, EntityType type, String entityName,
			String attributeName, String fieldName, XmlSectionDefinition fd, String value, FieldMode mode) throws ServletException, IOException, EvnoriaException {
		
		// Find the entityClass from the repository
		DDEntity entity =NorbeLio.findEntity(scope, type, entityName);
		if(entity == null) {
			throw new EvnoriaException("JspHelper.jspField() - unknown entity '" + DDEntity.getId(scope, type, entityName) + "'");
		}

		// Find the attribute
		DDAttribute attribute = entity.findAttribute(attributeName);
		if(attribute == null) {
			throw new EvnoriaException("JspHelper.jspField() - unknown attribute '" + DDAttribute.getId(scope, type, entityName, attributeName) + "'");
		}
		
		
		// Determine the actual visibility of the field
		String operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		if(mode == FieldMode.ADD || mode == FieldMode.EDIT) {
			operationReq = DDPermissionPlugin.PERMISSION_EDIT;
		} else if(mode == FieldMode.DISPLAY) {
			operationReq = DDPermissionPlugin.PERMISSION_DISPLAY;
		}
		
		String privilegeMode = attribute.g_PrivilegeMode();
		String privilegeName = attribute.g_PrivilegeName();
		
		DDPermissionPlugin plugin = NorbeLio.getPermissionPlugin(privilegeMode);
		String operation = plugin.permittedOperation(getCredentials(), privilegeName, operationReq);
		if(operation.equals(DDPermissionPlugin.PERMISSION_EDIT)) {
			// no change for edit mode
		} else if(operation.equals(DDPermissionPlugin.PERMISSION_DISPLAY)) {
			// Change to display mode.
			if(mode == FieldMode.ADD || mode == FieldMode.EDIT) {
				mode = FieldMode.DISPLAY;
			}
		} else {
			// Not allowed to even display the field.
			return;
		}
		
		// Show the field according to its type
		jspField(attribute, mode, fieldName, value);
	}
	
	
	public void jspField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws ServletException, IOException, EvnoriaException {
		
		// Determine the type of field according to the mode
		String type = getType(attribute, mode);

		// Show the field according to its type
		if(type.equals("text")) {
			textField(attribute, mode, fieldName, value);
		} else if(type.equals("textarea")) {
			textareaField(attribute, mode, fieldName, value);
		} else if(type.equals("checkbox")) {
			checkboxField(attribute, mode, fieldName, value);
		} else if(type.equals("select")) {
			selectField(attribute, mode, fieldName, value);
		} else if(type.equals("fixed")) {
			fixedField(attribute, mode, fieldName, value);
		} else if(type.equals("hidden")) {
			hiddenField(attribute, mode, fieldName, value);
		} else if(type.equals("linkEntity")) {
			linkEntityField(attribute, mode, fieldName, value);
		} else if(type.equals("image")) {
			imageField(attribute, mode, fieldName, value);
		} else if(type.equals("custom")) {
			customField(attribute, mode, fieldName, value);		
		} else {
			out.print("<B>Unknown field type '" + type + "'.</B>");
		}
	}
	
	
	/**
	 * Display a field of an explicitly specified field type.
	 * 
	 * @throws ServletException 
	 * @throws IOException 
	 * @throws EvnoriaException 
	 */
	public void jspField(String scope, EntityType entityType,	String entityName, String attributeName, 	String fieldName, 
			XmlSectionDefinition fd, String value, 
			String fieldType, int row, int col, XData filterData, FieldMode mode)
		throws ServletException, IOException, EvnoriaException {
		
		if(fieldType == null) {
			fieldType = "";
		}

		DDEntity entity = null;
		DDAttribute attribute = null;
		// Repository lookup and the visibility check apply only to TABLE entities. For other types
		// the attribute stays null, so no required highlight is applied.
		if (entityType == EntityType.TABLE) {

			// Find the EntityClass from the repository
			entity =NorbeLio.findEntity(scope, entityType, entityName);
			if(entity == null) {
				throw new EvnoriaException("JspHelper.jspField() - unknown entity '" + DDEntity.getId(scope, entityType, entityName) + "'");
			}
			
			// Find the ColumnClass
			attribute = entity.findAttribute(attributeName);
			if(attribute == null) {
				throw new EvnoriaException("JspHelper.jspField() - unknown attribute '" + DDAttribute.getId(scope, entityType, entityName, attributeName) + "'");
			}

			String initialVisibility = attribute.g_InitialVisibility();
			// Visibility "I" or "N" always gives a hidden input, whatever field type was asked
			// for.
			if(initialVisibility.equals("I") || initialVisibility.equals("N")) {
				// Use a hidden field.
				fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
				out.print("<INPUT type='hidden' name='" + fieldName
						+ "' id='" + fieldName
						+ "' value=\"" + XData.quotedString(value) + "\">\n");
				return;
				
			}
			
		}
		
		String classStyle = "textField";
		if(attribute != null && (mode == FieldMode.ADD || mode == FieldMode.EDIT)) {
			if(attribute.g_Required()) {
				classStyle = "textFieldHighlight";
			}
		}

		if(fieldType.equalsIgnoreCase("textarea")) {
			String columnString = "";
			String rowString = "";
			if(col > 0) {
				columnString = " cols='" + col + "'";
			}
			if(row > 0) {
				rowString = " rows='" + row + "'";
			}
			String textMode = "";
			if(mode == FieldMode.DISPLAY) {
				textMode = " readonly";
				classStyle = "textFieldDisplay";
			}
			
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			out.print("<TEXTAREA class='" + classStyle + "'" + rowString + columnString 
					+ " name='" + fieldName + "' "+ textMode + ">"
					+ XData.textareaString(value) + "</TEXTAREA>"
					+ "\n");

		} else if(fieldType.equalsIgnoreCase("textfield")) {
			String columnString = "";
			if(col > 0) {
				columnString = " size='" + col + "'";
			}
			String textMode = "";
			if(mode == FieldMode.DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			out.print("<INPUT type='text' name='" + fieldName
					+ "' id='" + fieldName
					+ "' " + columnString
					+ " value=\"" + XData.quotedString(value) + "\" class='" + classStyle + "' " + textMode + ">\n");
			
		} else if(fieldType.equalsIgnoreCase("checkbox")) {
			boolean checked = false;
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			
			String disabled = "";
			if(mode == FieldMode.DISPLAY) {
				disabled = "disabled='true'";
			}
			
			// "Y" or "T", in any case, marks the box checked. The value attribute records the
			// initial state as true or false.
			if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("T")) {
				checked = true;
			}
			if(checked) {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='true' checked " + disabled + ">");
			} else {
				out.print("<INPUT type='checkbox' name='" + fieldName + "' value='false' " + disabled + ">");
			}
						
		} else if(fieldType.equalsIgnoreCase("datefield")) {		
			String textMode = "";
			if(mode == FieldMode.DISPLAY) {
				textMode = "readonly";
			}
			fieldName = jspGetFieldName(scope, entityType, entityName, attributeName, fieldName);
			
			// The size follows the length of the displayed date, plus one.
			int fieldlength = 10;
			if ((null != value) && (!"".equals(value))) {
				fieldlength = value.length() + 1;
			}

			out.print("<INPUT type='text' name='" + fieldName
					+ "' id='" + fieldName
					+ "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "' " + textMode + ">");

			// Calendar selector, using the user's date format
			if (mode != FieldMode.DISPLAY) {
				DateUtilsSession dt = new DateUtilsSession(request, response);
				String format = dt.getJSDateFormat();
				out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' id='" + fieldName
						+ "_trigger' style='cursor: pointer;' title='Date selector'"
						+ " onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\""
						+ " onclick=\"showCalendar('" + fieldName
						+ "', '" + format
						+ "', false);\" />");
			}
		} else if(fieldType.equalsIgnoreCase("select")) {
			// The raw field name is passed because jspSelect adds the section prefix itself. Null
			// keyField and keyDesc are then taken from the filter or from the entity defaults.
			jspSelect(scope, entityType, entityName, null, null, fieldName, value, filterData);
			
		} else {
			// Unlisted field types fall back to the attribute-driven field with permission checks.
			jspField(scope, entityType, entityName, attributeName, fieldName, fd, value, mode);
		}
		return;
	}
	
	
	/**
	 * Get a field name for a particular entity attribute in a JSP.
	 * 
	 * This function should be used whenever you display a field on the JSP page
	 * and where the field name must match the attribute name.
	 * 
	 * @param scope
	 * @param entityType
	 * @param entityName
	 * @param attributeName
	 * @param fieldName
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public String jspGetFieldName(String scope, EntityType entityType,	String entityName, String attributeName, 	String fieldName)
		throws ServletException, IOException, EvnoriaException
	{
		// Find the EntityClass from the repository
		DDEntity entity =NorbeLio.findEntity(scope, entityType, entityName);
		// The entity and attribute lookups here only validate the arguments, and the attribute
		// supplies the multi-language flag. An unknown name throws instead of producing a field
		// name.
		if(entity == null) {
			throw new EvnoriaException("JspHelper.jspGetFieldName() - unknown entity '" + DDEntity.getId(scope, entityType, entityName) + "'");
		}
		
		// Find the ColumnClass
		DDAttribute attribute = entity.findAttribute(attributeName);
		if(attribute == null) {
			throw new EvnoriaException("JspHelper.jspGetFieldName() - unknown attribute '" + DDAttribute.getId(scope, entityType, entityName, attributeName) + "'");
		}

		// The section prefix keeps names apart when several sections share one form. Section
		// "main" and field "name" give "main_name", or "main_nameAltLang" for a multi-language
		// attribute in alternate-language mode.
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		if(lang == null) lang = new AltLang(request, response, "phinza");
		String name = prefix + fieldName;
		if(lang.useAlternateLanguage() && attribute.g_MultiLanguage()) {
			name += "AltLang";
		}
		return name;
	}

	
	/**
	 * Find what type of field is used to display the current attribute.
	 * 
	 * @param attribute
	 * @param mode
	 * @return
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	private String getType(DDAttribute attribute, FieldMode mode) throws ServletException, IOException, EvnoriaException {
		// Preload type is checked first: "D" with a linked entity, "L" or "A" gives select, and
		// "l" with a linked entity gives linkEntity. After that, the column type BOOLEAN gives
		// checkbox and TEXT or LONGTEXT gives textarea; anything else is text. The key and
		// visibility rules below can then replace the result with hidden or fixed.
		DDEntity linkEntity = attribute.findLinkedEntity(true);
		String fieldType = attribute.g_ColumnType();
		String preloadType = attribute.g_PreloadType();
		String initialVisibility = attribute.g_InitialVisibility();
		String typeTag = "text";
		if((preloadType.equals("D") && linkEntity != null)
				|| preloadType.equals("L") 
				|| preloadType.equals("A") ) {
			typeTag = "select";
		}
		else if(preloadType.equals("l") && linkEntity != null) {
			typeTag = "linkEntity";
		} else if(fieldType.equalsIgnoreCase("BOOLEAN")) {
			typeTag = "checkbox";
		} else if(fieldType.equalsIgnoreCase("TEXT") || fieldType.equalsIgnoreCase("LONGTEXT")) {
			typeTag = "textarea";
		}

		// An IDENTITY key is hidden in edit mode, or in display mode when its visibility is "I".
		// In every other case it keeps the type chosen above.
		if(attribute.g_ColumnType().equals("IDENTITY")) {
			// An entity key
			if(mode == FieldMode.EDIT 
					|| (mode == FieldMode.DISPLAY && attribute.g_InitialVisibility().equals("I"))) {
				// Use a hidden field in edit mode
				typeTag = "hidden";
			}
		} else {
			// Primary and unique keys are shown as fixed in edit and display modes, so they cannot
			// be changed. Visibility "I" or "N" makes them hidden instead.
			if(attribute.g_PrimaryKey() || attribute.g_UniqueKey()) {
				// Entity keys cannot be modified
				if(mode == FieldMode.EDIT || mode == FieldMode.DISPLAY) {
					typeTag = "fixed";
				}
				if(initialVisibility.equals("I") || initialVisibility.equals("N")) {
					typeTag = "hidden";
				}				
			} else {
				
				// For ordinary attributes, visibility "I" or "N" always wins and gives hidden.
				// Otherwise display mode turns any type into fixed.
				if(initialVisibility.equals("I") || initialVisibility.equals("N")) {
					// Use a hidden field
					typeTag = "hidden";
				} else {
					
					if(mode == FieldMode.DISPLAY) {
						// Use a fixed field
					typeTag = "fixed";
					}
				}
			}
		} 
		return typeTag;
	}
	
	
	/**
	 * Return a description of the mode, which allows it to be used in a switch or if statement.
	 * 
	 * @param mode The mode
	 * @return A short description of the mode.
	 */
	private String getMode(FieldMode mode) {
		// Modes map to fixed lower-case names, and any unlisted mode maps to "other".
		if(mode == FieldMode.ADD) {
			return "add";
		} else if(mode == FieldMode.DISPLAY) {
			return "display";
		} else if(mode == FieldMode.EDIT) {
			return "edit";
		} else if(mode == FieldMode.FIELD) {
			return "field";
		} else if(mode == FieldMode.LIST) {
			return "list";
		} else if(mode == FieldMode.SEARCH) {
			return "search";
		} else {
			return "other";
		}
	}
	

	
	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void textField(DDAttribute attribute, FieldMode mode, String fieldName, 
			String value) throws EvnoriaException, IOException, ServletException {

		// Get the prefix
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}


		// The input size falls back from field length to column length, then to 20 if still not
		// positive, and is capped at 80. maxlength stays the raw column length: column 120 with
		// field length 0 gives size 80 and maxlength 120, while column 0 gives size 20 and no
		// maxlength.
		long columns = attribute.g_ColumnLength();
		long fieldlength = attribute.g_FieldLength();
		long maxlength = columns;
		if(fieldlength <= 0) fieldlength = columns;
		if(fieldlength <= 0) {
			fieldlength = MIN_FIELD_LENGTH;
		} else if(fieldlength > MAX_FIELD_LENGTH) {
			fieldlength = MAX_FIELD_LENGTH;
		}
		
		
		String classStyle = "textField";
		String required = Boolean.toString(attribute.g_Required());
		String modeType = getMode(mode);
		if(NorbelioUtils.evaluateBooleanString(required)) {
			if(modeType.equals("add") || modeType.equals("edit")) {
				classStyle = "textFieldHighlight";
			}
		}

		String fieldType = attribute.g_ColumnType();
		if (fieldType.equalsIgnoreCase("DATE")){

			// Use a datefield (calendar).
			// The size is one more than the length of the displayed date.
			if ((null != value) && (!"".equals(value))) {
				// For dates the size follows the current value and replaces the clamped length. A
				// 10-character value gives size 11, and an empty value keeps the clamped size.
				fieldlength = value.length() + 1;
			}
			
			out.print("<INPUT type='text' name='" + prefix+ fieldName
					+ "' id='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			
			DateUtilsSession dt = new DateUtilsSession(request, response);
			String format = dt.getJSDateFormat();
			out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' id='" + fieldName
					+ "_trigger' style='cursor: pointer;' title='Date selector'"
					+ " onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\""
					+ " onclick=\"showCalendar('" + prefix+ fieldName
					+ "', '" + format
					+ "', false);\" />");
		} else  if (fieldType.equalsIgnoreCase("DATETIME")){

			// Use a datetimefield (calendar)
			if ((null != value) && (!"".equals(value))) {
				fieldlength = value.length() + 1;
			}
			
			out.print("<INPUT type='text' name='" + prefix+ fieldName
					+ "' id='" + prefix+ fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			
			DateUtilsSession dt = new DateUtilsSession(request, response);
			String format = dt.getJSDateTimeFormat();
			out.print("<img width='20' height='14' src='/ttsvr/images/calendar/cal.gif' id='" + fieldName
					+ "_trigger' style='cursor: pointer;' title='Date & time selector'"
					+ " onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\""
					+ " onclick=\"showCalendar('" + prefix+ fieldName
					+ "', '" + format
					+ "', false);\" />");
			
		} else  if (fieldType.equalsIgnoreCase("TIME")){
			
			// Use a time field
			if ((null != value) && (!"".equals(value))) {
				fieldlength = value.length() + 1;
			}
			
			DateUtilsSession dt = new DateUtilsSession(request, response);
			out.print("<INPUT type='text' name='" + prefix+ fieldName
					+ "' id='" + prefix+ fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			
			String format = dt.getJSTimeFormat();
			out.print("<img width='16' height='16' src='/ttsvr/images/calendar/clock.gif' id='" + fieldName
					+ "_trigger' style='cursor: pointer;' title='Time selector' onmouseover=\"this.style.background='gray';\" onmouseout=\"this.style.background=''\" onclick=\"showCalendar('" + prefix+ fieldName
					+ "', '" + format
					+ "', true);\" />");
			
		} else {
			if (maxlength > 0) {
				out.print("<INPUT type='text' name='" + prefix+ fieldName
						+ "' id='" + prefix+ fieldName
						+ "' value=\"" + XData.quotedString(value) + "\""
						+ " size='" + fieldlength + "' maxlength='" + maxlength + "' class='" + classStyle + "'>");
			} else {
				out.print("<INPUT type='text' name='" + prefix+ fieldName
						+ "' id='" + prefix+ fieldName + "' value=\"" + XData.quotedString(value) + "\" size='" + fieldlength + "' class='" + classStyle + "'>");
			}
		}
	}


	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws EvnoriaException 
	 */
	public void textareaField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {

		// Get the prefix
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		// Number of columns, defaulting to 40
		long columns = attribute.g_ColumnLength() <= 0 ? 40 : attribute.g_ColumnLength();
		
		long fieldlength = attribute.g_FieldLength();
		if(fieldlength <= 0) fieldlength = columns;
		if(fieldlength <= 0) {
			fieldlength = MIN_FIELD_LENGTH;
		} else if(fieldlength > MAX_FIELD_LENGTH) {
			fieldlength = MAX_FIELD_LENGTH;
		}
				
		// Get the number of rows required for editing.
		String rows = "";
		if(rows.equals("")) {
			rows = "2";
		}		
		
		String classStyle = "textField";
		String required = Boolean.toString(attribute.g_Required());
		String modeDesc = getMode(mode);
		if(NorbelioUtils.evaluateBooleanString(required)) {
			if(modeDesc.equals("add") || modeDesc.equals("edit")) {
				classStyle = "textFieldHighlight";
			}
		}

				
		// Create the TEXTAREA html
		String textAreaHTML = "<TEXTAREA rows=" + rows
				+ " cols=" + columns
				+ " name=" + prefix + fieldName
				+ " class=\"" + classStyle + "\""
				+ ">"
				+ ServletUiModule.textareaString(value)
				+ "</TEXTAREA>";
		out.print(textAreaHTML);
	}


	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void checkboxField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {
		
		// Get the prefix
		String prefix = "";
		if(!section.equals("")) {
			prefix = section + "_";
		}
		
		// Create the field html
		String checked = "";
		// "Y", "YES" or "true" mark the box checked. With no value attribute, a checked box
		// submits "on".
		if(value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true")) {
			checked = "checked";
		}
		
		out.print("<INPUT type='checkbox' name='" + prefix + fieldName + "' " + checked + ">");
	}


	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void selectField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {
		
		final int DEFAULT_DESC_LENGTH = 100;
		
		try{

			// Get the prefix
			String prefix = "";
			if(section != null && !section.equals("")) {
				prefix = section + "_";
			}
			String classStyle = "textField";
			String required = Boolean.toString(attribute.g_Required());
			String modeDesc = getMode(mode);

			// Each option in the <select> is limited to the width of the field.
			long fieldLength = attribute.g_FieldLength();
			// Descriptions from allowable values are cut at the field length, or at 100 when none
			// is set. Descriptions from a linked entity use the length clamped to 20..80 instead.
			// With field length 0, the first are cut at 100 characters and the second at 20.
			if(fieldLength <= 0) fieldLength = DEFAULT_DESC_LENGTH;

			boolean fieldMandatory = false;
			if(NorbelioUtils.evaluateBooleanString(required)) {
				if(modeDesc.equals("add") || modeDesc.equals("edit")){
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
			DDEntity entityLink = attribute.findLinkedEntity(true);
			if(entityLink == null) {
				linkEntity = "";
			} else {
				linkEntity = entityLink.getName();
			}

			// With no linked entity in display mode, the matching description is printed with a
			// hidden input. If no allowable value matches, nothing is printed.
			if(linkEntity.equals("")) {
				// No linked entity. Just provide a attribute selection list.
				if(modeDesc.equals("display")) {
					// Show the description of the matching allowable value.
					Enumeration<DDAllowableValue> allowableValues = attribute.getAllowableValues(false);
					while(allowableValues.hasMoreElements()) {
						DDAllowableValue av = allowableValues.nextElement();
						String description = av.getDescription();
						if(av.getValue().equals(value)) {
							out.print("<A class='fixedField'>" + XData.quotedString(description) + "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + XData.quotedString(value) + "\" ></A>");
							return;
						}
					}
				} else {

					// Create the options for the select list from the attribute allowed values.
					String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";

					// Always add a blank to the list if not already provided in the allowable values
					DDAllowableValue blankAv = attribute.getAllowableValue("");
					// The blank "(none)" option is added only when the allowable values do not
					// already include an empty value, so it never appears twice.
					if(blankAv == null){
						html += "  <OPTION value=''>(none)</OPTION>\n";
					}
					Enumeration<DDAllowableValue> allowableValues = attribute.getAllowableValues(false);
					while(allowableValues.hasMoreElements()) {
						DDAllowableValue av = allowableValues.nextElement();
						String description = av.getDescription();
						String selected = "";
						if(av.getValue().equals(value)) {
							selected = "selected";
						}
						if (description.length() > fieldLength) {
							description = description.substring(0,(int)fieldLength) + "...";
						}
						html += "  <OPTION value=\"" + ServletUiModule.quotedString(av.getValue()) + "\" " + selected
								+ ">" + ServletUiModule.htmlString(description) + "</OPTION>\n";
					}
					html += "</SELECT>\n";
					out.print(html);
					out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix+fieldName+"_popupsearch", 12, 12, ServletUiModule.hiddenStyle()+";cursor:hand", null));
				}
				return;
			}

			// Get the record descriptions from the linked service.
			DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
			if(entity == null) {
				throw new EvnoriaException("Unknown linkEntity for select field: '" + linkEntity + "'");
			}

			XData entityData = entity.getDescriptionData(request, response);
			// A truncated description list would leave options out, so the code falls back to
			// jspSelect. The filter is built from every attribute whose set-value mode is "E",
			// each filled from the session value of its environment name.
			if(entityData.getRootElement().getAttribute("status").equals("truncated")){

				// Too many records, so build a filter from environment values and use jspSelect.
				String xml = "<condition>\n" +
						"  <filter>\n";
				Enumeration<DDAttribute> attribs = entity.getAttributes();
				while(attribs.hasMoreElements()){
					DDAttribute attrib = attribs.nextElement();
					if(attrib.g_SetValueMode().equals("E")){
						String envName = attrib.g_EnvironmentName();
						String envValue = XpcSecurity.getString(request, response, "phinza", envName);
						xml += "    <" + envName + ">" + XData.xmlFmt(envValue) + "</" + envName + ">\n";

					}
				}
				xml += "  </filter>\n" +
						"</condition>";

				new AltLang(request, response, "phinza");
				String keyField = entity.findUniqueKey().getName();
				StringBuffer keyDesc = new StringBuffer();
				Enumeration<DDAttribute> enumx = entity.getDescriptionAttributes();
				String sep = "";
				// The description attribute names are joined with ";", the keyDesc format that
				// jspSelect splits again.
				while(enumx.hasMoreElements()) {
					DDAttribute attrib = enumx.nextElement();
					keyDesc.append(sep);
					keyDesc.append(attrib.getName());
					sep = ";";
				}
				EntityType scopeType = EntityType.getType(entity.getScopeType());
				// A required field in add or edit mode is passed as MODE_EDIT so jspSelect
				// highlights it. Otherwise the display mode default is used.
				if(fieldMandatory){
					jspSelect("phinza", scopeType, entity.getName(), keyField, keyDesc.toString(),
							fieldName, value, new XData(xml), ServletUiModule.MODE_EDIT);
				}else{
					jspSelect("phinza", scopeType, entity.getName(), keyField, keyDesc.toString(),
							fieldName, value, new XData(xml));
				}
			}else{
				String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "'>\n";
				// Create the options
				String selected = "";
				// "(none)" is preselected when the value is empty. Otherwise the option matching
				// the key carries the selected flag.
				if(value.equals("")) selected = " selected";
				html += "  <OPTION value='' " + selected + ">(none)</OPTION>\n";
				Vector<DescriptionPair> desc = entity.getSortedDescriptions(request, response, true, value);
				Enumeration<DescriptionPair> pairs = desc.elements();

				while(pairs.hasMoreElements()) {
					DescriptionPair pair = pairs.nextElement();
					String key = pair.getValue();
					String description = pair.getDescription();
					if (description.length() > fieldlength) {
						description = description.substring(0,(int)fieldlength) + "...";
					}
					selected = key.equals(value) ? " selected" : "";

					html += "  <OPTION value=\"" + ServletUiModule.quotedString(key) + "\"" + selected +">" +
							ServletUiModule.htmlString(description) + "</OPTION>\n";
				}
				html += "</SELECT>\n";

				// Put it on the screen
				out.print(html);
				out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix+fieldName+"_popupsearch", 12, 12, ServletUiModule.hiddenStyle()+";cursor:hand", null));

			}
		} catch(XDataException e) {
			out.print("JagField.selectField: Error accessing options for select field: " + e);
		}

	}

	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 */
	public void fixedField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {
		
		final int DEFAULT_DESC_LENGTH = 100;
		
		try {

			// Get the prefix
			String prefix = "";
			if(section != null && !section.equals("")) {
				prefix = section + "_";
			}
		
			// Display the description of the value
			String description = value;
			DDEntity entityLink = attribute.findLinkedEntity(true);
			long fieldLength = attribute.g_FieldLength();
			if(fieldLength <= 0) fieldLength = DEFAULT_DESC_LENGTH;

			long fieldlength = attribute.g_FieldLength();
			if(fieldlength <= 0) {
				fieldlength = MIN_FIELD_LENGTH;
			} else if(fieldlength > MAX_FIELD_LENGTH) {
				fieldlength = MAX_FIELD_LENGTH;
			}

			String linkEntity = "";
			if(entityLink == null) {
				linkEntity = "";
			} else {
				linkEntity = entityLink.getName();
			}

			if(linkEntity.equals("")) {
				// There is no linked entity. Display the value corresponding with
				// the description in the list.
				Enumeration<DDAllowableValue> allowableValues = attribute.getAllowableValues(false);
				while(allowableValues.hasMoreElements()) {
					DDAllowableValue av = allowableValues.nextElement();
					if(value.equals(av.getValue())) {
						description = av.getDescription();
						if (description.length() > fieldLength) {
							description = description.substring(0,(int)fieldLength) + "...";
						}							
						break;
					}
				}

			} else {

				// Get the record from the linked service.
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, linkEntity);
				if(entity == null) {
					throw new EvnoriaException("Unknown linkEntity for label field: '" + linkEntity + "'");
				}
				String entityDesc = entity.getDescription(request, response, value);
				if(!entityDesc.equals("")) {
					description = entityDesc;
				}
			}
			// The value is escaped once here for the attribute. The description is escaped
			// separately with htmlString.
			value = ServletUiModule.quotedString(value);
			out.print("<A class=fixedField>"
					+ ServletUiModule.htmlString(description)
					+ "<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + value + "\" ></A>");

		} catch(EvnoriaException e) {
			out.print("JspFsa.fixedField: Error accessing options for field: " + e);
		}
	}


	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void hiddenField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {
		// Get the prefix
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		out.print("<INPUT type='hidden' name='" + prefix + fieldName + "' value=\"" + ServletUiModule.quotedString(value) + "\" >");
	}


	/**
	 * @param attribute
	 * @param mode
	 * @param fieldName
	 * @param value
	 * @throws EvnoriaException 
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public void linkEntityField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException{
		
		// Get the prefix
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}
		
		// A null field name becomes "NoName" so the input names and session keys can still be
		// formed.
		if(fieldName == null) {
			fieldName = "NoName";
		}

		String descriptionName = fieldName + "_searchDescription";
		String description = "";
		DDEntity entityLink = attribute.findLinkedEntity(true);
		String entityName = entityLink.getName();
		if(entityName.equals("")) {
			out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '"
					+ fieldName + "' does not define an entity.</FONT></I>");
			return;
		}

		DDEntity entity =NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
		if(entity == null) {
			out.println("<I><FONT color='#ff0000' size='3' face='Arial'>ERROR: linkEntity field '"
					+ fieldName + "' refers to unknown entity '" + entityName + "'.</FONT></I>");
			return;
		}
		
		// The description input size falls back to column length and then to 20. Unlike textField,
		// it is not capped at 80.
		long columns = attribute.g_ColumnLength();
		long fieldlength = attribute.g_FieldLength();
		if(fieldlength <= 0) fieldlength = columns;
		if(fieldlength <= 0) fieldlength = MIN_FIELD_LENGTH;

		// Find the description corresponding to the current value
		description = entity.getDescription(request, response, value);
		
		String xpcName = entity.getScope() + "." +  entity.getScopeType() + "." +  entity.getName();
		String xml = "<xpc>\n"
			+ "  <" + xpcName + " method='select' maxRecords='" + (-2L) + "'>\n"
			+ ModuleHelper.fixedFieldXmlForSearch(request, response, null, entity)
			+ "  </" + xpcName + ">\n"
			+ "</xpc>";

		Vector<String> descriptionList = new Vector<String>();

		// The entity must have a unique key
		DDAttribute keyAttribute = entity.findUniqueKey();
		if(keyAttribute == null){
			throw new EvnoriaException(JspFsa.class.getName() + ": No unique key defined for entity - " + entity.getName());
		}
		String keyField = keyAttribute.getName();

		// The description input's maxlength is the sum of the description field lengths, never
		// less than 30. Lengths 25 and 20 give 45.
		int descLen = 0;
		int maxLength = 30;
		Enumeration<DDAttribute> attribs = entity.getDescriptionAttributes();
		while (attribs.hasMoreElements()) {
			DDAttribute attr = attribs.nextElement();

			long fldLen = attr.g_FieldLength();
			if (fldLen > 0) {
				descLen += (int) fldLen;
			}
			descriptionList.addElement(attr.getName());
		}
		if (descLen > maxLength) {
			maxLength = descLen;
		}

		// Create the XData document representing this query
		XData input = new XData(xml);
		pageContext.getSession();

		// Save the XPC input in an XML session field
		setXml(prefix + fieldName + "_xpcinput", input);

		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();
	    XData.createChild(otherParam.getRootElement(), "keyField", keyField);
    	XData.createChild(otherParam.getRootElement(), "topLevel", entityName);
    	
	    for(int cnt=0; cnt < descriptionList.size(); cnt++){
	    	Element element = doc.createElement("keyDesc");
	    	String descElem = descriptionList.elementAt(cnt);
	        XData.createChild(element, "name", descElem);
	        otherParam.getRootElement().appendChild(element);
	    }
	    // The document was changed through the DOM, so XData is told before it is stored.
	    otherParam.notifyDocumentChanged();
	    setXml(prefix + fieldName + "_selectparams", otherParam);

		// Display the description field, readonly
		out.println("<INPUT type='text' name='" + prefix + descriptionName
				+ "' value=\"" + ServletUiModule.quotedString(description) + "\" size='" + fieldlength + "' maxlength='" + maxLength + "' READONLY class='textField'>");
		
		// Save the value field (key to the linked record), in a hidden field.
		out.println("<INPUT type='hidden' name='" + prefix + fieldName
				+ "' value=\"" + ServletUiModule.quotedString(value) + "\">");
		out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix+fieldName+"_popupsearch", 14, 14, ServletUiModule.visibleStyle()+";cursor:hand", "onclick=\"jspPopupSearch('" + prefix+fieldName + "'); return false\""));
		out.print(" ");
		out.print(ServletUiModule.jspImage(request, response, "icons/smallBack", 101, prefix+fieldName+"_clearsearch", 14, 14, ServletUiModule.visibleStyle()+";cursor:hand", "onclick=\"clearSearch('" + prefix+fieldName + "'); return false\""));
	}



	public void imageField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {
		try{

			// An empty, "0" or "null" value produces an empty img tag. Any other value is written
			// as the tag's attribute text.
			if(value == null || value.equals("") || value.equals("0") || value.equals("null")) {
				value = "";
			}

			// Put the value on the screen
			out.print("<img " + value + ">");

		} catch(Exception e) {
			out.print("JspFsa.imageField: Error accessing options for field: " + e);
		}
	} 



	public void customField(DDAttribute attribute, FieldMode mode, String fieldName, String value) throws EvnoriaException, IOException, ServletException {
		try{

			// An empty, "0" or "null" value prints nothing. Any other value is written to the page
			// as it stands.
			if(value == null || value.equals("") || value.equals("0") || value.equals("null")) {
				value = "";
			}

			// Put the value on the screen
			out.print(value);

		} catch(Exception e) {
			out.print("JspFsa.customField: Error accessing options for field: " + e);
		}
	} 

	/**
	 * Construct an XML string and invoke an XPC to get the records from given Entity,
	 * which can then be used to display the SELECT list.
	 * 
	 * @param scope       - Scope for entity defined in XPC filter
	 * @param entityType  - Type for entity defined in XPC filter
	 * @param entityName  - Name for entity defined in XPC filter.
	 * @param keyField    - Key field for this Entity. If 'null' or blank, defaults it to
	 *                      entity's unique key field
	 * @param keyDesc     - Semi-colon separated list of description fields
	 * @param fieldName   - Return Field Name mapped with this field
	 * @param value       - Selected Key Value and must match with above entity's key.
	 * @param filterData  - XML used for this selection
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws EvnoriaException 
	 * 
	 */
	public void jspSelect(String scope, EntityType entityType, String entityName, String keyField, String keyDesc,
			String fieldName, String value, XData filterData)
	throws ServletException, IOException, EvnoriaException {
		jspSelect(scope, entityType, entityName, keyField, keyDesc, fieldName, value, filterData,
				ServletUiModule.MODE_DISPLAY);
	}

	public void jspSelect(String scope, EntityType entityType, String entityName, String keyField, String keyDesc,
			String fieldName, String value, XData filterData, int mode)
	throws ServletException, IOException, EvnoriaException {
		jspSelect(scope, entityType, entityName, keyField, keyDesc, fieldName, value, filterData,
            	mode, null);
	}

	public void jspSelect(String scope, EntityType entityType, String entityName, String keyField, String keyDesc,
			String fieldName, String value, XData filterData, int mode, String extraFieldParameters)
	throws ServletException, IOException, EvnoriaException {

		Hashtable<String, Vector<String>> htDescInfo;
		int descLen = 0;
		int maxLength = 30;
		String fieldType = "SELECT";
		String method;
		String name;
		String topLevel;

		// Use the condition xml if one is passed in, otherwise an empty filter.
		if(filterData == null) {
			// With no filter data, an empty filter is used, so every record of the entity is
			// requested.
			filterData = new XData("<condition><filter/></condition>");
		}
		// The cursor must be moved onto the single /condition element before any getText call
		// reads from it.
		XNodes record = filterData.getNodes("/condition");
		record.next();
		method = record.getText("method");
		topLevel = record.getText("topLevel");
		
		// Get attributes
		if(keyField == null) {
			keyField = record.getText("keyField");
		}
		
		if(keyDesc == null) {
			keyDesc = record.getText("keyDesc");
		}
		
		// Get sub-elements
		XNodes descDetails = record.getNodes("descDetail");
		htDescInfo = new Hashtable<String, Vector<String>>();
		while(descDetails.next()){

			Vector<String> v = new Vector<String>();

			name 		  = descDetails.getText("name");
			String sourceEntity = descDetails.getText("entity");
			String sourceAttribute = descDetails.getText("attribute");
			String heading 	  = descDetails.getText("heading");
			if(!heading.equals("")){
				heading = lang.getString(heading, null, JspFsa.class.getName());
			}
			String returnDesc = descDetails.getText("returnDesc");

			v.add(sourceEntity);
			v.add(sourceAttribute);
			v.add(heading);
			v.add(returnDesc);
			htDescInfo.put(name, v);
		}

		if(topLevel.equals("")) {
			topLevel = entityName;
		}

		if(method.equals("")) {
			method = "select";
		}

		if(entityName.equals("") || scope.equals("")) {
			throw new EvnoriaException("Internal Error: No entity defined");
		}

		// Make sure the filter sub-element exists.
		Node child = filterData.getNode("/condition/filter", 0);
		// The request is built from the children of /condition/filter, so that node has to be an
		// element.
		if (child.getNodeType() != Node.ELEMENT_NODE) {
			throw new EvnoriaException("Internal Error: No <filter> element defined");
		}

		// The XPC element name has the form scope.typeCode.entityName. It is used both as the
		// request element and, through the topLevel default, to locate records in the reply.
		name = scope + "." + entityType.getCode() + "." + entityName;

		// Create the xml for the request
		String xml = "<xpc>\n" +
				"  <" + name + " method='" + method + "' maxRecords='" + (-2L) + "'>\n";

		NodeList grandChildren = child.getChildNodes();
		for (int i=0; i < grandChildren.getLength(); i++) {
			Node node = grandChildren.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element criteria = (Element)node;
				String field = criteria.getNodeName();
				if (field.equals("whereClause")) {

					// Get the xml enclosed by <whereClause>...</whereClause>
					XData whereData = new XData(node);
					String whereClause = whereData.getXml();
					int startWhere = whereClause.indexOf("<whereClause>");
					// The text before "<whereClause>" in the serialised node is dropped. The
					// whereClause element itself is copied verbatim into the request, without
					// going through xmlFmt.
					xml += whereClause.substring(startWhere) + "\n";
					continue;
				}
				// Otherwise it is a field value => <fieldName>value</fieldName>
				String fieldValue = XData.getText(criteria);
				// A filter value starting with "%%" names a session variable, whose value is used
				// instead. For example, "%%abc" reads the variable "abc" through XpcSecurity for
				// "phinza".
				if (fieldValue.startsWith("%%")) {
					// Value taken from a session variable
					String sessionVar = fieldValue.substring(2);
					fieldValue = XpcSecurity.getString(request, response, "phinza", sessionVar);
				}
				
				// When an op attribute is present, it is carried onto the criterion element. When
				// it is empty, the element is written without one.
				String op = criteria.getAttribute("op");
				if (op.equals("")) {
					xml += "    <" + field + ">" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
				} else {
					xml += "    <" + field + " op='" + op + "'>" + XData.xmlFmt(fieldValue) + "</" + field + ">\n";
				}
			}
		}
		xml +=  "  </" + name + ">\n" +
				"</xpc>";


		// Find the entity, either the base entity or the one named.
		DDEntity entity = null;
		try {
			String baseEntity = record.getText("baseEntity");
			// A baseEntity in the condition takes over from the named entity, and it is always
			// looked up as a TABLE in "phinza". A RepositoryException leaves the entity null, and
			// only the later steps that need an entity throw.
			if(!baseEntity.equals("")) {
				entity =NorbeLio.findEntity("phinza", EntityType.TABLE, baseEntity);
			} else {
				entity =NorbeLio.findEntity(scope, entityType, entityName);
			}
		} catch(RepositoryException e) {
			// Leave the entity as null; it is checked below.
		}
		
		// Find the key attribute for the selected entity
		DDAttribute keyAttribute = null;
		// An empty keyField falls back to the entity's unique key. That path therefore requires
		// both an entity and a unique key.
		if(keyField.equals("")){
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
		
		if(keyAttribute != null) {
			// Check if we can handle this as a pop-up search, which handles text filtering
			String preloadType = keyAttribute.g_PreloadType();
			// Only a lower-case "d" preload type on the key turns the list into a popup search.
			// getType treats upper-case "D" as a plain select.
			if(preloadType.equals("d")) {
				fieldType = "SEARCHPOPUP";
			}
		}
		
		// Check the field length
		int fieldLength = 0;
		try{
			fieldLength = (int)keyAttribute.g_FieldLength();
		}catch(NullPointerException npe){
			// Leave fieldLength at 0.
		}

		// Construct the list of description fields.
		Vector<String> descriptionList = new Vector<String>();
		
		if(keyDesc.equals("")){
			// No key description specified, so use the entity's descriptions.
			if(entity == null) {
				throw new EvnoriaException(JspFsa.class.getName() + ": No entity defined");
			}
			Enumeration<DDAttribute> descAttributes = entity.getDescriptionAttributes();

			while (descAttributes.hasMoreElements()) {
				DDAttribute attr = descAttributes.nextElement();

				long fldLen = attr.g_FieldLength();
				if (fldLen > 0) {
					descLen += (int) fldLen;
				}
				descriptionList.addElement(attr.getName());
			}
			// maxLength is the sum of the positive field lengths of the description attributes,
			// but never less than 30. Lengths 20 and 25 give 45, and lengths 10 and 15 keep it at
			// 30.
			if (descLen > maxLength) {
				maxLength = descLen;
			}

		} else {
			// 'keyDesc' is a semi-colon delimited list of description fields
			StringTokenizer st = new StringTokenizer(keyDesc, ";");
			while (st.hasMoreTokens()) {
				String attribName = st.nextToken();

				if (entity != null) {
					DDAttribute attr = entity.findAttribute(keyField);
					if (attr != null) {

						long fldLen = attr.g_FieldLength();
						if (fldLen > 0) {
							descLen += (int) fldLen;
						}
					}
				}
				descriptionList.addElement(attribName);
			}
			if (descLen > maxLength) {
				maxLength = descLen;
			}
		}

		XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(request, response, "phinza");
		Xpc xpc = new Xpc(securityDetails);
		
		XData input = new XData(xml);

		// If there is a current value, look up its record to get the current option.
		Vector<String> currentOption = null;
		if(!value.equals("")){

			// Create a new XPC with an additional element defining the record to be returned.
			XData newInput = new XData(input.getXml());
			// The lookup runs on a copy of the request, so the stored list request keeps no key
			// criterion. The copy adds the current key as an extra criterion and sets maxRecords
			// to 1, so at most the one selected record comes back.
			Element elem = (Element)newInput.getNode("/xpc/*", 0);
			Document doc = elem.getOwnerDocument();
			Element newElem = doc.createElement(keyField);
			elem.appendChild(newElem);
			Text text = doc.createTextNode(value);
			newElem.appendChild(text);
			elem.appendChild(doc.createTextNode("\n"));
			elem.setAttribute("maxRecords", "1");
			newInput.notifyDocumentChanged();
			
			// Get the corresponding record
			XData newOutput = xpc.op(newInput);
			XNodes newRecord = newOutput.getNodes("/*/" + topLevel);
			if(newOutput.getRootType().equalsIgnoreCase("select")) {
				if(newRecord.next()) {
					// There is a record
					newRecord.getText(keyField);
					StringBuffer desc = new StringBuffer();
					String sep = "";
					
					for (int i = 0; i < descriptionList.size(); i++) {
						String szDescField = descriptionList.elementAt(i);
						
						Vector<String> v = htDescInfo.get(szDescField);
						
						// Skip descriptions flagged as not returned
						String szReturnDesc = null;
						// A description field is left out only when its descDetail has returnDesc
						// set to N, in any case. Fields with no descDetail entry are always
						// included. For "name;city" with city marked N, only the name is shown.
						if((v == null) || ((szReturnDesc = v.elementAt(3)) == null) || !(szReturnDesc.equalsIgnoreCase("N"))){
							desc.append(sep);
							String szDesc = newRecord.getText(szDescField);
							String szDescAltLang = newRecord.getText(szDescField + "AltLang");
							// In alternate-language mode the AltLang column is used when it is
							// non-empty, with the base column as fallback. Otherwise the base
							// column is preferred and AltLang is the fallback, so an option never
							// shows blank while either column has text.
							if (lang.useAlternateLanguage()) {
								if (!szDescAltLang.equals("")) {
									desc.append(szDescAltLang);
								} else {
									desc.append(szDesc);
								}
							} else {
								if (!szDesc.equals("")) {
									desc.append(szDesc);
								} else {
									desc.append(szDescAltLang);
								}
							}
							// The separator goes in front of every included field after the first,
							// giving for example "Smith - London".
							sep = " - ";
						}
					}
					currentOption = new Vector<String>();
					currentOption.addElement(value);
					currentOption.addElement(desc.toString());
				}
			}
		}
		
   	   // Get the prefix
		String prefix = "";
		if(section != null && !section.equals("")) {
			prefix = section + "_";
		}		
		String classStyle = "textField";
		
		// Add and edit modes always get the highlighted style here, whether or not the field is
		// required.
		if(mode == ServletUiModule.MODE_ADD || mode == ServletUiModule.MODE_EDIT){
			classStyle = "textFieldHighlight";
		}

		// A null extraFieldParameters would otherwise print "null" inside the SELECT tag.
		if(extraFieldParameters == null) {
			extraFieldParameters = "";
		}

		// Save the XPC input and parameter list in XML session fields.
		HttpSession session = pageContext.getSession();
		String className = (String) session.getAttribute("module");
		UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);

		// These session keys come from the same prefixed name as the form field, so each select on
		// a page keeps its own input and parameter set.
		setXml(prefix + fieldName + "_xpcinput", input);

		XData otherParam = new XData("<parameters/>");
		Document doc = otherParam.getDocument();
	    XData.createChild(otherParam.getRootElement(), "keyField", keyField);
	    XData.createChild(otherParam.getRootElement(), "topLevel", topLevel);

	    for(int cnt=0; cnt < descriptionList.size(); cnt++){
	    	Element element = doc.createElement("keyDesc");
	    	String descElem = descriptionList.elementAt(cnt);
	        XData.createChild(element, "name", descElem);

			Vector<String> v = htDescInfo.get(descElem);

			if(v != null){
				XData.createChild(element, "sourceEntity", v.elementAt(0));
				XData.createChild(element, "sourceAttribute", v.elementAt(1));
				XData.createChild(element, "heading", v.elementAt(2));
				XData.createChild(element, "returnDesc", v.elementAt(3));

			}
	        otherParam.getRootElement().appendChild(element);

	    }

	    otherParam.notifyDocumentChanged();
	    setXml(prefix + fieldName + "_selectparams", otherParam);

		String selValue = "";
		String selDesc = "";
		if (currentOption != null) {
			selValue = currentOption.elementAt(0);
			selDesc = currentOption.elementAt(1);
		}

		int cnt;
		// The popup search writes only the description, the hidden key and the icons. The full
		// list query is never run, so only the current-record lookup above reaches the server.
		if (fieldType.equals("SEARCHPOPUP")) {			// This is the smart search field.

			String descriptionName = fieldName + "_searchDescription";

			// Display the description field, readonly
			out.println("<INPUT type='text' name='" + prefix + descriptionName
					+ "' value=\"" + ServletUiModule.quotedString(selDesc) + "\" size='" + fieldLength + "' maxlength='" + maxLength + "' READONLY class='textField'>");

			// Save the value field (key to the linked record), in a hidden field.
			out.println("<INPUT type='hidden' name='" + prefix + fieldName
					+ "' value=\"" + ServletUiModule.quotedString(selValue) + "\">");
			out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix+fieldName+"_popupsearch", 14, 14, ServletUiModule.visibleStyle()+";cursor:hand", "onclick=\"jspPopupSearch('" + prefix+fieldName + "'); return false\""));
			out.print(" ");
			out.print(ServletUiModule.jspImage(request, response, "icons/smallBack", 101, prefix+fieldName+"_clearsearch", 14, 14, ServletUiModule.visibleStyle()+";cursor:hand", "onclick=\"clearSearch('" + prefix+fieldName + "'); return false\""));

		} else {
			// This version displays the entire list.
			XData output = xpc.op(input);

			String dataStatus = output.getRootElement().getAttribute("status");
			// A truncated reply means the list does not hold every record. In that case the search
			// icon is made visible so the user can search instead.
			boolean pageEnabled = dataStatus.equals("truncated");
			
			// Sort by the description fields
			for(cnt=descriptionList.size()-1; cnt >= 0; cnt--){
				output.sortElements("/*/" + topLevel, descriptionList.elementAt(cnt), true);
			}

			record = output.getNodes("/*/" + topLevel);
			
			String html = "<SELECT name='" + prefix + fieldName + "' class='" + classStyle + "' " + extraFieldParameters + ">\n";

			// The current option is shown first, selected
			if(currentOption != null) {
				html += "  <OPTION value='" + ServletUiModule.htmlString(selValue) + "' selected"
				+ ">" + ServletUiModule.htmlString(selDesc) + "</OPTION>\n";

				html += "  <OPTION value=''>(none)</OPTION>\n";
			} else {
				html += "  <OPTION value='' selected>(none)</OPTION>\n";
			}
			out.print(html);

			String description;
			String key;
			record.first();
			while (record.next()) {
				key = record.getText(keyField);
				// The record matching the current value was already printed first as the selected
				// option, so it is skipped here. When the value is empty, every record is listed.
				if (value.equals("") || !value.equals(key)){

					StringBuffer desc = new StringBuffer();
					String sep = "";

					for (cnt = 0; cnt < descriptionList.size(); cnt++) {
						String szDescField = descriptionList.elementAt(cnt);
						Vector<String> v = htDescInfo.get(szDescField);
						
						// Skip descriptions flagged as not returned
						String szReturnDesc = null;
						if((v == null) || ((szReturnDesc = v.elementAt(3)) == null) || !(szReturnDesc.equalsIgnoreCase("N"))){
							desc.append(sep);
							String szDesc = record.getText(szDescField);
							String szDescAltLang = record.getText(szDescField + "AltLang");
							if (lang.useAlternateLanguage()) {
								if (!szDescAltLang.equals("")) {
									desc.append(szDescAltLang);
								} else {
									desc.append(szDesc);
								}
							} else {
								if (!szDesc.equals("")) {
									desc.append(szDesc);
								} else {
									desc.append(szDescAltLang);
								}
							}
							sep = " - ";
						}
					}
					description = desc.toString();

					// Descriptions are cut to maxLength and get "..." added. With maxLength 30, a
					// 45-character description becomes 30 characters plus "...".
					if (description.length() > maxLength) {
						description = description.substring(0, maxLength) + "...";
					}
					html = "  <OPTION " + "value=\"" + ServletUiModule.quotedString(key) + "\">" +
							ServletUiModule.htmlString(description) + "</OPTION>\n";
					out.print(html);
				}
			}
			html = "</SELECT>\n";
			out.print(html);

			String url = ServletUiModule.serverUrl(request, response);
			url += "/ttsvr/servlet/phinza.misc.JspSelectPageOptionsServlet";

			if(pageEnabled) {
				out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix+fieldName+"_popupsearch", 12, 12, ServletUiModule.visibleStyle()+"cursor:hand", "onclick=\"jspPopupSearch('" + prefix+fieldName + "'); return false\""));
			} else {
				out.print(ServletUiModule.jspImage(request, response, "icons/smallSearch", 101, prefix+fieldName+"_popupsearch", 12, 12, ServletUiModule.hiddenStyle()+";cursor:hand", null));
			}
		}
	}

	/**
	 * Display a column heading for an attribute.
	 * 
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws EvnoriaException 
	 */
	public void jspColumnHeading(String scope, EntityType type, String entityName,
			String attributeName) throws ServletException, IOException, EvnoriaException {

		jspHeading(scope, type, entityName, attributeName, "column");
	}


	public String getString(String message, Object[] parms) throws EvnoriaException {
		return getLang().getString(message, parms, jspName);
	}
	
	
	public String getCredentialString(String name) {
		return  getCredentials().getString(name);
	}



	public String getJspName() {
		return jspName;
	}



	/**
	 * @return the servletUrl
	 */
	public String getServletUrl() {
		return servletUrl;
	}
	
	
	public String getServerUrl() {
		String prefix = "http://";
		if(request.isSecure()) {
			prefix = "https://";
		}
		if(request.getServerPort() == 80) {
			return prefix + request.getServerName();
		} else if(request.getServerPort() == 443) {
			return prefix + request.getServerName();
		} else {
			return prefix + request.getServerName() + ":" + request.getServerPort();
		}
	}
	
	public String sectionDefinitionName() {
		return sectionDefinitionName(section, currentMode);
	}
	
}
