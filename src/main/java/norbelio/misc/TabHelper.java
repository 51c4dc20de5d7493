package norbelio.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provide useful functions for implementing using tabs within SimpleUIMs.
 * Most of these functions assume you are using the tabbed dishlet, so that
 * taps in the page can be switched by the user, without requiring a full
 * page refresh.
 */
public abstract class TabHelper
{
	public TabHelper() throws UiModuleException {}

    /*==========================================================================*
     * Functions used for handling the 'operation=xxxxx' from a tab in the page.
     *==========================================================================*/
    
    protected String nextSectionPage = "multiPartSection.jsp";



	public static UimResult loadDataForTabSection(HttpServletRequest req,
			HttpServletResponse res, UimHelper uh, int sectionNo, boolean loadingInitialData, ServletUiModule module,
			XNodes tabs) throws ServletException, IOException, EvnoriaException {
		
		/*
		 * Save values if appropriate.
		 */
		String save = req.getParameter("save");
		if (save != null) {
			String currentMode = req.getParameter("currentMode");
			TabPluggin pluggin = findTabPluggin(currentMode, tabs);
			if (pluggin != null) {
				// We have a pluggin, so the data will be saved into the DB
				pluggin.saveDataForSection(uh, sectionNo, currentMode);		
			}
		}


		/*
		 * Determine the current tab.
		 */
		String operation = req.getParameter("op");
		if (operation == null)
			operation = "";				// Avoid errors
		

		/*
		 * If the op value is something like '*XXXXX', then XXXXX
		 * is a name of a tab which is being made "containable".
		 * If it has been created, then set this as the current tab,
		 * otherwise select the default tab.
		 */
		if (operation.startsWith("*")) {

			// Extract the name from the op string
			String preferredTab = operation.substring(1);
			
			// Loop through the existing tabs, looking for one with this name.
			boolean found = false;
			// The search resets the shared cursor, so findTabPluggin and this loop must not run
			// inside each other's iteration over the same XNodes.
			tabs.first();
			while (tabs.next()) {
				String name = tabs.getText("name");
				if (name.equals(preferredTab)) {
					
					// We found the preferred tab.
					// Set this as the current tab.
					operation = preferredTab;
					found = true;
					break;
				}
			}
			
			// We did not find the preferred tab, so set the default tab as the
			// current tab.
			if (!found) {
				tabs.first();
				tabs.next();
				operation = tabs.getText("name");
			}
			
		}

		
		/*
		 * If the op value is 'defaultTab', then set the default 
		 * tab as the current tab.
		 */
		if (operation.equals("defaultTab")) {
			tabs.first();
			tabs.next();
			operation = tabs.getText("name");
		}
		
		/*
		 * See if this tab uses a pluggin.
		 */
		TabPluggin pluggin = findTabPluggin(operation, tabs);
		if (pluggin != null) {
			
			// We have a pluggin, so the data will be loaded from the DB
			AjaxUIM.setSectionMode(req, sectionNo, operation);
			return pluggin.loadDataForSection(uh, sectionNo, loadingInitialData, operation);		
			
		} else {

			// This function only applies if you're using using a pluggin.
			String currentTab = req.getParameter("tab");
			if (currentTab == null || currentTab.equals("")) {
				throw new EvnoriaException("Request does not specify 'tab', or a value for 'op' "
						+ "that is the name of a tab");
			}
			pluggin = findTabPluggin(currentTab, tabs);
			if (pluggin != null) {
				// We have a pluggin, so the data will be loaded from the DB
				return pluggin.loadDataForSection(uh, sectionNo, loadingInitialData, currentTab);		
			}
			throw new EvnoriaException("Request parameter 'tab' does not refer to a valid tab (" + currentTab + ")");
		}
		
	}
	


    /*==========================================================================*
     * Helper functions for handling tabs.
     *==========================================================================*/

    /**
     * 
     * @param plugginName The name of a class implementing the TabPluggin interface
     * @return The new instance of the pluggin
     * @throws EvnoriaException 
     */
    public static TabPluggin getPluggin(String plugginName) throws EvnoriaException
    {
    	// An empty name means the tab has no pluggin. A null name throws NullPointerException.
    	// Each call builds a new instance, so the class needs an accessible no-argument
    	// constructor.
    	if (plugginName.equals(""))
    		return null;
    	TabPluggin pi = null;
        try {
			Class<TabPluggin> plugginClass = (Class<TabPluggin>) Class.forName(plugginName);
			Object obj = plugginClass.newInstance();
			// The cast above is unchecked, so this is the check that actually rejects a class that
			// is not a TabPluggin.
			if (! TabPluggin.class.isInstance(obj))
				throw new EvnoriaException("Invalid workflow configuration: pluggin '" + plugginName + "' is not of type TabPluggin");
			pi = (TabPluggin) obj;
			
		} catch (ClassNotFoundException e) {
			throw new EvnoriaException("Unknown pluggin class '" + plugginName + "': " + e);
		} catch (InstantiationException e) {
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName + "': " + e);
		} catch (IllegalAccessException e) {
			throw new EvnoriaException("Error instantiating pluggin class '" + plugginName + "': " + e);
		}
        return(pi);
    }
    
	/**
	 * Configure the fields for all the tabs, so they can permit us to switch between tabs.
	 * 
	 * This dynamically creates a function showTab_xxxx() for each tab, which is called to
	 * switch to the required tab. The function is added to the field definition
	 * table, so that SimpleUIM knows about the function when it renders the tabs.
	 * 
	 * This table of function definition is called 'section' plus the sectionNo, plus '_xxxx_fieldDefinition'.
	 * 
	 * One set of function is created for each tab in the form.
	 */
	public static void initForAllTabs(AjaxUIM module, UimHelper uh, int sectionNo, Hashtable<String, String> tabs) throws EvnoriaException, ServletException, IOException {
		// Hashtable key order is not defined, so the showTab_ functions are not added in
		// configuration order. "newline" is a layout marker, not a tab, and is skipped.
		Enumeration<String> tabKeys = tabs.keys();
		while (tabKeys.hasMoreElements()) {
			
			// For each tab in the list.
			String tabName = tabKeys.nextElement();
			if (tabName.equals("newline"))
				continue;
			String plugginName = tabs.get(tabName);
			
			// Create a new XML field definition.
			String servletUrl = uh.servletUrl();
			XmlSectionDefinition fd = new XmlSectionDefinition();
			
			// Initialise the tab pluggin (if we have one)
			TabPluggin pluggin = getPluggin(plugginName);
			if (pluggin != null)
				pluggin.init(uh, fd);
			
			// Add functions for all the tabs
			Enumeration<String> tabKeys2 = tabs.keys();
			while (tabKeys2.hasMoreElements()) {
				String tabName2 = tabKeys2.nextElement();
				if (tabName2.equals("newline"))
					continue;
				String functionName = "showTab_" + tabName2;
				// The servlet URL and tab name go into single-quoted JavaScript literals, so
				// neither may contain a quote or backslash.
				String javascript =
					"function " + functionName + "()\n" +
					"{\n" +
					"	var url = '" + servletUrl + "?';\n" +
					"	url = ttSetParameter(url, 'section', 'section" + sectionNo + "');\n" +
					"	url = ttSetParameter(url, 'op', '" + tabName2 + "');\n" +
					"	url = ttSetParameter(url, 'save', '');\n" +
					"	url = ttTimestampParameter(url, 'ts');\n" +
					"	ttSetSectionUrl(" + sectionNo + ", url);\n" +
					"	return false;\n" +
					"}\n";
				fd.startField(tabName2, 1);
				fd.addFunction(functionName, 101, 1, javascript);
				
			}
			
			// Save the new field definition, separately for each tab.
			String definitionName = "section" + sectionNo + "_" + tabName + "_fieldDefinition";
			uh.setXml(definitionName, fd.getDefinition());

		}
	}
	
	/**
	 * Configure the fields for all the tabs, so they can permit us to switch between tabs.
	 * 
	 * This dynamically creates a function showTab_xxxx() for each tab, which is called to
	 * switch to the required tab. The function is added to the section definition
	 * for each tab, so that SimpleUIM knows about the function when it renders the tabs.
	 * 
	 * One set of function is created for each tab in the form.
	 */
	public static void initForAllTabs(ServletUiModule module, UimHelper uh, int sectionNo, XData conf) throws EvnoriaException, ServletException, IOException {
		// Three separate node lists are needed because first() and next() move a cursor. Nested
		// loops over one list would disturb the outer loop.
		XNodes tabs = conf.getNodes("./tab");
		XNodes tabs2 = conf.getNodes("./tab");
		XNodes tabs3 = conf.getNodes("./tab");
		tabs.first();
		while (tabs.next()) {
			
			// For each tab in the list.
			String tabName = tabs.getText("name");
			if (tabName.equals("newline"))
				continue;
			String plugginName = tabs.getText("pluggin");
			
			// Create a new XML field definition.
			String servletUrl = uh.servletUrl();
			XmlSectionDefinition fd = new XmlSectionDefinition();
			
			// Initialise the tab pluggin (if we have one)
			TabPluggin pluggin = getPluggin(plugginName);
			if (pluggin != null)
				pluggin.init(uh, fd);
			
			// Add functions for all the tabs
			tabs2.first();
			while (tabs2.next()) {
				String tabName2 = tabs2.getText("name");
				if (tabName2.equals("newline"))
					continue;
				String functionName = "showTab_" + tabName2;
				StringBuffer javascript = new StringBuffer();
				javascript.append("");
				javascript.append("function " + functionName + "()\n");
				javascript.append("{\n");
				
				/*
				 * Provide validation for this tab.
				 * Check the current mode. If it matches one of the other
				 * tabs, call that tab's validation function.
				 */
				int cnt = 0;
				tabs3.first();
				while (tabs3.next()) {
					String tabName3 = tabs3.getText("name");
					if (tabName2.equals("newline") || tabName2.equals(tabName3))
						continue;
					
					// Add validation for tab tabName3
					String validateFunction = tabs3.getText("validationFunction");
					if (validateFunction.equals("")) {

						// No validation required for this tab
						continue;
						
					} else if (cnt == 0) {
					
						// First tab with validation - add the code that retrieves the current mode.
						javascript.append("	var currentMode = ttGetFieldValue(" + sectionNo + ",'currentMode',0);\n");
						javascript.append("	if (currentMode == undefined){}\n" );
						javascript.append("	else if (currentMode == '" + tabName2 + "') {return false;}\n" );
							
					}
					cnt++;
					
					// Add the code to perform the validation
					javascript.append("	else if (currentMode == '" + tabName3 + "')\n");
					javascript.append("	{\n");
					javascript.append("		if (" + validateFunction + "(" + sectionNo + ") == false)\n");
					javascript.append("			return false;\n");
					javascript.append("	}\n");
				}

				// The element names are case-sensitive and capitalised, unlike "name".
				String preCallbackFunction = tabs2.getText("PreCallbackFunction");
				String postCallbackFunction = tabs2.getText("PostCallbackFunction");
				String paramCallbackFunction = tabs2.getText("ParamCallbackFunction");
				
				if (! preCallbackFunction.equals("")) {
					// A pre switch Callback function is specified, so call it, and abort the switch if it is false.
					javascript.append("	if (" + preCallbackFunction + "(" + sectionNo + ") == false)\n");
					javascript.append("		return false;\n");
				}
				
				javascript.append("	var url = '" + servletUrl + "?';\n");
				if (! paramCallbackFunction.equals("")) {
					// A parameter call back function is specified, so call it.
					javascript.append("	url = " + paramCallbackFunction + "(url, " + sectionNo + ");\n");
				}				
				// Sending currentMode lets loadDataForTabSection find the pluggin of the tab being
				// left, so its data can be saved.
				javascript.append("	url = ttSetParameterFromField(url, 'currentMode', " + sectionNo + ", 'currentMode', 0);\n");
				javascript.append("	url = ttSetParameter(url, 'section', 'section" + sectionNo + "');\n");
				javascript.append("	url = ttSetParameter(url, 'op', '" + tabName2 + "');\n");
				javascript.append("	url = ttSetParameter(url, 'save', '');\n");
				javascript.append("	url = ttTimestampParameter(url, 'ts');\n");
				javascript.append("	ttSetSectionUrl(" + sectionNo + ", url);\n");
				if (! postCallbackFunction.equals("")) {
					// A post switch Callback function is specified, so call it
					javascript.append("	ttWaitForSectionToLoad(" + sectionNo + ", \"" + postCallbackFunction + "(" + sectionNo + ")\");\n");
				}
				javascript.append("	return false;\n");
				javascript.append("}\n");
				fd.startField(tabName2, 1);
				fd.addFunction(functionName, 101, 1, javascript.toString());
				
			}
			
			// Save the new field definition, separately for each tab.
			uh.setSectionDefinition("section" + sectionNo, tabName, fd);

		}
	}

	/**
	 * Return the tab pluggin associated with a tab name, or null if there is none.
	 */
	public static TabPluggin findTabPluggin(String name, XNodes tabs) throws EvnoriaException {
		// This resets and moves the cursor of the list it is given.
		tabs.first();
		while (tabs.next()) {
			String tabName = tabs.getText("name");
			if (tabName.equals("newline"))
				continue;
			if (tabName.equals(name)) {
				String plugginName = tabs.getText("pluggin");
				TabPluggin pluggin = getPluggin(plugginName);
				if (pluggin == null) {
					throw new EvnoriaException("Tab '" + tabName + "' uses unknown pluggin (" + plugginName + ")");
				}
				return pluggin;
			}
		}
		
		// Not found
		return null;
	}

	
	/**
	 * Return the name of the default tab.
	 */
	public static String defaultTab(XNodes tabs) throws EvnoriaException {
		// The default tab is always the first <tab> node, and "newline" is not skipped.
		tabs.first();
		tabs.next();
		return tabs.getText("name");
	}
	
	
	/**
	 * Load the tab configuration file.
	 * 
	 * @param configVariable Name of the system variable that defines the location
	 * @param subDirectory Directory containing the configuration file
	 * @param filename Name of the file that defines the tabs.
	 * @return The tab configuration document.
	 * @throws IOException 
	 */
	public static XData loadTabConfig(AjaxUIM uim, UimHelper uh, String configVariable, String subDirectory, String filename) throws EvnoriaException, IOException {

		// Find the location of the file
		String path = TtConfig.cfgFilename(subDirectory, filename);
		if (path == null) {
			// Error
			throw new XpcException("Could not find configuration file " + subDirectory + File.separator + filename);
		}
		
		// Read the file and store it in the variable "tabTemplate"
		FileInputStream is = new FileInputStream(path);
		XData config = new XData(is);
		is.close();
		config.getDocument();
		uh.setXml("tabTemplate", config);
		
		// We assume it is valid, so return the configuration document.
		return config;
	}
	
	
	/**
	 * Return the page definition that must appear (as a string) in the ED file
	 * for the dishlet.
	 * 
	 * @param config The tab configuration document.
	 * @return The page definition.
	 * @throws EvnoriaException 
	 */
	public static String pageDefinitionForTabs(XData config) throws EvnoriaException {
		
		// We have a configration file, so add the tabs to the page definition.
		XNodes tabs = config.getNodes("./tab");
		StringBuffer buf = new StringBuffer();
		tabs.first();
		// Every tab, "newline" included, becomes a mode, and names are not escaped. Tabs "a" and
		// "b" give "    <mode>a</mode>\n    <mode>b</mode>\n".
		while (tabs.next()) {
			String mode = tabs.getText("name");
			buf.append("    <mode>" + mode + "</mode>\n");
		}
		return buf.toString();
	}

	
	/*
     * Helper functions for switching to tabs.
     */

	@Deprecated
	public static final UimResult forwardToTabJsp(UimHelper uh, int sectionNo, String tabName, String url) throws UiModuleException, ServletException, IOException {
		// The section mode is set before forwarding so the tag library in the JSP sees it. The UIM
		// must be an AjaxUIM, or the cast throws.
		AjaxUIM module = (AjaxUIM)(uh.getUim());
		
		// Make sure the tag library knows we are dealing with a section, and the mode.
		AjaxUIM.setSectionMode(uh.getRequest(), sectionNo, tabName);
	

		// Forward to the view
	    return module.forward_internal(uh.getRequest(), uh.getResponse(), url);		
	}
	
	
	@Deprecated
	public static final UimResult forwardToTabJsp(UimHelper uh, RegisteredSectionMode sm, String url) throws UiModuleException, ServletException, IOException {
		
		AjaxUIM module = (AjaxUIM) uh.getUim();
		
		// Make sure the tag library knows we are dealing with a section, and the mode.
		AjaxUIM.setSectionMode(uh.getRequest(), sm.getSectionNo(), sm.getMode());

		// Forward to the view
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);		
	}	
	
	
	@Deprecated
	public static final UimResult forwardToTabJsp(UimHelper uh, int sectionNo, RPanel panel, String url) throws UiModuleException, ServletException, IOException {
		
		AjaxUIM module = (AjaxUIM) uh.getUim();
		
		// Make sure the tag library knows we are dealing with a section, and the mode.
		AjaxUIM.setSectionMode(uh.getRequest(), sectionNo, panel.getName());

		// Forward to the view
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);		
	}
	
	public static final UimResult forwardToTabJsp(UimHelper uh, String section, RPanel panel, String url) throws UiModuleException, ServletException, IOException {
		
		AjaxUIM module = (AjaxUIM) uh.getUim();
		
		// Make sure the tag library knows we are dealing with a section, and the mode.
		AjaxUIM.setSectionMode(uh.getRequest(), section, panel.getName());

		// Forward to the view
		return module.forward_internal(uh.getRequest(), uh.getResponse(), url);		
	}
}
