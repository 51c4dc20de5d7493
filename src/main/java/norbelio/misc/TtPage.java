package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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
 * TtPage is the base class for a Evnoria UiModule which uses
 * AJAX to provide section-within-jsp functionality.
 * Many applications follow a fairly standard approach, TtPage
 * provides a number of functions to assist.
 */
public abstract class TtPage extends ServletUiModule {
	static Logger logger = LoggerFactory.getLogger(TtPage.class);
	
	
	// Variables for storing the name of the current section and mode in the request object.
	private static final String REQUEST_VARIABLE_SECTION = "AjaxUIM.currentSection";
	private static final String REQUEST_VARIABLE_MODE = "AjaxUIM.currentMode";
	private static final String REQUEST_VARIABLE_INITIAL_MODE = "AjaxUIM.initialPageMode";

	/**
	 * Request parameters used when a section is invoked inline.
	 */
	public static final String REQUEST_VARIABLE_INLINE = "inline";
	public static final String REQUEST_VARIABLE_INLINE_SECTION = "section";
	public static final String REQUEST_VARIABLE_INLINE_MODE = "mode";


	// Variable for storing the url for the current section in the session object.
	private static final String SESSION_VARIABLE_SECTION_URL = "AjaxUIM.sectionUrl";
	
	private static final String SESSION_VARIABLE_SECTION_TYPE = "AjaxUIM.section_type";
	
	
	/**
	 * A string buffer used to generate the XML definition of the page definition.
	 * This is used in conjunction with the startPageDefinition(), appendPageDefinition()
	 * and endPageDefinition() methods.
	 */
	StringBuffer pageDefinitionString = null;
	
	/**
	 * Name of the variable holding the generated section details.
	 */
	public static final String VARIABLE_SECTION_DETAILS = "generatedSectionDetails";
	

	
	/**
	 * From the entity, populate the PKcol * fields with a sequence number
	 * or the current date/time. Used for the PKList at the beginning of an ADD.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public String fixedFieldXmlForAdd(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
	throws RepositoryException, ServletException, IOException, EvnoriaException {
		String xml = "";

		// For each attribute.
		for( Enumeration<DDAttribute> attributes = entity.getAttributes(); attributes.hasMoreElements(); ) {
			DDAttribute attrib = attributes.nextElement();
			String mode = attrib.g_SetValueMode();
			// Modes are matched case-sensitively. The add path handles only "S" (sequence) and "T"
			// (current time); other modes contribute nothing.
			if( mode.equals("S") ) {
				
				// Obtain a next number from the number pool.
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				// One number is drawn from the sequence for each such attribute on every call.
				String sequence = Sequence.nextNumber(security, attrib.g_SequenceName());
				String name = attrib.getName();
				// Each field is one two-space-indented element; the value is escaped by xmlFmt,
				// the element name is used as is. No matching attributes give an empty string.
				xml += "  <" + name + ">" + XData.xmlFmt(sequence) + "</" + name + ">\n";
				
			} else if( mode.equals("T") ) {
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				// The column type is compared case-insensitively. Anything other than DATE or
				// TIME, including TIMESTAMP, gets a full timestamp, formatted yyyy-mm-dd
				// hh:mm:ss.f...; DATE gives yyyy-mm-dd and TIME gives hh:mm:ss.
				if( type.toUpperCase().equals("DATE")) {
					Date date = new Date(System.currentTimeMillis());
					String text = date.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(text) + "</" + name + ">\n";
				} else if( type.toUpperCase().equals("TIME")) {
					Time time = new Time(System.currentTimeMillis());
					String text = time.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(text) + "</" + name + ">\n";
				} else {
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					String text = ts.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(text) + "</" + name + ">\n";
				}
			}
		}
		return xml;
	}
	
	/**
	 * Populate the PK col * fields in the entity PKList
	 * from the environment variables.
	 * Used for the PKList at the beginning of a SEARCH.
	 */
	public String fixedFieldXmlForSearch(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
	throws EvnoriaException {
		String xml = "";

		// For each attribute.
		for( Enumeration<DDAttribute> attributes = entity.getAttributes(); attributes.hasMoreElements(); ) {
			DDAttribute attrib = attributes.nextElement();
			String mode = attrib.g_SetValueMode();
			// Only mode "E" is filled for a search; the value is read from the environment named
			// by the attribute.
			if( mode.equals("E") ) {
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
			}
		}
		return xml;
	}

	/**
	 * From the entity, populate the PKCol * fields with a sequence number,
	 * the current date/time, or from environment variables.
	 * Used for the PKList at the beginning of an UPDATE or DELETE.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public String fixedFieldXmlForUpdate(HttpServletRequest req, HttpServletResponse res, DDEntity entity)
	throws RepositoryException, ServletException, IOException, EvnoriaException {
		String xml = "";

		// For each attribute.
		for( Enumeration<DDAttribute> attributes = entity.getAttributes(); attributes.hasMoreElements(); ) {
			DDAttribute attrib = attributes.nextElement();
			String mode = attrib.g_SetValueMode();
			// The update path accepts both "E" and "e" for environment values but only lowercase
			// "s" and "t" for sequences and timestamps.
			if( mode.equals("E") || mode.equals("e")) {
				
				// Set to environment variable
				String name = attrib.getName();
				String env = attrib.g_EnvironmentName();
				String value = XpcSecurity.getString(req, res, "phinza", env);
				xml += "  <" + name + ">" + XData.xmlFmt(value) + "</" + name + ">\n";
				
			} if( mode.equals("s") ) {
				
				// Obtain a next number from the generic key sequence table.
				XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
				String companyNo = XpcSecurity.getString(req, res, "phinza", "companyNo");
				// This sequence call also passes the companyNo environment value, unlike the add
				// path.
				String sequence = Sequence.nextNumber(security, attrib.g_SequenceName(), companyNo, null, null);
				String name = attrib.getName();
				xml += "  <" + name + ">" + XData.xmlFmt(sequence) + "</" + name + ">\n";
				
			} else if( mode.equals("t") ) {
				String type = attrib.g_ColumnType();
				String name = attrib.getName();
				if( type.toUpperCase().equals("DATE")) {
					Date date = new Date(System.currentTimeMillis());
					String text = date.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(text) + "</" + name + ">\n";
				} else if( type.toUpperCase().equals("TIME")) {
					Time time = new Time(System.currentTimeMillis());
					String text = time.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(text) + "</" + name + ">\n";
				} else {
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					String text = ts.toString();
					xml += "  <" + name + ">" + XData.xmlFmt(text) + "</" + name + ">\n";
				}
			}
		}
		return xml;
	}
	
	
	/**
	 * Constructor
	 */
	public TtPage() throws UiModuleException {		
	}
	
	
	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException
	{
		try {

			// Give the base class the opportunity to handle SessionMgmt links.
			if( checkIfLinkSelected(req, res)) {
				return null; // the subclass has forwarded to another module.
			}
			
			
			// Record in the session object which module is in use.
			HttpSession session = req.getSession();
			// The module class name is recorded on every request, not only on first entry.
			session.setAttribute("module", this.getClass().getName());

			
			if (uh.justEntered()) {
				
				// Initialise.
				if( !init(uh) )	// return false if the superclass has forwarded to another module.
					return null;

				
				// If client wants a given debugLevel, set it here
				String debugLevel = uh.getInput("debugLevel");
				if( debugLevel != null && !debugLevel.equals("") ){
					int iDebugLevel;
					try {
						iDebugLevel = Integer.parseInt(debugLevel);
						setDebugLevel(iDebugLevel);
						// The level echoed back is whatever getClientDebugLevel() reports after
						// setDebugLevel(), which need not equal the number requested.
						String s = "" + getClientDebugLevel();
						uh.setValue("debugLevel", s);	// Echo the debugLevel back to the jsp
						setDebugLevel(req, s);
					} catch (NumberFormatException e) {
						// A non-numeric debugLevel ends up in the EvnoriaException handler below, so
						// the request gets handleException() and null.
						throw new EvnoriaException("Invalid value for input parameter 'debugLevel' ("+debugLevel+")");
					}
				}
				
				
				/*
				 * Initialise the page definition.
				 */
				XData pageDef = uh.getXml("pageDefinition", 2);
				
				
				// Load the data for any sections marked for preloading.
				XNodes sections = pageDef.getNodes("/*/section");
				int sectionNo = 0;
				while( sections.next()) {

					String section = sections.getText("./name");
					// An unnamed section is named from its position among all sections, named or
					// not, so an unnamed third section becomes "section2".
					if( section == null || section.equals("") )
						section = "section" + sectionNo;

					String preload = sections.getText("preload");
					// Any preload value starting with Y or y (e.g. "yes") preloads the section.
					// This happens before loadDataFirstTime(), with loadingInitialData set to
					// true.
					if( preload.toUpperCase().startsWith("Y")) {
						loadDataAfterFirstTime(req, res, section, true);
					}
					sectionNo++;
				}
				
				// Client has entered this module for the first time
				return loadDataFirstTime(req, res);
			}


			
			
			
			// See if the user just clicked cancel, which should always be handled automatically.
			String cancel = uh.getRequestParameter("cancel");
			// Cancel is honoured only when the parameter is present and is empty or "Button". Any
			// other value falls through to normal section handling.
			if (cancel != null && (cancel.equals("") || cancel.equals("Button")) ) {
				uh.clearValuesAndXmls();
				return jumpBack(req, res);
			}

			
			// Run the appropriate event handler, based on the section that generated the event.
			String section = req.getParameter("section");			
			String url = uh.servletUrl();
			// The full URL with query string is stored both as the UimHelper value
			// "section_<section>_url" and in the session, so the current tab can be reached again.
			url += "?" + req.getQueryString();	// Save the URL, so we can return to this particular tab via URL
			uh.setValue("section_" + section + "_url", url);
			setSectionUrl(req, url);	// Save the URL for this section in the session object
			if( getServerDebugLevel() > 0 )
				logger.debug("Debug: " + this.getClass().getName() + ".appServletCode: calling loadDataAfterFirstTime for section " + section + ".");
			// The placeholder mode means a jsp sees a non-null mode unless the subclass sets a
			// real one before forwarding.
			setSectionMode(req, section, "--mode not set--");

			return loadDataAfterFirstTime(req, res, section, false); 						

		} catch( EvnoriaException e ) {
			handleException(req, res, e);
			return null;
		} catch( Exception e ) {
			handleException(req, res, e);
			return null;
		} 	
	}

	
	public void setInitialPageMode(HttpServletRequest req, String initialPageMode) {
		// The initial page mode lives only for this request and is read back by
		// jspInitialPageMode().
		req.setAttribute(TtPage.REQUEST_VARIABLE_INITIAL_MODE, initialPageMode);
	}
	
	public static String jspInitialPageMode(HttpServletRequest req) {
		return (String)req.getAttribute(TtPage.REQUEST_VARIABLE_INITIAL_MODE);
	}
	
	
	private void setSectionUrl(HttpServletRequest req, String url) {
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, url);
	}

	
	public void setSectionMode(HttpServletRequest req, String section, String mode) {
		// The section is stored with a "section" prefix, so section "0" is seen by the jsp as
		// "section0".
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);	// Store current section in the transient request object
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);			// Store current mode in the transient request object
	}

	
	
	/*
	 * Methods available to jsp files.
	 */
	
	
	/**
	 * Determine if the jsp is being invoked inline to an existing page,
	 * or as a module in its own right.
	 * @param req
	 */
	public static boolean jspInline(HttpServletRequest req) {
		// The mere presence of the parameter, even with an empty value, counts as inline.
		if(req.getParameter(TtPage.REQUEST_VARIABLE_INLINE) != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Return the current section name from a jsp file. This will have been
	 * store for us by the superclass, and will be of the form
	 * "sectionNNNN" where NNNN id an integer, such as 0, 1, 2, 3, etc.
	 * @param req
	 */
	public static String jspSection(HttpServletRequest req) {
		// Inline, the raw section parameter is returned without the "section" prefix. Otherwise
		// the request attribute written by setSectionMode() or the forward methods is returned.
		if( jspInline(req))
			return req.getParameter(REQUEST_VARIABLE_INLINE_SECTION);
		else
			return (String)req.getAttribute(REQUEST_VARIABLE_SECTION);
	}
	
	/**
	 * Return the section type of the current section on a jsp file. This will have been
	 * stored for us by the superclass.
	 * @param req
	 */
	public static String jspSectionType(HttpServletRequest req) {
		return (String)req.getSession().getAttribute(SESSION_VARIABLE_SECTION_TYPE);
	}
	
	/**
	 * Return the current section URL from a jsp file. This is used for
	 * tabbed modules, when we need to jump back to the correct section
	 * @param req
	 */
	public static String jspSectionUrl(HttpServletRequest req) {
		return (String)req.getSession().getAttribute(SESSION_VARIABLE_SECTION_URL);
	}

	/**
	 * Return the current section mode from a jsp file. This will have been
	 * store for us by the superclass.
	 * @param req
	 */
	public static String jspMode(HttpServletRequest req) {
		if( jspInline(req))
			return req.getParameter(REQUEST_VARIABLE_INLINE_MODE);
		else
			return (String)req.getAttribute(REQUEST_VARIABLE_MODE);
	}
	
	
	
	/*
	 * Methods which subclasses must implement.
	 */
	
	
	/**
	 * Method, implemented by the subclass, to perform any required initialisation.
	 * 
	 * @param uh -- UimHelper which provides access to xml's and variables.
	 * @return -- true if processing continues in the current module, false if some other module has taken over.
	 */
	public abstract boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException;
	
	
	/**
	 * After init() has run, load the screen(s) for the first time.
	 * 
	 * @return -- a UimResult object.
	 */
	public abstract UimResult loadDataFirstTime(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, EvnoriaException;

	

	/**
	 * This is invoked after one of the 'sections' has performed an action.
	 * The data for other sections may need updating to reflect the change.
	 * @param section -- the name of the section which initiated the request.
	 */
	public abstract UimResult loadDataAfterFirstTime(HttpServletRequest req, HttpServletResponse res, String section, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException;
	
	
	
	
	/*
	 * Methods for managing the XML for each section.
	 */
	public static String sectionDefinitionName(String section, String mode) {
		// For example, section "section0" and mode "edit" give "section0_edit_fieldDefinition".
		return section + "_" + mode + "_fieldDefinition";
	}

	/**
	 * Add the definition for one section mode to this module.
	 * 
	 * @param uh
	 * @param section
	 * @param mode
	 */
	@Deprecated
	public void setSectionDefinition(UimHelper uh, String section, String mode, XData definition) {
		String name = sectionDefinitionName(section, mode);
		uh.setXml(name, definition);
	}
	
	@Deprecated
	public void setSectionDefinition(UimHelper uh, String section, String mode, XmlSectionDefinition definition)
	throws EvnoriaException {
		setSectionDefinition(uh, section, mode, definition.getDefinition());		
	}
	
	/**
	 * Retrieve the section definition for this section/mode.
	 * 
	 * @param uh
	 * @param section
	 * @param mode
	 * @return
	 */
	@Deprecated
	protected XData getSectionDefinition(UimHelper uh, String section, String mode)
	throws EvnoriaException
	{
		String rawXml = sectionDefinitionName(section, mode);
		return uh.getXml(rawXml, 2);
	}
	
	
	/**
	 * Sort an XML table, toggling between ascending and descending order
	 */
	public static void sortXmlTable(UiModule uim, UimHelper uh, String section, String mode, String tableName, String sortValue)
	throws EvnoriaException {
		
		// Find the generated fieldDefinition.
		String definitionName = sectionDefinitionName(section, mode);
		XData def = uh.getXml(definitionName, 1);
		XNodes fields = def.getNodes("field");
		while( fields.next() )
		{
			String type = fields.getText("type");
			String name = fields.getText("name");
			if( type.equals("table") && name.equals(tableName) )
			{	
				String tableData = fields.getText("tableData");
				String rowData = fields.getText("rowData");
				sortXmlTableUsingFieldDefinition(uim, uh, definitionName, tableData, rowData, sortValue);
				// Only the first table field with this name is sorted.
				return;
			}
		}
	}
	public static void sortXmlTable(UiModule uim, UimHelper uh, String section, String mode, String tableName, int columnNo)
	throws EvnoriaException {
		
		// Find the generated fieldDefinition.
		String definitionName = sectionDefinitionName(section, mode);
		XData def = uh.getXml(definitionName, 1);
		XNodes fields = def.getNodes("field");
		while( fields.next() )
		{
			String type = fields.getText("type");
			String name = fields.getText("name");
			if( type.equals("table") && name.equals(tableName) )
			{	
				String tableData = fields.getText("tableData");
				String rowData = fields.getText("rowData");
				XNodes columns = fields.getNodes("column");
				int i = 0;
				while( columns.next() ) {
					// columnNo is zero-based. An index past the last column, or no matching table,
					// leaves the data unsorted without an error.
					if( i == columnNo ) {
						String sortValue = columns.getText("value");
						sortXmlTableUsingFieldDefinition(uim, uh, definitionName, tableData, rowData, sortValue);
						return;						
					}
					i++;
				}
			}
		}
	}


	public static void sortXmlTableUsingFieldDefinition(UiModule uim, UimHelper uh, String fieldDefinitionName, String tableData, String rowData, String sortValue)
	throws EvnoriaException {

		String sortValueVariable = sortColumnValueVariable(fieldDefinitionName);
		String ascendingVariable = sortColumnAscendingVariable(fieldDefinitionName);

		// Check if we are doing the sort in ascending or descending order.
		String currentSortValue = uh.getString(sortValueVariable);
		String currentAscendingStr = uh.getString(ascendingVariable);
		// Any stored direction not starting with N or n counts as ascending.
		boolean currentAscending =  !currentAscendingStr.toUpperCase().startsWith("N");
		boolean ascending = true;
		// Sorting the same column again flips the direction; a different column always starts
		// ascending. For example, "name" sorts Y, then "name" again sorts N, then "date" sorts Y.
		if( currentSortValue.equals(sortValue) ) {
			// This is to toggle the sort direction
			ascending = !currentAscending;
		}
		
		// Do the actual sort.
		XData data = uh.getXml(tableData, 2);
		data.sortElements(rowData, sortValue, ascending);
		// The sorted data is written back under the same name so later requests see the new order.
		uh.setXml(tableData, data);
		
		// Store the new sort column and direction.
		uh.setValue(sortValueVariable, sortValue);
		// The column and direction are stored under the names from sortColumnValueVariable() and
		// sortColumnAscendingVariable(), and the next call reads them to decide the toggle.
		uh.setValue(ascendingVariable, ascending?"Y":"N");
	}
	
	public static String sortColumnValueVariable(String fieldDefinitionName)
	{
		// For example, "section0_edit_fieldDefinition" gives
		// "section0_edit_fieldDefinition_sortValue".
		return fieldDefinitionName + "_sortValue";
	}
	public static String sortColumnAscendingVariable(String fieldDefinitionName)
	{
		return fieldDefinitionName + "_ascending";
	}



	
	/**
	 * Simple tool to call an operation handler method, if required by one
	 * of the sections.
	 * 
	 * Each individual operation is handled by a method named "op_section_operation",
	 * where the operation name is taken from the 'op' request parameter.
	 * For example, if the section name is "section0001" and the
	 * operation is "ClickBlueButton", the method name would be
	 *         op_section0001_ClickBlueButton
	 * 
	 * The 'op' is in lower case.
	 * 
	 * The operation handler method must take parameters
	 * 	HttpServletRequest req, HttpServletResponse res, String section, boolean loadingInitialData
	 * 
	 * The methods are found using reflection on this class.
	 * 
	 * @return true if an operation handler was called.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	
	public final boolean defaultOperationHandling(HttpServletRequest req, HttpServletResponse res,
			String section, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException
	{
		String operation = req.getParameter("op");
		// An absent or empty op parameter skips the reflection lookup, and the method returns
		// false.
		if (operation != null && !operation.equals("")) {

			// Look for an op_section_operation method in our class, using reflection.
			String requiredMethod = "op_" + section + "_" + operation;
			
			Class<?> cls = this.getClass();
			Method[] methods =  cls.getMethods();
			for( int i = 0; i < methods.length; i++ ) {
				
				Method method = methods[i];
				String name = method.getName();
				@SuppressWarnings("rawtypes")
				Class[] parameterTypes = method.getParameterTypes();
				// The first public method with the required name decides the outcome. If its
				// parameters don't match, the exception below is thrown even when another overload
				// with the same name would fit.
				if( name.equals(requiredMethod)) {

					
					// Check the parameter types
					if( parameterTypes.length == 4 &&
							parameterTypes[0] == HttpServletRequest.class &&
							parameterTypes[1] == HttpServletResponse.class &&
							parameterTypes[2] == String.class) {
						// Only the primitive boolean is accepted here, because boolean.class
						// reports the name "boolean"; a handler declared with java.lang.Boolean is
						// rejected.
						if( parameterTypes[3].getName().equals("boolean")) {
							
							// Call the user's method.
							Object[] args = new Object[4];
							args[0] = req;
							args[1] = res;
							args[2] = section;
							// The boxed value is unboxed by Method.invoke to match the primitive
							// parameter.
							args[3] = new Boolean(loadingInitialData);
							try {
								method.invoke(this, args);
								return true;
								
							} catch (IllegalArgumentException e) {
								throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
								
							} catch (IllegalAccessException e) {
								throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
								
							} catch (InvocationTargetException e) {
								// Any exception thrown inside the handler arrives wrapped in
								// InvocationTargetException and is rethrown as a EvnoriaException
								// carrying its text.
								throw new EvnoriaException("Internal error: cannot call method " + requiredMethod + ": " + e);
							}
						}
					}
					// This is reached only when the name matched but the signature did not.
					throw new EvnoriaException("Method " + this.getClass().getName() + "." + requiredMethod + "() does not accept standard parameters");
					
				}
			}
			
		}
		
		// If we get here, the subclass has not overridden us to handle this operation.
		return false;
	}
	

	

	
	
	
	/*
	 * Forwarding
	 */

	/**
	 * Forward to the jsp for a registered section mode.
	 * 
	 * @param req
	 * @param res
	 * @param regSm - the section and mode
	 * @return
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	@Deprecated
	public UimResult forwardToSectionMode(HttpServletRequest req, HttpServletResponse res, RegisteredSectionMode regSm)
  	throws EvnoriaException, ServletException, IOException
	{
		
		// Obtain required data
		String section = regSm.getSection();
		String mode = regSm.getMode();
		DDUiModule uim = this.getDefinition();
		DDPage page = null;
		for (DDPanel panel : uim.getPanels()) {
			// The first DDPage among the module's panels is used as the page.
			if (panel instanceof DDPage) {
				page = (DDPage) panel;
				break;
			}
		}
		if (page == null)
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has no page definition: " + this.getClass().getName());
		String pageName = page.getName();


		// Get the panel
		DDSectionMode sm = (DDSectionMode)  uim.findPanel(mode);
		if (sm == null)
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has no definition for panel '" + mode + "'.");
		
		// Get the sectionType
		DDSectionType st = NorbeLio.findSectionType(sm.getType());
		if (st == null)
			throw new EvnoriaException("UIModule " + this.getClass().getName() + " has unknown sectionType for panel '" + mode + "'.");
		
		// Get the jsp name from the sectionType and panel.
		String jspName = st.getSectionJsp(sm);
		
		// Add the page and panel name to the request object for use in the jsp
		req.setAttribute("PageUIM.page", pageName);
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);	// Store current section in the transient request object
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);			// Store current mode in the transient request object
		
		// Store the section type and jsp url in the session object.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sm.getType());
		// This overwrites the session section URL, which appServletCode() also writes with the
		// servlet URL; whichever runs last wins.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		
		// Forward to the jsp.
		System.out.println(this.getClass().getName() + ": forwarding section " + section + "/" + mode + " to " + jspName + " (type is " + sm.getType() + ")");
		return super.forward_internal(req, res, jspName);

	}
	
	/**
	 * Invoke the jsp to populate a section, supporting alternate jsp's.
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws EvnoriaException 
	 */
	public UimResult forwardToSection(HttpServletRequest req, HttpServletResponse res,
		String pageName, String section, String mode
		)
	throws EvnoriaException, ServletException, IOException
	{
		
		// Get the definition for our module.
		DDUiModule uim = this.getDefinition();
		
		// Find the page in the repository.
		DDPage page = uim.findPage(pageName);
		if (page == null)
			throw new EvnoriaException("UIModule has no definition for page '" + pageName + "': " + this.getClass().getName());

		// Get the panel
		DDSectionMode sm = (DDSectionMode)  uim.findPanel(mode);
		if (sm == null)
			throw new EvnoriaException("UIModule has no definition for page '" + pageName + "', section " + section + ", mode '" + mode + "'.");
		
		// Get the sectionType
		DDSectionType st = NorbeLio.findSectionType(sm.getType());
		if (st == null)
			throw new EvnoriaException("UIModule has unknown sectionType for page '" + pageName + "', section " + section + ", mode '" + mode + "'.");
		
		// Get the jsp name from the sectionType and panel.
		String jspName = st.getSectionJsp(sm);
		
		// Use an alternate URL for the jsp, if one is defined
		jspName = getAlternateUrl(req, res, jspName);
		
		
		// Add the page and panel name to the request object for use in the jsp
		req.setAttribute("PageUIM.page", page.getName());
		// The same "section" prefix as setSectionMode() is applied, so jspSection() returns the
		// same form on either path.
		req.setAttribute(REQUEST_VARIABLE_SECTION, "section" + section);	// Store current section in the transient request object
		req.setAttribute(REQUEST_VARIABLE_MODE, mode);			// Store current mode in the transient request object
		
		// Store the section type and jsp url in the session object.
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_TYPE, sm.getType());
		req.getSession().setAttribute(SESSION_VARIABLE_SECTION_URL, jspName);
		
		// Forward to the jsp.
		System.out.println(this.getClass().getName() + ": forwarding section " + section + "/" + mode + " to " + jspName + " (type is " + sm.getType() + ")");
		return forward_internal(req, res, jspName);
	}
	
	
	
	
	/*
	 * Deal with inclusions and jsp file
	 */
	public static String jspSectionStart(HttpServletRequest request)
	{
		StringBuffer out = new StringBuffer();
		
		// Both values are escaped because, inline, they come straight from request parameters and
		// are written into HTML attributes and comments.
		String section = htmlEscape(jspSection(request));
		String currentMode = htmlEscape(jspMode(request));

		out.append("<!-- START: " + request.getRequestURI() + "  " + section + "/" + currentMode +"-->\n");
		boolean insideFrame = false;
		
		// Any frame parameter, even an empty one, makes this wrap the section in a complete HTML
		// document.
		String n = request.getParameter("frame");
		if( n != null )
		{
			insideFrame = true;
		}

		if( insideFrame )
		{
			out.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
			out.append("<html>");
			out.append("<head>");
			out.append("<meta http-equiv=\"Content-Style-Type\" content=\"text/css\">");
			out.append("<title>Phinza</title>");
			out.append("</head>");
			out.append("<body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
		}
		
		out.append("<INPUT type=\"hidden\" name=\"currentSection\" value=\"" + section + "\">\n");
		// The hidden field name is derived from the section, e.g. "section0_currentMode" for
		// section "section0".
		out.append("<INPUT type=\"hidden\" name=\"" + section + "_currentMode\" value=\""+ currentMode + "\">\n");		

		return out.toString();
	}

	public static String jspSectionEnd(HttpServletRequest request)
	{
		StringBuffer out = new StringBuffer();
		
		String section = htmlEscape(jspSection(request));
		String currentMode = htmlEscape(jspMode(request));

		boolean insideFrame = false;
		String n = request.getParameter("inline");
		// Only the inline parameter decides whether body and html are closed here.
		if( n != null )
		{
			insideFrame = true;
		}

		if( insideFrame )
		{
			out.append("</body>");
			out.append("</html>");
		}

		out.append("<!-- END: " + request.getRequestURI() + "  " + section + "/" + currentMode +"-->\n");		


		return out.toString();
	}

	/*
	 * Escape a value (possibly taken from the request) before writing it into the HTML.
	 */
	private static String htmlEscape(String value)
	{
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time. String.valueOf turns a null section or mode into the literal
		// text "null" rather than failing.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	
	
	
	
	/**
	 * Called from a JSP file, get access to the raw XData structure
	 * Usage was >>
	 *      XData xmlData = new XData();
	 *      ... call xmlData.build() to load it
	 *      
	 * now becomes
	 *      XData xmlData = TtPage.jspGetXData(request, xmlName, actionIfNotFound);
	 * @throws ServletException 
	 * @throws UiModuleException 
	 * @throws IOException 
	 */
	public static XData jspGetXData(HttpServletRequest req, String xmlName, int actionIfNotFound)
	throws UiModuleException, ServletException, IOException
	{
		XData xmlData = null;

		HttpSession session = req.getSession();
		try {
			// Locking on the session serialises this lookup with other code that synchronises on
			// the same session object.
			synchronized(session)
			{
				String className = jspUimClassname(req);
				UimDataStoredInSession dataStoredInSession = UimDataStoredInSession.findUimDataStoredInSession(
						session, className /* uimClassName */, 0L);
				xmlData = dataStoredInSession.getXml(xmlName, actionIfNotFound);
				return xmlData;
			}
		} catch (UiModuleException e) {
			// The UiModuleException is rethrown wrapped in a ServletException.
			throw new ServletException(e);
		}		
	}
	
	
	
	
	
	
	/**
	 * Forward to a JSP file, keeping the URL as the current module.
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws UiModuleException 
	 */
	@Override
	public final UimResult forward_internal(HttpServletRequest req, HttpServletResponse res, String url)
			throws UiModuleException, ServletException, IOException {
		// Declared final so subclasses cannot change how forwarding works.
		return super.forward_internal(req, res, url);
	}
	
	
	
	/**
	 * Forward to a JSP file, keeping the URL as the current module,
	 * after recording the current section and mode in the request object.
	 * @throws IOException 
	 * @throws ServletException 
	 * @throws UiModuleException 
	 */
	@Deprecated
	public final UimResult forwardToTabJsp(HttpServletRequest req, HttpServletResponse res, String section, String tabName, String url)
	throws UiModuleException, ServletException, IOException {
		// Section and mode are recorded before forwarding so the jsp can read them through
		// jspSection() and jspMode().
		setSectionMode(req, section, tabName);
		return super.forward_internal(req, res, url);		
	}	
	public final UimResult forwardToTabJsp(HttpServletRequest req, HttpServletResponse res, RegisteredSectionMode sm, String url)
	throws UiModuleException, ServletException, IOException {
		setSectionMode(req, sm.getSection(), sm.getMode());
		return super.forward_internal(req, res, url);		
	}
	
	
	
	/*
	 * Allow a subclass to define a page definition using as series
	 * of Java calls.
	 */
	protected void startPageDefinition() {
		pageDefinitionString = new StringBuffer();
	}
	
	protected void appendPageDefinition(String str) throws EvnoriaException {
		// A StringBuffer exists only after startPageDefinition(), so appending before it is
		// rejected.
		if( pageDefinitionString == null )
			throw new EvnoriaException("Must call startPageDefinition() before appendPageDefinition()");
		pageDefinitionString.append(str);
	}
	
	@Deprecated
	protected void endPageDefinition(UimHelper uh) {
		endPageDefinition(uh, null);
	}
	
	protected void endPageDefinition(UimHelper uh, UimRegister register) {
		
		// Requires startPageDefinition() to have been called first.
		XData data = new XData(pageDefinitionString.toString());
		// The definition is stored before validation, so validation problems below are only logged
		// and never stop the page.
		uh.setXml("pageDefinition", data);
		
		/*
		 * Check that all required section/mode of this Page are available.
		 */
		validateUIM();
		try
		{
			DDUiModule module = getDefinition();
			
			// Find all the panels used.
			XNodes sections = data.getNodes("./section");
			// This collects the repository names of every panel the page definition refers to.
			HashSet<String> foundSectionModes = new HashSet<String>();
			int sectionNo = 0;
			while( sections.next())
			{
				XNodes modes = sections.getNodes("./mode");
				while( modes.next()) {
					String mode = modes.getText(".");
					DDPanel panel = module.findPanel(mode);				
					if (panel == null) {
						// A mode missing from the repository is logged and skipped rather than
						// treated as an error.
						logger.error("PANEL INCONSISTENCY: (" + mode + ") is defined in the page definition in");
						logger.error("  UiModule " + this.getClass().getName() + ", but it is not defined in repository");
						continue;
					}
					foundSectionModes.add(panel.getName());
				}
				sectionNo++;
			}
			
			// Find all the panels defined - make sure they are in the page definition
			for (DDPanel panel : module.getPanels()) {
				// A repository panel that the page definition never uses only produces a warning.
				if (!foundSectionModes.contains(panel.getName())) {
					logger.warn("POSSIBLE SECTION/MODE INCONSISTENCY: (" + panel.getName() + ") is defined in the repository, but is not defined");
					logger.warn("  in the page definition in UiModule " + this.getClass().getName() + ".");
				}
			}
			
		} catch (EvnoriaException e) {
			// Repository errors are printed and swallowed, so callers of endPageDefinition()
			// continue normally.
			e.printStackTrace();
		}
		
	}
	
	
	

	/*
	 * TAB HELPER METHODS
	 */
	
	public XData loadTabConfig(TtPage uim, UimHelper uh, String configVariable, String subDirectory, String filename)
	throws EvnoriaException, IOException {
		// First, parse the configuration XML
        String path = TtConfig.cfgFilename(subDirectory, filename);
        // A missing configuration file is reported as an XpcException naming the sub-directory and
        // file.
        if( path == null )
            throw new XpcException("Could not find configuration file " + subDirectory + File.separator + filename);
        FileInputStream inputStream = new FileInputStream(path);
        XData config = new XData(inputStream);
        inputStream.close();
        config.getDocument();
        uh.setXml(configVariable, config);
        return config;
	}	
	
	
	/**
	 * Generate the <mode> elements for pageDefinition to identify the panels
	 * of each tab
	 * @param config
	 * @return
	 * @throws EvnoriaException 
	 */
	public String pageDefinitionForTabs(XData config)
	throws EvnoriaException {
		XNodes tabs = config.getNodes("./tab");
		StringBuffer buf = new StringBuffer();
		tabs.first();
		while( tabs.next()) {
			
			// For this tab, define the applicable mode
			String mode = tabs.getText("name");
			// Each tab name becomes one mode element of the page definition.
			buf.append("    <mode>" + mode + "</mode>\n");
		}
		return buf.toString();
	}
	
	
	
	public void initForAllTabs(HttpServletRequest req, HttpServletResponse res, TtPage module, UimHelper uh, String section, XData conf)
	throws EvnoriaException, ServletException, IOException {
		TtTabHelper.initForAllTabs(req, res, uh, module, section, conf);
	}
	
	
	/**
	 * Load the data for a section, based on which tab is active.
	 * 
	 * @param req
	 * @param res
	 * @param uh
	 * @param section
	 * @param loadingInitialData
	 * @param tabConfigVariableName -- a variable name which was created with the XML which defines the tab configuration
	 * @return
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	public UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			String section, boolean loadingInitialData, String tabConfigVariableName)
	throws EvnoriaException, ServletException, IOException {
		XData config = uh.getXml(tabConfigVariableName, 2);
		XNodes tabs = config.getNodes("./tab");
		return TtTabHelper.loadDataForTabSection(req, res, section, loadingInitialData, this, tabs);
	}
}
