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
 * A page for choosing a user, then editing which user groups that user belongs to. It has a
 * search/view section and a list/group-map section.
 */
public class UserGroupMapMaintUIM extends AjaxUIM 
{

	private static final long serialVersionUID = -638767617984355417L;

	static Logger logger = LoggerFactory.getLogger(UserGroupMapMaintUIM.class);
	/**
	 * The register is static, so all instances share the panels registered here when the class
	 * loads.
	 */
	private static UimRegister register = new UimRegister();
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}

	// Details about the panels (modes) that make up the page.
	private static final RPanel P_list = register.panel("list");
	private static final RPanel P_showMap = register.panel("showMap");
	private static final RPanel P_search = register.panel("search");
	private static final RPanel P_view = register.panel("view");
	private static final RPanel P_noData = register.panel("noData");
	private static final RPanel P_blank = register.panel("blank");

	/**
	 * Create a new module for this UI component..
	 * 
	 * There is one instance of the module for each Qor, so it is
	 * almost certainly empty. Work is done in the init() method -
	 * there will be one of these for each named instance contained
	 * in a document.
	 * 
	 * @throws UiModuleException
	 */
	public UserGroupMapMaintUIM() throws UiModuleException
	{
		// Maybe we'll register something here, if we can figure out what.
	}

	/**
	 * Called once for each time the UI component is used in a
	 * document.
	 * 
	 * The method should call uh.setXml() for sections "section0_fieldDefinition",
	 * ... "section0_error", ... "section0_data", ...
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException 
	{		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza"); // for multi lang support
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String dName = "phinza";

		// Find the associated workflow instance, if there is one.
		String initialPageMode = "";
		String userCode = "";
		String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");	

		// A null key means there is no workflow link. An empty key matches neither branch, so
		// initialPageMode stays "" and the page starts with initialSearch, just as in search mode.
		if (key == null)
		{
			// The key value will be null if this instance of the UI component is not associated with a workflow.
			// Probably this should not happen but, in case, we'll search for alt key //userCode.
			userCode = uh.getInput("//userCode");
			if (!userCode.equals(""))
				initialPageMode = "select";
			else
				initialPageMode = "search";
				
		} 
		else if (!key.equals(""))
		{
			// We are associated with a workflow, and the key value is for sysUserMaster.userCode.
			userCode = key;

			// The workflow instance is associated with this UI and sysUserLink, so show the page in view mode.
			// What view we use depends on the workflow type.
			initialPageMode = "select";

			// Using the workflow ID, see if there in a parent workflow, and get its type.
			long workflowId = NorbelioUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
			// The parent workflow's type decides where the default company comes from. Types other
			// than employee* or customer* leave defaultCompany unset, so showMap falls back to the
			// session company.
			long pId = WfInstance.getParentWorkflowId(security, workflowId);
			String workflowType = WfInstance.getWorkflowType(security, pId);
			if (workflowType.startsWith("employee"))
			{
				// This is associated with the master employee workflow instance.
				// Set the default company to the company of that employee.
				String employeeLink = WfInstance.getKey(security, pId, "coEmployee");
				String name = dName+".D.coEmployee";
				String xml = "<xpc>\n"
						+"  <"+name+" method=\"select\">\n"
						+ "    <coEmployeeLink>"+XData.xmlFmt(employeeLink)+"</coEmployeeLink>\n"
						+"  </"+name+">\n"
						+"</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				uh.setValue("defaultCompany", output.getText("/*/coEmployee/companyNo"));
			}
			else if (workflowType.startsWith("customer"))
			{
				// This is associated with the customer workflow instance.
				// Set the default company to the company of that customer.
				String custLink = WfInstance.getKey(security, pId, "coCustomerMaster");
				String name = dName+".D.coCustomerMaster";
				String xml = "<xpc>\n"
						+"  <"+name+" method=\"select\">\n"
						+ "    <coCustomerMasterLink>"+XData.xmlFmt(custLink)+"</coCustomerMasterLink>\n"
						+"  </"+name+">\n"
						+"</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				uh.setValue("defaultCompany", output.getText("/*/coCustomerMaster/companyNo"));
			}
		}


		// This is called the first time the XML component is used in the document
		// The XML component uses a multi-page screen to allow a search screen to be
		// displayed initially, with access to a list screen and an update screen
		StringBuffer initFunction = new StringBuffer();
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n"); // Set callback functions for section 0
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again. For example, O'Neil becomes O\'Neil.
		if (initialPageMode.equals("select"))
			// Escape the user code so it is safe inside a single-quoted javascript string
			initFunction.append(" selectUserOnLoad('"+userCode.replace("\\", "\\\\").replace("'", "\\'")+"');\n");
		else
			initFunction.append(" initialSearch();\n");
		initFunction.append("}\n");

		// Section 0 holds the search and view modes, and section 1 holds list, showMap, saveMap
		// and blank. The section numbers passed to forwardToPanel below follow this layout.
		String xml = "<multiPartScreen>\n"
				+"  <section>\n"
				+ "    <mode>search</mode>\n"
				+ "    <mode>view</mode>\n"
				+ "    <initialMode>search</initialMode>\n"
				+ "  </section>\n"
				+ "  <section>\n"
				+ "    <mode>list</mode>\n"
				+ "    <mode>showMap</mode>\n"
				+ "	   <mode>saveMap</mode>\n"
				+ "	   <mode>blank</mode>\n"
				+ "  </section>\n"
				+ "  <initFunction>\n"
				+"    <name>initialisePage</name>\n"
				+"    <javascript>"+XData.xmlFmt(initFunction.toString())+"</javascript>\n"
				+"  </initFunction>\n"
				+"</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));
		// A new XmlSectionDefinition is started for each screen, so fields from one definition do
		// not carry into the next.
		XmlSectionDefinition fd = new XmlSectionDefinition();

		// Build the field definition for the search screen
		fd.startField("userCode"        ,1);
		fd.startField("fullname"        ,1);
		fd.startField("searchButton"    ,1);
		fd.addFunction("searchForUsers" ,101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition()); 


		// Build the field definition for the list screen
		fd = new XmlSectionDefinition();

		// --- Row Data for Search Reuslt ---
		String addToDefn =	"<mode>\n" +
				"<name>listMode</name>\n" +
				"<description>Display list of records</description>\n" +
				"</mode>\n";
		fd.appendSectionXml(addToDefn);

		addToDefn =	"<field>\n" +
				"	<type>table</type>\n" +
				"	<name>row</name>\n" +
				"	<name>attribute</name>\n" +
				"	<tableData>section1_data</tableData>\n" +
			    " <sortableColumns>Y</sortableColumns>\n" +
				"	<rowDescription>Attribute</rowDescription>\n" +
				"	<rowData>/*/sysUserMaster</rowData>\n" +
				"	"+ "	<heading>"+lang.getString("",null,this.getClass().getName())+"</heading>\n" +
				//         End column heading   -------------------------------
				
				//         Start user code padge column heading ---------------
				"	<column>\n" +
				"		<name>userCode</name>\n" +
				"		<heading>"+lang.getString("User Code",null,this.getClass().getName())+"</heading>\n" +
				"		<type>label</type>\n" +
				"		<value>userCode</value>\n" +
				"	</column>\n" +
				//         End user code column heading   ---------------------
				
				//         Start full name page column heading ----------------
				"	<column>\n" +
				"		<name>name</name>\n" +
				"		<heading>"+lang.getString("Name",null,this.getClass().getName())+"</heading>\n" +
				"		<type>label</type>\n" +
				"		<value>fullname</value>\n" +
				"	</column>\n" +
				//         End full name column heading -----------------------
				
				//         Start hidden key column heading --------------------
				"	<column>\n" +
				"		<name>hiddenKey_userCode</name>\n" +
				"		<type>hiddenKey</type>\n" +
				"		<value>userCode</value>\n" +
				"	</column>\n" +
				//         End hidden key column heading ----------------------
				
				//         Start select button column heading -----------------
				"	<column>\n" +
				"		<name>selectButton</name>\n" +
				"		<heading></heading>\n" +
				"		<type>button</type>\n" +
				"		<label>selectButton</label>\n" +
				"		<callback>selectUser</callback>\n" +
				"	</column>\n" +
				//         End select button column heading -------------------

				
				" <column>\n" +
				"      <name>hiddenKey_ttPseudoDelete</name>\n" +
				"      <type>hiddenKey</type>\n" +
				"      <value>ttPseudoDelete</value>\n"  +
				"	</column>\n" +
				
				//   End column headings ------------------------
				"</field>\n"; 
		fd.appendSectionXml(addToDefn);
		
		uh.setXml("section1_list_fieldDefinition", fd.getDefinition()); 

		// ----------------- Build the field definition for the group map screen ----------------------------
		fd = new XmlSectionDefinition();			
		// The save and cancel fields call saveUserGroupItems and cancel. The move and select-all
		// fields are declared without functions.
		fd.startField("save"          , 1);
		fd.addFunction("saveUserGroupItems" , 101, 1, null);
		
		fd.startField("selectAllROp"    ,1);
		fd.startField("moveRSelected"   ,1);
		fd.startField("moveLSelected"    ,1);
		fd.startField("selectAllLOp"   ,1);
		fd.startField("cancel"    ,1);
		fd.addFunction("cancel" , 101, 1, null);
		uh.setXml("section1_showMap_fieldDefinition", fd.getDefinition());
		
		return true;
	}
	


	/**
	 * This UI component is used to handle interactions with the user, such
	 * as modifying data on a displayed page.
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException 
	{
		// Process events for the search screen
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();

		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// The session company limits user selects and searches to that company.
		String companyNo = xpcSec.getValue("companyNo").toString();
		// Section 0 handles search and selection of a user. Every other section number is handled
		// as the list and group-map section.
		if (sectionNo==0)
		{
			// This was called the first time the user has asked to look at the component.
			// Process HTML events for the search screen, or the user exiting using the 'x' in
			// the top right hand corner of the screen.
			String operation = req.getParameter("op");
			if (operation.equals("select"))
			{
				// -------------------------- SELECT ONE USER MASTER ---------------------------------
				String key = req.getParameter("userCode");
				if (key==null) throw new EvnoriaException("Expected parameter 'userCode'");
				String name = "phinza.D.sysUserMaster";
				String xml = "<xpc>\n"
						+"  <"+name+" method=\"select\">\n"
						+ "<companyNo>"+XData.xmlFmt(companyNo)+"</companyNo>\n"
						+ "<userCode>"+XData.xmlFmt(key)+"</userCode>"
						+"  </"+name+">\n"
						+"</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", "userMaster_data");
				logger.debug("Select DATA: "+output.getXml());
				// A missing user switches section 0 to the noData panel instead of the view.
				if (output.getRootType().equals("notfound"))
					return uh.forwardToPanel(0, P_noData);

				// Display the new screen
				uh.setValue("userMaster_data", output);
				uh.setValue("userCode", key);
				return uh.forwardToPanel(0, P_view);

			} 
			else if (operation.equals("search"))
			{
				// -------------------------- SEARCH USER MASTERS ---------------------------------
				return uh.forwardToPanel(0, P_search);
			} 
			else {
				throw new ServletException("Unknown operation '"+operation+"'");
			}
		}
		// --------------------------- 	SHOW A LIST OF USER GROUPS MAP ---------------------------
		else 
		{
			// Process HTML events for the list screen. The component can have zero or
			// more sections. By convention, section '0' is for search/selection, section
			// '1' is for an indented list, and section '2' is for detailed information.
			String operation = req.getParameter("op");

			// For EDITING purposes
			if (operation.equals("showMap"))
			{
				// --------------------------- GROUP MAPPING ---------------------------
				String key = req.getParameter("userCode");
				if (key==null) throw new EvnoriaException("Expected parameter 'userCode'");
				
				// get the value of default company from uh.
				String defaultCompany = uh.getString("defaultCompany");
				// The company comes from the workflow's default company first, then the session
				// company, and finally "1" when that is empty.
				if (defaultCompany==null)
					defaultCompany = companyNo;
				if ("".equals(defaultCompany))
					defaultCompany = "1";
				
				// send out a request to get list of user groups
				String name = "phinza.D.sysUserGroup";
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"select\">\n");
				xpcInput("<companyNo>"+XData.xmlFmt(defaultCompany)+"</companyNo>\n");
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				// The list of available groups uses the default company, which can differ from the
				// session company used for user lookups.
				XData output = xpc(req, res, "select;notfound", "allGroups_data");
								
				
				uh.setValue("allGroups_data", output);
				
				// send out a request to get list of group map
				name = "phinza.V.groupMap";
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"select\">\n");
				xpcInput("  <userCode>"+XData.xmlFmt(key)+"</userCode>");
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				// These are the groups currently mapped to the selected user, kept under
				// userGroup_data alongside allGroups_data for the map panel.
				XData groupMapOutput = xpc(req, res, "select;notfound", "userGroup_data");

				// get number of user group
				XNodes userGroup = groupMapOutput.getNodes("/*/groupMap");
				// The count is stored as text because saveMap compares it with the string "0" to
				// decide whether to delete first.
				uh.setValue("origNumUserGroup", ""+userGroup.getNumNodes());
				
				uh.setValue("userGroup_data", groupMapOutput);
				return uh.forwardToPanel(1, P_showMap);
			}
			else if (operation.equals("saveMap"))
			{
				// --------------------------- SAVE GROUP MAPPING ---------------------------
				int numUserGroup = 0;
				String key = req.getParameter("userCode");
				if (key==null) throw new EvnoriaException("Expected parameter 'userCode'");
				
				// get total number of user group
				String temp = req.getParameter("numUserGroup");
				if (temp==null) throw new EvnoriaException("Expected parameter 'numUserGroup'");
				// A value that is not a number throws NumberFormatException. Zero or a negative
				// count skips the put loop, so the save leaves the user with no mappings.
				numUserGroup = Integer.parseInt(temp);
				
				// Update the record
				String name = "phinza.D.sysGroupMap"; /* name must be one of
				  * <table_name>    A table name from the database. Spaces and xml key characters
				  *                 are replaced by '_', and the first letter is capitalised.
				  * <entity_name>   The name set in the 'Config / phinza.se / DbMapping / Entity' table.
				*/
				String origNumUserGroup = uh.getString("origNumUserGroup");
				// Existing rows are deleted only when the last showMap or saveMap counted at least
				// one mapping. "notfound" is accepted because there may be nothing left to delete.
				// Every save then rewrites the full set from the request.
				if (!origNumUserGroup.equals("0"))
				{
					// this is for the case if there is any group map existed, we delete first
					xpcInput("<xpc>\n");
					xpcInput("  <"+name+" method=\"delete\">\n");
					xpcInput("    <userCode>"+XData.xmlFmt(key)+"</userCode>\n");
					xpcInput("  </"+name+">\n");
					xpcInput("</xpc>");
					xpc(req, res, "done;notfound", null);
				}
				
				if (numUserGroup > 0)
				{
					// this is for the case if there are user groups found after editing from client side.
					for (int i=1; i<=numUserGroup; i++)
					{
						// Parameters run from group1 to groupN, where N is numUserGroup. A value
						// with a colon is split at the first colon, e.g. "abc:G1:x" gives userCode
						// "abc" and groupCode "G1:x". A value without one, e.g. "G1", is used
						// whole as the groupCode.
						String val = req.getParameter("group"+i);
						xpcInput("<xpc>\n");
						xpcInput("  <"+name+" method=\"put\">\n");
						if(val.indexOf(":") != -1){
							xpcInput("    <userCode>"+XData.xmlFmt(val.substring(0, val.indexOf(":")))+"</userCode>\n");
							xpcInput("    <groupCode>"+XData.xmlFmt(val.substring(val.indexOf(":") + 1))+"</groupCode>\n");
						}else{
							xpcInput("    <groupCode>"+XData.xmlFmt(val)+"</groupCode>\n");
						}					  
				  		xpcInput("    <userCode>"+XData.xmlFmt(key)+"</userCode>\n");
				  		xpcInput("  </"+name+">\n");
				    	xpcInput("</xpc>");
				    	xpc(req, res, "done", null);
					}
				}				
				
				// send out a request to get list of group map
				name = "phinza.V.groupMap";
				xpcInput("<xpc>\n");
				xpcInput("  <"+name+" method=\"select\">\n");
				xpcInput("  <userCode>"+XData.xmlFmt(key)+"</userCode>");
				xpcInput("  </"+name+">\n");
				xpcInput("</xpc>");
				XData output = xpc(req, res, "select;notfound", "userGroup_data");
				
				// get number of user group
				XNodes userGroup = output.getNodes("/*/groupMap");
				uh.setValue("origNumUserGroup", ""+userGroup.getNumNodes());
				
				uh.setValue("userGroup_data", output);
				return uh.forwardToPanel(1, P_showMap);
			}
			else if (operation.equals("search"))
			{
				// -------------------------- DO THE SEARCH WHEN THERE IS SEARCH CRITERIA PROVIDED ---------------------------
			String key = req.getParameter("userCode");
			String name = req.getParameter("fullname");
				
				// Search for entities
				String entityName = "phinza.D.sysUserMaster";
				xpcInput("<xpc>\n");    
				xpcInput("  <"+entityName+" method=\"select\" maxRecords='-1'>\n");
				xpcInput("<companyNo>"+XData.xmlFmt(companyNo)+"</companyNo>\n");
				if (key!=null && !key.equals(""))			
					xpcInput(" <userCode op=\"like\">%"+XData.xmlFmt(key)+"%</userCode>");
				if (name!=null && !name.equals(""))			
					xpcInput(" <fullname op=\"like\">%"+XData.xmlFmt(name)+"%</fullname>");
				xpcInput("  </"+entityName+">\n");
				xpcInput("</xpc>");
				// For section 1 this stores results under section1_data, which is the tableData
				// the list definition reads its rows from.
				xpc(req, res, "select;notfound", "section"+sectionNo+"_data");

				// Fresh search results are sorted by userCode before the list is shown.
				uh.sortXmlTable(1, P_list, "row", "userCode");
				return uh.forwardToPanel(1, P_list);
			} 
			else if (operation.equals("searchResult"))
			{
				// Just show the previous search results again
				return uh.forwardToPanel(1, P_list);
			}
			else if (operation.equals("sortByColumn"))
			{
			  // A missing or non-numeric columnNo leaves the list in its current order instead of
			  // failing the request.
			  try {
				  String columnNoStr = uh.getRequestValue("columnNo");
				  int columnNo = Integer.parseInt(columnNoStr);
				  uh.sortXmlTable(1, P_list, "row", columnNo);
			  } catch (NumberFormatException e) {}
			  return uh.forwardToPanel(1, P_list);
			}
			else if (operation.equals("cancel"))
			{
				// cancel the selection.
				return uh.forwardToPanel(1, P_blank);
				
			}else if (operation.equals("blank"))
			{
				
				return uh.forwardToPanel(1, P_blank);
			}
			else 
			{
				// Unknown operation
				uh.setXml("section"+sectionNo+"_data", new XData("<notfound/>"));
				return forwardToPage(req, res);
			}
		}
	}

	/**
	 * Called when there is no data found for this UI component yet.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException 
	{
		// This is called the first time the UIM is used in the document,
		// which is unlikely in this example, as the user data should already
		// be in the workflow document.
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return forwardToPage(req, res);
	}

}
