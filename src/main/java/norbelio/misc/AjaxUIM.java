package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimDataStoredInSession;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPage;
import norbelio.repository.DDPanel;
import norbelio.repository.DDSectionMode;
import norbelio.repository.DDSectionType;
import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * The top level class for UIMs that use Ajax.
 * <p>
 * You can either define the pages an AjaxUIM will display by implementing a handler method to handle each
 * (sectionNo, panelName), or you can let this class provide generic modes that take certain actions
 * using the the repository definition.
 */
public abstract class AjaxUIM extends ServletUiModule
{
	static Logger logger = LoggerFactory.getLogger(AjaxUIM.class);
	
	/**
	 * When the current section number of a UIM needs to be remembered for the duration of the 
	 * request, place the current section number (eg "section2") in this
	 * variable (rather than the local session), to ensure the jsp processes the correct section.
	 */
	public static final String REQUEST_VARIABLE_SECTION = "AjaxUIM.currentSection";
	/**
	 * This is set together with REQUEST_VARIABLE_SECTION by setSectionMode and the forward
	 * methods.
	 */
	public static final String REQUEST_VARIABLE_MODE = "AjaxUIM.currentMode";
	private static final String REQUEST_VARIABLE_INITIAL_MODE = "AjaxUIM.initialPageMode";
	
	/*
	 * Parameters that may be passed on a URL to select a section/mode to be displayed, rather than
	 * using the AJAX approach.
	 */
	public static final String REQUEST_VARIABLE_INLINE = "inline";
	/**
	 * These are read only when the "inline" parameter is present.
	 */
	public static final String REQUEST_VARIABLE_INLINE_SECTION = "section";
	public static final String REQUEST_VARIABLE_INLINE_MODE = "mode";
	
	/**
	 * Place the URL in a session variable (rather than the xpc session) so regular pages
	 * can use the URL to call the section pages.
	 */
	public static final String SESSION_VARIABLE_SECTION_URL = "AjaxUIM.sectionUrl";
	/**
	 * This is written by the forward methods so regular jsp pages can read the current section
	 * type.
	 */
	public static final String SESSION_VARIABLE_SECTION_TYPE = "AjaxUIM.section_type";
	
	/**
	 * genericSectionForwardToPage stores the GenericSectionDetails for the jsp under this value
	 * name.
	 */
	public static final String VARIABLE_SECTION_DETAILS = "generatedSectionDetails";
	
	@Override
	public abstract UimRegister getRegisteredItems();

	/**
	 * Returns one XML element per attribute with set-value mode "S" or "T", and "" when none
	 * match. "S" takes the next number from the attribute's sequence. "T" takes the current time,
	 * formatted by column type.
	 */
	public String fixedFieldXmlForAdd(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
			throws RepositoryException, ServletException, IOException, EvnoriaException
	{
		String xml = "";

		// Process the attributes
		Enumeration<DDAttribute> enumx = entity.getAttributes(); // attribs in
																	// logical
																	// order
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
			// Modes are matched case-sensitively. Lowercase "s" and "t" are handled only by
			// fixedFieldXmlForUpdate, and a null mode throws a NullPointerException.
			if (mode.equals("S")) {
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				String sequence = Sequence.nextNumber(security, attrib.g_SequenceName());
				String name = attrib.getName();
				xml += "  <" + name + ">" + XData.xmlFmt(sequence) + "</"
						+ name + ">\n";
			} else if (mode.equals("T")) {
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				// The column type is compared ignoring case. DATE gives yyyy-mm-dd, TIME gives
				// hh:mm:ss, and any other type gives a full yyyy-mm-dd hh:mm:ss.fffffffff
				// timestamp.
				if (type.toUpperCase().equals("DATE")) {
					// Each attribute reads the clock separately, so two time attributes in one
					// call can differ slightly.
					Date date = new Date(System.currentTimeMillis());
					String str = date.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name
							+ ">\n";
				} else if (type.toUpperCase().equals("TIME")) {
					Time time = new Time(System.currentTimeMillis());
					String str = time.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name
							+ ">\n";
				} else {
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					String str = ts.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name
							+ ">\n";
				}
			}
		}
		return xml;
	}

	/**
	 * Only mode "E" is filled in for a search. The value is the environment variable named by the
	 * attribute.
	 */
	public String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
			throws EvnoriaException
	{
		String xml = "";

		// Process the attributes
		Enumeration<DDAttribute> enumx = entity.getAttributes(); // attribs in
																	// logical
																	// order
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
			if (mode.equals("E")) {
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name
						+ ">\n";
			}
		}
		return xml;
	}

	/**
	 * Handles "E" and "e" (environment values), "s" (sequence numbers scoped by companyNo) and "t"
	 * (current time). Uppercase "S" and "T" add nothing here.
	 */
	public String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
			throws RepositoryException, ServletException, IOException, EvnoriaException
	{
		String xml = "";

		// Process the attributes
		Enumeration<DDAttribute> enumx = entity.getAttributes(); // attribs in
																	// logical
																	// order
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			String mode = attrib.g_SetValueMode();
			if (mode.equals("E") || mode.equals("e")) {
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name
						+ ">\n";
			}
			// This is a separate if from the environment test, but a mode matches only one letter,
			// so at most one element is written per attribute.
			if (mode.equals("s")) {
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				String companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
				// Unlike the add case, the sequence is drawn with companyNo from the environment
				// plus two null arguments.
				String sequence = Sequence.nextNumber(security, attrib.g_SequenceName(), companyNo, null, null);
				String name = attrib.getName();
				xml += "  <" + name + ">" + XData.xmlFmt(sequence) + "</"
						+ name + ">\n";
			} else if (mode.equals("t")) {
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				if (type.toUpperCase().equals("DATE")) {
					Date date = new Date(System.currentTimeMillis());
					String str = date.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name
							+ ">\n";
				} else if (type.toUpperCase().equals("TIME")) {
					Time time = new Time(System.currentTimeMillis());
					String str = time.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name
							+ ">\n";
				} else {
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					String str = ts.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(str) + "</" + name
							+ ">\n";
				}
			}
		}
		return xml;
	}
	
	
	
	public AjaxUIM() throws UiModuleException
	{
		super();
	}



	/**
	 * Entry point for each request to this UIM.
	 */
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException
	{
		// Every failure, including bad parameters, goes through handleException and is then
		// rethrown as a ServletException. That exception keeps the original stack trace and
		// message, but not the original as its cause.
		try {
			
			// If the link has been chosen to return to the previous page, return now.
			if (checkIfLinkSelected(req, res)) {
				return null;
			}

			// Get the current session, and ensure it has a record of this UIM
			HttpSession session = req.getSession();
			// This is overwritten on every request, so it names the UIM class that handled the
			// most recent request in this session.
			session.setAttribute("module", this.getClass().getName());
	
			// Initialise the uim
			if (justEntered(req)) {
				
				// Initialise for the session. This is a good place to hook to the repository etc...
				if (!init(uh)) {
					return null;
				}
	
				// Each UIM has a debug level that can be changed by passing a parameter 'debugLevel'.
				String debugLevel = uh.getInput("debugLevel");
				// debugLevel is only read on the first entry. A non-integer value throws, and the
				// error reaches the outer catch.
				if (debugLevel != null && !debugLevel.equals("")) {
					try {
						setDebugLevel(Integer.parseInt(debugLevel));
						String clientDebugLevel = "" + getClientDebugLevel();
						uh.setValue("debugLevel", clientDebugLevel);
						setDebugLevel(req, clientDebugLevel);
					} catch (NumberFormatException e) {
						throw new EvnoriaException("Invalid value for input parameter 'debugLevel' (" + debugLevel + ")");
					}
				}
	
				// Show all panels/section with "preload" set to YES.
				XData pageDef = uh.getXml("pageDefinition", 2);
				int sectionNo;
				XNodes sections;
				try {
					// sectionNo counts every section in document order, preloaded or not, so the
					// number passed to handler is the section's position. With preload values "N",
					// "yes", "Y", handler runs for sections 1 and 2.
					sections = pageDef.getNodes("/*/section");
					sectionNo = 0;
				} catch (XDataException e) {
					throw new EvnoriaException("Page definition does not include /pageDefinition/section");
				}
				while (sections.next()) {
					String preload = sections.getText("preload");
					// The value is upper-cased before the test, so "y", "Yes" and "YES" all
					// preload.
					if (preload.toUpperCase().startsWith("Y")) {
						// Preloads run before firstTimeHandler, and their results are discarded.
						// Only the first-time result is returned.
						handler(uh, sectionNo, true);		// Inside a preload of a UIM
					}
					++sectionNo;
				}
	
				// Now handle the first page.
				return firstTimeHandler(uh);			// Default page, always section 0
			}
	
			// Handle "Cancel" button. We use the existance of a parameter which
			// is the name of the button, but it may also be passed on the URL.
			String cancel = uh.getRequestParameter("cancel");
			// Only an empty value or "Button" counts as cancel. Any other value of "cancel" falls
			// through to normal section handling. Stored values and XMLs are cleared before
			// jumping back.
			if (cancel != null && (cancel.equals("") || cancel.equals("Button"))) {
				uh.clearValuesAndXmls();
				return this.jumpBack(req, res);
			}
			
			// Get the section to be processed
			String section = req.getParameter("section");
			// Without a section parameter, sectionNo stays -1. The URL is then stored as
			// "section-1_url" and handler receives -1.
			int sectionNo = -1;
			if (section != null) {
				try {
					String numStr = section;
					// Both "section3" and "3" give 3. "sectionX" throws.
					if (section.startsWith("section")) {
						numStr = section.substring(7);
					}
					sectionNo = Integer.parseInt(numStr);
				} catch (NumberFormatException e) {
					throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
				}
			}

			// Note the URL for this section, so it can be called directly from another section
			String url = uh.servletUrl() + "?" + req.getQueryString();
			uh.setValue("section" + sectionNo + "_url", url);
			// This session value is later replaced by the jsp name whenever forwardToSection or
			// forwardToPanel runs.
			setSectionUrl(req, url);
	
			// Call the handler to process the section
			if (getServerDebugLevel() > 0) {
				logger.debug("Debug: " + this.getClass().getName()
						+ ".appServletCode: calling handleSection for section " + sectionNo + "." );
			}
			
			
			// A placeholder mode is set before handler runs, so the request attributes never hold
			// values from an earlier forward. A handler that calls setSectionMode replaces it.
			setSectionMode(req, sectionNo, "--mode not set--");
			return handler(uh, sectionNo, false);		// Not preloading for this section.
			
		} catch(Exception e) {
			handleException(req, res, e);
			ServletException servletException = new ServletException("Error: " + e);			
			servletException.setStackTrace(e.getStackTrace());
			throw servletException;
		}
	}
	
	/**
	 * This is stored for the current request only. jspInitialPageMode returns null if it was never
	 * set.
	 */
	public void setInitialPageMode(HttpServletRequest req, String initialPageMode)
	{
		req.setAttribute(REQUEST_VARIABLE_INITIAL_MODE, initialPageMode);
	}
	public static String jspInitialPageMode(HttpServletRequest req)
	{
		return (String) req.getAttribute(REQUEST_VARIABLE_INITIAL_MODE);
	}
	

	/**
	 * This is a session attribute, so it outlives the request, and the last writer wins.
	 */
	private void setSectionUrl(HttpServletRequest req, String url) {
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, url);
	}
	
	/**
	 * Used by the handler handler() to remember which page mode is being displayed, written 
	 * to a request variable so it is available to jsp header files.
	 */
	public static void setSectionMode(HttpServletRequest req, int sectionNo, String mode)
	{
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + sectionNo);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
	}
	public static void setSectionMode(HttpServletRequest req, String section, String mode)
	{
		req.setAttribute(REQUEST_VARIABLE_SECTION, section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
	}
	
	/**
	 * For jsp's - find out if the page has been asked to show a (section,mode) URL directly, instead
	 * of using the Ajax approach.
	 */
	public static boolean jspInline(HttpServletRequest req)
	{
		// Presence alone counts, so "inline=" and "inline=false" both return true.
		String inlineStr = req.getParameter(REQUEST_VARIABLE_INLINE);
		if (inlineStr == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * For jsp's - get the current section, from the request.
	 */
	@Deprecated
	public static String jspSection(HttpServletRequest req)
	{
		// In inline mode the URL parameters take precedence over the request attributes set by the
		// handler.
		if (jspInline(req)) {
			return req.getParameter(REQUEST_VARIABLE_INLINE_SECTION);
		}
		return (String) req.getAttribute(REQUEST_VARIABLE_SECTION);
	}
	
	public static String jspSectionType(HttpServletRequest req)
	{
		return (String) req.getSession().getAttribute(SESSION_VARIABLE_SECTION_TYPE);
	}
	
	public static String jspSectionUrl(HttpServletRequest req)
	{
		return (String) req.getSession().getAttribute(SESSION_VARIABLE_SECTION_URL);
	}
	
	/**
	 * For jsp's - get the number of the current section.
	 */
	public static int jspSectionNo(HttpServletRequest req)
	{
		String prefix = "section";
		try {
			String section = AjaxUIM.jspSection(req);
			// Accepts "section4" or "4". Only a non-numeric remainder maps to -1, e.g. "sectionX"
			// gives -1.
			if (section.startsWith(prefix)) {
				section = section.substring(prefix.length());
			}
			return Integer.parseInt(section);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * For jsp's - get the current mode, from the request.
	 */
	@Deprecated
	public static String jspMode(HttpServletRequest req)
	{
		if (jspInline(req)) {
			return req.getParameter(REQUEST_VARIABLE_INLINE_MODE);
		}
		return (String) req.getAttribute(REQUEST_VARIABLE_MODE);
	}
	
	/**
	 * This method is called when the first request for a transaction arrives.
	 * This is a good place to hook to the repository etc...
	 */
	public abstract boolean init(UimHelper uh)
		throws EvnoriaException, ServletException, IOException;

	
	/**
	 * This method is called when the first request for a transaction arrives.
	 * Each trancsaction contains a number of sections, which may be preloaded
	 * to have some data ready to display. The default (first time) page is
	 * always section zero.
	 */
	public abstract UimResult firstTimeHandler(UimHelper uh)
		throws ServletException, IOException, EvnoriaException;
	
	/**
	 * Handle data for a section.
	 */
	public abstract UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
		throws ServletException, IOException, EvnoriaException;
	
	@Deprecated
	public static void sortXmlTable(UiModule uim, UimHelper uh, String section, RPanel panel, String tableName,
			String sortValue) throws EvnoriaException
	{
		uh.sortXmlTable(section, panel.getName(), tableName, sortValue);
	}
	
	@Deprecated
	public void genericSectionSetDefinitionForSearchMode(UimHelper uh, int section, RPanel panel, DDEntity entity,
			boolean isFrame) throws EvnoriaException
	{
		genericSectionSetDefinitionForSearchMode(uh, "section" + section, panel, entity, isFrame);
	}
	
	public void genericSectionSetDefinitionForSearchMode(UimHelper uh, String section, RPanel panel, DDEntity entity,
			boolean isFrame) throws EvnoriaException
	{
		genericSectionSetDefinitionForSearchMode(uh, section, panel.getName(), entity, isFrame);
	}
	
	public void genericSectionSetDefinitionForSearchMode(UimHelper uh, String section, String mode, DDEntity entity,
			boolean isFrame) throws EvnoriaException
	{
		String servletUrl = uh.servletUrl();
		
		// Javascript function to switch the section to search mode
		String searchModeFunctionName = mode + "_searchMode";
		StringBuffer buf = new StringBuffer();
		buf.append("function " + searchModeFunctionName + "()\n");
		buf.append("{\n");
		buf.append("//alert('" + searchModeFunctionName + "()');\n");
		buf.append("    var url = '" + servletUrl + "';\n");
		// The section value is written as a quoted string in ttSetParameter, but as a bare script
		// expression in ttSetSectionUrl. It therefore has to be valid in both places. servletUrl
		// and mode are also written into the script unescaped.
		buf.append("    url = ttSetParameter(url, 'section', '" + section + "');\n");
		buf.append("    url = ttSetParameter(url, 'op', '" + mode + "_searchMode');\n");
		buf.append("//alert('url='+url);\n");
		buf.append("    ttSetSectionUrl(" + section + ", url);\n");
		buf.append("\n");
		buf.append("    return false;\n");
		buf.append("}\n");
		String searchModeFunction = buf.toString();
		
		// Javascript function to run the search using the fields in the section
		String searchFunctionName = mode + "_search";
		buf = new StringBuffer();
		buf.append("function " + searchFunctionName + "()\n");
		buf.append("{\n");
		buf.append("//alert('" + searchFunctionName + "');\n");
		buf.append("var url = '" + servletUrl + "';\n");
		buf.append("url = ttSetParametersFromSection(url, " + section + ");\n");
		buf.append("url = ttSetParameter(url, 'section', '" + section + "');\n");
		buf.append("url = ttSetParameter(url, 'op', '" + mode + "_search');\n");
		buf.append("url = ttTimestampParameter(url, 'now');\n");
		buf.append("//\t  alert('url='+url);\n");
		buf.append("ttSetSectionUrl(" + section + ", url);\n");
		buf.append("return false;\n");
		buf.append("}\n");
		String searchFunction = buf.toString();
		
		// One field for each searchable attribute
		XmlSectionDefinition fd = new XmlSectionDefinition();
		Enumeration<DDAttribute> enumx = entity.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attrib = enumx.nextElement();
			if (! attrib.g_IsSearchable()) {
				continue;
			}
			String name = attrib.getName();
			// One field is added per searchable attribute, in attribute order. With no searchable
			// attributes, only the search-mode function and the search button are defined.
			fd.startField(name, 3);
		}
		fd.endField();
		fd.addFunction(searchModeFunctionName, 101, 1, searchModeFunction);
		fd.startField("searchButton", 1);
		fd.addFunction(searchFunctionName, 101, 1, searchFunction);
		// The definition is stored under the (section, mode) name. The details saved next are what
		// the forward, search and select methods look up later.
		uh.setSectionDefinition(section, mode, fd);
		
		GenericSectionDetails details = new GenericSectionDetails(section, mode, entity, isFrame, 1);
		details.saveInModule(this, uh);
	}
	
	public void genericSectionSetDefinitionForListMode(UimHelper uh, int section, RPanel panel, DDEntity entity,
			boolean isFrame, boolean selectButton, boolean selectableRow) throws EvnoriaException
	{
		genericSectionSetDefinitionForListMode(uh, "section" + section, panel, entity, isFrame, selectButton,
				selectableRow);
	}
	
	public void genericSectionSetDefinitionForListMode(UimHelper uh, String section, RPanel panel, DDEntity entity,
			boolean isFrame, boolean selectButton, boolean selectableRow) throws EvnoriaException
	{
		genericSectionSetDefinitionForListMode(uh, section, panel.getName(), entity, isFrame, selectButton,
				selectableRow);
	}
	
	public void genericSectionSetDefinitionForListMode(UimHelper uh, String section, String mode, DDEntity entity,
			boolean isFrame, boolean selectButton, boolean selectableRow) throws EvnoriaException
	{
		String servletUrl = uh.servletUrl();
		
		// Javascript function to select a record, passing its key fields
		StringBuffer buf = new StringBuffer();
		String functionName = mode + "_select";
		buf.append("function " + functionName + "()\n");
		buf.append("{\n");
		buf.append("//alert('" + functionName + "()');\n");
		buf.append("    var url = '" + servletUrl + "';\n");
		Enumeration<DDAttribute> enumx = entity.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attribute = enumx.nextElement();
			// Only primary or unique key attributes are passed. Each one is read from the field
			// currentKey_<name> of the section.
			if (! attribute.g_PrimaryKey() && ! attribute.g_UniqueKey()) {
				continue;
			}
			String name = attribute.getName();
			buf.append("    url = ttSetParameterFromField(url, '" + name + "', " + section + ", 'currentKey_" + name
					+ "', 0);\n");
		}
		buf.append("    url = ttSetParameter(url, 'section', '" + section + "');\n");
		buf.append("    url = ttSetParameter(url, 'op', '" + mode + "_select');\n");
		buf.append("    url = ttTimestampParameter(url, 'now');\n");
		buf.append("//alert('url='+url);\n");
		buf.append("    ttSetSectionUrl(" + section + ", url);\n");
		buf.append("    return false;\n");
		buf.append("}\n");
		String selectFunction = buf.toString();
		
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.startField("recordSelectedButton", 1);
		fd.addFunction(functionName, 101, 1, selectFunction);
		uh.setSectionDefinition(section, mode, fd);
		
		GenericSectionDetails details = new GenericSectionDetails(section, mode, entity, isFrame, 1);
		if (selectButton) {
			details.setAttribute("selectButton", "Y");
		}
		if (selectableRow) {
			details.setAttribute("selectableRow", "Y");
		}
		details.saveInModule(this, uh);
	}
	
	@Deprecated
	public void genericSectionSetDefinitionForEditMode(UimHelper uh, int section, RPanel panel, DDEntity entity,
			boolean isFrame, boolean saveButton) throws EvnoriaException
	{
		genericSectionSetDefinitionForEditMode(uh, "section" + section, panel, entity, isFrame, saveButton);
	}
	
	public void genericSectionSetDefinitionForEditMode(UimHelper uh, String section, RPanel panel, DDEntity entity,
			boolean isFrame, boolean saveButton) throws EvnoriaException
	{
		ButtonList buttons = new ButtonList();
		if (saveButton) {
			buttons.add(ButtonList.ROW_BUTTON, "saveButton", panel.getName() + "Select");
		}
		String variable = genericSectionListVariable(section, panel.getName());
		XData listDef = entityFieldDefinition(uh.getRequest(), uh.getResponse(), entity, null, variable, buttons, MODE_EDIT,
				null, LANGUAGE_USER);
		uh.setSectionDefinition(section, panel, listDef);
		
		GenericSectionDetails details = new GenericSectionDetails(section, panel.getName(), entity, isFrame, 1);
		if (saveButton) {
			details.setAttribute("saveButton", "Y");
		}
		details.saveInModule(this, uh);
	}
	
	private UimResult genericSectionForwardToPage(UimHelper uh, String section, String mode, String jspName)
			throws ServletException, IOException, EvnoriaException
	{
		// The session lock is held across setting the mode, storing the details and the forward.
		// Other code that locks the same session object cannot run between these steps.
		HttpSession session = uh.getRequest().getSession(true);
		GenericSectionDetails details = GenericSectionDetails.getFromModule(this, uh, section, mode);
		// An unknown (section, mode) pair throws before any request attribute or value is written.
		if (details == null) {
			throw new EvnoriaException("genericSectionForward: invalid section/mode (" + section + "," + mode + ")");
		}
		UimResult result;
		synchronized (session) {
			setSectionMode(uh.getRequest(), section, mode);
			// The generic jsps read the details under this name. They are saved per module by the
			// genericSectionSetDefinitionFor... methods.
			uh.setValue(VARIABLE_SECTION_DETAILS, details);
			result = forward_internal(uh.getRequest(), uh.getResponse(), jspName);
		}
		return result;
	}
	
	@Deprecated
	public UimResult genericSectionForwardToSearchMode(UimHelper uh, int section, RPanel panel)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToSearchMode(uh, "section" + section, panel);
	}
	
	public UimResult genericSectionForwardToSearchMode(UimHelper uh, String section, RPanel panel)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToSearchMode(uh, section, panel.getName());
	}
	
	public UimResult genericSectionForwardToSearchMode(UimHelper uh, String section, String mode)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToPage(uh, section, mode, "/generic/genericSectionSearch.jsp");
	}
	
	public UimResult genericSectionForwardToListMode(UimHelper uh, String section, RPanel panel)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToListMode(uh, section, panel.getName());
	}
	
	public UimResult genericSectionForwardToListMode(UimHelper uh, String section, String mode)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToPage(uh, section, mode, "/generic/genericSectionList2.jsp");
	}
	
	public UimResult genericSectionForwardToEditMode(UimHelper uh, String section, RPanel panel)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToEditMode(uh, section, panel.getName());
	}
	
	@Deprecated
	public UimResult genericSectionForwardToEditMode(UimHelper uh, String section, String mode)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToPage(uh, section, mode, "/generic/genericSectionEdit.jsp");
	}
	
	public UimResult genericSectionForwardToDisplayMode(UimHelper uh, String section, String mode)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToPage(uh, section, mode, "/generic/genericSectionDisplay.jsp");
	}
	
	public UimResult genericSectionForwardToAddMode(UimHelper uh, String section, String mode)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionForwardToPage(uh, section, mode, "/generic/genericSectionAdd.jsp");
	}
	
	public boolean genericSectionSearch(UimHelper uh, String searchSection, RPanel searchPanel, String listSection,
			RPanel listPanel) throws ServletException, IOException, EvnoriaException
	{
		return genericSectionSearch(uh, searchSection, searchPanel.getName(), listSection, listPanel.getName());
	}
	
	public boolean genericSectionSearch(UimHelper uh, String searchSection, String searchMode, String listSection,
			String listMode) throws ServletException, IOException, EvnoriaException
	{
		GenericSectionDetails details = GenericSectionDetails.getFromModule(this, uh, searchSection, searchMode);
		if (details == null) {
			throw new EvnoriaException("genericSectionForward: invalid section/mode (" + searchSection + "," + searchMode
					+ ")");
		}
		DDEntity entity = details.getEntity();
		
		// Build the select request from the search criteria
		String defName = UimHelper.sectionDefinitionName(searchSection, searchMode);
		XData definition = uh.getXml(defName, 2);
		String name = entity.getNewId();
		String xml = "<xpc>\n  <" + name + " method=\"select\" maxRecords='-1'>\n"
				+ uh.xmlSearchFromReply(entity, definition, 0)
				+ "  </" + name + ">\n"
				+ "</xpc>";
		
		// Run the select, placing the results in the list variable
		String variableName = genericSectionListVariable(listSection, listMode);
		// Both "select" and "notfound" replies are accepted. The method returns true only when the
		// reply root is "select", so a search with no matches returns false instead of throwing.
		XData output = xpc(uh.getRequest(), uh.getResponse(), new XData(xml), "select;notfound", variableName);
		return output.getRootType().equals("select");
	}
	
	public boolean genericSectionSelect(UimHelper uh, String section, RPanel panel)
			throws ServletException, IOException, EvnoriaException
	{
		return genericSectionSelect(uh, section, panel.getName());
	}
	
	@Deprecated
	public boolean genericSectionSelect(UimHelper uh, String section, String mode)
			throws ServletException, IOException, EvnoriaException
	{
		GenericSectionDetails details = GenericSectionDetails.getFromModule(this, uh, section, mode);
		if (details == null) {
			throw new EvnoriaException("genericSectionForward: invalid section/mode (" + section + "," + mode + ")");
		}
		DDEntity entity = details.getEntity();
		String entityName = entity.getNewId();
		
		// Select the record using the primary key values passed as parameters
		StringBuffer xml = new StringBuffer();
		xml.append("<xpc>\n");
		xml.append("  <" + entityName + " method=\"select\">\n");
		Enumeration<DDAttribute> enumx = entity.getAttributes();
		while (enumx.hasMoreElements()) {
			DDAttribute attribute = enumx.nextElement();
			if (! attribute.g_PrimaryKey()) {
				continue;
			}
			String name = attribute.getName();
			// Every primary key attribute must arrive as a request parameter, and a missing one
			// throws with its name. An empty value is accepted as it is.
			String value = uh.getRequest().getParameter(name);
			if (value == null) {
				throw new EvnoriaException("Expected parameter '" + name + "'");
			}
			// Values are escaped with xmlFmt. Attribute names are written into the XML unescaped.
			xml.append("  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">");
		}
		xml.append("  </" + entityName + ">\n");
		xml.append("</xpc>");
		
		String variableName = genericSectionRecordVariable(section, mode);
		XData output = xpc(uh.getRequest(), uh.getResponse(), new XData(xml.toString()), "select;notfound",
				variableName);
		return output.getRootType().equals("select");
	}
	
	/**
	 * For example, section "section2" with mode "custList" gives "listData-section2-custList".
	 */
	public static String genericSectionListVariable(String section, String mode)
	{
		return "listData-" + section + "-" + mode;
	}
	
	public static String genericSectionRecordVariable(String section, String mode)
	{
		return "recordData-" + section + "-" + mode;
	}
	
	protected String genericSectionEntityVariable(String section, String mode)
	{
		return "genericSection-" + section + "-" + mode + "-entity";
	}
	
	protected String genericSectionTypeVariable(String section, String mode)
	{
		return "genericSection-" + section + "-" + mode + "-type";
	}
	
	protected String genericSectionIsFrameVariable(String section, String mode)
	{
		return "genericSection-" + section + "-" + mode + "-isFrame";
	}
	
	/**
	 * Look for an operator method for the "op" request value, named op_<i>section</i>_<i>op</i>
	 * (or op_<i>op</i> if no section is given), and call it.
	 * <p>
	 * If this method returns <code>true</code>, the operation has been handled. 
	 * If it returns <code>false</code>, the handler() method should attempt to handle the request.  
	 * 
	 * @param uh
	 * @param section
	 * @param loadingInitialData
	 * @return		True if a default operator was called, false if the handler() call needs to handle processing.
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public final boolean defaultOperationHandling(UimHelper uh, String section, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
	{
		String op = uh.getRequestValue("op");
		if (op == null || op.equals("")) {
			// There was no operation specified, so there's nothing to do.
			return false;
		}
		
		
		// Try to find an operator specific the current section and/or mode.
		// E.g. method op_section0_search() or op_productOrder4_search().
		String requiredMethod = "op_";
		// The method name is built as op_<section>_<op>. For example, section "section0" and op
		// "search" give op_section0_search. A null or empty section gives op_search, and a null
		// section is passed to the operator as "".
		if (section == null) {
			section = "";
		} else if (! section.equals("")) {
			requiredMethod += section + "_";
		}
		requiredMethod += op;
		Class<?> cls = this.getClass();
		// getMethods returns only public methods, inherited ones included, so an operator method
		// must be public to be found.
		Method methods[] = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			String name = method.getName();
					
			// Only look at methods with the correct name
			if (! name.equals(requiredMethod)) {
				continue;
			}
			
			// The method must have the correct number of parameters...
			Class[] parameterTypes = method.getParameterTypes();
			// The first public method with the required name decides the outcome. If its
			// parameters are not exactly (UimHelper, String, primitive boolean), an exception is
			// thrown without looking at any other method of that name. The order returned by
			// getMethods is unspecified, so overloading an operator name makes the result
			// unpredictable.
			if (parameterTypes.length == 3
					&& parameterTypes[0] == UimHelper.class
					&& parameterTypes[1] == String.class
					&& parameterTypes[2].getName().equals("boolean")) {
				
				// Call the method, and return the result.
				Object[] args = new Object[3];
				args[0] = uh;
				args[1] = section;
				args[2] = new Boolean(loadingInitialData);
				try {
					// Any value the operator method returns is ignored. A call that completes
					// always counts as handled.
					method.invoke(this, args);
					return true;
				} catch (IllegalArgumentException e) {
					throw new EvnoriaException("Internal error: cannot call method "
							+ requiredMethod + ": " + e);
				} catch (IllegalAccessException e) {
					throw new EvnoriaException("Internal error: cannot call method "
							+ requiredMethod + ": " + e);
				} catch (InvocationTargetException e) {
					// The operator's own exception is rethrown as a EvnoriaException that carries
					// the cause's message and stack trace, but not the cause object.
					Throwable cause = e.getCause();
					EvnoriaException exception = new EvnoriaException("Error in UIM operator method: " + requiredMethod + ": " + cause);
					exception.setStackTrace(cause.getStackTrace());
					throw exception;
				}
			}
			
			
			// Something was badly wrong if we found the method name, but not the correct parameters.
			throw new EvnoriaException("Method " + this.getClass().getName() + "." + requiredMethod
					+ "() exists, but does not accept standard parameters opXXXX(UimData uh, String section, boolean loadingInitialData)");
			
		}
		
		// The ooperator was not found, so there's nothing to do.
		return false;
	}
	
	
	
	

	@Deprecated
	public final boolean defaultOperationHandling(HttpServletRequest req, HttpServletResponse res,
			UimHelper uh, int sectionNo, boolean loadingInitialData)
			throws ServletException, IOException, EvnoriaException
	{
		String op = req.getParameter("op");
		if (op == null || op.equals("")) {
			// There was no operation specified, so there's nothing to do.
			return false;
		}
		
		
		// Try to find an operator specific the current section number and/or mode.
		// E.g. method op_0_search() or op_4_search().
		String requiredMethod = "op_";
		// A negative section number leaves the number out of the name. Section 4 and op "search"
		// give op_4_search, and -1 with the same op gives op_search. The operator must take
		// (HttpServletRequest, HttpServletResponse, UimHelper, int, boolean).
		if (sectionNo >= 0) {
			requiredMethod += sectionNo + "_";
		}
		requiredMethod += op;
		Class<?> cls = this.getClass();
		Method methods[] = cls.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			String name = method.getName();
					
			// Only look at methods with the correct name
			if (! name.equals(requiredMethod)) {
				continue;
			}
			
			// The method must have the correct number of parameters...
			Class[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length == 5
					&& parameterTypes[0] == HttpServletRequest.class
					&& parameterTypes[1] == HttpServletResponse.class
					&& parameterTypes[2] == UimHelper.class
					&& parameterTypes[3].getName().equals("int")
					&& parameterTypes[4].getName().equals("boolean")) {
				
				// Call the method, and return the result.
				Object[] args = new Object[5];
				args[0] = req;
				args[1] = res;
				args[2] = uh;
				args[3] = new Integer(sectionNo);
				args[4] = new Boolean(loadingInitialData);
				try {
					method.invoke(this, args);
					return true;
				} catch (IllegalArgumentException e) {
					throw new EvnoriaException("Internal error: cannot call method "
							+ requiredMethod + ": " + e);
				} catch (IllegalAccessException e) {
					throw new EvnoriaException("Internal error: cannot call method "
							+ requiredMethod + ": " + e);
				} catch (InvocationTargetException e) {
					// Here an operator's own exception is reported the same way as a call that
					// could not be made, with only its text kept.
					throw new EvnoriaException("Internal error: cannot call method "
							+ requiredMethod + ": " + e);
				}
			}
			
			
			// Something was badly wrong if we found the method name, but not the correct parameters.
			throw new EvnoriaException("Method " + this.getClass().getName() + "." + requiredMethod
					+ "() exists, but does not accept standard parameters opXXXX(HttpServletRequest req, HttpServletResponse res, UimData uh, int sectionNo, boolean loadingInitialData)");
			
		}
		
		// The ooperator was not found, so there's nothing to do.
		return false;
	}
	
	
	
	public UimResult forwardToSection(HttpServletRequest req, HttpServletResponse res, int section, String mode)
			throws EvnoriaException, ServletException, IOException
	{
		DDUiModule uim = getDefinition();
		// A panel that exists but is not a DDSectionMode fails this cast with a ClassCastException
		// rather than the message below.
		DDSectionMode sm = (DDSectionMode) uim.findPanel(mode);
		if (sm == null) {
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has no definition for panel '" + mode + "'.");
		}
		DDSectionType st = NorbeLio.findSectionType(sm.getType());
		if (st == null) {
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has unknown sectionType for panel '" + mode + "'.");
		}
		String jspName = st.getSectionJsp(sm);
		
		// The section is stored with the "section" prefix, e.g. 2 becomes "section2", which
		// matches what jspSectionNo strips off.
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
		
		// These are set in the session, because they may be needed when called from a regular jsp page.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sm.getType());
		// The session URL attribute receives the jsp name here. This replaces the servlet URL that
		// appServletCode stored through setSectionUrl.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		
		System.out.println(this.getClass().getName() + ": forwarding section " + section + "/" + mode + " to " + jspName
				+ " (type is " + sm.getType() + ")");
		
		
		return super.forward_internal(req, res, jspName);
	}
	

	@Deprecated
	public UimResult forwardToPanel(HttpServletRequest req, HttpServletResponse res, String section, RPanel rpanel)
			throws EvnoriaException, ServletException, IOException
	{
		if (rpanel == null) {
			throw new UiModuleException("Null value for parameter 'panel' passed to AjaxUIM.forwardToPanel()");
		}
		DDUiModule uim = getDefinition();
		String mode = rpanel.getName();
		
		DDSectionMode sm = (DDSectionMode) uim.findPanel(mode);
		if (sm == null) {
			throw new UiModuleException("Panel [" + mode + "] is not defined in the repository for UIM "
					+ this.getClass().getName());
		}
		String sectionType = sm.getType();
		DDSectionType st = NorbeLio.findSectionType(sectionType);
		if (st == null) {
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has unknown sectionType for panel '" + rpanel.getName() + "'.");
		}
		String jspName = st.getSectionJsp(sm);
		
		// The section string is stored as given, with no prefix added, so callers pass the full
		// name such as "section2".
		req.setAttribute(REQUEST_VARIABLE_SECTION, section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
		
		// These are set in the session, because they may be needed when called from a regular jsp page.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sm.getType());
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		
		System.out.println(this.getClass().getName() + ": forwarding panel " + section + "/" + mode + " to " + jspName
				+ " (type is " + sectionType + ")");

		return super.forward_internal(req, res, jspName);
	}
	

	/*
	 * ------------------------- OLD STUFF STARTS HERE -------------------------
	 */
	
	
	
	public UimResult forwardToSection(HttpServletRequest req, HttpServletResponse res, String pageName, int section, String mode)
			throws EvnoriaException, ServletException, IOException
	{
		DDUiModule uim = getDefinition();
		DDSectionMode sm = (DDSectionMode) uim.findPanel(mode);

		DDSectionType st = NorbeLio.findSectionType(sm.getType());
		if (st == null) {
			throw new EvnoriaException("UIModule has unknown sectionType for page '" + pageName + "', section " + section + ", mode '" + mode + "'.");
		}
		String jspName = st.getSectionJsp(sm);
		
		// The alternate name is what gets stored in the session and forwarded to, not the
		// repository's jsp name.
		jspName = getAlternateUrl(req, res, jspName);
		
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);
		
		// These are set in the session, because they may be needed when called from a regular jsp page.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sm.getType());
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);

		System.out.println(this.getClass().getName() + ": forwarding section " + section + "/" + mode + " to " + jspName
				+ " (type is " + sm.getType() + ")");
		return forward_internal(req, res, jspName);
	}

	/**
	 * For jsp's - create output for the start of a section.
	 * <pre>
	 * The following is output:
	 * 	&lt;!-- START: <i>uri</i>  section1/editSgpAlcoholDetails-->
	 * 	&lt;INPUT type="hidden" name="currentSection" value="section1">
	 * 	&lt;INPUT type="hidden" name="section1_currentMode" value="editSgpAlcoholDetails">
	 * </pre>
	 * If a "frame" parameter is present, a standard html page header is written after the comment.
	 */
	@Deprecated
	public static String jspSectionStart(HttpServletRequest request)
	{
		StringBuffer out = new StringBuffer();
		// Section and mode are escaped because they may come straight from URL parameters in
		// inline mode.
		String section = htmlEncode(jspSection(request));
		String currentMode = htmlEncode(jspMode(request));
		out.append("<!-- START: " + htmlEncode(request.getRequestURI()) + "  " + section + "/" + currentMode + "-->\n");
		
		boolean insideFrame = false;
		// The page header is written only when a "frame" parameter is present, whatever its value.
		if (request.getParameter("frame") != null) {
			insideFrame = true;
		}

		// Provides the standard html page header if we are inside a frame
		if (insideFrame) {
			out.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
			out.append("<html>");
			out.append("<head>");
			out.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\">");
			out.append("<title>Phinza</title>");
			out.append("</head>");
			out.append("<body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
		}

		out.append("<INPUT type=\"hidden\" name=\"currentSection\" value=\""
				+ section + "\">\n");
		out.append("<INPUT type=\"hidden\" name=\"" + section
				+ "_currentMode\" value=\"" + currentMode + "\">\n");
		return out.toString();
	}

	/**
	 * For jsp's - create output for the end of a section.
	 * <pre>
	 * The following is output:
	 * 	&lt;!-- END: <i>uri</i>  section1/editSgpAlcoholDetails-->
	 * </pre>
	 * If an "inline" parameter is present, the html page footer is written before the comment.
	 */
	@Deprecated
	public static String jspSectionEnd(HttpServletRequest request)
	{
		StringBuffer out = new StringBuffer();
		String section = htmlEncode(jspSection(request));
		String currentMode = htmlEncode(jspMode(request));

		boolean insideFrame = false;
		if (request.getParameter("inline") != null) {
			insideFrame = true;
		}

		// Provide the standard html page footer
		if (insideFrame) {
			out.append("</body>");
			out.append("</html>");
		}
		out.append("<!-- END: " + htmlEncode(request.getRequestURI()) + "  " + section + "/" + currentMode + "-->\n");

		return out.toString();
	}

	private static String htmlEncode(String value)
	{
		// String.valueOf turns null into the text "null". Each character is replaced in a single
		// pass, so existing entities are escaped again. For example, a"b becomes a&quot;b.
		String str = String.valueOf(value);
		StringBuilder buf = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	
	
	public static XData jspGetXData(HttpServletRequest req, String xmlName, int actionIfNotFound)
			throws UiModuleException, ServletException, IOException
	{
		XData xmlData = null;
		HttpSession session = req.getSession();
		try {
			synchronized (session) {
				String className = jspUimClassname(req);
				UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
				xmlData = data.getXml(xmlName, actionIfNotFound);
			}
			return xmlData;
		} catch (UiModuleException e) {
			throw new ServletException(e);
		}
	}
	
	public static XNodes jspGetXNodes(HttpServletRequest req, String className, String xmlName, int actionIfNotFound, String xpath)
			throws UiModuleException, ServletException, IOException
	{
		XData xmlData = null;
		HttpSession session = req.getSession();
		try {
			synchronized(session) {
				UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0L);
				xmlData = data.getXml(xmlName, actionIfNotFound);
			}
			// When the stored XML is not found and actionIfNotFound allows it, the result is null
			// instead of an empty node list.
			if (xmlData == null) {
				return null;
			}
			return xmlData.getNodes(xpath);
		} catch (XDataException e) {
			throw new ServletException(e);
		}
	}

	
	
	/**
	 * This is final so every forward from this class and its subclasses goes through the parent's
	 * forward_internal unchanged.
	 */
	@Override
	public final UimResult forward_internal(HttpServletRequest req, HttpServletResponse res, String url)
			throws UiModuleException, ServletException, IOException
	{
		return super.forward_internal(req, res, url);
	}

	

	
	
	
	/*
	 * Support the definition of page, panel and section modes using an XML
	 * definition.
	 */
	
	StringBuffer pageDefinitionString = null;
	
	/**
	 * The call order is startPageDefinition, then any number of appendPageDefinition calls, then
	 * endPageDefinition. Calling start again discards the text gathered so far.
	 */
	protected void startPageDefinition()
	{
		pageDefinitionString = new StringBuffer();
		
	}
	
	protected void appendPageDefinition(String str)
		throws EvnoriaException
	{
		// Appending before start is rejected with an exception rather than silently dropped.
		if (pageDefinitionString == null) {
			throw new EvnoriaException("Must call startPageDefinition() before appendPageDefinition()");
		}
		pageDefinitionString.append(str);
	}
	
	/**
	 * The buffer is parsed and stored as "pageDefinition", the name appServletCode reads on first
	 * entry. The repository checks that follow only write to the log and never stop
	 * initialisation.
	 */
	protected void endPageDefinition(UimHelper uh, UimRegister register)
	{
		XData data = new XData(pageDefinitionString.toString());
		uh.setXml("pageDefinition", data);
		
		// Check consistency with the repository definition
		validateUIM();
		try {
			DDUiModule module = getDefinition();
			DDPage page = module.findPage("page");
			// The consistency check only runs when the repository defines a page named "page".
			if (page != null) {
				
				// Collate the modes defined for the UIM
				HashSet<DDSectionMode> foundSectionModes = new HashSet<DDSectionMode>();
				XNodes sections = data.getNodes("./section");
				// The section counter is used only in log messages. It counts sections in document
				// order starting from 0.
				int section = 0;
				while (sections.next()) {
					XNodes modes = sections.getNodes("./mode");
					while (modes.next()) {
						String mode = modes.getText(".");
						DDSectionMode sm = (DDSectionMode) module.findPanel(mode);
						if (sm == null) {
							// Modes containing "junk" are not reported
							if (mode.indexOf("junk") < 0) {
								logger.error("SECTION/MODE INCONSISTENCY: (" + section + "/" + mode + ") is defined in the page definition in");
								logger.error("  UiModule " + this.getClass().getName() + ", but it is not defined in repository");
							}
						} else {
							foundSectionModes.add(sm);
						}
					}
					++section;
				}
				
				// Check all the modes defined for the module
				for (DDPanel panel : module.getPanels()) {
					if (! (panel instanceof DDSectionMode)) {
						continue;
					}
					
					// We've got a section mode, but is it defined in any of the page definitions?
					DDSectionMode sm = (DDSectionMode) panel;
					// A section mode counts as used if it appears in any section of this page
					// definition.
					if (! foundSectionModes.contains(sm)) {
						logger.warn("POSSIBLE PANEL INCONSISTENCY: (" + sm.getName() + ") is defined in the repository, but is not defined");
						logger.warn("  in the definition in UiModule " + this.getClass().getName() + ".");
					}
				}
				
				
			}
		} catch (EvnoriaException e) {
			e.printStackTrace();
		}
	}
	
	
	public XData loadTabConfig(AjaxUIM uim, UimHelper uh, String configVariable, String subDirectory, String filename)
			throws EvnoriaException, IOException
	{
		// Locate the config file
		String path = TtConfig.cfgFilename(subDirectory, filename);
		if (path == null) {
			throw new XpcException("Could not find configuration file " + subDirectory + File.separator + filename);
		}
		FileInputStream is = new FileInputStream(path);
		XData config = new XData(is);
		is.close();
		
		// Load the data, and check it
		config.getDocument();
		uh.setXml(configVariable, config);
		return config;
		
	}
	public String pageDefinitionForTabs(XData config) throws EvnoriaException
	{
		// Get a list of the tabs
		XNodes tabs = config.getNodes("./tab");
		
		StringBuffer buf = new StringBuffer();
		tabs.first();
		while (tabs.next()) {
			String mode = tabs.getText("name");
			buf.append("    <mode>" + mode + "</mode>\n");
		}
		return buf.toString();
	}
	
	public void initForAllTabs(HttpServletRequest req, HttpServletResponse res, AjaxUIM module,
			UimHelper uh, int sectionNo, XData conf)
					throws EvnoriaException, ServletException, IOException
	{
		TabHelper.initForAllTabs(module, uh, sectionNo, conf);
	}
	
	
	/**
	 * Load the data for a tab section, using the tab configuration stored in the given variable.
	 * 
	 * @param req
	 * @param res
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @param tabConfigVariableName
	 * @return The result from TabHelper.loadDataForTabSection().
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	public UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse res,
			UimHelper uh, int sectionNo, boolean loadingInitialData, String tabConfigVariableName)
					throws EvnoriaException, ServletException, IOException
	{
		XData config = uh.getXml(tabConfigVariableName, 2);
		XNodes tabs = config.getNodes("./tab");
		return TabHelper.loadDataForTabSection(req, res, uh, sectionNo, loadingInitialData, this, tabs);
	}
	
	
}
