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
 * Helper class for implementing a tabbed layout, with each
 * tab behaving like a normal section.
 * 
 * The tab config file should look like the example below.
 * Note that the PreCallbackFunction, ParamCallbackFunction
 * and PostCallbackFunction are under the './tab' rather than
 * './tab/validations'.
 *	
 * <?xml version="1.0" encoding="utf-8" ?>
 * <tabTemplate linkStyle="linkReportListLink">
 *    <tab name="subaccount" pluggin="pl_SubAccountCommon" pages="1" modecode="sa"
 *  	          label="Fields" paragraph="Sub Account Details" 
 *  	          nextbtn="Next Page" backbtn=""pagesize="1"
 *  	          PreCallbackFunction="xxx" ParamCallbackFunction="yyy" PostCallbackFunction="zzz"
 *  	 />
 *    <tab name="address" pluggin="pl_AddressCommon" pages="1" modecode="addr" 
 *           label="Address" paragraph="Sub Account Addresses" 
 *           nextbtn="Next Page" backbtn=""pagesize="1" 
 *           PreCallbackFunction="xxx" ParamCallbackFunction="yyy" PostCallbackFunction="zzz"
 * 	/>	
 *    <tab name="file" pluggin="pl_SubActUploadedFiles" pages="0" modecode="file"
 * 		   label="Files" paragraph="Uploaded Files" 
 * 		   nextbtn="Next Page" backbtn=""pagesize="1"
 * 		   PreCallbackFunction="xxx" ParamCallbackFunction="yyy" PostCallbackFunction="zzz" />
 *  	 <validations>
 *   		<validation fieldid="subactClientCode" regexp="blankorhasdata" classname="" text="The client code cannot be blank" level="" />
 *   		<validation fieldid="address" regexp="blankorhasdata" classname="" text="The address cannot be blank" level="" />
 *  	</validations>
 * </tabTemplate>
 *
 */
public abstract class TtTabHelper {

	
	/**
	 * Constructor.
	 * @throws UiModuleException
	 */
	public TtTabHelper() throws UiModuleException {
	}

	
	/**
	 * Load the data for a particular tab. 
	 * 
	 *  The op may start with '*'.  This indicates the last used tab.
	 * 
	 * @param req
	 * @param response
	 * @param sectionName
	 * @param loadingInitialData
	 * @param module
	 * @param tabs
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public static UimResult loadDataForTabSection(HttpServletRequest req, HttpServletResponse response, String sectionName, boolean loadingInitialData, TtPage module, XNodes tabs)
	throws ServletException, IOException, EvnoriaException
	{

		// Save the current tab before proceeding ... if its a save operation
		String save = req.getParameter("save");
		// A save request first stores the tab named by 'currentMode', so the data on the tab being
		// left is written before another tab is loaded. A missing or unknown 'currentMode' saves
		// nothing, and loading carries on.
		if(save != null){
			String tabName = req.getParameter("currentMode");
			TtTab plugin = findTabPlugin(tabName, tabs);
			if (plugin != null)
				plugin.saveDataForSection(req, response, module, sectionName, tabName);
		}
		
		// Get the name of the tab that was used last time.
		String operation = req.getParameter("op");
		// A missing 'op' becomes empty so the string checks below do not fail on null.
		if (operation == null) {
			operation = "";
		}
		// A leading '*' asks for the last used tab. For example, '*address' becomes 'address' if a
		// tab of that name is still in the list.
		if (operation.startsWith("*")) {
			String lastTab = operation.substring(1);
			boolean found = false;
			tabs.first();
			while (tabs.next()) {
				String name = tabs.getText("name");
				if(name.equals(lastTab)) {
					operation = lastTab;
					found = true;
					break;
				}
			}
			// The remembered tab is no longer configured, so the first entry in the list is used
			// instead.
			if (!found) {
				// Tab has magically changed! Use the first tab
				tabs.first();
				tabs.next();
				operation = tabs.getText("name");
			}
		}
        // 'defaultTab' is a reserved op meaning the first tab entry, the same value
        // defaultTab(tabs) returns.
        if (operation.equals("defaultTab")) {
        	tabs.first();
        	tabs.next();
        	operation = tabs.getText("name");
        }
        
        // Find the tab plugin that handles this tab
		TtTab plugin = findTabPlugin(operation, tabs);
		// Only a tab found through 'op' updates the section mode, so the selected mode follows the
		// tab whose data is loaded.
		if (plugin != null) {
			// This is the plugin we're using
			// Create a mode for this section, and set it to the current tab.
			module.setSectionMode(req, sectionName, operation);
			UimResult result = plugin.loadDataForSection(req, response, module, sectionName, loadingInitialData, operation);
			return result;
		}
		
		// The tab name must have been provided in the 'tab' parameter.
		String currentTab = req.getParameter("tab");
		// 'tab' is only consulted when 'op' names no tab. Unlike the 'op' path, the section mode
		// is left unchanged here.
		if (currentTab != null && !currentTab.equals("")) {
			
			// The 'tab' parameter matches a selected tab. Use it.
			// It's a tab we've not come from, so don't save anything.
			plugin = findTabPlugin(currentTab, tabs);
			if (plugin != null) {
				UimResult result = plugin.loadDataForSection(req, response, module, sectionName, loadingInitialData, currentTab);
				return result;
			}
			
			// The 'tab' parameter does not refer to any tab
			throw new EvnoriaException("Request parameter 'tab' does not refer to a valid tab (" + currentTab + ")");
		}

		// Either we're not coming from a tab, or we couldn't figure out which tab to use.
		throw new EvnoriaException("Request does not specify 'tab', or a value for 'op' that is the name of a tab");
	}
	
	

	/**
	 * Return a plugin to handle a particular tab.
	 * 
	 * @param plugName
	 * @return
	 * @throws EvnoriaException
	 */
	public static TtTab getPlugin(String plugName)
	throws EvnoriaException {
		// An empty class name means the tab has no plugin. findTabPlugin turns that null into an
		// exception, and initForAllTabs skips init.
		if (plugName.equals("")) {
			return null;
		}
		
		// See if we can load the tab plugin.
		TtTab pi = null;
		try {
			// Create a class instance
			Class<?> plugClass = Class.forName(plugName);
			Object obj = plugClass.newInstance();
			// Checked before the cast so that a misconfigured class gives a EvnoriaException naming
			// it, not a ClassCastException.
			if (!TtTab.class.isInstance(obj)) {
				// Trouble!
				throw new EvnoriaException("Invalid workflow configuration: plugin '" + plugName + "' is not of type TtTab");
			}
			return (TtTab) obj;
			
		} catch (ClassNotFoundException e) {
			// Trouble!
			throw new EvnoriaException("Unknown plugin class '" + plugName+ "': " + e);
		} catch (InstantiationException e) {
			// Trouble!
			throw new EvnoriaException("Error instantiating plugin class '" + plugName+ "': " + e);
		} catch (IllegalAccessException e) {
			// Trouble!
			throw new EvnoriaException("Error instantiating plugin class '" + plugName+ "': " + e);
		}
	}
	
	
	/**
	 * Generate the buttons to provide the required tab functionality on a page.
	 * This is done by adding other buttons (called 'showTab_xxx') with invisible
	 * buttons.  The button then simulates a clicking on the page button, and
	 * magically gives the appearance of tabs. You must use the following tags
	 * in your page definition:
	 * <br>
	 * To give the appearance of tabs:<br>
	 *  	<say-section name="Tabs"> <br>
	 *  	<say-fragment name="mode"> <for-tabs what="header-row" colour="..." selectedcolour="..." linestyle="..." linestylesel="..." /> </say-fragment> <br>
	 *  	</say-section><br>
	 * To display the data on the selected tab:<br>
	 *    <say-section name="DATA" /> <br>
	 *    
	 * @param req
	 * @param res
	 * @param module
	 * @param sectionName
	 * @param tabConfig
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void initForAllTabs(HttpServletRequest req, HttpServletResponse res, 
				TtPage module, String sectionName, Hashtable<String,String> tabConfig)
	throws EvnoriaException, ServletException, IOException {
        
        // Loop through the modes
		Enumeration<String> firstEnum = tabConfig.keys();
		// Keys are tab names and values are plugin class names. Hashtable key order is
		// unspecified, so neither the definitions nor the showTab functions inside each one follow
		// any configured order.
		while (firstEnum.hasMoreElements()) {
			String key1 = firstEnum.nextElement();
			String plugginName = tabConfig.get(key1);
			// 'newline' is a layout marker, not a tab, so it gets no definition and no showTab
			// function.
			if (key1.equals("newline")) {
				continue;
			}
			
			// This is the URL for this servlet
	        String number = module.servletUrl(req, res);
	        
	        // Get a definition to add 'showTab_xxx' fields to.
	        XmlSectionDefinition fd = new XmlSectionDefinition();
	        
	        // Add fields to show the page for each tab
	        TtTab tab = getPlugin(plugginName);
			if (tab != null) {
				tab.init(req, res, module, fd);
			}
			
			// This looks weird, but it gives the impression of a tab on the screen.
			// The show the appearance of a tab, a button with this id is
			// added to the interface (by a separate style sheet).
			// Because these have the same ID as the the 'mode' button,
			// clicking on these should cause a mode to be selected too.
			// e.g. 'address' and 'showTab_address' have the same ID. If
			// you click on either, the 'address' mode will be selected.
			Enumeration<String> secondEnum = tabConfig.keys();
			// Every tab's definition holds a showTab function for every tab, including itself, so
			// any tab can switch to any other.
			while (secondEnum.hasMoreElements()) {
				String key2 = secondEnum.nextElement();
				if (key2.equals("newline")) {
					continue;
				}
				// For example, tab 'address' gives showTab_address, which reloads the section from
				// this servlet with op=address.
				String functionName = "showTab_" + key2;
				String html = ""
					+ "function " + functionName + "()\n"
					+ "{\n"
					+ "\tvar url = '" + number + "?';\n"
					+ "\turl = ttSetParameter(url, 'section', '" + sectionName + "');\n"
					+ "\turl = ttSetParameter(url, 'op', '" + key2 + "');\n"
					+ "\turl = ttSetParameter(url, 'save', '');\n"
					+ "\turl = ttTimestampParameter(url, 'ts');\n"
					+ "\tttSetSectionUrl('" +sectionName + "', url);\n"
					+ "\treturn false;\n"
					+ "}\n";
		        fd.startField(key2, 1);
		        fd.addFunction(functionName, 101, 1, html);
			}
	
	        // For example, section 'DATA' and tab 'address' are stored under
	        // 'DATA_address_fieldDefinition'.
	        String overrideName = sectionName + "_" + key1 + "_fieldDefinition";
	        module.setXml_internal(req, overrideName, fd.getDefinition());
		}
	}
	
	
	
	
	/**
	 * Generate the buttons to provide the required tab functionality on a page.
	 * This is done by adding other buttons (called 'showTab_xxx') with invisible
	 * buttons.  The button then simulates a clicking on the page button, and
	 * magically gives the appearance of tabs. You must use the following tags
	 * in your page definition:
	 * 
	 * <br>
	 * To give the appearance of tabs:<br>
	 *  	<say-section name="Tabs"> <br>
	 *  	<say-fragment name="mode"> <for-tabs what="header-row" colour="..." selectedcolour="..." linestyle="..." linestylesel="..." /> </say-fragment> <br>
	 *  	</say-section><br>
	 * To display the data on the selected tab:<br>
	 *    <say-section name="DATA" /> <br>
	 *    
	 * @param req
	 * @param res
	 * @param uh
	 * @param module
	 * @param sectionName
	 * @param config
	 * @throws EvnoriaException
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void initForAllTabs(HttpServletRequest req, HttpServletResponse res, 
									UimHelper uh, TtPage module,
									String sectionName, XData config)
				throws EvnoriaException, ServletException, IOException {
		
		// Loop through the modes
		XNodes firstTabs = config.getNodes("./tab"); 
		// Three lists are needed because the loops nest. Each list has its own first()/next()
		// cursor, and sharing one would let an inner loop reset the outer loop's position.
		XNodes secondTabs = config.getNodes("./tab"); 
		XNodes thirdTabs = config.getNodes("./tab"); 
		firstTabs.first();
		while (firstTabs.next()) {
			String key1 = firstTabs.getText("name");
			if (key1.equals("newline")) {
				continue;
			}
			// The plugin class comes from the 'pluggin' attribute, spelt that way in the config.
			String plugginName = firstTabs.getText("pluggin");
			
			// This is the URL for this servlet
	        String number = module.servletUrl(req, res);
	        
	        // Get a definition to add 'showTab_xxx' fields to.
	        XmlSectionDefinition fd = new XmlSectionDefinition();
	        
	        // Add fields to show the page for each tab
	        TtTab tab = getPlugin(plugginName);
			if (tab != null) {
				tab.init(req, res, module, fd);
			}
			
			// This looks weird, but it gives the impression of a tab on the screen.
			// The show the appearance of a tab, a button with this id is
			// added to the interface (by a separate style sheet).
			// Because these have the same ID as the the 'mode' button,
			// clicking on these should cause a mode to be selected too.
			// e.g. 'address' and 'showTab_address' have the same ID. If
			// you click on either, the 'address' mode will be selected.
			secondTabs.first();
			while (secondTabs.next()) {
				String key2 = secondTabs.getText("name");
				if (key2.equals("newline")) {
					continue;
				}
				String functionName = "showTab_" + key2;
				
				// This javascript changes to tabs.
				// If there are validatin fields on the current page,
				// they will need to be checked before the URL is requested.
				StringBuffer html = new StringBuffer();
				html.append("");
				html.append("function " + functionName + "()\n");
				html.append("{\n");
			
				// If a mode button or page button has been pressed, we need to check
				// that there are no validation errors.
				// This is checked many times in this switch statement.
				int cnt = 0;
				// For the target tab key2, one branch is emitted for every other tab that declares
				// a 'validationFunction'. Leaving such a tab runs its check, and the switch is
				// cancelled when the check returns false.
				thirdTabs.first();
				while (thirdTabs.next()) {
					String key3 = thirdTabs.getText("name");
					if (key2.equals("newline") || key2.equals(key3)) {
						// a 'newline'. Ignore
						continue;
					}
					String functionName3 = thirdTabs.getText("validationFunction");
					// Tabs without a 'validationFunction' get no branch. If no tab has one, cnt
					// stays 0 and no currentMode test is generated at all.
					if (functionName3.equals("")) {
						continue;
					}
					
					// The header is written once because it opens an if / else-if chain that every
					// later branch extends. An undefined currentMode skips validation. Clicking
					// the tab already shown returns false, so nothing is reloaded.
					if (cnt == 0) {
						// we need to get the current mode, and check its validations.
						html.append("\tvar currentMode = ttGetFieldValue(" + sectionName + ",'currentMode',0);\n");
						html.append("\tif (currentMode == undefined){}\n");
						html.append("\telse if (currentMode == '" + key2 + "') {return false;}\n");	
					}
					
					// For example, with tabs a and b where b has checkB, showTab_a gets: if
					// currentMode undefined {} else if 'a' return false; else if 'b' { if
					// checkB(section) == false return false; }.
					html.append("\telse if (currentMode == '" + key3 + "')\n");
					html.append("\t{\n");
					html.append("\t\tif (" + functionName3 + "(" + sectionName + ") == false)\n");
					html.append("\t\t\treturn false;\n");
					html.append("\t}\n");
					
					cnt++;
				}
				
				// Check for a function to invoke before loading new content
				String preCallbackFunction = secondTabs.getText("PreCallbackFunction");
				String paramCallbackFunction = secondTabs.getText("ParamCallbackFunction");
				String postCallbackFunction = secondTabs.getText("PostCallbackFunction");
				// A pre-callback that returns false cancels the switch before any URL is built.
				if (!preCallbackFunction.equals("")) {
					html.append("\tif (" + preCallbackFunction + "(" + sectionName + ") == false)\n");
					html.append("\t\treturn false;\n");
				}

				
				html.append("\tvar url = '" + number + "?';\n");
				if (!paramCallbackFunction.equals("")) {
					// The callback function asked that extra stuff be added on the URL.
					html.append("\turl = " + paramCallbackFunction + "(url, " + sectionName + ");\n");
				}
				// The current mode goes into the request so that loadDataForTabSection can save
				// that tab.
				html.append("\turl = ttSetParameterFromField(url, 'currentMode', " + sectionName + ", 'currentMode', 0);\n");
				// Here the section name is written without quotes, so it must be a valid
				// JavaScript expression in the generated code. The 'section' parameter also gets a
				// 'section' prefix, unlike the Hashtable overload.
				html.append("\turl = ttSetParameter(url, 'section', 'section" + sectionName + "');\n");
				html.append("\turl = ttSetParameter(url, 'op', '" + key2 + "');\n");
				// Only the presence of 'save' matters. loadDataForTabSection saves the
				// 'currentMode' tab whenever 'save' is not null, even when it is empty.
				html.append("\turl = ttSetParameter(url, 'save', '');\n");
				html.append("\turl = ttTimestampParameter(url, 'ts');\n");
				html.append("\tttSetSectionUrl(" + sectionName + ", url);\n");
				if (!postCallbackFunction.equals("")) {
					// The callback function asked that the data be reloaded, and then a function called.
					html.append("\tttWaitForSectionToLoad(" + sectionName + ", \"" + postCallbackFunction + "(" + sectionName + ")\");\n");
				}

				html.append("\treturn false;\n");
				html.append("}\n");
				
		        fd.startField(key2, 1);
		        fd.addFunction(functionName, 101, 1, html.toString());
			}
	
	        // This overload stores the definition through setSectionDefinition, keyed by section
	        // and tab name.
	        module.setSectionDefinition(uh, sectionName, key1, fd);
		}
	}
	
	
	/**
	 * Returns the plugin for the named tab, or null when no tab has that name; 'newline' and null
	 * never match. Throws if the matching tab's 'pluggin' is empty. This moves the list's cursor.
	 */
	public static TtTab findTabPlugin(String operation, XNodes secondTabs)
		throws EvnoriaException
	{
		// The user has selected a tab. Now we need to run the plugin for that tab.
		secondTabs.first();
		while (secondTabs.next()) {
			String tabName = secondTabs.getText("name");
			if(tabName.equals("newline")) {
				continue;
			}
			
			if (tabName.equals(operation)) {
				// Found the tab
				String plugName = secondTabs.getText("pluggin");
				TtTab plugin = getPlugin(plugName);
				if (plugin == null) {
					throw new EvnoriaException("Tab '" + tabName + "' uses unknown plugin (" + plugName + ")");
				}
				return plugin;
			}
		}
		
		// The operation does not correspond with a tab name.
		return null;
	}


	/**
	 * Name of the first entry in the list, taken without skipping 'newline'. This moves the list's
	 * cursor.
	 */
	public static String defaultTab(XNodes secondTabs) throws EvnoriaException
	{
    	secondTabs.first();
    	secondTabs.next();
    	return secondTabs.getText("name");
	}

	/**
	 * Load the tab configuration file.
	 * 
	 * @param uim
	 * @param uh
	 * @param configVariableName
	 * @param subdirectory
	 * @param filename
	 * @throws EvnoriaException
	 * @throws IOException
	 */
	public static XData loadTabConfig(TtPage uim, UimHelper uh, String configVariableName, String subdirectory, String filename)
	throws EvnoriaException, IOException
	{
        // Find the configuration file
        String path = TtConfig.cfgFilename(subdirectory, filename );
        // cfgFilename returns null when no such file is found.
        if (path == null) {
            // Trouble!
            throw new XpcException("Could not find configuration file " + subdirectory + File.separator + filename);
        }
		FileInputStream is = new FileInputStream(path);
		XData configData = new XData(is);
		is.close();
		
		configData.getDocument();
        // The configuration is both returned and set on the helper as 'tabTemplate'.
        uh.setXml("tabTemplate", configData);
		
		// Return the XData object of the tab configuration for use later.
		return configData;
	}

	/**
	 * Return the page definition XML for the modes in the tab configuration file.
	 * 
	 * @param config
	 * @throws EvnoriaException
	 */
	public static String pageDefinitionForTabs(XData config)
	throws EvnoriaException
	{
		// Create a definition that can be used for a model page.
        XNodes modes = config.getNodes("./tab");
        // One <mode> line per tab entry, in file order, including 'newline' entries. For example,
        // tabs subaccount and address give "    <mode>subaccount</mode>" and "
        // <mode>address</mode>", each followed by a newline.
        StringBuffer buf = new StringBuffer();
    	modes.first();
        while (modes.next()) {
        	String mode = modes.getText("name");
        	String ln = "    <mode>" + mode + "</mode>\n";
        	buf.append(ln);
        }
        return buf.toString();

	}
	
}
