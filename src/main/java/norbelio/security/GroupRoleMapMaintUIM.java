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
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

/**
 * This is an AJAX screen for choosing a user group and then editing the roles mapped to it.
 * Section 0 searches for and selects a group. Section 1 lists the groups and shows or saves the
 * role map.
 */
public class GroupRoleMapMaintUIM extends AjaxUIM {
	
	private static final long serialVersionUID = 1451511982249910974L;
	static Logger logger = LoggerFactory.getLogger(GroupRoleMapMaintUIM.class);
	private static UimRegister register = new UimRegister();
	
	
	/**
	 * Each of the panels is registered, so it can be used by the
	 * AJAX framework.
	 */
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}
	/**
	 * The register is declared before these panels. Static fields are initialised in textual
	 * order, so it is not null when panel() is called.
	 */
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_showMap = register.panel("showMap");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_select = register.panel("select");
	private static final RPanel P_noData = register.panel("noData");
	private static final RPanel P_blank = register.panel("blank");
	
	
	/**
	 * The same section page is returned for every section number.
	 */
	private String nextSectionPage = "norbelio/security/multiPartSection.jsp";

	public GroupRoleMapMaintUIM() throws UiModuleException {

	}

	/**
	 * Returns the page that is to be used as the top level JSP.
	 * 
	 */
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, EvnoriaException
	{
		return "norbelio/security/GroupRoleMap.jsp";	
	}

	/**
	 * The multi-part page requires a number of 'section' pages,
	 * but we use the same page for all parts.
	 * 
	 */
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
	throws ServletException, IOException, EvnoriaException
	{
		return nextSectionPage;	
	}
	
	/**
	 * Called to initialise this UIM.
	 * 
	 */
	@Override
	public boolean init(UimHelper uh)
	throws EvnoriaException, ServletException, IOException
	{

		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");
		
		/*
		 * Set the javascript initialiser for the page.
		 */
		String initFunction =
			"function initialisePage()\n" +
			"{\n" +
			" appSetCallbacks(" + 0 + ");\n" +
			"}\n";
	
		
		/*
		 * Define the section pages.
		 * The first is for searching for a group.
		 * The second is used for both listing and
		 * the roles details.
		 */
		String xml =
			"<multiPartScreen>\n" +
			"  <section>\n" +
			"    <mode>search</mode>\n" +
			"    <mode>select</mode>\n" +
			"    <initialMode>search</initialMode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>list</mode>\n" +
			"    <mode>showMap</mode>\n" +
			"	   <mode>saveMap</mode>\n" + 
			"	   <mode>blank</mode>\n" +
			"  </section>\n" +
			"  <initFunction>\n" +
			"    <name>initialisePage</name>\n" +
			"    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
			"  </initFunction>\n" +
			"</multiPartScreen>\n";
		// The mode names here match the op values that the handler checks for in each section.
		uh.setXml("pageDefinition", new XData(xml));


		
		// ------------------------------------------------------------
		// ------------------------------------------------------------
		/*
		 * Set the field definition for the Section 0-search.
		 * These are the fields that appear on the
		 * initial search dialog of the parent form (section 0).
		 */
		XmlSectionDefinition fd = new XmlSectionDefinition();

		// The search fields
		fd.startField(			"groupCode", 1);
		fd.startField(			"name", 1);
		fd.startField(		"searchButton", 1);
		fd.addFunction(		"searchForGroups", 101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
		
		
		// ------------------------------------------------------------
		// ------------------------------------------------------------
		/*
		 * This is the definition for the list mode of section 1.
		 */
		fd = new XmlSectionDefinition();
	
		String addToDefn = ""
			+ "<mode>\n"
			+ "<name>listMode</name>\n"
			+ "<description>Display list of records</description>\n"
			+ "</mode>\n";
		fd.appendSectionXml(addToDefn);
		
		/*
		 * Define the table for showing the list of sysUserGroups.
		 */
		addToDefn = "" +
			"<field>\n" +
			"	<type>table</type>\n" +
			"	<name>row</name>\n" +
			"	<name>attribute</name>\n" +
			"	<tableData>section1_data</tableData>\n" +
			" <sortableColumns>Y</sortableColumns>\n" +
			"	<rowDescription>Attribute</rowDescription>\n" +
			"	<rowData>/*/sysUserGroup</rowData>\n" +
			"	<column>\n" +
			"		<name>groupCode</name>\n" +
			"		<heading>" + lang.getString("Group Code", null, getClass().getName()) + "</heading>\n" +   
			"		<type>label</type>\n" +
			"		<value>groupCode</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>name</name>\n" +
			"		<heading>" + lang.getString("Name", null, getClass().getName()) + "</heading>\n" +             
			"		<type>label</type>\n" +
			"		<value>name</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>hiddenKey_groupCode</name>\n" +
			"		<type>hiddenKey</type>\n" +
			"		<value>groupCode</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>selectButton</name>\n" +
			"		<heading></heading>\n" +                                          
			"		<type>button</type>\n" +
			"		<label>selectButton</label>\n" +
			"		<callback>selectGroup</callback>\n" +
			"	</column>\n" +
			"</field>\n"
		;
		fd.appendSectionXml(addToDefn);
		// Field definitions are stored under names of the form section<N>_<mode>_fieldDefinition.
		uh.setXml("section1_list_fieldDefinition", fd.getDefinition());
			
		/*
		 * The fields used to edit the group's role map
		 */
		fd = new XmlSectionDefinition();
		fd.startField(			"save", 1);
		fd.addFunction(		"saveRoleMenuItems", 101, 1, null);
		fd.startField(			"selectAllROp", 1);
		fd.startField(			"moveRSelected", 1);
		fd.startField(			"moveLSelected", 1);
		fd.startField(			"selectAllLOp", 1);
		fd.startField(			"cancel", 1);
		fd.addFunction(		"cancel", 101, 1, null);
			

		uh.setXml("section1_showMap_fieldDefinition", fd.getDefinition());
		
		return true;
	}


	/**
	 * When the JSP page returned by 
	 * {@link #getPageJsp(HttpServletRequest, HttpServletResponse)} is first 
	 * loaded, this method is called.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh)
	throws ServletException, IOException, EvnoriaException
	{
		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		return forwardToPage(req, res);
	}
	
	
	
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
	throws ServletException, IOException, EvnoriaException
	{
		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// Every query in this handler is limited to the company taken from the session security.
		String companyNo = xpcSec.getValue("companyNo").toString();
		
		
		if (sectionNo == 0) {
			
			// Proccess the parent
			String operation = req.getParameter("op");
			
			if (operation.equals("select")) {
				
				String key = req.getParameter("groupCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'groupCode'");
				}
				
				// Lookup the sysUserGroup master details
				String name = "phinza.D.sysUserGroup";
				String xml = "<xpc>\n"
	             + "  <" + name + " method=\"select\">\n"
	             + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
	             + "<groupCode>" + XData.xmlFmt(key) + "</groupCode>"
	             + "  </" + name + ">\n"
	             + "</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", "groupMaster_data");
				logger.debug("Select DATA: " + output.getXml());
				// The lookup accepts "select" or "notfound". A missing group shows the noData
				// panel, and no group details are stored.
				if (output.getRootType().equals("notfound")) {
					return uh.forwardToPanel(sectionNo, P_noData);
				}
				

				// Store the group details and key for the JSP page.
				uh.setValue("groupMaster_data", output);		
				// The key is kept alongside the details so that later section 1 requests can send
				// it back as groupCode.
				uh.setValue("groupCode", key);					
				return uh.forwardToPanel(sectionNo, P_select);
				
			} else if (operation.equals("search")) {
				return uh.forwardToPanel(sectionNo, P_search);
				
			} else {
				throw new ServletException("Unknown operation '" + operation + "'");
			}
		}

		// Process the Section 1 operations
		String operation = req.getParameter("op");			
		// Any sectionNo other than 0 reaches this point.
		if (operation.equals("showMap")) {
			
			String key = req.getParameter("groupCode");
			if (key == null) {
				throw new EvnoriaException("Expected parameter 'groupCode'");
			}
			
			// Lookup the list of all roles for this company
			String name = "phinza.D.sysRoles";
			String xml = "<xpc>\n"
	             + "  <" + name + " method=\"select\">\n"
	             + "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
	             + "  </" + name + ">\n"
	             + "</xpc>";
			String dataName = "allRoles_data";
			XData output = xpc(req, res, new XData(xml), "select;notfound", dataName);
			uh.setValue(dataName, output);
			
			// Lookup the list of roles for this group
			name = "phinza.V.groupRoles";
			xml = "<xpc>\n"
	             + "  <" + name + " method=\"select\">\n"
	             + "  <groupCode>" + XData.xmlFmt(key) + "</groupCode>"
	             + "  </" + name + ">\n"
	             + "</xpc>";
			XData output1 = xpc(req, res, new XData(xml), "select;notfound", "groupRole_data");
			// Get the number of roles already in the view
			XNodes userRoles = output1.getNodes("/*/groupRoles");
			// The count is stored as a string because saveMap compares it with "0" to decide
			// whether a delete is needed. A save must therefore follow a showMap or an earlier
			// save, which set this value.
			uh.setValue("origNumGroupRoles", userRoles.getNumNodes() + "");
			uh.setValue("groupRole_data", output1);

			return uh.forwardToPanel(1, P_showMap);
		} else if (operation.equals("saveMap")) {
			
			int numGroupRoles = 0;
			String key = req.getParameter("groupCode");
			if (key == null) {
				throw new EvnoriaException("Expected parameter 'groupCode'");
			}
			
			String temp = req.getParameter("numGroupRoles");
			if (temp == null) {
				throw new EvnoriaException("Expected parameter 'numGroupRoles'");
			}
			// A non-numeric count throws NumberFormatException. A count of zero or less adds no
			// roles, but the delete above still runs, so the group ends with no roles.
			numGroupRoles = Integer.parseInt(temp);
			
			String name = "phinza.D.sysGroupRoles";
			String xml = "";

			// See whether there are any roles for this group
			String origNumGroupRoles = uh.getString("origNumGroupRoles");
			// The existing rows for this group are deleted before the puts below, so the saved
			// list replaces the old map instead of being added to it. The delete is skipped only
			// when the last displayed count was "0". It accepts "notfound" as well as "done".
			if (!origNumGroupRoles.equals("0")) {
				// Need to delete existing stuff
				xml = "<xpc>\n"
		             + "  <" + name + " method=\"delete\">\n"
		             + "    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n"
		             + "  </" + name + ">\n"
		             + "</xpc>";
				xpc(req, res, new XData(xml), "done;notfound", null);
			}


			// If we're adding group roles
			if (numGroupRoles > 0) {
				// Role parameters are numbered from 1 to numGroupRoles inclusive, as role1, role2
				// and so on.
				for (int i = 1; i <= numGroupRoles; i++) {
					String val = req.getParameter("role" + i);
					xml = "<xpc>\n" +
						"  <" + name + " method=\"put\">\n";
					
					// The value is split at its first colon. For example "G1:R1" gives groupCode
					// "G1" and roleCode "R1".
					if (val.indexOf(":") != -1) {
						// Value has the form groupCode:roleCode
						xml += "    <groupCode>" + XData.xmlFmt(val.substring(0, val.indexOf(":"))) + "</groupCode>\n" +
							"    <roleCode>" + XData.xmlFmt(val.substring(val.indexOf(":")+1)) + "</roleCode>\n";
					}
					else {
						// Just add the one key
						xml += "    <roleCode>" + XData.xmlFmt(val) + "</roleCode>\n";
					}
					
					// The groupCode from the request is added to every put, whether or not the
					// value had a colon.
					xml +=  "    <groupCode>" + XData.xmlFmt(key) + "</groupCode>\n" +
						"  </" + name + ">\n" +
						"</xpc>";
					logger.debug("ADD Group Roles XML ===> [" + xml + "]");
					xpc(req, res, new XData(xml), "done", null);
				}
			}

			// Lookup the new list of group roles and re-display
			name = "phinza.V.groupRoles";
			xml = "<xpc>\n"
	             + "  <" + name + " method=\"select\">\n"
	             + "  <groupCode>" + XData.xmlFmt(key) + "</groupCode>"
	             + "  </" + name + ">\n"
	             + "</xpc>";
			// The map is read back after saving so the panel shows what was stored. The new count
			// becomes origNumGroupRoles for the next save.
			XData output = xpc(req, res, new XData(xml), "select;notfound", "groupRole_data");
			// Get the number of roles already in the view
			XNodes groupRoles = output.getNodes("/*/groupRoles");
			uh.setValue("origNumGroupRoles", groupRoles.getNumNodes() + "");
			uh.setValue("groupRole_data", output);
			return uh.forwardToPanel(1, P_showMap);
		} else if (operation.equals("search")) {
			// Process the parameters
			String key = req.getParameter("groupCode");
			String name = req.getParameter("name");

			String entityName = "phinza.D.sysUserGroup";
			String xml = "<xpc>\n"
			+ "  <" + entityName + " method=\"select\" maxRecords='-1'>\n"
			+ "<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n";
			
			if (key != null && !key.equals("")) {
				// Each term is wrapped in % on both sides, so "ADM" also matches "XADMIN". A null
				// or empty field adds no condition, so a search with both fields empty returns
				// every group of the company.
				xml += " <groupCode op=\"like\">%" + XData.xmlFmt(key) + "%</groupCode>";
			}
			if (name != null && !name.equals("")) {
				xml += " <name op=\"like\">%" + XData.xmlFmt(name) + "%</name>";
			}
			
			xml += "  </" + entityName + ">\n"
		 	+ "</xpc>";
			logger.debug("SECTION" + 1 + "-SEARCH: [" + xml + "]");

			// Perform the search
			xpc(req, res, new XData(xml), "select;notfound", "section" + sectionNo + "_data");
			// The results were stored as "section1_data", because sectionNo is always 1 here. That
			// name matches the list table's tableData. Rows are sorted by groupCode before they
			// are shown.
			uh.sortXmlTable(1, P_list, "row", "groupCode");
			return uh.forwardToPanel(1, P_list);
			
		} else if (operation.equals("searchResult")) {
			// forward to search result
			return uh.forwardToPanel(1, P_list);
		} else if (operation.equals("sortByColumn")) {
			try {
				String columnNoStr = uh.getRequestValue("columnNo");
				// A columnNo that is not numeric is ignored, and the list is shown again without a
				// new sort.
				int columnNo = Integer.parseInt(columnNoStr);
				uh.sortXmlTable(1, P_list, "row", columnNo);
			} catch (NumberFormatException e) {
				
			}
			return uh.forwardToPanel(1, P_list);
		} else if (operation.equals("cancel")) {
			return uh.forwardToPanel(1, P_blank);
		} else if (operation.equals("blank")) {
			return uh.forwardToPanel(1, P_blank);
		}



		// If we get this far, just show the search again for this section
		uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
		return forward_internal(req, res, getSectionJsp(req, res, sectionNo));

	}
	
	
}
