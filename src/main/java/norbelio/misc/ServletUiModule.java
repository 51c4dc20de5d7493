package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;
import com.evnoria.xpc.backend.UrlAlternativeList;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPage;
import norbelio.repository.DDUiModule;
import norbelio.repository.NorbeLio;

/**
 * A UI module of this application, reached at /servlet/&lt;class name&gt;: its code is
 * appServletCode(), its pages come from TtConfig (login, timeout, error...). Also the helpers
 * the modules and their JSPs share: HTML escaping, images, field definitions built from the
 * repository, XPC without a module, debug levels.
 * <p>
 * Field modes: 900 search, 901 list, 902 edit, 903 add, 904 field, 905 display. Language modes:
 * 500 as the user's language, 501 default language, 502 alternate language, 503 both. Button
 * types (ButtonList): 202 row, 203 link.
 */
public abstract class ServletUiModule extends UiModule
{
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(ServletUiModule.class);

	public static final int MODE_SEARCH = 900;
	public static final int MODE_LIST = 901;
	public static final int MODE_EDIT = 902;
	public static final int MODE_ADD = 903;
	public static final int MODE_FIELD = 904;
	public static final int MODE_DISPLAY = 905;

	public static final int LANGUAGE_USER = 500;
	public static final int LANGUAGE_DEFAULT = 501;
	public static final int LANGUAGE_ALTERNATE = 502;
	public static final int LANGUAGE_BOTH = 503;

	/** The page JSP used when the repository names none for a module's page. */
	public static final String DEFAULT_PAGE_JSP = "/norbelio/misc/multiPartPage.jsp";

	/** Session attribute holding the client debug level (setDebugLevel(req, level)). */
	public static final String SESSION_VARIABLE_DEBUG_LEVEL = "ServletUiModule.debugLevel";

	/**
	 * One list, shared by every module of the application.
	 */
	private static final UrlAlternativeList alternativeUrls = new UrlAlternativeList();

	private int serverDebugLevel = 0;
	private int clientDebugLevel = 0;

	public ServletUiModule() throws UiModuleException
	{
	}

	@Override
	public abstract UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, EvnoriaException;

	/**
	 * The entities, attributes, panels and XPC objects the module uses, or null when it does not
	 * register them.
	 */
	public UimRegister getRegisteredItems()
	{
		// Null makes validateUIM skip all checks.
		return null;
	}

	@Override
	public UiModuleApplicationUrls getApplicationUrls()
	{
		// TtConfig supplies the login, timeout and error pages.
		return new TtConfig();
	}

	/*
	 * ====================================================================
	 * Pages and URLs
	 * ====================================================================
	 */

	/**
	 * Show the module's page "page" (its JSP in the repository).
	 */
	public UimResult forwardToPage(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException,
			ServletException, IOException
	{
		// "page" is the page name looked up in the repository.
		return forwardToPage(req, res, "page");
	}

	/**
	 * Show a page of the module: the JSP the repository gives for it, else DEFAULT_PAGE_JSP.
	 */
	public UimResult forwardToPage(HttpServletRequest req, HttpServletResponse res, String pageName)
			throws EvnoriaException, ServletException, IOException
	{
		String jsp = null;
		DDUiModule def = getDefinition();
		if (def != null) {
			DDPage page = def.findPage(pageName);
			if (page != null) {
				jsp = page.getJspFile();
			}
		}
		// A missing definition, a missing page or a blank JSP all fall back to DEFAULT_PAGE_JSP.
		if (jsp == null || jsp.trim().equals("")) {
			jsp = DEFAULT_PAGE_JSP;
		}
		// Alternatives are applied after the fallback, so the default JSP can be replaced too.
		return forward_internal(req, res, getAlternateUrl(req, res, jsp));
	}

	/**
	 * The user's alternative for a URL (see getAlternateUrl(XpcSecurity, String, String)).
	 */
	public String getAlternateUrl(HttpServletRequest req, HttpServletResponse res, String url)
			throws EvnoriaException
	{
		// With no preference order, only the user's preferences choose the alternative.
		return getAlternateUrl(XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE), null, url);
	}

	/**
	 * The alternative of a URL that best fits the user's preferences (the order of preference
	 * names: ";"-separated, null for none), or the URL itself when there is none.
	 */
	public static String getAlternateUrl(XpcSecurity security, String preferenceOrder, String url)
			throws EvnoriaException
	{
		Vector<String> order = new Vector<String>();
		if (preferenceOrder != null) {
			// Blank names are skipped, e.g. "a; ;b" gives [a, b].
			for (String name : preferenceOrder.split(";")) {
				if (!name.trim().equals("")) {
					order.add(name.trim());
				}
			}
		}
		Hashtable<String, String> prefs = null;
		if (security != null) {
			prefs = security.getUserPreferences();
		}
		// Without credentials or preferences, an empty table is passed rather than null.
		if (prefs == null) {
			prefs = new Hashtable<String, String>();
		}
		String alt = alternativeUrls.getAlternativeUrl(url, order, prefs);
		// When there is no alternative, the URL is kept as given.
		return alt == null ? url : alt;
	}

	/**
	 * The path in the web application of a JSP or servlet (with a leading "/"), after
	 * alternatives.
	 */
	public static String getUrl(HttpServletRequest req, HttpServletResponse res, String preferenceOrder, String url)
			throws EvnoriaException
	{
		// E.g. "misc/x.jsp" becomes "/misc/x.jsp" before alternatives are looked up.
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		return getAlternateUrl(XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE), preferenceOrder, url);
	}

	/**
	 * For JSPs: the URL of the servlet of the module whose JSP is shown.
	 */
	public static String jspServletUrl(HttpServletRequest req)
	{
		return req.getContextPath() + "/servlet/" + jspUimClassname(req);
	}

	/**
	 * For JSPs: the class of the module whose JSP is shown.
	 */
	public static String jspUimClassname(HttpServletRequest req)
	{
		// The attribute is set by the module that forwarded to the JSP; without it this is null.
		return (String) req.getAttribute(REQUEST_ATTRIBUTE_UIM_CLASS);
	}

	/**
	 * The uimId of the instance of a module class shown in this request (0: the only instance).
	 */
	public static long getUimidFromRequestAttribute(HttpServletRequest req, String className)
	{
		return getUimid(req, className);
	}

	/**
	 * For JSPs: an XML document stored by a module (1 create, 2 fail, 3 null if missing).
	 */
	public static XData jspGetXData(PageContext pageContext, String className, String xmlName, int actionIfNotFound)
			throws ServletException
	{
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpSession session = req.getSession();
		UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, className,
				getUimid(req, className));
		if (data == null) {
			throw new ServletException("Module " + className + " has no instance in this session");
		}
		try {
			return data.getXml(xmlName, actionIfNotFound);
		} catch (UiModuleException e) {
			// Only the message of the module error is kept.
			throw new ServletException(e.getMessage());
		}
	}

	/*
	 * ====================================================================
	 * HTML helpers
	 * ====================================================================
	 */

	public static String htmlString(String str)
	{
		return XData.htmlString(str);
	}

	public static String quotedString(String str)
	{
		return XData.quotedString(str);
	}

	public static String textareaString(String str)
	{
		return XData.textareaString(str);
	}

	public static String hiddenStyle()
	{
		return "visibility:hidden;";
	}

	public static String visibleStyle()
	{
		return "visibility:visible;";
	}

	/**
	 * An &lt;img&gt; of the application's images (images/&lt;name&gt;.gif).
	 * 
	 * @param type
	 *            101: a button (clickable image)
	 * @param style
	 *            CSS style, or null
	 * @param extra
	 *            further attributes (e.g. onclick), or null
	 */
	public static String jspImage(HttpServletRequest req, HttpServletResponse res, String image, int type,
			String name, int width, int height, String style, String extra)
	{
		// The credentials value imagesPath wins; otherwise the webapp's images folder is used.
		String path = XpcSecurity.getString(req, res, TtConfig.USER_TYPE, "imagesPath");
		if (path == null || path.equals("")) {
			path = req.getContextPath() + "/images";
		}
		// ".gif" is added only when the name has no dot: "save" gives save.gif, and "logo.png"
		// stays as it is.
		String src = path + "/" + image + (image.indexOf('.') < 0 ? ".gif" : "");
		StringBuffer html = new StringBuffer("<img src=\"" + quotedString(src) + "\"");
		if (name != null) {
			html.append(" name=\"" + quotedString(name) + "\" id=\"" + quotedString(name) + "\"");
		}
		// A zero or negative width or height leaves that attribute out.
		if (width > 0) {
			html.append(" width=\"" + width + "\"");
		}
		if (height > 0) {
			html.append(" height=\"" + height + "\"");
		}
		html.append(" border=\"0\"");
		if (style != null) {
			html.append(" style=\"" + quotedString(style) + "\"");
		}
		// extra is appended as given, without escaping.
		if (extra != null) {
			html.append(" " + extra);
		}
		html.append(">");
		return html.toString();
	}

	/*
	 * ====================================================================
	 * XPC and debugging
	 * ====================================================================
	 */

	/**
	 * An XPC request with the credentials of the user logged in with this request's session;
	 * the reply's root must be one of the ";"-separated roots.
	 */
	public static XData staticXpc(HttpServletRequest req, HttpServletResponse res, XData input, String roots)
			throws EvnoriaException
	{
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE);
		// The call fails before any XPC request when no user is logged in.
		if (security == null) {
			throw new XpcException("Not logged in");
		}
		return new Xpc(security).op(input, roots);
	}

	/**
	 * Logs the parameters of a request, when the repository asks for URL debug messages.
	 */
	public static void ServletDebugMessages(HttpServletRequest req, HttpServletResponse res, String className)
	{
		if (!NorbeLio.getUrlDebugMessages()) {
			return;
		}
		StringBuffer str = new StringBuffer(className + ": " + req.getRequestURI());
		// getParameter logs only the first value of a repeated parameter.
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			str.append(" " + name + "=" + req.getParameter(name));
		}
		logger.info(str.toString());
	}

	public int getServerDebugLevel()
	{
		return serverDebugLevel;
	}

	public int getClientDebugLevel()
	{
		return clientDebugLevel;
	}

	/**
	 * The debug level of the module: the server logs at this level, the client at most at 1.
	 */
	public void setDebugLevel(int level)
	{
		serverDebugLevel = level;
		// E.g. level 3 gives server 3 and client 1. A level below 1 is kept for both.
		clientDebugLevel = Math.min(level, 1);
	}

	/**
	 * The client debug level for the module's JSPs (session attribute).
	 */
	public void setDebugLevel(HttpServletRequest req, String level)
	{
		// This is separate from the module's own levels set by setDebugLevel(int).
		req.getSession().setAttribute(SESSION_VARIABLE_DEBUG_LEVEL, level);
	}

	/**
	 * Checks the registered panels against the repository: 0 fine, below 0 a registered panel
	 * is missing, above 0 the module has no definition.
	 */
	public int validateUIM()
	{
		UimRegister register = getRegisteredItems();
		// A module that registers nothing always validates.
		if (register == null) {
			return 0;
		}
		try {
			DDUiModule def = getDefinition();
			// A module with no repository entry is accepted unless it registers panels.
			if (def == null) {
				if (register.numRegisteredPanels() > 0) {
					logger.warn("UiModule " + getClass().getName() + " registers panels but is not in the repository");
					return 1;
				}
				return 0;
			}
			int rv = 0;
			// Every panel is checked, so all missing ones are logged before -1 is returned.
			for (RPanel panel : register.getRegisteredPanels()) {
				if (def.findPanel(panel.getName()) == null) {
					logger.error("UiModule " + getClass().getName() + " registers panel '" + panel.getName()
							+ "', which the repository does not define");
					rv = -1;
				}
			}
			return rv;
		} catch (EvnoriaException e) {
			logger.error("Cannot validate " + getClass().getName() + ": " + e);
			// A repository error is reported like a missing panel.
			return -1;
		}
	}

	/*
	 * ====================================================================
	 * Field definitions
	 * ====================================================================
	 */

	public static String getFieldModeDescription(int mode)
	{
		switch (mode) {
		case MODE_SEARCH:
			return "search";
		case MODE_LIST:
			return "list";
		case MODE_EDIT:
			return "edit";
		case MODE_ADD:
			return "add";
		case MODE_FIELD:
			return "field";
		case MODE_DISPLAY:
			return "display";
		default:
			// Codes outside 900..905 are described, not rejected.
			return "unknown (" + mode + ")";
		}
	}

	/**
	 * The heading of an attribute as a list column.
	 */
	public String getEntityColumnHeading(AltLang lang, DDEntity entity, String attributeName)
			throws EvnoriaException
	{
		DDAttribute attribute = entity.findAttribute(attributeName);
		if (attribute == null) {
			// An unknown attribute is headed with its own name.
			return attributeName;
		}
		return attribute.g_ColumnHeading(lang);
	}

	/**
	 * Adds the field of an attribute, as it is shown in a mode, to a definition. Attributes that
	 * are invisible, or not searchable in search mode, add nothing.
	 * 
	 * @param fieldName
	 *            the field's (input) name
	 * @param mode
	 *            900..905
	 * @param label
	 *            the field's label, or null for the attribute's heading
	 * @param defaultFieldType
	 *            the XmlSectionDefinition field type when the attribute names none
	 * @param inputData
	 *            the module's input (unused here), or null
	 * @param languageMode
	 *            500..503
	 */
	public static void fieldDefinition(HttpServletRequest req, HttpServletResponse res, String fieldName,
			DDEntity entity, DDAttribute attribute, XmlSectionDefinition fd, int mode, String label,
			int defaultFieldType, XData inputData, int languageMode) throws EvnoriaException
	{
		String visibility = attribute.g_InitialVisibility();
		// "N" hides the attribute in every mode.
		if (visibility.equals("N")) {
			return;
		}
		if (mode == MODE_SEARCH && !attribute.g_IsSearchable()) {
			return;
		}
		if (mode == MODE_LIST && !attribute.g_InSearchList()) {
			return;
		}
		// lang is also used for the option descriptions below.
		AltLang lang = new AltLang(req, res, TtConfig.USER_TYPE);

		// The kind of field
		Enumeration<DDAllowableValue> values = attribute.getAllowableValues(false);
		// hasMoreElements only looks ahead, so the loop below still gets every value.
		boolean hasOptions = values.hasMoreElements();
		// Allowable values make select the default, but a field type the attribute names wins.
		int type = fieldType(fd, attribute.g_FieldType(), hasOptions ? fd.SELECT : defaultFieldType);
		// "I" makes the field hidden whatever the mode. Otherwise display and list modes show a
		// label.
		if (visibility.equals("I")) {
			type = fd.HIDDEN;
		} else if (mode == MODE_DISPLAY || mode == MODE_LIST) {
			type = fd.LABEL;
		}

		fd.startField(fieldName, type);
		if (label == null) {
			// LANGUAGE_DEFAULT takes the heading untranslated; every other language mode uses the
			// user's language.
			label = (languageMode == LANGUAGE_DEFAULT) ? attribute.g_Heading() : attribute.g_Heading(lang);
		}
		fd.appendAttributeXml("label", label);
		fd.appendAttributeXml("attribute", attribute.getName());
		fd.appendAttributeXml("entity", entity.getId());
		fd.appendAttributeXml("mode", getFieldModeDescription(mode));
		fd.appendAttributeXml("fieldLength", "" + attribute.g_FieldLength());
		fd.appendAttributeXml("required", attribute.g_Required() ? "Y" : "N");
		fd.saveAs(attribute.getName());
		while (values.hasMoreElements()) {
			DDAllowableValue value = values.nextElement();
			// Hidden values are left out of the options.
			if (value.getHidden()) {
				continue;
			}
			fd.appendFieldXml("  <option><value>" + XData.xmlFmt(value.getValue()) + "</value><description>"
					+ XData.xmlFmt(lang.getString(value.getDescription(), null, entity.getId())) + "</description></option>\n");
		}
		fd.endField();
	}

	private static int fieldType(XmlSectionDefinition fd, String name, int dflt)
	{
		if (name.equals("text")) {
			return fd.TEXT;
		} else if (name.equals("textarea")) {
			return fd.TEXTAREA;
		} else if (name.equals("select")) {
			return fd.SELECT;
		} else if (name.equals("checkbox")) {
			return fd.CHECKBOX;
		} else if (name.equals("label")) {
			return fd.LABEL;
		} else if (name.equals("fixed")) {
			return fd.FIXED;
		} else if (name.equals("hidden")) {
			return fd.HIDDEN;
		} else if (name.equals("linkEntity")) {
			return fd.LINK_ENTITY;
		}
		return dflt;
	}

	/**
	 * The definition of an entity's fields in a mode (900 search, 902 edit, 903 add, 905
	 * display; 901 gives listFieldDefinition), with a heading (unless null or ""), the name of
	 * the XML holding the record (dataName) and the buttons.
	 */
	public XData entityFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity,
			String heading, String dataName, ButtonList buttons, int mode, XData inputData, int languageMode)
			throws EvnoriaException
	{
		if (mode == MODE_LIST) {
			// List mode does not use inputData or languageMode.
			return listFieldDefinition(req, res, entity, heading, dataName, buttons);
		}
		XmlSectionDefinition fd = new XmlSectionDefinition();
		// A null or empty heading adds no heading.
		if (heading != null && !heading.equals("")) {
			fd.addHeading(XData.xmlFmt(heading));
		}
		fd.appendSectionXml("<dataName>" + XData.xmlFmt(dataName) + "</dataName>\n");
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attribute = attributes.nextElement();
			// Every attribute is tried, and fieldDefinition drops those the mode hides. TEXT is
			// the type when the attribute names none.
			fieldDefinition(req, res, attribute.getName(), entity, attribute, fd, mode, null, fd.TEXT, inputData,
					languageMode);
		}
		if (buttons != null) {
			fd.appendSectionXml(buttons.toXml());
		}
		return fd.getDefinition();
	}

	public XData listFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity, String heading,
			String dataName, ButtonList buttons) throws EvnoriaException
	{
		return listFieldDefinition(req, res, entity, heading, dataName, buttons, false);
	}

	/**
	 * The definition of a list of an entity's records: a table (rows in the XML dataName) with a
	 * column per attribute in the search list, and the buttons of each row.
	 * 
	 * @param sortable
	 *            the columns can be sorted
	 */
	public XData listFieldDefinition(HttpServletRequest req, HttpServletResponse res, DDEntity entity,
			String heading, String dataName, ButtonList buttons, boolean sortable) throws EvnoriaException
	{
		AltLang lang = new AltLang(req, res, TtConfig.USER_TYPE);
		XmlSectionDefinition fd = new XmlSectionDefinition();
		if (heading != null && !heading.equals("")) {
			fd.addHeading(XData.xmlFmt(heading));
			fd.endField();
		}
		// The table's rows come from the XML named dataName.
		fd.startTable(dataName, dataName, null, entity.getName());
		fd.appendAttributeXml("sortable", sortable ? "Y" : "N");
		Enumeration<DDAttribute> attributes = entity.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attribute = attributes.nextElement();
			// These are the same columns as list mode in fieldDefinition: in the search list and
			// not visibility "N".
			if (!attribute.g_InSearchList() || attribute.g_InitialVisibility().equals("N")) {
				continue;
			}
			fd.startField(attribute.getName(), fd.LABEL);
			fd.appendAttributeXml("heading", attribute.g_ColumnHeading(lang));
			fd.saveAs(attribute.getName());
		}
		fd.endField();
		if (buttons != null) {
			fd.appendFieldXml(buttons.toXml());
		}
		fd.endTable();
		return fd.getDefinition();
	}

	/*
	 * ====================================================================
	 * Options of select fields, filters
	 * ====================================================================
	 */

	/**
	 * &lt;option&gt; elements (value, description) for the allowable values of an attribute.
	 */
	public String preloadOptionsFromAllowableValues(HttpServletRequest req, HttpServletResponse res,
			DDAttribute attribute) throws EvnoriaException
	{
		AltLang lang = new AltLang(req, res, TtConfig.USER_TYPE);
		StringBuffer xml = new StringBuffer();
		Enumeration<DDAllowableValue> values = attribute.getAllowableValues(false);
		while (values.hasMoreElements()) {
			DDAllowableValue value = values.nextElement();
			if (value.getHidden()) {
				continue;
			}
			// Descriptions are looked up under the module's class name, not the entity id as in
			// fieldDefinition.
			xml.append(option(value.getValue(), lang.getString(value.getDescription(), null, getClass().getName())));
		}
		return xml.toString();
	}

	/**
	 * &lt;option&gt; elements for the records of an entity (id "scopeType.scope.name" or
	 * "scope.scopeType.name"): value and description attributes.
	 */
	public String preloadOptionsFromDatabase(HttpServletRequest req, HttpServletResponse res, String entityId,
			String valueAttribute, String descriptionAttribute) throws EvnoriaException
	{
		DDEntity entity = findEntityById(entityId);
		if (entity == null) {
			// An id that is not three dot-separated parts, or that is found in neither order,
			// fails here.
			throw new UiModuleException("Unknown preload entity '" + entityId + "'");
		}
		return optionsFromEntity(req, res, entity, valueAttribute, descriptionAttribute);
	}

	/**
	 * &lt;option&gt; elements for the records of a linked entity: its unique key and
	 * description.
	 */
	public String preloadOptionsFromLinkEntity(HttpServletRequest req, HttpServletResponse res, DDEntity linkEntity)
			throws EvnoriaException
	{
		String key = linkEntity.findUniqueKey().getName();
		// Without a description attribute, the key is the description too. The first description
		// attribute wins.
		String desc = key;
		Enumeration<DDAttribute> attributes = linkEntity.getAttributes();
		while (attributes.hasMoreElements()) {
			DDAttribute attribute = attributes.nextElement();
			if (attribute.g_IsDescription()) {
				desc = attribute.getName();
				break;
			}
		}
		return optionsFromEntity(req, res, linkEntity, key, desc);
	}

	private String optionsFromEntity(HttpServletRequest req, HttpServletResponse res, DDEntity entity,
			String valueAttribute, String descriptionAttribute) throws EvnoriaException
	{
		// The XPC name in the order scope.scopeType.name.
		String name = entity.getScope() + "." + entity.getScopeType() + "." + entity.getName();
		// A "notfound" reply is accepted as well and gives no options.
		XData output = xpc(req, res, new XData("<xpc><" + name + " method=\"select\" maxRecords=\"-1\"/></xpc>"),
				"select;notfound", null);
		StringBuffer xml = new StringBuffer();
		// Records are the elements named after the entity under the reply's root.
		XNodes records = output.getNodes("/*/" + entity.getName());
		while (records.next()) {
			xml.append(option(records.getText(valueAttribute), records.getText(descriptionAttribute)));
		}
		return xml.toString();
	}

	private static DDEntity findEntityById(String id) throws EvnoriaException
	{
		// Any other number of dots gives null.
		String[] parts = id.split("\\.");
		if (parts.length != 3) {
			return null;
		}
		DDEntity entity = NorbeLio.findEntity(parts[0], parts[1], parts[2]);
		if (entity == null) {
			// The second try swaps the first two parts, so both id orders work: "a.b.c" tries (a,
			// b, c), then (b, a, c).
			entity = NorbeLio.findEntity(parts[1], parts[0], parts[2]);
		}
		return entity;
	}

	private static String option(String value, String description)
	{
		return "<option><value>" + XData.xmlFmt(value) + "</value><description>" + XData.xmlFmt(description)
				+ "</description></option>\n";
	}

	/**
	 * Criteria for an XPC select from a filter (children of /*&#47;filter that are attributes
	 * of the entity; an op attribute is kept).
	 */
	public String filterXmlForXpc(HttpServletRequest req, HttpServletResponse res, DDEntity entity, XData filter)
			throws EvnoriaException
	{
		StringBuffer xml = new StringBuffer();
		if (filter == null) {
			return "";
		}
		XNodes criteria = filter.getNodes("/*/filter/*");
		while (criteria.next()) {
			String name = criteria.getCurrentNodeTag();
			// A child not named after an attribute of the entity is skipped.
			if (entity.findAttribute(name) == null) {
				continue;
			}
			Node node = criteria.getCurrentNode();
			// DOM getAttribute gives "" when the attribute is absent, so no op is written then.
			String op = ((org.w3c.dom.Element) node).getAttribute("op");
			xml.append("    <" + name + (op.equals("") ? "" : " op=\"" + XData.xmlFmt(op) + "\"") + ">"
					+ XData.xmlFmt(criteria.getText(".")) + "</" + name + ">\n");
		}
		return xml.toString();
	}

	/**
	 * The &lt;whereClause&gt; of a filter (/*&#47;filter/whereClause or /*&#47;whereClause) as
	 * XML, or "".
	 */
	public String whereClauseXmlForXpc(HttpServletRequest req, HttpServletResponse res, XData filter)
			throws EvnoriaException
	{
		if (filter == null) {
			return "";
		}
		// The filter's whereClause comes before a top-level one, and only the first match is used.
		XNodes where = filter.getNodes("/*/filter/whereClause");
		if (!where.next()) {
			where = filter.getNodes("/*/whereClause");
			if (!where.next()) {
				return "";
			}
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// No XML declaration, so the text can go inside an XPC request.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(where.getCurrentNode()), new StreamResult(out));
			// The trailing newline matches the lines filterXmlForXpc writes.
			return out.toString() + "\n";
		} catch (Exception e) {
			// Any serialisation error becomes a UiModuleException.
			throw new UiModuleException("Bad whereClause in filter: " + e);
		}
	}
}
