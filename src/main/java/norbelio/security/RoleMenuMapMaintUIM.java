/*
 * Drives a three-section AJAX page that maps security roles to menu items. init stores the page
 * layout and each section's table definitions in the UimHelper. handler then dispatches on the
 * section number and the "op" request parameter: section 0 selects, searches and saves a role;
 * section 1 lists found roles and the chosen role's menu groups; section 2 shows one group's items
 * as checkboxes. The shared state is the cached "menuoptions_list" XML. getMenuOptions builds it,
 * saveMenuItems edits its flags, showMenuItems reads one group from it, and confirmSave turns it
 * into inserts and deletes on sysRoleMenus before rebuilding it. A mutable nextSectionPage field
 * changes what getSectionJsp returns once a section 0 search has run.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;

/**
 * User Interface Model for the role / menu item mapping page. This is a
 * multi-part screen.
 */
public class RoleMenuMapMaintUIM extends AjaxUIM {

	private static final long serialVersionUID = -1923261957928995852L;
	static Logger logger = LoggerFactory.getLogger(RoleMenuMapMaintUIM.class);

	/**
	 * Static and shared by every instance; each panel below is registered here by name, and
	 * getRegisteredItems hands the whole register back to the framework.
	 */
	private static UimRegister register = new UimRegister();

	// Define the panels used by our app
	private static final RPanel P_noData           = register.panel("noData");             // Role not found
	/**
	 * The page definition puts search and select in section 0, so handler forwards to these panels
	 * with section number 0.
	 */
	private static final RPanel P_select           = register.panel("select");             // Role selected

	/**
	 * Apart from P_search, which section 0 uses, these panels belong to section 1 in the page
	 * definition built in init.
	 */
	private static final RPanel P_search           = register.panel("search");             // Role Search
	private static final RPanel P_showMenuOptions  = register.panel("showMenuOptions");    // Menu groups for a role
	private static final RPanel P_list             = register.panel("list");               // Role Search Result (List of Roles)
	private static final RPanel P_blank1           = register.panel("blank1");

	/**
	 * Section 2 panels: the item checklist of one menu group, or an empty panel.
	 */
	private static final RPanel P_showMenuItems    = register.panel("showMenuItems");
	private static final RPanel P_blank2           = register.panel("blank2");
	
	/**
	 * The main page for this application.
	 */
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, EvnoriaException {
		// The same outer JSP is returned for every request.
		return "norbelio/security/RoleMenuMap.jsp";
	}

	/**
	 * Get the JSP used for the start of the page for a section.
	 */
	public String getSectionJsp(HttpServletRequest req,
			HttpServletResponse res, int sectionNo) throws ServletException,
			IOException, EvnoriaException {
		// sectionNo is ignored; every section gets whatever nextSectionPage currently holds.
		return nextSectionPage;
	}
	/**
	 * Starts as the generic multi-part section JSP; a section 0 "search" op replaces it, and
	 * nothing in this class sets it back.
	 */
	private String nextSectionPage = "norbelio/security/multiPartSection.jsp";

	/**
	 * Construct
	 */
	public RoleMenuMapMaintUIM() throws UiModuleException {
	}

	/**
	 * Get the names of all the registered items referenced by this class.
	 */
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}

	/**
	 * Builds the page definition and one field definition per table section, storing each under a
	 * key the JSPs read; always returns true.
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException,
			IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// Column headings below are translated through this AltLang, with this class's name passed
		// as the lookup context.
		AltLang lang = new AltLang(req, res, "phinza");
		// The script is XML-escaped with xmlFmt before being embedded, so its braces and newlines
		// survive inside the javascript element.
		String initFunction = "" +
			"function initialisePage()\n" +
			"{\n" +
			" appSetCallbacks(0);\n" +
			"}\n" +
			"";
		// Sections are numbered by their order here (0, 1, 2), and each mode name matches a panel
		// name registered above; section 0 opens in search mode.
		String xml =
			"<multiPartScreen>\n" +
			"  <section>\n" +
			"    <mode>search</mode>\n" +
			"    <mode>select</mode>\n" +
			"    <initialMode>search</initialMode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>list</mode>\n" +
			"	   <mode>blank1</mode>\n" +
			"    <mode>showMenuOptions</mode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>showMenuItems</mode>\n" +
			"	   <mode>blank2</mode>\n" +
			"  </section>\n" +
			"  <initFunction>\n" +
			"    <name>initialisePage</name>\n" +
			"    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
			"  </initFunction>\n" +
			"</multiPartScreen>\n" +
			"";
		uh.setXml("pageDefinition", new XData(xml));
	
		
		XmlSectionDefinition fd = new XmlSectionDefinition();
		// Search form for section 0: role code and name inputs, plus a button bound to the
		// searchForRoles function.
		fd.startField("roleCode", 1);
		fd.startField("name", 1);

		fd.startField("searchButton", 1);
		fd.addFunction("searchForRoles", 101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
	
		
		
		
		
		fd = new XmlSectionDefinition();
		String addToDefn = "" +
				"<mode>\n" +
				"<name>listMode</name>\n" +
				"<description>Display list of records</description>\n" +
				"</mode>\n" +
				"";
		// Each table definition starts with the same listMode block before its field element.
		fd.appendSectionXml(addToDefn);
		addToDefn =
			"<field>\n" +
			"	<type>table</type>\n" +
			"	<name>row</name>\n" +
			"	<name>attribute</name>\n" +
			"	<tableData>section1_data</tableData>\n" +
			" <sortableColumns>Y</sortableColumns>\n" +
			"	<rowDescription>Attribute</rowDescription>\n" +
			"	<rowData>/*/sysRoles</rowData>\n" +
			"	<column>\n" +
			"		<name>roleCode</name>\n" +
			"		<heading>" + lang.getString("Role Code", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>roleCode</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>name</name>\n" +
			"		<heading>" + lang.getString("Name", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>name</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>hiddenKey_roleCode</name>\n" +
			"		<type>hiddenKey</type>\n" +
			"		<value>roleCode</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>selectButton</name>\n" +
			"		<heading></heading>\n" +
			"		<type>button</type>\n" +
			"		<label>selectButton</label>\n" +
			"		<callback>selectRole</callback>\n" +
			"	</column>\n" +
			"</field>\n" +
		"";
		fd.appendSectionXml(addToDefn);
		// Definition keys follow the pattern section<number>_<mode>_fieldDefinition, matching the
		// sections and modes declared in the page definition.
		uh.setXml("section1_list_fieldDefinition", fd.getDefinition());
		

			
			
			
			
		/*
		 *  showMenuOptions
		 */
		fd = new XmlSectionDefinition();
		addToDefn = "" +
				"<mode>\n" +
				"<name>listMode</name>\n" +
				"<description>Display list of records</description>\n" +
				"</mode>\n" +
				"";
		fd.appendSectionXml(addToDefn);
		addToDefn =
			"<field>\n" +
			"	<type>table</type>\n" +
			"	<name>rowMenu</name>\n" +
			"	<name>attribute</name>\n" +
			" <sortableColumns>Y</sortableColumns>\n" +
			"	<tableData>menuoptions_list</tableData>\n" +
			"	<rowDescription>Attribute</rowDescription>\n" +
			"	<rowData>/*/menu</rowData>\n" +
			"	<sortFlag>N</sortFlag>\n" +
			"	<column>\n" +
			"		<name>description</name>\n" +
			"		<heading>" + lang.getString("Menu Group", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>description</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>totalItems</name>\n" +
			"		<heading>" + lang.getString("# menu items", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>totalItems</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>totalSelectedItems</name>\n" +
			"		<heading>" + lang.getString("# selected items", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>totalSelectedItems</value>\n" +
			"	</column>\n" +			
			"	<column>\n" +
			"		<name>hiddenKey_name</name>\n" +
			"		<type>hiddenKey</type>\n" +
			"		<value>name</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>selectButton</name>\n" +
			"		<heading></heading>\n" +
			"		<type>button</type>\n" +
			"		<label>selectButton</label>\n" +
			"		<callback>selectMenuGroup</callback>\n" +
			"	</column>\n" +
			"</field>\n" +
		"";
		fd.appendSectionXml(addToDefn);
		uh.setXml("section1_showMenuOptions_fieldDefinition", fd.getDefinition());	
		
		
		
		
		/* showMenuItems */
		fd = new XmlSectionDefinition();
		addToDefn = "" +
				"<mode>\n" +
				"<name>listMode</name>\n" +
				"<description>Display list of records</description>\n" +
				"</mode>\n" +
				"";
		fd.appendSectionXml(addToDefn);
		addToDefn =
			"<field>\n" +
			"	<type>table</type>\n" +
			"	<name>row</name>\n" +
			"	<name>attribute</name>\n" +
			"	<tableData>selectedMenu_data</tableData>\n" +
			"	<rowDescription>Attribute</rowDescription>\n" +
			"	<rowData>/*/menuItem</rowData>\n" +
			"	<sortFlag>N</sortFlag>\n" +
			"	<column>\n" +
			"		<name>label</name>\n" +
			"		<heading>" + lang.getString("Menu Item", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>label</type>\n" +
			"		<value>label</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>isSelected</name>\n" +
			"		<heading>" + lang.getString("Selected", null, this.getClass().getName()) + "</heading>\n" +
			"		<type>checkbox</type>\n" +
			"		<value>isSelected</value>\n" +
			"	</column>\n" +
			"	<column>\n" +
			"		<name>hiddenKey_itemName</name>\n" +
			"		<type>hiddenKey</type>\n" +
			"		<value>itemName</value>\n" +
			"	</column>\n" +
			"</field>\n" +
		"";
		fd.appendSectionXml(addToDefn);
		uh.setXml("section2_showMenuItems_fieldDefinition", fd.getDefinition());
		

		return true;
	}

	@Override
	public UimResult handler(UimHelper uh, int sectionNo,
			boolean loadingInitialData) throws ServletException, IOException,
			EvnoriaException {
		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		// companyNo comes from the session security object and limits role lookups in sections 0
		// and 1 to the current company.
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString(); 

		if (sectionNo == 0) {
			/*
			 * AJAX operations in this section to select a role
			 */
			String operation = req.getParameter("op");
			// operation is dereferenced directly, so every request must carry an op parameter.
			if (operation.equals("select")) {
				// Select a role from the database
				String key = req.getParameter("roleCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'roleCode'");
				}

				// Selects one role by company and role code; the result root is expected to be
				// either select or notfound, and is also stored under sysRoles_data.
				String name = "phinza.D.sysRoles";
				String xml = "" +
						"<xpc>\n" +
						"  <" + name + " method=\"select\">\n" +
						"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
						"<roleCode>" + XData.xmlFmt(key) + "</roleCode>" +
						"  </" + name + ">\n" +
						"</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", "sysRoles_data");
				if (output.getRootType().equals("notfound")) {
					// No role found for this Role Code
					return uh.forwardToPanel(sectionNo, P_noData);
				}
				// roleCode stored here is what confirmSave later reads through uh.getString, so a
				// role must be selected before saving.
				uh.setValue("sysRoles_data", output);
				uh.setValue("roleCode", key);
				return uh.forwardToPanel(sectionNo, P_select);
			}
			else if (operation.equals("search")) {

				// From now on getSectionJsp returns the search JSP for every section, not only
				// section 0.
				nextSectionPage = "norbelio/security/RoleMenuMap-s0-search.jsp";
				return uh.forwardToPanel(sectionNo, P_search);	
			}
			else if (operation.equals("confirmSave")) {
				
				// Walks every item of every group in the cached list and compares its checkbox
				// state with whether a stored mapping row exists.
				XData output = uh.getXml("menuoptions_list", 2);
				XNodes menuGroup = output.getNodes("/*/menu");
				
				String name;
				String xml;
				String roleCode = uh.getString("roleCode");
				
				while(menuGroup.next()) {
					XNodes menuItem = menuGroup.getNodes("menuItem");
					
					while(menuItem.next()) {
				   
						String isSelected = menuItem.getText("isSelected");					
						String itemName = menuItem.getText("itemName");
						// A link of 0 marks an item with no stored row; getMenuOptions writes
						// sysRoleMenusLink only for items already mapped to the role.
						long sysRoleMenusLink = NorbelioUtils.parseLong(menuItem.getText("sysRoleMenusLink"));
						
						// Example: a newly ticked item (link 0, "Y") is inserted, and a mapped
						// item with link 42 that was unticked ("N") is deleted by that link. Link
						// 42 with "Y", or link 0 with "N", needs no call.
						if(sysRoleMenusLink == 0 && isSelected.equals("Y")) { // Insert
	
							name = "phinza.D.sysRoleMenus";
							xml = "" +
									"<xpc>\n" +
									"  <" + name + " method=\"insert\">\n" +
									"    <roleCode>" + XData.xmlFmt(roleCode) + "</roleCode>\n" +
									"    <menuItem>" + XData.xmlFmt(itemName) + "</menuItem>\n" +
									"  </" + name + ">\n" +
									"</xpc>";
							// The result is discarded; the call only has to end as done or
							// notfound.
							xpc(req, res, new XData(xml), "done;notfound", null);
						}
						else
						if(sysRoleMenusLink > 0 && isSelected.equals("N")) { // Delete
							name = "phinza.D.sysRoleMenus";
							xml = "" +
									"<xpc>\n" +
									"  <" + name + " method=\"delete\">\n" +
									"    <sysRoleMenusLink>" + XData.xmlFmt(sysRoleMenusLink) + "</sysRoleMenusLink>\n" +
									"  </" + name + ">\n" +
									"</xpc>";
							// The delete uses only the row link, not the role code or item name.
							xpc(req, res, new XData(xml), "done;notfound", null);
						}
					}
				}
				// Reload the cached list so it carries the links as now stored.
				uh.setXml("menuoptions_list", getMenuOptions(req, res, roleCode));
				// The rebuilt list is re-sorted by description in section 1, so the group table
				// keeps the order that showMenuGroups gives it.
				uh.sortXmlTable(1, P_showMenuOptions, "rowMenu", "description");
				
				return uh.forwardToPanel(sectionNo, P_search);
			}
			else {
				// Any other op in section 0 is rejected rather than falling through to the default
				// forward.
				throw new ServletException("Unknown operation '" + operation + "'");
			}
			
		}
		else if (sectionNo == 1) {
			/*
			 * AJAX operations in this section to list roles and their menu groups
			 */
			String operation = req.getParameter("op");
			if (operation.equals("showMenuGroups")) {
				
				String key = req.getParameter("roleCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'roleCode'");
				}
								
				// Builds a fresh group list from the menu repository and the role's stored
				// mappings, replacing any edits cached earlier.
				XData output = getMenuOptions(req, res, key);
				uh.setXml("menuoptions_list", output);
				uh.sortXmlTable(sectionNo, P_showMenuOptions, "rowMenu", "description");				
				
				return uh.forwardToPanel(sectionNo, P_showMenuOptions);				
			}
			else if (operation.equals("sortByColumnMenu")) {
				// Sort
				try {
					// A non-numeric or missing columnNo makes parseInt throw
					// NumberFormatException, which is swallowed, so the panel is redrawn in its
					// current order.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(sectionNo, P_showMenuOptions, "rowMenu", columnNo);
				}
				catch(NumberFormatException err) {
					// Ignore this
				}
				return uh.forwardToPanel(sectionNo, P_showMenuOptions);	
			}
			else if (operation.equals("saveMenuItems")) {
				
				String menuName = req.getParameter("menuName");
				if (menuName == null) {
					throw new EvnoriaException("Expected parameter 'menuName'");
				}
				
				// status must hold one value per item of the chosen group, in the order of its
				// menuItem nodes, because itemCnt indexes it directly.
				String status[] = req.getParameterValues("isSelected");
				XData xmlData=uh.getXml("menuoptions_list", 2);
				// Edits are made through this XData on the cached root element, then stored back
				// under the same key.
				XData output = new XData(xmlData.getRootElement());
				XNodes menuGroup = output.getNodes("/*/menu");
				
				boolean found = false;
				while(menuGroup.next()) {
					
					// Reset for every group; only the matching group's count is written.
					int itemSelectCnt = 0;
					String menu = menuGroup.getText("name");
					if (menu.equals(menuName)) {
						
						XNodes menuItem = menuGroup.getNodes("menuItem");
						int itemCnt = 0;
						while(menuItem.next()) {
							// Example: a group of three items posted as Y, N, Y gets those
							// isSelected values and a totalSelectedItems of "2". totalItems and
							// each sysRoleMenusLink stay as they were, so confirmSave can still
							// tell new choices from stored ones.
							output.replace(menuItem.getCurrentNode(), "isSelected", status[itemCnt]);
							if(status[itemCnt].equals("Y"))
								itemSelectCnt++;
							itemCnt++;
						}
						output.replace(menuGroup.getCurrentNode(), "totalSelectedItems", "" + itemSelectCnt);
						found = true;
						// Stops at the first group whose name matches; later groups with the same
						// name are not touched.
						break;
					}
				}
				if (!found) {
					throw new ServletException("Selected menu cannot be found");
				}
				
				// The change notice is raised before the document is stored back, so later reads
				// see the new flags.
				output.notifyDocumentChanged();
				uh.setXml("menuoptions_list", output);
				return uh.forwardToPanel(sectionNo, P_showMenuOptions);
				
			}			else if (operation.equals("search")) {
				
				// Blank fields are left out of the query, so with both empty every role of the
				// company is listed; otherwise each value is wrapped as a contains pattern, e.g.
				// "ADM" becomes %ADM%.
				String key = req.getParameter("roleCode");
				String name = req.getParameter("name");

				String entityName = "phinza.D.sysRoles";
				String xml = "" +
						"<xpc>\n" +
						"  <" + entityName + " method=\"select\" maxRecords='-1'>\n" +
						"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" ;
				
				

				if (key != null && !key.equals("")) {
					xml += " <roleCode op=\"like\">%" + XData.xmlFmt(key) + "%</roleCode>";
				}
				if (name != null && !name.equals("")) {
					xml += " <name op=\"like\">%" +  XData.xmlFmt(name) + "%</name>";
				}
				xml += "  </" + entityName + ">\n" +
						"</xpc>";
				// Stored as section1_data, the tableData key of the role table defined in init.
				xpc(req, res, new XData(xml), "select;notfound", "section" + sectionNo + "_data");
				// Results are first shown sorted by role code.
				uh.sortXmlTable(sectionNo, P_list, "row", "roleCode");
				return uh.forwardToPanel(sectionNo, P_list);
			}				
			// This starts a new if chain; section 1 ops matched by none of the tests fall through
			// to the default forward at the end of handler.
			if (operation.equals("searchResult")) {
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else if (operation.equals("sortByColumn")) {

				// Sort
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					// Same column sort as for menu groups, applied to the role table's "row" rows.
					uh.sortXmlTable(sectionNo, P_list, "row", columnNo);
				}
				catch(NumberFormatException err) {
					// Ignore this
				}
				return uh.forwardToPanel(sectionNo, P_list);
			}
			else if (operation.equals("blank")) {
				
				// Clears section 1 by showing its empty panel.
				return uh.forwardToPanel(sectionNo, P_blank1);
			}		
			
		}
		else {

			/*
			 * AJAX operations in this section to show the items of a menu group
			 */
			String operation = req.getParameter("op");
			// Every section number other than 0 and 1 is handled here.
			if (operation.equals("showMenuItems")) {

				String menuName = req.getParameter("menuName");
				if (menuName == null) {
					throw new EvnoriaException("Expected parameter 'menuName'");
				}
				// Looks up the requested group in the cached list, which must have been built by
				// showMenuGroups first.
				XData output = uh.getXml("menuoptions_list", 2);
				XNodes menuGroup = output.getNodes("/*/menu");

				boolean found = false;
				while (menuGroup.next()) {

					String menu = menuGroup.getText("name");
					if (menu.equals(menuName)) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new ServletException("Selected menu cannot be found");
				}

				// Show the items of the selected menu group

				XData selectedMenu = new XData(menuGroup.getCurrentNode());

				// The loop broke on the match, so menuGroup's current node is the requested group;
				// that single menu element becomes the item table's data.
				uh.setXml("selectedMenu_data", selectedMenu);
				uh.setValue("menuName", menuName);
				// menuName and currentMode are left for the item panel to read.
				uh.setValue("currentMode", "showMenuItems");
				return uh.forwardToPanel(sectionNo, P_showMenuItems);

			} else if (operation.equals("blank")) {

				// Clears section 2 by showing its empty panel.
				return uh.forwardToPanel(sectionNo, P_blank2);
			}			
			else {

				// Default back to no data
				uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
			}
		}
		
		/*
		 * The default action is to forward back to the start of this section.
		 */
		return forward_internal(req, res, getSectionJsp(req, res, sectionNo));
	}


	/**
	 * Display this page for the first time.
	 */	
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();		
		// The first visit forwards straight to the page JSP; section content is loaded later
		// through handler.
		return forwardToPage(req, res);	
	}
	
	/**
	 * Builds the <select> document of menu groups and items for a role in two passes: first a map
	 * from each menu option name to [label, selected flag, link], then a walk over the menus that
	 * writes XML from that map.
	 */
	private XData getMenuOptions(HttpServletRequest req, HttpServletResponse res, String roleCode) throws ServletException, IOException, EvnoriaException {
		AltLang lang = new AltLang(req, res, "phinza");
		
		/*
		 * Map each menu item name to its label, whether it is selected
		 * for this role, and its sysRoleMenusLink.
		 */
		
		Hashtable <String,Vector<String>> menuItems = new Hashtable<String,Vector<String>>();
		// Every option starts as [label, "N", "0"]: not selected and with no stored row.
		Enumeration<?> enumx = NorbeLio.getMenuOptionsInAlphabeticOrder();
		while (enumx.hasMoreElements()) {

			DDMenuOption mo = (DDMenuOption)enumx.nextElement();
			String itemName = mo.getName();
			String label = mo.getLabel(lang);
			Vector<String> v = new Vector<String>();
			v.addElement(label);
			v.addElement("N");
			v.addElement("0");		// sysRoleMenusLink
			menuItems.put(itemName, v);
		}
		// Reads the role's stored mappings by role code alone, also keeping them under
		// roleMenu_data.
		String name = "phinza.D.sysRoleMenus";
		String xml = "" +
				"<xpc>\n" +
				"  <" + name + " method=\"select\">\n" +
				"  <roleCode>" + XData.xmlFmt(roleCode) + "</roleCode>" +
				"  </" + name + ">\n" +
				"</xpc>";
		XData output = xpc(req, res, new XData(xml), "select;notfound", "roleMenu_data");
		
		XNodes selectItems = output.getNodes("/*/sysRoleMenus");
		// Each stored mapping sets the flag to "Y" and records its row link; mappings for item
		// names not in the repository are skipped.
		while(selectItems.next()) {
			String menuItem = selectItems.getText("menuItem");
			Vector<String> v = menuItems.get(menuItem);
			if(v == null)
				continue;
			v.setElementAt("Y", 1);
			String sysRoleMenusLink = selectItems.getText("sysRoleMenusLink");
			v.setElementAt(sysRoleMenusLink, 2);
			menuItems.put(menuItem, v);
		}
		
		StringBuffer xmlBuf = new StringBuffer();
		xmlBuf.append("<select>\n");

		// Menus are walked in alphabetical order, and their items in the order each menu returns
		// them.
		enumx = NorbeLio.getMenusInAlphabeticOrder();
		while (enumx.hasMoreElements()) {
			DDMenu m = (DDMenu)enumx.nextElement();
				
			Enumeration<DDItemOnMenu> enum2 = m.getItemsOnMenu();
			
			// The Config menu is left out entirely, so its items never appear and can't be saved.
			if (m.getName().equals("Config")) {
				// Hide the config menu options
				continue;
			}
			
			int itemCnt = 0;
			int itemSelectCnt = 0;
			while (enum2.hasMoreElements()) {
				
				DDItemOnMenu item = enum2.nextElement();
				String itemName = item.getName();
								
				Vector<String> v = menuItems.get(itemName);
				// Items on a menu that are not known menu options are skipped and not counted.
				if(v == null)
					continue;
				String label = v.elementAt(0);
				
				// The menu element is opened only when its first item is written, so a menu with
				// no known items produces no element at all.
				if (itemCnt == 0) {
					xmlBuf.append("  <menu>\n");
					xmlBuf.append("    <name>" + XData.xmlFmt(m.getName()) + "</name>\n");
					xmlBuf.append("    <description>" + XData.xmlFmt(m.getLabel()) + "</description>\n");
				}
				
				xmlBuf.append("      <menuItem>\n");
				xmlBuf.append("        <itemName>" + XData.xmlFmt(itemName) + "</itemName>\n");
				xmlBuf.append("        <label>" + XData.xmlFmt(label) + "</label>\n");
				String isSelect = v.elementAt(1);
				xmlBuf.append("        <isSelected>" + XData.xmlFmt(isSelect) + "</isSelected>\n");
				// Only mapped items get a sysRoleMenusLink element, so only they carry a row that
				// confirmSave can delete.
				if(isSelect.equals("Y")) {
					String sysRoleMenusLink = v.elementAt(2);
					xmlBuf.append("        <sysRoleMenusLink>" + XData.xmlFmt(sysRoleMenusLink) + "</sysRoleMenusLink>\n");
					itemSelectCnt++;
				}
				xmlBuf.append("      </menuItem>\n");
				itemCnt++;
			}
			
			// Example: a menu with five known items, two of them mapped, closes with totalItems 5
			// and totalSelectedItems 2, written after its items.
			if (itemCnt > 0) {
				xmlBuf.append("    <totalItems>" + XData.xmlFmt(itemCnt) + "</totalItems>\n");
				xmlBuf.append("    <totalSelectedItems>" + XData.xmlFmt(itemSelectCnt) + "</totalSelectedItems>\n");
				xmlBuf.append("  </menu>\n");
			}
		}

		xmlBuf.append("</select>\n");
		
		// The finished XML is parsed into an XData for callers to cache under menuoptions_list.
		XData menuOptions = new XData(xmlBuf.toString());		
		return (menuOptions);
	}	
}
