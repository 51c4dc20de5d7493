package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import norbelio.misc.TtConfig;
import norbelio.repository.DDEntity;
import norbelio.repository.DDPage;
import norbelio.repository.DDPanel;
import norbelio.repository.DDSavableAsFile;
import norbelio.repository.DDSectionMode;
import norbelio.repository.DDSectionType;
import norbelio.repository.DDUiModule;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

/**
 * Implements the FsaTab display used to edit UI Modules (UIM).
 */
public class UimServlet extends HttpServlet {
	private static final long serialVersionUID = -6288589204697405236L;
	public static final String TEST_DIRECTORY = "uimTests";
	public static final String TEST_FILENAME_PREFIX = "uimTest.";
	
	// JSP pages
	private static final String PAGE_JSP_NAME = "uimPage.jsp";
	private static final String MODE_JSP_NAME = "uimMode.jsp";
	private static final String TESTS_JSP_NAME = "uimTests.jsp";
	private static final String RUN_TEST_JSP_NAME = "/norbelio/workbench/" + "uimRunTest.jsp";
	public static final String TAB_LABEL = "uim";
	
	private static final String DETAILS_JSP_NAME = "uim.jsp";
	private static final boolean SHOW_FILTER = false;
	
	// Variables maintained in the FsaTab contents
	public static final String VARIABLE_UIM_CLASS = "className";
	@Deprecated
	public static final String VARIABLE_CURRENT_PAGE = "currentPage";
	public static final String VARIABLE_CURRENT_PANEL = "currentPanel";
	public static final String VARIABLE_UIM_TAB = "uimTab";

	// Request variables
	public static final String REQUEST_JSP_HEADER_PREFIX = "jspHeader_";		// This is followed by the header name
	public static final String REQUEST_CURRENT_TAB = "currentTab";
	@Deprecated
	public static final String REQUEST_CURRENT_PAGE = "currentPage";
	public static final String REQUEST_CURRENT_PANEL = "currentPanel";

	
	/**
	 * Process a HTTP GET request.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
		try {
			// Get the corresponding tab, or fail and exit.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null)
				return;

			String className = tab.getString(VARIABLE_UIM_CLASS);
			String currentPanel = tab.getString(VARIABLE_CURRENT_PANEL);
			
			// Update the cache values based on the form details (if any)
			updateCache(tab, req, res);
			
			// Delete this tab if required ...
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			// Check whether the user has swapped projects.
			FsaTab.checkForChangeOfProject(req, res);
	
			// Process 'action' requests
			if (UimHelper.getRequestValue(req, "refresh") != null) {
				// Nothing else to do
				
			} else if (UimHelper.getRequestValue(req, "saveUim") != null) {
				// Nothing else to do

			// Change the panel being displayed
			} else if (UimHelper.getRequestValue(req, "showUimButton") != null) {
				tab.setValue(VARIABLE_UIM_TAB, "uim");
				
			// Set the current page or panel
			} else if (UimHelper.getRequestValue(req, "setPageButton") != null) {
				String page = UimHelper.getRequestValue(req, "newPage");
				tab.setValue(VARIABLE_CURRENT_PAGE, page);	// Keep for compatibility
				tab.setValue(VARIABLE_CURRENT_PANEL, page);
				tab.setValue(VARIABLE_UIM_TAB, "mode");
			} else if (UimHelper.getRequestValue(req, "showPageButton") != null) {
				String page = UimHelper.getRequestValue(req, "newPage");
				tab.setValue(VARIABLE_CURRENT_PAGE, page);	// Keep for compatibility
				tab.setValue(VARIABLE_CURRENT_PANEL, page);
				tab.setValue(VARIABLE_UIM_TAB, "mode");
				
			// Add a new unique page
			} else if (UimHelper.getRequestValue(req, "addPage") != null) {
				DDUiModule uim = NorbeLio.findUiModule(className);
				for (int i = 1; true; i++) {
					String newName = "page" + i;
					boolean found = false;
					for (DDPanel panel : uim.getPanels()) {
						if (panel.getName().equals(newName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						DDPage page = uim.addPage(newName);
						tab.setValue(VARIABLE_CURRENT_PAGE, page.getName());	// Keep for compatibility
						tab.setValue(VARIABLE_CURRENT_PANEL, page.getName());
						tab.setValue(VARIABLE_UIM_TAB, "mode");
						break;
					}
				}

				
			// Add a new unique panel
			} else if (UimHelper.getRequestParameter(req, "addSectionMode_") != null) {
				DDUiModule uim = NorbeLio.findUiModule(className);
				for (int i = 1; true; i++) {
					String newName = "panel" + i;
					boolean found = false;
					for (DDPanel panel : uim.getPanels()) {
						if (panel.getName().equals(newName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						DDSectionMode mode = uim.addSectionMode(newName);
						tab.setValue(VARIABLE_CURRENT_PANEL, mode.getName());
						tab.setValue(VARIABLE_UIM_TAB, "mode");
						break;
					}
				}
				
			} else if (UimHelper.getRequestValue(req, "showPanelButton") != null) {
				String newPanel = UimHelper.getRequestValue(req, "newPanel");
				if (newPanel != null && !newPanel.equals(""))
					tab.setValue(VARIABLE_CURRENT_PANEL, newPanel);
				tab.setValue(VARIABLE_UIM_TAB, "mode");
				
			// Show the attributes of the layout entity?
			} else if (UimHelper.getRequestValue(req, "attribList") != null) {
				// Jump to the attribute list page
		        tab.jumpToContentPage(req, res, "/norbelio/workbench/" + "entityAttribs-s0-list.jsp", "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
				return;
			
			// Select one of the attributes?
			} else if (UimHelper.getRequestValue(req, "selectAttrib") != null) {
				String rowId = UimHelper.getRequestValue(req, "rowId");
				tab.setValue("rowId", rowId);
				
				// Jump to the attribute list page
		        tab.jumpToContentPage(req, res, "/norbelio/workbench/" + "entityAttribs-s0-list.jsp", "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
				return;
			
			// Show details of one attribute
			} else if (UimHelper.getRequestValue(req, "attributeDetails") != null) {
				String rowId = UimHelper.getRequestValue(req, "rowId");
				tab.setValue("rowId", rowId);
				
				// Jump to the attribute properties page
		        tab.jumpToContentPage(req, res, "/norbelio/workbench/" + "entityAttribs-s1-properties.jsp", "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
				return;
			
			// Mark a field as implied
			} else if (UimHelper.getRequestValue(req, "setImplied") != null) {
				DDUiModule uim = NorbeLio.findUiModule(className);
				String entityName = DDEntity.layoutEntityName(uim.getClassName(), currentPanel);
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.LAYOUT, entityName);
				if (entity == null)
					throw new EvnoriaException("Internal errror: Unknown entity " +
							DDEntity.getNewId(EntityType.LAYOUT, "phinza", entityName));
				return;
				
			// Mark a field as explicit
			} else if (UimHelper.getRequestValue(req, "setExplicit") != null) {
				return;
				
			// Mark a field as excluded
			} else if (UimHelper.getRequestValue(req, "setExclude") != null) {
				return;
				
			// ------------------- Tests panel -----------------------
			} else if (UimHelper.getRequestValue(req, "showTestsButton") != null) {
				// Change to the tests panel
				tab.setValue("runTest", "N");
				tab.setValue(VARIABLE_UIM_TAB, "tests");
			
			} else if (UimHelper.getRequestValue(req, "testButton") != null) {
				// Double check the credentials have been validated.
				String userType = tab.getString("userType");
				if (userType == null || userType.equals("")) {
					// No user type - nothing to check
				} else {
					XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, userType);
					String loggedIn = "N";
					if (security != null)
						loggedIn = security.getString("loginOK");
					if (security == null || loggedIn == null || !loggedIn.startsWith("Y")) {
						// They aren't yet logged in. Try it.
						String username = tab.getString("username");
						String password = tab.getString("password");
						security = XpcLogin.login(userType, username, password);
						if (security != null) {
							loggedIn = security.getString("loginOK");
							security.saveInSession(req, res);
						}
					}
				}
				
				// Run the new test
				tab.setValue("runTest", "Y");
				tab.setValue(VARIABLE_UIM_TAB, "tests");

			// Run test
			} else if (UimHelper.getRequestValue(req, "runTest") != null) {
				// Forward to the page that runs the test
				tab.setValue("runTest", "N");
				req.getRequestDispatcher(RUN_TEST_JSP_NAME).forward(req, res);
				return;
				
				
			// ------------------- Layout mapping panel -----------------------
			} else if (UimHelper.getRequestParameter(req, "showEntity") != null) {
				String entityId = UimHelper.getRequestValue(req, "entityId");
				if (entityId != null && !entityId.equals("")) {
					
					// Open a tab to work with the entity
					EntityServlet.newTab(req, res, entityId, false, true);
					return;
				}
				
				
			} else if (UimHelper.getRequestValue(req, "selectMenuOption") != null) {
				String moName = UimHelper.getRequestValue(req, "name");
				MenuItemEditServlet.newTab(req, res, moName, null, true);
				return;
				
			} else if (UimHelper.getRequestValue(req, "selectMenu") != null) {
				String menuName = UimHelper.getRequestValue(req, "name");
				MenuEditServlet.newTab(req, res, menuName, null, true);
				return;
				

			// ----------------------------------------------------------------------------------------
			}

			// Display the requested tab
			String uimTab = tab.getString(VARIABLE_UIM_TAB);
			if (uimTab == null)
				uimTab = "";
	        if (uimTab.equals("tests")) {
	        	tab.jumpToContentPage(req, res, TESTS_JSP_NAME, "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
	        } else if (uimTab.equals("page")) {
		        tab.jumpToContentPage(req, res, PAGE_JSP_NAME, "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
			} else if (uimTab.equals("mode")) {
				DDUiModule uim = NorbeLio.findUiModule(className);
				currentPanel = tab.getString(VARIABLE_CURRENT_PANEL);
				DDPanel sm = uim.findPanel(currentPanel);
				DDSectionType st = null;
				if (sm != null)
					st = sm.getSectionType();

				// If the current panel includes entity mapping
				// requirements, make sure we've got something to use.
				if (st != null && st.usesLayoutEntity()) {
					String entityName = DDEntity.layoutEntityName(uim.getClassName(), currentPanel);
					
					TWebapp project = NorbeLio.getCurrentWebapp();
					DDEntity entity = NorbeLio.findEntityAndCreateIfNotFound("L", "phinza", entityName, project.getTopLayer());
					Mapping mapping = new Mapping(entity);
					tab.setValue("mapping", mapping);
				}
				
		        tab.jumpToContentPage(req, res, MODE_JSP_NAME, "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
			} else {
				tab.jumpToContentPage(req, res, DETAILS_JSP_NAME, "uimodules",
		        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
		        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
		        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
					    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
		        		+ ";", null, false, true);
			}
	        
			
		} catch(Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}
	
	private void updateCache(FsaTab tab, HttpServletRequest req, HttpServletResponse res) throws EvnoriaException, ServletException, IOException {
		// Get details from the request
		String currentTab = UimHelper.getRequestValue(req, "currentTab");
		if (currentTab == null)
			return;
		
		// Update the details cached in the session
		String className = tab.getString(VARIABLE_UIM_CLASS);
		String currentPanelName = UimHelper.getRequestValue(req, "currentPanel");
		DDUiModule uim = NorbeLio.findUiModule(className);
		DDPanel currentPanel = uim.findPanel(currentPanelName);
		
		
		if (currentTab.equals("uim")) {
			uim.setLabel(UimHelper.getRequestValue(req, "label"));
			uim.setLabelAltLang(UimHelper.getRequestValue(req, "labelAltLang"));
			uim.setShortLabel(UimHelper.getRequestValue(req, "shortLabel"));
			uim.setShortLabelAltLang(UimHelper.getRequestValue(req, "shortLabelAltLang"));
			uim.setImageFile(UimHelper.getRequestValue(req, "imageFile"));
			
			String code = UimHelper.getRequestValue(req, "moduleType");
			for (DDUiModule.UiModuleMode mode : DDUiModule.UiModuleMode.values()) {
				if (mode.getCode().equals(code)) {
					uim.setModuleMode(mode);
					break;
				}
			}
			uim.setAllowGetOperation(UimHelper.getRequestValue(req, "initProgramatic") != null);
			
			code = UimHelper.getRequestValue(req, "disposalMode");
			for (DDUiModule.DisposalMode disposal : DDUiModule.DisposalMode.values()) {
				if (disposal.getCode().equals(code)) {
					uim.setDisposalMode(disposal);
					break;
				}
			}
			
			code = UimHelper.getRequestValue(req, "credentialsMode");
			for (DDUiModule.CredentialsMode mode : DDUiModule.CredentialsMode.values()) {
				if (mode.getCode().equals(code)) {
					uim.setCredentialsMode(mode);
					break;
				}
			}
			uim.setTemporaryUsertype(UimHelper.getRequestValue(req, "temporaryUsertype"));
			uim.setTemporaryUsername(UimHelper.getRequestValue(req, "temporaryUsername"));
			uim.setTemporaryPassword(UimHelper.getRequestValue(req, "temporaryPassword"));
			
		} else if (currentTab.equals("mode")) {
			DDSectionType st = currentPanel.getSectionType();
			if (currentPanel instanceof DDPage) {
				DDPage page = (DDPage)currentPanel;
				page.setJspFile(UimHelper.getRequestValue(req, "jspFile"));
				page.setHeading(UimHelper.getRequestValue(req, "heading"));
				page.setJavascript(UimHelper.getRequestValue(req, "javascript"));

				page.setUseSkin(UimHelper.getRequestValue(req, "useSkin") != null);

				page.setAddButtonVisible(UimHelper.getRequestValue(req, "addButtonVisible") != null);
				page.setAddButtonCallback(UimHelper.getRequestValue(req, "addButtonCallback"));
				page.setDeleteButtonVisible(UimHelper.getRequestValue(req, "deleteButtonVisible") != null);
				page.setDeleteButtonCallback(UimHelper.getRequestValue(req, "deleteButtonCallback"));
				page.setSearchButtonVisible(UimHelper.getRequestValue(req, "searchButtonVisible") != null);
				page.setSearchButtonCallback(UimHelper.getRequestValue(req, "searchButtonCallback"));
				page.setSaveButtonVisible(UimHelper.getRequestValue(req, "saveButtonVisible") != null);
				page.setSaveButtonCallback(UimHelper.getRequestValue(req, "saveButtonCallback"));
				page.setCancelButtonVisible(UimHelper.getRequestValue(req, "cancelButtonVisible") != null);
				page.setCancelButtonCallback(UimHelper.getRequestValue(req, "cancelButtonCallback"));
				
				page.setServerAccess(UimHelper.getRequestValue(req, "serverAccess") != null);
				page.setFieldControl(UimHelper.getRequestValue(req, "fieldControl") != null);
				
				// Skin settings
				page.setUsesPopups(UimHelper.getRequestValue(req, "usesPopups") != null);
				page.setSkinPartButtons(UimHelper.getRequestValue(req, "skinPartButtons") != null);
				page.setSkinPartHead(UimHelper.getRequestValue(req, "skinPartHead") != null);
				page.setSkinPartBefore(UimHelper.getRequestValue(req, "skinPartBefore") != null);
				page.setSkinPartContent(UimHelper.getRequestValue(req, "skinPartContent") != null);
				page.setSkinPartAfter(UimHelper.getRequestValue(req, "skinPartAfter") != null);
				page.setSkinContentInsideForm(UimHelper.getRequestValue(req, "skinContentInsideForm") != null);
				String numStr = UimHelper.getRequestValue(req, "numSectionsDefinedBySkin");
				try {
					if (numStr == null)
						numStr = "x";
					page.setNumSectionsDefinedBySkin(Integer.parseInt(numStr));
				} catch (NumberFormatException e) {
					// Missing or invalid value
					page.setNumSectionsDefinedBySkin(0);
				}
				
				// Extract the JSP headers
				Vector<String> jspHeaders = new Vector<String>();
				Enumeration<String> parameterNames = req.getParameterNames();
				while(parameterNames.hasMoreElements()){
					String name = parameterNames.nextElement();
					if(name.startsWith(REQUEST_JSP_HEADER_PREFIX)){
						name = name.substring(REQUEST_JSP_HEADER_PREFIX.length());
						jspHeaders.add(name);
					}
				}
				page.setJspHeaders(jspHeaders);
				
				
			} else if (currentPanel instanceof DDSectionMode) {
				DDSectionMode sm = (DDSectionMode)currentPanel;
				sm.setJspFile(UimHelper.getRequestValue(req, "jspFile"));
				sm.setEntityId(UimHelper.getRequestValue(req, "entityId"));
				sm.setDataVariable(UimHelper.getRequestValue(req, "dataVariable"));
				sm.setRecordXpath(UimHelper.getRequestValue(req, "recordXpath"));
			}
			st.updateValuesFromRequest(req, currentPanel);
			
			// If the panel name has been changed then accept it, if possible.
			// Check the new name is not already used by another panel in the UIM
			String changedName = UimHelper.getRequestValue(req, "changedPanelName");
			if (changedName != null && !changedName.equals("") && !changedName.equals(currentPanelName)) {
					
				// There must not already be a panel with this name
				boolean alreadyUsed = false;
				for (DDPanel tmpPanel : uim.getPanels()) {
					if (tmpPanel.getName().equals(changedName)) {
						alreadyUsed = true;
						break;
					}
				}
				if (!alreadyUsed)
					currentPanel.setName(changedName);
			}

			// Set the section type
			String sectionType = UimHelper.getRequestValue(req, "sectionType");
			currentPanel.setType(sectionType);
			
			// We're currently using the page 'currentPanelName', not the
			// new page name, if we've changed it. Adjust the tab so we
			// display the new name.
			String currentlyEditingMode = UimHelper.getRequestValue(req, "currentlyEditingMode");
			if (currentlyEditingMode != null && !currentlyEditingMode.equals(currentPanelName)) {
				tab.setValue(VARIABLE_CURRENT_PANEL, changedName);
			}
			
		} else if (currentTab.equals("tests")) {
			boolean needToSave = false;
			needToSave |= updateValuesFromRequest(tab, req, "userType");
			needToSave |= updateValuesFromRequest(tab, req, "username");
			needToSave |= updateValuesFromRequest(tab, req, "password");
			needToSave |= updateValuesFromRequest(tab, req, "inputType");
			needToSave |= updateValuesFromRequest(tab, req, "inputData");
			if (needToSave)
				saveTestConfig(tab);
		}
		
		// Save the UIM if anything has changed.
		uim.saveToFileIfChanged();
	}
	
	private boolean updateValuesFromRequest(FsaTab tab, HttpServletRequest req, String name) {
		// Get the version in the tab
		String tabVal = tab.getString(name);
		if (tabVal == null)
			tabVal = "";
		
		// Get the version in the request
		String reqVal = UimHelper.getRequestValue(req, name);
		if (reqVal == null)
			reqVal = "";
		
		// If they differ, use the version from the request
		if (!tabVal.equals(reqVal)) {
			tab.setValue(name, reqVal);
			return true;
		}
		return false;
	}

	/**
	 * Reopen this tab from a cached definition.
	 * 
	 * @param req
	 * @param res
	 * @param parameters
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException, IOException, EvnoriaException {
		// The parameters are the class name
		String className = parameters;
		if (!className.equals(""))
			newTab(req, res, className, false);
	}

	
	/**
	 * Load a given UIM in to a newly opened tab.
	 * 
	 * If the UIM is not recognised, it is ignored.
	 * 
	 * @param req
	 * @param res
	 * @param className
	 * @param displayPage
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String className, boolean displayPage) throws ServletException, IOException, EvnoriaException {
		DDUiModule uim = NorbeLio.findUiModule(className);
		if (uim == null)
			return;
		
		// Decide which label to use
		String label = getLabel(className);
		
		// See if this tab is already open
		FsaTab tab = FsaTab.getTabForServlet(req, res, UimServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, UimServlet.class.getName(), label, "workbench2/uim1.gif", "workbench2/uim2.gif");
		}
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		
		// Set the default page or panel

		for (DDPanel panel : uim.getPanels()) {
			if (panel instanceof DDSectionMode) {
		        tab.setValue(VARIABLE_CURRENT_PAGE, panel.getName());	// Keep for compatibility
				break;
			}
		}
			
		for (DDPanel panel : uim.getPanels()) {
			if (panel instanceof DDSectionMode) {
		        tab.setValue(VARIABLE_CURRENT_PANEL, panel.getName());
				break;
			}
		}

		// Load test config, if present
		loadTestConfig(tab, className);
		
		
		// Remember the values
		setDetails(tab, className);
		
		// Jump to the UIM details
		if (displayPage) {
			// Make sure the user is signed in
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
	        tab.jumpToContentPage(req, res, DETAILS_JSP_NAME, "uimodules",
	        		"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList"
	        		+ ";Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory"
	        		+ ";Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN]"
				    + ";Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN]"
	        		+ ";", null, false, true);
		}
        
	}

	
	/**
	 * Store the class name, recreate parameters and label in the tab.
	 * 
	 * @param tab
	 * @param className
	 */
	private static void setDetails(FsaTab tab, String className) {
		tab.setValue(VARIABLE_UIM_CLASS, className);
		
		tab.setRecreateParameters(className);
		
		String label = getLabel(className);
		tab.setValue("label", label);
	}

	/**
	 * The label used within the tab - and the basis for the short
	 * label of the UIM.
	 * 
	 * @param className
	 * @return
	 */
	private static String getLabel(String className) {
		String label = "";
		int pos = className.lastIndexOf('.');
		if (pos >= 0) {
			className = className.substring(pos + 1);
		}
		label += "UIM (" + className + ")";
		return label;
	}

	
	// ==================== Tests ====================
	/**
	 * Load the test configuration from the UIM's configuration directory.
	 * If not found, sets the default values in the tab.
	 * 
	 * @param tab
	 * @param className
	 * @throws EvnoriaException
	 */
	@SuppressWarnings("resource")
	private static void loadTestConfig(FsaTab tab, String className) throws EvnoriaException {
		String filename = TEST_FILENAME_PREFIX + className + ".xml";
		String path = TtConfig.cfgFilename(TEST_DIRECTORY, filename);
		if (path == null) {
			tab.setValue("userType", "");
			tab.setValue("username", "");
			tab.setValue("password", "");
			tab.setValue("inputType", "");
			tab.setValue("inputData", "");
			return;
		}
		
		// Parse the file
		FileInputStream is = null;		// Closed in finally
		try {
			is = new FileInputStream(path);
			XData def = new XData(is);
			
			def.getDocument();
			Element rootElement = def.getRootElement();
			
			String userType = NorbeLio.stringFromXml(rootElement, "userType");
			String username = NorbeLio.stringFromXml(rootElement, "username");
			String password = NorbeLio.stringFromXml(rootElement, "password");
			String inputType = NorbeLio.stringFromXml(rootElement, "inputType");
			String inputData = NorbeLio.stringFromXml(rootElement, "inputData");
			
			tab.setValue("userType", userType);
			tab.setValue("username", username);
			tab.setValue("password", password);
			tab.setValue("inputType", inputType);
			tab.setValue("inputData", inputData);
		} catch (XDataException e) {
			throw new RepositoryException("Cannot parse test definition '" + path + "':\n" + e);
		} catch (FileNotFoundException e) {
			throw new RepositoryException("Cannot load test definition '" + path + "': " + e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				// Ignore error
			}
		}
	}
		
	private void saveTestConfig(FsaTab tab) throws EvnoriaException, IOException {
		String className = tab.getString("className");
		String userType = tab.getString("userType");
		String username = tab.getString("username");
		String password = tab.getString("password");
		String inputType = tab.getString("inputType");
		String inputData = tab.getString("inputData");
		
		// Get the file holding the configuration
        String sourceFile = TEST_FILENAME_PREFIX + className + ".xml";
        TWebapp project = NorbeLio.getCurrentWebapp();
        TProject topLayer = project.getTopLayer();
        String path = topLayer.configFilename(TEST_DIRECTORY, sourceFile, true);

		// Open the configuration file for writing.
		FileOutputStream os = new FileOutputStream(path);
		if (os == null)
			throw new EvnoriaException("Could not write to '" + path + "'");
		OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");
		PrintWriter pw = new PrintWriter(out);
		
		// Write the XML to the file.
		DDSavableAsFile.writeXmlHeader(pw, true);
		DDSavableAsFile.writeXml(pw, 0, "<test>");

		DDSavableAsFile.writeXmlElement(pw, 1, "userType", userType);
		DDSavableAsFile.writeXmlElement(pw, 1, "username", username);
		DDSavableAsFile.writeXmlElement(pw, 1, "password", password);
		DDSavableAsFile.writeXmlElement(pw, 1, "inputType", inputType);
		DDSavableAsFile.writeXmlElement(pw, 1, "inputData", inputData);

		DDSavableAsFile.writeXml(pw, 0, "</test>");
		
		if (pw.checkError()) {
			throw new EvnoriaException("Could not save to file " + path);
		}
	
		// Close the stream
		pw.close();
		out.close();
		os.close();
	}
	

	/**
	 * Process a HTTP POST request.
	 * 
	 * Just call doGet.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
