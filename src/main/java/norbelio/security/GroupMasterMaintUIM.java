/*
 * Runs a user-group maintenance screen. init lays out a two-section page (search, edit and add
 * modes in section 0; list, userList, view and blank in section 1) and stores each mode's field
 * definition on the UimHelper under a "section<N>_<mode>_fieldDefinition" name. handler then
 * dispatches on the "op" request parameter for the section it is given. It issues XPC select, put
 * and delete requests against the group tables, using the companyNo held in the session, and
 * forwards to one of the registered panels. The data names "groupList_data", "usergroup_data" and
 * "userList_data" link what the XPC calls return to the table and field definitions built in init.
 */
package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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
import norbelio.misc.ButtonList;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

public class GroupMasterMaintUIM extends AjaxUIM {

	private static final long serialVersionUID = -7068745469777943536L;

	static Logger logger = LoggerFactory.getLogger(AjaxUIM.class);


	// This is the only place we need to register all the panels
	// which were defined as XRE files (ie with "register.panel(...)".
	private static UimRegister register = new UimRegister();

	/**
	 * Returns the one static register, so every instance of this screen shares the same set of
	 * panels.
	 */
	public UimRegister getRegisteredItems() {
		return register;
	}

	/**
	 * Static fields initialise in declaration order, so these panel handles must stay below the
	 * register field; placed above it, they would call panel() on a null register.
	 */
	private static final RPanel P_userList = register.panel("userList");
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_view = register.panel("view");
	private static final RPanel P_edit = register.panel("edit");
	private static final RPanel P_add = register.panel("add");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_noData = register.panel("noData");


	
	public GroupMasterMaintUIM() throws UiModuleException {
	}

	
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		AltLang lang = new AltLang(req, res, "phinza");
		// The JavaScript is passed through XData.xmlFmt where it is embedded, so it travels as the
		// text of the <javascript> element rather than as markup.
		String initFunction = "function initialisePage()\n"
				+ "{\n"
				+ " appSetCallbacks(0);\n"
				+ "}\n";

		// Define the overall page definition.
		String xml = "<multiPartScreen>\n" +
				"  <section>\n" +
				"	   <mode>search</mode>\n" +
				"    <mode>edit</mode>\n" +
				"    <mode>add</mode>\n" +
				"    <initialMode>search</initialMode>\n" +
				"  </section>\n" +
				"  <section>\n" +
				"    <mode>list</mode>\n" +
				"    <mode>userList</mode>\n" +
				"    <mode>view</mode>\n" +
				"    <mode>blank</mode>\n" +
				"  </section>\n" +
				"  <initFunction>\n" +
				"    <name>initialisePage</name>\n" +
				"    <javascript>"+ XData.xmlFmt(initFunction) +"</javascript>\n"+
				"  </initFunction>\n"+
				"</multiPartScreen>\n";

		// The page has two sections, with search as the initial mode of section 0; the mode names
		// here match the names used in the field-definition keys and the panels registered above.
		uh.setXml("pageDefinition", new XData(xml));

		
		// Define the search fields
		XmlSectionDefinition fd = new XmlSectionDefinition();
		fd.startField("groupCode", 1);
		fd.startField("name", 1);
		fd.startField("searchButton", 1);
		// Binds the search button to the searchForGroups function.
		fd.addFunction("searchForGroups", 101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());

		// Set up the list of user groups, with edit and delete buttons
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysUserGroup");
		// Each setLabel follows the add it belongs to, so the adds and labels must stay paired in
		// this order. Labels are looked up through AltLang, keyed by this class's name.
		ButtonList buttons = new ButtonList();
		buttons.add(ButtonList.ROW_BUTTON, "selectButton", "selectGroup");
		buttons.setLabel(lang.getString("Edit", null, this.getClass().getName()));
		buttons.add(ButtonList.ROW_BUTTON, "deleteButton", "deleteGroup");
		buttons.setLabel(lang.getString("Delete", null, this.getClass().getName()));
		// The list rows are bound to "groupList_data", which searchUserGroupRecords fills after a
		// successful search.
		XData listDef = listFieldDefinition(req, res, entity, "", "groupList_data", buttons, true);
		uh.setXml("section1_list_fieldDefinition", listDef);
		
		// Define the view and edit fields
		fd = new XmlSectionDefinition();
		String addToDefn = "<field>\n"+
				"<type>section</type>\n" +
				"<label>User Group Master Record</label>\n" +
				"</field>\n";
		// The section heading is appended before any fields, so it shows above the record fields.
		fd.appendSectionXml(addToDefn);
		fd.startField("groupCode", 1);
		fd.saveAs("groupCode");
		fd.startField("name", 1);
		fd.saveAs("name");
		fd.startField("description", 1);
		fd.saveAs("description");
		fd.startField("administrator", 1);
		fd.saveAs("administrator");
		fd.startField("system", 1);
		fd.saveAs("system");
		fd.startField("emailAddress", 1);
		fd.saveAs("emailAddress");
		fd.startField("userList", 1);
		// The userList field calls showUserList, which leads to the "userList" operation in
		// section 1.
		fd.addFunction("showUserList", 101, 1, null);

		addToDefn = "\n" +			
				"<validationFunction>"+
				"  <name>ttValidateNotEmpty</name>"+
				"  <type>S</type>"+
				"  <useUrl>N</useUrl>"+
				"</validationFunction>"+
				"<validationFunction>"+
				"  <name>ttValidateDouble</name>"+
				"  <type>S</type>"+
				"  <useUrl>N</useUrl>"+
				"</validationFunction>"+
				"<validationFunction>"+
				"  <name>ttValidateInteger</name>"+
				"  <type>S</type>"+
				"  <useUrl>N</useUrl>"+
				"</validationFunction>";
		// The validation functions are declared after the fields. This definition is stored as
		// section0_edit_fieldDefinition, and the save branch of handler reads it back to build the
		// put request.
		fd.appendSectionXml(addToDefn);

		// Set up our field definition for this section.
		uh.setXml("section0_edit_fieldDefinition", fd.getDefinition());
		
		
		//Table field...
		entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysGroupMap");
		
		//rowUser...
		fd = new XmlSectionDefinition();
		String addToDefnDetails = "<mode>\n"+
    		  "<name>details</name>\n"+
    		  "<description>Display user list</description>\n"+
    		  "</mode>\n";
		
		// Adds a "details" mode to the user-list section before its table field.
		fd.appendSectionXml(addToDefnDetails);
		
		// A table whose rows come from every sysGroupMap element in "userList_data". The userCode
		// heading is taken from the sysGroupMap entity, which replaced sysUserGroup in the entity
		// variable above.
		addToDefnDetails = "<field>\n"+
		  "	<type>table</type>\n"+
		  "	<name>rowUser</name>\n"+
		  "	<name>attribute</name>\n"+
		  "	<sortableColumns>Y</sortableColumns>\n"+
		  "	<tableData>userList_data</tableData>\n"+
		  "	<rowDescription>Attribute</rowDescription>\n"+
		  "	<rowData>/*/sysGroupMap</rowData>\n"+
		  "	<column>\n"+
		  "		<name>userCode</name>\n"+
		  "		<heading>"+XData.xmlFmt(getEntityColumnHeading(lang, entity, "userCode"))+"			</heading>\n"+
		  "		<type>label</type>\n"+
		  "		<value>userCode</value>\n"+
		  "		<linkEntity>sysUserMaster</linkEntity>"+
		  "	</column>\n"+
		  "</field>\n";		
		fd.appendSectionXml(addToDefnDetails);
		
		uh.setXml("section1_userList_fieldDefinition", fd.getDefinition());

		

		return true;
	}
	
	// Display the first time round
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{
		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		// On first entry the whole page is forwarded, with no data loaded.
		return forwardToPage(req, res);

	}

	/**
	 * Section 0 handles the edit side (select, add, save, searchMode); any other section number
	 * handles the list side. An op that no branch recognises throws a ServletException.
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
								throws ServletException, IOException, EvnoriaException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		logger.debug("Entering loadDataforSection, with Section Number "+sectionNo);
		// Every XPC request below is scoped by the companyNo read from the session security
		// object.
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString();

		if (sectionNo == 0) {
			// ----------------------------------------------------------------------------------
			//					operations on the edit panel
			// ----------------------------------------------------------------------------------
			//
			String operation = req.getParameter("op");
			if (operation.equals("select")) {
				// A select needs a groupCode to read; if it is missing, the method throws before
				// any XPC call is made.
				String key = req.getParameter("groupCode");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'groupCode'");
				}
				
				// Use XPC to read the master record from the entity.
				String name = "phinza.D.sysUserGroup" ;
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"select\">\n");
				xpcInput("    <companyNo>"+ XData.xmlFmt(companyNo) +"</companyNo>\n");
				xpcInput("    <groupCode>"+ XData.xmlFmt(key) +"</groupCode>\n");
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				// The reply may be either a select result or notfound. Either way, the edit panel
				// is shown next.
				XData output = xpc(req, res,  "select;notfound", "usergroup_data");
				// Capture the record, ready to display and edit.
				logger.debug("XML = "+output.getXml());
				// newRecord is "F" when editing an existing record and "T" when adding one.
				uh.setValue("newRecord", "F");

				return uh.forwardToPanel(0, P_edit);
				
			} else if (operation.equals("add")) {
				// add Button pressed on Edit screen
				// Clear the view fields in the edit buffer.
				uh.setXml("usergroup_data", new XData());
				uh.setValue("newRecord", "T");

				return uh.forwardToPanel(0, P_add);
				
			} else if (operation.equals("save")) {
				// Save the user group
				
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysUserGroup");
				// The stored edit definition and the entity together tell xmlUpdateFromReply which
				// submitted fields go into the put.
				XData def = uh.getXml("section0_edit_fieldDefinition", 2);
				if (entity == null) {
					throw new UiModuleException("Unknown entity: sysUserGroup");
				}
				
				// The groupCode is captured here so the record can be selected again after the
				// put.
				String key = req.getParameter("groupCode");
				
				// Save the data.
				String name = "phinza.D.sysUserGroup" ;
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"put\">\n");
				xpcInput("    <companyNo>"+XData.xmlFmt(companyNo) +"</companyNo>\n");
				xpcInput(uh.xmlUpdateFromReply(entity, def));
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				// Only a "done" reply is accepted for the put.
				xpc(req, res,  "done", null);
				
								
				// Use XPC to read the record. Capture it, ready to display on the edit screen.
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"select\">\n");
				xpcInput("    <companyNo>"+ XData.xmlFmt(companyNo) +"</companyNo>\n");
				xpcInput("    <groupCode>"+ XData.xmlFmt(key) +"</groupCode>\n");
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				// The record is read back after saving so the edit panel shows what was stored,
				// not what was submitted.
				xpc(req, res,  "select;notfound", "usergroup_data");
				
				
				// Display the data on the edit panel
				uh.setValue("newRecord", "F");

				return uh.forwardToPanel(0, P_edit);				
				
			} else if (operation.equals("searchMode")) {
				
				// Display the search panel
				return uh.forwardToPanel(0, P_search);
	
			} else {
				throw new ServletException("Unknown operation '"+operation+"'");
			}
			
		} else {
			
			// --------------------------------------------------------------
			//          operations on the search results and view panels
			// --------------------------------------------------------------
				
			String operation = req.getParameter("op");
			if (operation.equals("search")) {
				// Search button pressed on search panel
				String next = searchUserGroupRecords(req, res, uh, companyNo);

				// next is the panel name that searchUserGroupRecords returns, either "list" or
				// "noData".
				return forwardToSection(req, res, 1, next);
				
			} else if (operation.equals("delete")) {
				// Delete this user group.
				String groupCode = uh.getRequestValue("groupCodeDelete");
				// The group is deleted only if the code is non-empty and belongs to the session's
				// company. The search is rerun in every case, using whatever groupCode and name
				// parameters this request carries.
				if (groupCode != null && !groupCode.equals("") && groupBelongsToCompany(req, res, companyNo, groupCode)){
					deleteUserGroup(req, res, groupCode);
				}
				return forwardToSection(req, res, 1, searchUserGroupRecords(req, res, uh, companyNo));
				
			} else if (operation.equals("searchResult")) {
				// Display the search results
				return uh.forwardToPanel(1, P_list);
				
			} else if (operation.equals("sortByColumn")) {
				// Sort the result list to match the column clicked on.
				try {
					// A missing or non-numeric columnNo makes parseInt throw NumberFormatException
					// (parseInt(null) throws it too), so the list is shown unsorted.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_list, "row", columnNo);
				} catch (NumberFormatException e) {
					// ignore
				}
				return uh.forwardToPanel(1, P_list);
				
			} else if (operation.equals("userList")) {
				// Display the users belonging to the group
				String key = req.getParameter("groupCode");
				// The sysGroupMap select below filters only by groupCode, so the company check
				// must come first to keep other companies' members hidden.
				if (!groupBelongsToCompany(req, res, companyNo, key)) {
					uh.setXml("userList_data", new XData("<notfound/>"));
					return uh.forwardToPanel(1, P_noData);
				}
				String name = "phinza.D.sysGroupMap";
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"select\">\n");
				xpcInput("    <groupCode>"+ XData.xmlFmt(key) +"</groupCode>\n");
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				XData output = xpc(req, res,  "select;notfound", "userList_data");
				// With no members, the noData panel is shown and the table is not rebuilt.
				if (output.getRootType().equals("notfound")) {
					return uh.forwardToPanel(1, P_noData);
				}else{
					uh.setXml("userList_data", output);
				}
				
				// Members are sorted by userCode by default before the panel is shown.
				uh.sortXmlTable(1, P_userList, "rowUser",  "userCode");
				return uh.forwardToPanel(1, P_userList);
				
			} else if (operation.equals("sortByColumnUser")) {
				// Sort the result list to match the column clicked on.
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_userList, "rowUser", columnNo);
				} catch (NumberFormatException e) {
					// ignore
				}
				return uh.forwardToPanel(1, P_userList);
				
			} else if (operation.equals("blank")) {
				// Display the blank screen
				return uh.forwardToPanel(1, P_view);

			} else {
				// The section's data is marked notfound before the unknown operation is reported.
				uh.setXml("section"+sectionNo+"_data", new XData("<notfound/>"));
				throw new ServletException("Unknown operation '"+operation+"'");
			}
			
		}
	}
	
	/**
	 * Search for user group records.
	 * 
	 * @param uh
	 * @param companyNo
	 * @return
	 * @throws EvnoriaException
	 */
	private String searchUserGroupRecords(HttpServletRequest req, HttpServletResponse res, UimHelper uh, String companyNo) throws EvnoriaException
	{

		// The filter starts as a single space. A groupCode parameter replaces it and a name
		// parameter is appended; for example, groupCode=AD alone gives one like clause. With
		// neither parameter, only companyNo filters, so every group of the company is returned.
		String qStr = " ";
		if (req.getParameter("groupCode") != null)
			qStr = "<groupCode op=\"like\">"+XData.xmlFmt(req.getParameter("groupCode"))+"</groupCode>\n";
		if (req.getParameter("name") != null)
			qStr += "<name op=\"like\">"+XData.xmlFmt(req.getParameter("name"))+"</name>\n";

		// Find all the records which match the selection criteria
		String name = "phinza.D.sysUserGroup";

		String xml = "<xpc>\n"
				+ "  <"+name+" method=\"select\" maxRecords='-1'>\n"
				+ "\t\t<companyNo>"+ XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ qStr
				+ "  </"+name+">\n"
				+ "</xpc>";
		
		XData output = xpc(req, res,  new XData(xml), "select;notfound", null);
		// On notfound, "groupList_data" is left as it was, and the caller is told to show the
		// noData panel.
		if (output.getRootType().equals("notfound")) {
			// no records might have been found with given search criteria
			uh.setValue("currentMode", "list");
			return "noData";
		}
		uh.setXml("groupList_data", output);

		// Sort by group code, and display the list
		uh.setValue("currentMode", "list");
		// Results are sorted by groupCode before the list panel is shown.
		uh.sortXmlTable(1, P_list, "row",  "groupCode");
		
		return "list";
		
	}
	
	/**
	 * Selects on both companyNo and groupCode. Any reply other than notfound counts as a match.
	 */
	private boolean groupBelongsToCompany(HttpServletRequest req, HttpServletResponse res, String companyNo, String groupCode) throws EvnoriaException
	{
		String name = "phinza.D.sysUserGroup";
		String xml = "<xpc>\n"
				+ "  <"+name+" method=\"select\">\n"
				+ "    <companyNo>"+ XData.xmlFmt(companyNo) +"</companyNo>\n"
				+ "    <groupCode>"+ XData.xmlFmt(groupCode) +"</groupCode>\n"
				+ "  </"+name+">\n"
				+ "</xpc>";
		XData output = xpc(req, res,  new XData(xml), "select;notfound", null);
		return !output.getRootType().equals("notfound");
	}
	
	/**
	 * Deletes the group's roles, then its user mappings, then the group record itself, so the
	 * group is removed only after its dependent rows. Each step accepts notfound, so a group with
	 * no roles or members still gets deleted. None of the deletes filter by companyNo, so callers
	 * must check ownership first, as the delete branch of handler does.
	 */
	private void deleteUserGroup(HttpServletRequest req, HttpServletResponse res, String groupCode) throws EvnoriaException{
		String name = "phinza.D.sysGroupRoles";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("		<groupCode>"+XData.xmlFmt(groupCode)+"</groupCode>");
		xpcInput("	</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res,  "done;notfound", null);
		
		name = "phinza.D.sysGroupMap";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("		<groupCode>"+XData.xmlFmt(groupCode)+"</groupCode>");
		xpcInput("	</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res,  "done;notfound", null);
		
		name = "phinza.D.sysUserGroup";
		xpcInput("<xpc>\n");
		xpcInput("  <" + name + " method='delete'>\n");
		xpcInput("		<groupCode>"+XData.xmlFmt(groupCode)+"</groupCode>");
		xpcInput("	</" + name + ">\n");
		xpcInput("</xpc>");
		xpc(req, res,  "done;notfound", null);	
	}
	
}
