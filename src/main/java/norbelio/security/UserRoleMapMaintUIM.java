/*
 * Lets a user pick a system user and edit which roles that user holds, using a two-section screen:
 * section 0 for search and select, section 1 for the result list and the role mapping. init builds
 * the page definition, an initialisePage script and the field definitions, and chooses select mode
 * when a user code arrives by document link or input. It can also record a default company taken
 * from the parent employee or customer workflow. handler then dispatches on the "op" request
 * parameter for each section, sends xpc select, delete and put requests, and forwards to
 * registered panels. Values stored in the helper carry state between calls: saveMap reads the
 * userCode stored by a section 0 select and the origNumUserRoles stored by showMap.
 */
package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.workflow.WfInstance;

/**
 * User Role Mapping
 */
public class UserRoleMapMaintUIM extends AjaxUIM {
	
	static Logger logger = LoggerFactory.getLogger(UserRoleMapMaintUIM.class);
	private static final long serialVersionUID = 2755036575638554632L;
	
	/**
	 * A single static registry shared by every instance; getRegisteredItems hands it to the
	 * framework so the panels registered below can be resolved.
	 */
	private static UimRegister register = new UimRegister();
	
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}
	
	// register the panels
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_showMap = register.panel("showMap");
	
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_select = register.panel("select");
	private static final RPanel P_noData = register.panel("noData");
	private static final RPanel P_blank = register.panel("blank");
	
	
	/**
	 * Every section request renders this one JSP whatever the section number.
	 */
	private String nextSectionPage = "norbelio/security/multiPartSection.jsp";
	
	/**
	 * @throws UiModuleException
	 */
	public UserRoleMapMaintUIM() throws UiModuleException {
	}
	
	/*
	 * (non-Javadoc)
	 * @see norbelio.misc.AjaxUIM#getPageJsp(HttpServletRequest, HttpServletResponse)
	 */
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException {
		return "norbelio/security/UserRoleMap.jsp";
	}
	/*
	 * (non-Javadoc)
	 * @see norbelio.misc.AjaxUIM#getSectionJsp(HttpServletRequest, HttpServletResponse, int)
	 */
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo) throws ServletException, IOException, EvnoriaException {
		// sectionNo is ignored; sections 0 and 1 differ only by the mode and panel the handler
		// forwards to.
		return nextSectionPage;
	}
	
	
	
	/**
	 * This is called the first time the user invokes this screen during 
	 * a session,.It puts some standard details in the DOM.
	 *
   * @param uh
   * @throws EvnoriaException
   * @throws ServletException
   * @throws IOException
   */
  @Override
  public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
  	HttpServletRequest req = uh.getRequest();
  	HttpServletResponse res = uh.getResponse();
  	AltLang lang = new AltLang(req, res, "phinza");
  	XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
  	
  	/*
  	 * Get the details we need from the input parameters, and the
  	 * document tags. 
  	 */
  	String initialPageMode = "";
  	String userCode = "";
  	// Three outcomes: null means no document tag, so the input decides the mode. A non-empty key
  	// selects that user. An empty key matches neither branch, so initialPageMode stays "" and the
  	// page falls back to an initial search.
  	String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");
  	if (key == null) {
  		// No tag
      userCode = uh.getInput("//userCode");
      if (! userCode.equals(""))
      	initialPageMode = "select";
      else
      	initialPageMode = "search";
  	} else if (! key.equals("")) {
  		// A single tag, which tells us which user we are to edit
  		userCode = key;
  		initialPageMode = "select";
  		
  		/*
    	 * Find out if we are editing a user for a workflow.
    	 */
    	long workflowId = NorbelioUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
    	// The default company comes from the parent workflow rather than the linked one, and its
    	// type prefix decides which entity supplies companyNo.
    	long pId = WfInstance.getParentWorkflowId(security, workflowId);
    	String workflowType = WfInstance.getWorkflowType(security, pId);
    	// Any other workflow type leaves defaultCompany unset, and handler then falls back to the
    	// session's companyNo.
    	if (workflowType.startsWith("employee")) {
    		/*
    		 * If there is a company tag, get the default company from it.
    		 */
      	String employeeLink = WfInstance.getKey(security, pId, "coEmployee");
      	String name = "phinza.D.coEmployee";
      	String xml = "<xpc>\n"
  			+ "  <" + name + " method=\"select\">\n"
  			+ "    <coEmployeeLink>" + XData.xmlFmt(employeeLink) + "</coEmployeeLink>\n"
  			+ "  </" + name + ">\n"
  			+ "</xpc>";
      	// "select;notfound" lists the result root types this request accepts.
      	XData output = xpc(req, res, new XData(xml), "select;notfound", null);
      	uh.setValue("defaultCompany", output.getText("/*/coEmployee/companyNo"));
    	} else if (workflowType.startsWith("customer")) {
    		/*
    		 * If there is a customer tag, get the default company from it.
    		 */
      	String custLink = WfInstance.getKey(security, pId, "coCustomerMaster");
      	String name = "phinza.D.coCustomerMaster";
      	String xml = "<xpc>\n"
  			+ "  <" + name + " method=\"select\">\n"
  			+ "    <coCustomerMasterLink>" + XData.xmlFmt(custLink) + "</coCustomerMasterLink>\n"
  			+ "  </" + name + ">\n"
  			+ "</xpc>";
      	XData output = xpc(req, res, new XData(xml), "select;notfound", null);
      	uh.setValue("defaultCompany", output.getText("/*/coCustomerMaster/companyNo"));
    	}
  	}

  	/*
  	 * Define the initialisePage() function, which runs when the page
  	 * is initially loaded. This does the initial search or select,
  	 * depending on what we found above.
  	 */
  	StringBuffer initFunction = new StringBuffer();
  	// This script text is later escaped with xmlFmt and embedded in the page definition XML, where
  	// the initFunction name refers to it.
  	initFunction.append("function initialisePage()\n");
  	initFunction.append("{\n");
  	initFunction.append(" appSetCallbacks(0);\n");
  	// Only "select" preloads a user; both "search" and the empty mode from an empty key run
  	// initialSearch.
  	if (initialPageMode.equals("select")) {
    	// escape the user code so it cannot break out of the javascript string
    	String jsUserCode = userCode.replace("\\", "\\\\").replace("'", "\\'");
    	// Backslashes are doubled before quotes are escaped, so the added escape characters are
    	// not doubled again, e.g. O'Brien becomes O\'Brien.
    	initFunction.append(" selectUserOnLoad('" + jsUserCode + "');\n");
    } else {
    	initFunction.append(" initialSearch();\n");
    }
  	initFunction.append("}\n");
  	
  	/*
  	 * Define the page structure
  	 */
  	String xml = "<multiPartScreen>\n"
  		+ "  <section>\n"
  		+ "    <mode>search</mode>\n"
  		+ "    <mode>select</mode>\n"
  		+ "    <initialMode>search</initialMode>\n"
  		+ "  </section>\n"
  		+ "  <section>\n"
  		+ "    <mode>list</mode>\n"
  		+ "    <mode>showMap</mode>\n"
			+ "\t   <mode>saveMap</mode>\n"
			+ "\t   <mode>blank</mode>\n"
  		+ "  </section>\n"
  		+ "  <initFunction>\n"
  		+ "    <name>initialisePage</name>\n"
  		+ "    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n"
  		+ "  </initFunction>\n"
  		+ "</multiPartScreen>\n";
    uh.setXml("pageDefinition", new XData(xml));
  	
    /*
     * The search fields and the function called by the search button.
     */
    XmlSectionDefinition fd = new XmlSectionDefinition();
    fd.startField("userCode", 1);
    fd.startField("fullname", 1);
    fd.startField("searchButton", 1);
    fd.addFunction("searchForUsers", 101, 1 , null);
    uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
    
    /*
     * The field definition which describes how the list should be handled.
     */
    fd = new XmlSectionDefinition();
    String addToDefn = "<mode>\n"
    	+ "<name>listMode</name>\n"
    	+ "<description>Display list of records</description>\n"
    	+ "</mode>\n";
    fd.appendSectionXml(addToDefn);
    
    // The table reads its rows from section1_data, which the section 1 search op fills; the hidden
    // key column carries each row's userCode to the selectUser button callback.
    addToDefn = "<field>\n"
    	+ "\t<type>table</type>\n"
    	+ "\t<name>row</name>\n"
    	+ "\t<name>attribute</name>\n"
    	+ "\t<tableData>section1_data</tableData>\n"
    	+ " <sortableColumns>Y</sortableColumns>\n"
    	+ "\t<rowDescription>Attribute</rowDescription>\n"
    	+ "\t<rowData>/*/sysUserMaster</rowData>\n"
    	+ "\t<column>\n"
    	+ "\t\t<name>userCode</name>\n"
    	+ "\t\t<heading>" + lang.getString("User Code", null, getClass().getName()) + "</heading>\n"
    	+ "\t\t<type>label</type>\n"
    	+ "\t\t<value>userCode</value>\n"
    	+ "\t</column>\n"
    	+ "\t<column>\n"
    	+ "\t\t<name>name</name>\n"
    	+ "\t\t<heading>" + lang.getString("Name", null, getClass().getName()) + "</heading>\n"
    	+ "\t\t<type>label</type>\n"
    	+ "\t\t<value>fullname</value>\n"
    	+ "\t</column>\n"
    	+ "\t<column>\n"
    	+ "\t\t<name>hiddenKey_userCode</name>\n"
    	+ "\t\t<type>hiddenKey</type>\n"
    	+ "\t\t<value>userCode</value>\n"
    	+ "\t</column>\n"
    	+ "\t<column>\n"
    	+ "\t\t<name>selectButton</name>\n"
    	+ "\t\t<heading></heading>\n"
    	+ "\t\t<type>button</type>\n"
    	+ "\t\t<label>selectButton</label>\n"
    	+ "\t\t<callback>selectUser</callback>\n"
    	+ "\t</column>\n"
    	+ "</field>\n";
    
    fd.appendSectionXml(addToDefn);
    uh.setXml("section1_list_fieldDefinition", fd.getDefinition());
    
    fd = new XmlSectionDefinition();
    // Buttons for the mapping panel: save is bound to saveRoleMenuItems, cancel to cancel, and the
    // four select/move fields have no bound function here.
    fd.startField("save", 1);
    fd.addFunction("saveRoleMenuItems", 101, 1 , null);
    fd.startField("selectAllROp", 1);
    fd.startField("moveRSelected", 1);
    fd.startField("moveLSelected", 1);
    fd.startField("selectAllLOp", 1);
    fd.startField("cancel", 1);
    fd.addFunction("cancel", 101, 1 , null);
    uh.setXml("section1_showMap_fieldDefinition", fd.getDefinition());
    return true;
  }
	
	/**
	 * 
	 * @param uh
	 * @param sectionNo
	 * @param loadingInitialData
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// The company of the logged-in session; it limits the user search and is the fallback when
		// no defaultCompany was recorded.
		String companyNo = xpcSec.getValue("companyNo").toString();
		if (sectionNo == 0) {
			// Section 0 ops; any value not matched below ends in the ServletException after the
			// branches.
			String operation = req.getParameter("op");
			if (operation.equals("select")) {
				String defaultCompany = uh.getString("defaultCompany");
				if (defaultCompany == null || defaultCompany.equals("")) { 
					defaultCompany = companyNo;
				}
				String key = req.getParameter("userCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'userCode'");
				}
				
      	String name = "phinza.D.sysUserMaster";
      	String xml = "<xpc>\n"
      		+ "  <" + name + " method=\"select\">\n"
      		+ "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
      		+ "<userCode>" + XData.xmlFmt(key) + "</userCode>"
      		+ "  </" + name + ">\n"
      		+ "</xpc>";
      	// The result is stored as userMaster_data; a notfound root sends the user to the noData
      	// panel instead of select.
      	XData output = xpc(req, res, new XData(xml), "select;notfound", "userMaster_data");
      	logger.debug("Select DATA: " + output.getXml());
      	if (output.getRootType().equals("notfound")) {
      		return uh.forwardToPanel(0, P_noData);
      	}
      	uh.setValue("userMaster_data", output);
				// Stored here so that a later saveMap in section 1 knows which user to update,
				// since saveMap reads it from the helper and not from the request.
				uh.setValue("userCode", key);
				return uh.forwardToPanel(0, P_select);
				
			} else if (operation.equals("search")) {
				return uh.forwardToPanel(0, P_search);
				
			} else if (operation.equals("viewRole")) {
				// viewRole jumps to the role menu maintenance screen, which starts in search mode;
				// inputBack carries this userCode so the return trip can reopen the same user.
				String userCode = req.getParameter("userCode") != null ? req.getParameter("userCode") : "";
				
				String xml = "<inputData>\n"
					+ "\t  <initialPageMode>search</initialPageMode>\n"
					+ "</inputData>";
				XData inputForward = new XData(xml);
				
				xml = "<inputData>\n"
					+ "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n"
					+ "    <initialPageMode>edit</initialPageMode>\n"
					+ "</inputData>";
				XData inputBack = new XData(xml);
				
				// Call the role menu maintentance screen
				String uimClass = RoleMenuMapMaintUIM.class.getName();
				return jumpForwardToModule(req, res, uh, uimClass,
						inputForward, inputBack);
			}
			throw new ServletException("Unknown operation '" + operation + "'");
			
		} else {
			// Operation on section 1
			String operation = req.getParameter("op");
			if (operation.equals("showMap")) {
				String key = req.getParameter("userCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'userCode'");
				}
				
				String defaultCompany = uh.getString("defaultCompany");
				if (defaultCompany == null || defaultCompany.equals("")) { 
					defaultCompany = companyNo;
				}
				
				// Lists every role of the default company (or the session company) as the choices,
				// while the userRoles view below gives the roles the user already holds.
				String name = "phinza.D.sysRoles";
      	String xml = "<xpc>\n"
      		+ "  <" + name + " method=\"select\">\n"
      		+ "<companyNo>" + XData.xmlFmt(defaultCompany) + "</companyNo>\n"
      		+ "  </" + name + ">\n"
      		+ "</xpc>";
      	String dataName = "allRoles_data";
      	XData output = xpc(req, res, new XData(xml), "select;notfound", dataName);
      	uh.setValue("allRoles_data", output);
				
      	name = "phinza.V.userRoles";
				xml = "<xpc>\n"
	      	+ "  <" + name + " method=\"select\">\n"
	      	+ "  <userCode>" + XData.xmlFmt(key) + "</userCode>"
	      	+ "  </" + name + ">\n"
	      	+ "</xpc>";
      	XData output1 = xpc(req, res, new XData(xml), "select;notfound", "userRole_data");
      	// The count is stored as a string; saveMap compares it with "0" to decide whether existing
      	// rows must be deleted first.
      	XNodes userRoles = output1.getNodes("/*/userRoles");
      	uh.setValue("origNumUserRoles", "" + userRoles.getNumNodes());
				uh.setValue("userRole_data", output1);
				return uh.forwardToPanel(1, P_showMap);
				
			} else if (operation.equals("searchResult")) {
				return uh.forwardToPanel(1, P_list);
				
			} else if (operation.equals("saveMap")) {
				// Saving replaces the whole mapping: existing rows are deleted, each submitted
				// role is put, then the mapping is re-read.
				int numUserRoles = 0;
				
				String key = uh.getString("userCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'userCode'");
				}
				
				String temp = req.getParameter("numUserRoles");
				
				if (temp == null) {
					throw new EvnoriaException("Expected parameter 'numUserRoles'");
				}
				// A non-numeric count throws NumberFormatException; a count of 0 leaves the user
				// with no roles, because the delete still runs and no puts follow.
				numUserRoles = Integer.parseInt(temp);
				
      	String name = "phinza.D.sysUserRoles";
      	
      	// first delete the existing user role mapping
      	String xml = "";
				String origNumUserRoles = uh.getString("origNumUserRoles");
				// origNumUserRoles is "0" only when the last showMap or saveMap found no rows, so
				// the delete is skipped when there is nothing to remove.
				if (! origNumUserRoles.equals("0")) {
					xml = "<xpc>\n"
		      	+ "  <" + name + " method=\"delete\">\n"
		      	+ "    <userCode>" + XData.xmlFmt(key) + "</userCode>\n"
		      	+ "  </" + name + ">\n"
		      	+ "</xpc>";
		      // "done;notFound" lets the delete succeed even when no rows matched.
		      xpc(req, res, new XData(xml), "done;notFound", null);
				}
				
				if (numUserRoles > 0) {
					for (int i=1; i<=numUserRoles; i++) {
						// Submitted roles arrive as role1 to roleN; a value with a colon keeps
						// only the part after the first colon, e.g. "ADM:CLERK" becomes "CLERK",
						// while "CLERK" is used as it is.
						String val = req.getParameter("role" + i);
						xml = "<xpc>\n"
			      	+ "  <" + name + " method=\"put\">\n";
						if (val.indexOf(":") != -1) {
							xml += "    <roleCode>" + XData.xmlFmt(val.substring(val.indexOf(":") + 1)) + "</roleCode>\n";
						} else {
							xml += "    <roleCode>" + XData.xmlFmt(val) + "</roleCode>\n";
						}
			      xml += "    <userCode>" + XData.xmlFmt(key) + "</userCode>\n"
			      	+ "  </" + name + ">\n"
			      	+ "</xpc>";
						logger.debug("ADD User Roles XML ===> [" + xml + "]");
			      xpc(req, res, new XData(xml), "done", null);
					}
				}
				
				name = "phinza.V.userRoles";
    		xml = "<xpc>\n"
  	      	+ "  <" + name + " method=\"select\">\n"
  	      	+ "  <userCode>" + XData.xmlFmt(key) + "</userCode>"
  	      	+ "  </" + name + ">\n"
  	      	+ "</xpc>";
    		// Re-reading refreshes origNumUserRoles, so a second save from the same panel deletes
    		// the rows this save just created.
    		XData output = xpc(req, res, new XData(xml), "select;notfound", "userRole_data");
    		XNodes userRoles = output.getNodes("/*/userRoles");
    		uh.setValue("origNumUserRoles", "" + userRoles.getNumNodes());
 				uh.setValue("userRole_data", output);
 				
				return uh.forwardToPanel(1, P_showMap);
				
			} else if (operation.equals("search")) {
		    String key = req.getParameter("userCode");
		    String name = req.getParameter("fullname");
		    
		    String entityName = "phinza.D.sysUserMaster";
    		// maxRecords -1 is passed with the request, and only rows whose ttPseudoDelete is N in
    		// the session company are selected.
    		String xml = "<xpc>\n"
  	      + "  <" + entityName + " method=\"select\" maxRecords='-1'>\n"
  	      + "<ttPseudoDelete>N</ttPseudoDelete>"
					+ "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n";
  	    
    		// add search key if not blank
    		if (key != null && ! key.equals("")) {
    			// Each non-blank criterion becomes a contains match, e.g. "smi" becomes %smi%;
    			// with both blank every matching user of the company is listed.
    			xml += " <userCode op=\"like\">%" + XData.xmlFmt(key) + "%</userCode>";
    		}
    		if (name != null && ! name.equals("")) {
    			xml += " <fullname op=\"like\">%" + XData.xmlFmt(name) + "%</fullname>";
    		}
    		xml += "  </" + entityName + ">\n"
  	      	+ "</xpc>";
    		
    		logger.debug("SECTION1-SEARCH: [" + xml + "]");
    		
    		// Stored under section1_data, the name the list table definition reads, then sorted by
    		// userCode before the list panel is shown.
    		xpc(req, res, new XData(xml), "select;notfound", "section" + sectionNo + "_data");
    		uh.sortXmlTable(1, P_list, "row", "userCode");
  	    return uh.forwardToPanel(1, P_list);
			} else if (operation.equals("sortByColumn")) {
				try {
					// A non-numeric column number is ignored and the list is shown again in its
					// current order.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_list, "row", columnNo);
				} catch(NumberFormatException e) {
					// ignore dodgy column number
				}
				return uh.forwardToPanel(1, P_list);
			} else if (operation.equals("cancel")) {
				return uh.forwardToPanel(1, P_blank);
			} else if (operation.equals("blank")) {
				return uh.forwardToPanel(1, P_blank);
			}
			
		  // Set section data to blank
		  uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
			return forward_internal(req, res, getSectionJsp(req, res, sectionNo));
			
		}
	}
	
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// The first visit renders the full page, whose initialisePage script then drives the
		// section requests.
		return forwardToPage(req, res);
	}	
	
	
	// Defines the names used in long and short menu options etc.
	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		// The long label reuses the short label, so both come from the same translated text.
		return getShortLabel(req, res, uh);
	}
	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		AltLang lang = new AltLang(req, res, "phinza");
		return lang.getString("User to Role Mapping", null, getClass().getName());
	}
}
