package norbelio.dashboard;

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
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.ServletUiModule;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.DDItemOnMenu;
import norbelio.repository.DDMenu;
import norbelio.repository.DDMenuOption;
import norbelio.repository.EntityType;
import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public class DashboardToolUIM extends AjaxUIM {
	private static final long serialVersionUID = -118527889403034174L;
	
	/*
	 *	Logging
	 */
	static Logger logger = LoggerFactory.getLogger(DashboardToolUIM.class);

	/*
	 *	Every panel displayed by this UIM is registered here.
	 */
	// ================================================================================================================
	private static UimRegister register = new UimRegister();
	
	public DashboardToolUIM() throws UiModuleException {}
	
	/*
	 *  Define here the name of every page to appear in the book.
	 */
	private static final RPanel	P_list				= register.panel("list");
	private static final RPanel	P_noData			= register.panel("noData");
	private static final RPanel	P_listDboard		= register.panel("listDboard");
	private static final RPanel	P_add		= register.panel("add");
	private static final RPanel	P_blank0		= register.panel("blank0");

	private static final RPanel	P_select		= register.panel("select");
	private static final RPanel	P_blank1		= register.panel("blank1");

	@Override
	public UimRegister getRegisteredItems() { return register; }

	/*
	 *  The JSP used for every section of the page.
	 */
	private String nextSectionPage = "dashboard/dboardTool-s0-list.jsp";
	
	/**
	 * The maximum number of dashboard items (viewports) saved for a dashboard.
	 */
	public static final int MAX_VIEWPORTS = 10;
	
	/**
	 * The maximum number of characters of a description shown in an option list.
	 */
	public static final int MAX_LENGTH_STRING = 35;
	
	
	/*
	 *  	Return the JSP code for the top level page.
	 *	Every page of this UIM uses the same top-level
	 *	JSP, so nothing to do here!
	 */
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException, EvnoriaException {	
		return "dashboard/dboardTool.jsp";
	}

	/*
	 *	Every section of the page in this UIM uses the same JSP.
	 */
	public String getSectionJsp(HttpServletRequest req, HttpServletResponse res, int sectionNo)
	throws ServletException, IOException, EvnoriaException {
		return nextSectionPage;
	}
	
	
	/*
	 *	Called when the user first enters the module, to define
	 *  the page and the fields of its sections.
	 */
	@Override
    public boolean init(UimHelper uh)
    throws EvnoriaException, ServletException, IOException  {
	      
		/*
		 *	Get the environment info.
		 */
		HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        AltLang lang = new AltLang(req, res, "phinza");

		/*
		 *  Create the JavaScript for this page.
		 */
        String initFunction = 
        		"function initialisePage()\n"
        		+ "{\n"
        		+ " appSetCallbacks(0);\n"                      
        		+ "	ttSetSectionUrl(0, \"" + uh.servletUrl() + "?section=section0&op=listDboard\");\n"       
        		+ "}\n";
        
		/*
		 *	Add the script which describes the various pages in the book.
		 */
		startPageDefinition();
		appendPageDefinition("<multiPartScreen>");
        appendPageDefinition("  <section>");
        appendPageDefinition("    <mode>list</mode>");
        appendPageDefinition("    <mode>showTool</mode>");
        appendPageDefinition("    <mode>addDboard</mode>");
        appendPageDefinition("    <mode>blank0</mode>");
        appendPageDefinition("  </section>");	
        appendPageDefinition("  <section>");
        appendPageDefinition("    <mode>blank1</mode>");
        appendPageDefinition("  </section>");	
        appendPageDefinition("  <initFunction>");
        appendPageDefinition("    <name>initialisePage</name>");
        appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>");
        appendPageDefinition("  </initFunction>");
        appendPageDefinition("</multiPartScreen>");
        endPageDefinition(uh, register);

        /*
         * 	Setup details for each of the sections.
         */
        String entityName = "sysDashboard";		// Section 0 is all based on this entity
        DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, entityName);
        if (entity == null) throw new UiModuleException("Unknown entity: " + entityName);
        
        /////////////
        /// SECTION 0
        ///////////////
        XmlSectionDefinition sectionDef = new XmlSectionDefinition();
		
		/*
		 * SECTION 0 - LIST
		 */
		/* add the mode */
		String addToDefn =
				"<mode>\n"
		        + "<name>listMode</name>\n"
		        + "<description>Display list of records</description>\n"
		        + "</mode>\n";
		sectionDef.appendSectionXml(addToDefn);

		/* add the field to store the table data */
		addToDefn =
				"<field>\n"
				+"	<type>table</type>\n"
		        + "	<name>row</name>\n"
		        + "	<name>attribute</name>\n"
		        + "	<sortableColumns>Y</sortableColumns>\n"
		        + "	<tableData>dboard_data</tableData>\n"
		        + "	<rowDescription>Attribute</rowDescription>\n"
		        + "	<rowData>/*/sysDashboard</rowData>\n"
		        + "	<column>\n"
		        	+ "		<name>title</name>\n"
			        + "		<heading>" + lang.getString("Dashboard Name", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>title</value>\n"
		        + "	</column>\n"
				+ "	<column>\n"
		        	+ "		<name>hiddenKey_sysDashboardLink</name>\n"
		        	+ "		<type>hiddenKey</type>\n"
		        	+ "		<value>sysDashboardLink</value>\n"
		        + "	</column>\n"
		        + "	<column>\n"
		        	+ "		<name>selectButton</name>\n"
			        + "		<heading>" + lang.getString("Design", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>button</type>\n"
			        + "		<label>selectButton</label>\n"
			        + "		<callback>selectDboard</callback>\n"
			    + "	</column>\n"
			    + "	<column>\n"
		        	+ "		<name>previewButton</name>\n"
			        + "		<heading>" + lang.getString("Preview", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>button</type>\n"
			        + "		<label>previewButton</label>\n"
			        + "		<callback>previewDboard</callback>\n"
			    + "	</column>\n"
		        + "</field>\n";
		sectionDef.appendSectionXml(addToDefn);
		uh.setXml("section0_list_fieldDefinition", sectionDef.getDefinition());
		
		/* Edit / Add Dashboard fields */
		sectionDef = new XmlSectionDefinition();

		/* Dashboard details (the numbers are XmlSectionDefinition field type codes) */
		sectionDef.startField("sysDashboardLink", 1);
		sectionDef.startField("title", 1);
		sectionDef.startField("numItemsAllowed", 1);
        uh.setXml("section0_dboardDtl_fieldDefinition", sectionDef.getDefinition());

		//////////////////
		/// SECTION 1 -- Add / Edit Items
		////////////////        
		sectionDef = new XmlSectionDefinition();
		
		/* add the mode */
		addToDefn =
				"<mode>\n"
		        + "<name>listMode</name>\n"
		        + "<description>Display list of records</description>\n"
		        + "</mode>\n";
		sectionDef.appendSectionXml(addToDefn);

		/* add the field to store the table data */
		addToDefn =
				"<field>\n"
				+"	<type>table</type>\n"
		        + "	<name>row</name>\n"
		        + "	<name>attribute</name>\n"
		        + "	<tableData>dbItemList_data</tableData>\n"
		        + "	<rowDescription>Attribute</rowDescription>\n"
		        + "	<rowData>/*/sysDashboardItem</rowData>\n"
		        + "	<column>\n"
		        	+ "		<name>itemName</name>\n"
			        + "		<heading>" + lang.getString("Dashboard Item", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>itemName</value>\n"
		        + "	</column>\n"
				+ "	<column>\n"
		        	+ "		<name>width</name>\n"
			        + "		<heading>" + lang.getString("Width", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>width</value>\n"
			        + "	</column>\n"
				+ "	<column>\n"
		        	+ "		<name>height</name>\n"
			        + "		<heading>" + lang.getString("Height", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>height</value>\n"
			        + "	</column>\n"					
				+ "	<column>\n"
		        	+ "		<name>topPos</name>\n"
			        + "		<heading>" + lang.getString("Top", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>topPos</value>\n"
			        + "	</column>\n"					
				+ "	<column>\n"
		        	+ "		<name>leftPos</name>\n"
			        + "		<heading>" + lang.getString("Left", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>leftPos</value>\n"
			        + "	</column>\n"					
				+ "	<column>\n"
		        	+ "		<name>numRecords</name>\n"
			        + "		<heading>" + lang.getString("Rows", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>numRecords</value>\n"
			        + "	</column>\n"					
				+ "	<column>\n"
		        	+ "		<name>numZoomRecords</name>\n"
			        + "		<heading>" + lang.getString("Zoom", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>label</type>\n"
			        + "		<value>numZoomRecords</value>\n"
			        + "	</column>\n"			        					
				+ "	<column>\n"
		        	+ "		<name>hiddenKey_sysDashboardItemLink</name>\n"
		        	+ "		<type>hiddenKey</type>\n"
		        	+ "		<value>sysDashboardItemLink</value>\n"
		        + "	</column>\n"
		        + "	<column>\n"
		        	+ "		<name>selectButton2</name>\n"
			        + "		<heading>" + lang.getString("Select", null, this.getClass().getName()) + "</heading>\n"
			        + "		<type>button</type>\n"
			        + "		<label>selectButton2</label>\n"
			        + "		<callback>selectDboardItem</callback>\n"
			    + "	</column>\n"			    
			    + "	<column>\n"
		    		+ "		<name>deleteButton</name>\n"
		    		+ "		<heading>" + lang.getString("Delete", null, this.getClass().getName()) + "</heading>\n"
		    		+ "		<type>button</type>\n"
		    		+ "		<label>deleteButton</label>\n"
		    		+ "		<image>icons/delete</image>\n"
		            + "		<callback>deleteDboardItem</callback>\n"
		        + "	</column>\n"
		        + "</field>\n";
		sectionDef.appendSectionXml(addToDefn);
		
		uh.setXml("section1_listItems_fieldDefinition", sectionDef.getDefinition());
		
		
		sectionDef = new XmlSectionDefinition();

		/* SECTION 1 - Edit Mode */
		sectionDef.startField("sysDashboardItemLink", 9);
		sectionDef.saveAs("sysDashboardItemLink");
		sectionDef.startField("sysDashboardLink", 9);
		sectionDef.saveAs("sysDashboardLink");
		sectionDef.startField("itemType", 5);			// Type of dashboard item
		sectionDef.addFunction("changeItemType", 103, 1, null);
		sectionDef.saveAs("itemType");
		sectionDef.startField("sourceLink", 5);		// Actual item of that type
		sectionDef.addFunction("setItemName", 103, 1, null);
		sectionDef.saveAs("sourceLink");
		sectionDef.startField("itemName", 9);
		sectionDef.saveAs("itemName");
		sectionDef.startField("width", 3);
		sectionDef.addFunction("ttValidateDouble", 100, 1, null);
		sectionDef.saveAs("width");
		sectionDef.startField("height", 3);
		sectionDef.addFunction("ttValidateDouble", 100, 1, null);
		sectionDef.saveAs("height");
		sectionDef.startField("topPos", 3);
		sectionDef.addFunction("ttValidateInteger", 100, 1, null);
		sectionDef.saveAs("topPos");
		sectionDef.startField("leftPos", 3);
		sectionDef.addFunction("ttValidateInteger", 100, 1, null);
		sectionDef.saveAs("leftPos");
		sectionDef.startField("numRecords", 3);
		sectionDef.addFunction("ttValidateInteger", 100, 1, null);
		sectionDef.saveAs("numRecords");
		sectionDef.startField("numZoomRecords", 3);
		sectionDef.addFunction("ttValidateInteger", 100, 1, null);
		sectionDef.saveAs("numZoomRecords");
		
        addToDefn = "\n"
	        	+ "<validationFunction>"
	        	+ "  <name>ttValidateDouble</name>"
	        	+ "  <type>S</type>"
	        	+ "  <useUrl>N</useUrl>"
	        	+ "</validationFunction>";
        sectionDef.appendSectionXml(addToDefn);
		uh.setXml("section1_editItem_fieldDefinition", sectionDef.getDefinition());

		sectionDef = new XmlSectionDefinition();

		/* SECTION 1 - Add Mode */
		sectionDef.startField("sysDashboardLink", 9);
		sectionDef.saveAs("sysDashboardLink");
		sectionDef.startField("itemType", 5);	// Type of dashboard item
		sectionDef.addFunction("changeItemType", 103, 1, null);
		sectionDef.saveAs("itemType");
		sectionDef.startField("sourceLink", 5);	// Actual item of that type
		sectionDef.addFunction("setItemName", 103, 1, null);
		sectionDef.saveAs("sourceLink");
		sectionDef.startField("itemName", 9);
		sectionDef.saveAs("itemName");
		sectionDef.startField("width", 3);
		sectionDef.addFunction("ttValidateDouble", 100, 1, null);
		sectionDef.saveAs("width");
		sectionDef.startField("height", 3);
		sectionDef.addFunction("ttValidateDouble", 100, 1, null);
		sectionDef.saveAs("height");
		sectionDef.startField("topPos", 3);
		sectionDef.addFunction("ttValidateInteger", 100, 1, null);
		sectionDef.saveAs("topPos");
		sectionDef.startField("leftPos", 3);
		sectionDef.addFunction("ttValidateInteger", 100, 1, null);
		sectionDef.saveAs("leftPos");
		sectionDef.startField("numRecords", 3);
		sectionDef.addFunction("ttValidateDouble", 100, 1, null);
		sectionDef.saveAs("numRecords");
		sectionDef.startField("numZoomRecords", 3);
		sectionDef.addFunction("ttValidateDouble", 100, 1, null);
		sectionDef.saveAs("numZoomRecords");

        addToDefn = "\n"
	        	+ "<validationFunction>"
	        	+ "  <name>ttValidateDouble</name>"
	        	+ "  <type>S</type>"
	        	+ "  <useUrl>N</useUrl>"
	        	+ "</validationFunction>";
        sectionDef.appendSectionXml(addToDefn);
        
		uh.setXml("section1_addItem_fieldDefinition", sectionDef.getDefinition());

        return true;
	}
	
	
	/*
	 *  	Handles a request for one of the sections of the page.
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData)
		throws ServletException, IOException, EvnoriaException {
		
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString();
		
		if(sectionNo == 0) {
			
			/*
			 * 	Get the operation to perform.
			 */
			String operation = req.getParameter("op");
			if (operation.equals("listDboard")) {
				
				
				/*
				 * 	List all the dashboards.
				 */
				String name = "phinza.D.sysDashboard";
				String xml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+		"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				
				/* See if any data was retrieved */
				if(output.getRootType().equals("notfound")) {
					return uh.forwardToPanel(0, P_noData);
				} else {		
					uh.setXml("dboard_data", output);

					/* 
					 * 	Use a function of the helper to sort the table based on this
					 * 	column. This sets the field's current sort column, so
					 * 	the table will be sorted in future pages too!
					 */
					uh.sortXmlTable(0, P_list, "row", "title");

					return uh.forwardToPanel(0, P_list);
				}
				
			} else if (operation.equals("sortByColumn")) {
				
				/* Get the required table column */
				try {
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					
					/* 
					 * 	Use a function of the helper to sort the table based on this
					 * 	column. This sets the field's current sort column, so
					 *	the table will be sorted in future pages too!
					 */
					uh.sortXmlTable(0, P_listDboard, "row", columnNo);
				} catch(NumberFormatException e) {
					/* Do nothing */
				}

				/* Re-display the form */
				uh.setValue("currentMode", "listDboard");
				return uh.forwardToPanel(0, P_list);

			} else if (operation.equals("addDboard")) {
				
				/* Display the edit dashboard form */
				uh.setValue("currentMode", "addDboard");
				return uh.forwardToPanel(0, P_add);
				
			} else if (operation.equals("saveDboard")) {
				
				/*
				 * 	We have entered the main dashboard data.
				 * 	This is used to find the database link for the
				 * 	record that has been entered.
				 */
				String dboardTitle = req.getParameter("title");
				String numItemsAllowed = req.getParameter("numItemsAllowed");
				String name = "phinza.D.sysDashboard";
				String selectXml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+		"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
						+ 		"<title>" + XData.xmlFmt(dboardTitle) + "</title>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				HashSet<String> existingLinks = new HashSet<String>();
				XNodes existing = xpc(req, res, new XData(selectXml), "select;notfound", null).getNodes("/*/sysDashboard");
				while (existing.next()) existingLinks.add(existing.getText("sysDashboardLink"));
				String xml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"insert\">\n"
						+		"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
						+		"<title>" + XData.xmlFmt(dboardTitle) + "</title>\n"
						+		"<numItemsAllowed>" + XData.xmlFmt(numItemsAllowed) + "</numItemsAllowed>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				xpc(req, res, new XData(xml), "done", null);

				/* Now get the database link for the entered record */
				XData output = xpc(req, res, new XData(selectXml), "select;notfound", null);
				String dashboardLink = output.getText("/*/*/sysDashboardLink");				
				
				/*
				 * 	Add a menu option so users can access their saved dashboard.
				 */
				XNodes added = output.getNodes("/*/sysDashboard");
				while (added.next()) {
					if (!existingLinks.contains(added.getText("sysDashboardLink"))) dashboardLink = added.getText("sysDashboardLink");
				}
				AltLang lang = new AltLang(req, res, "phinza");
				
				String moduleData =
						 "<in>"
					+	"	<dashboardLink>" + XData.xmlFmt(dashboardLink) + "</dashboardLink>"
					+	"</in>";
				
				/* Get the current project & its layer information */
				String menuOptionName = dboardTitle.trim().toLowerCase();
				TWebapp project = NorbeLio.getCurrentWebapp();
				DDMenuOption menuOption = NorbeLio.addMenuOption(menuOptionName, project.getTopLayer());
				if (menuOption == null) menuOption = project.getTopLayer().getMenuOption(menuOptionName);	// saved before
				if (lang.useAlternateLanguage()) {
					menuOption.setLabelAltLang(dboardTitle);
				} else {
					menuOption.setLabel(dboardTitle);
				}
				menuOption.setImageFile("icons/dashboard");
				menuOption.setUiModule(DashboardNewUIM.class.getName());
				menuOption.setModuleInput("in");
				menuOption.setModuleData(moduleData);		
				menuOption.saveToFile();
				
				/*
				 * 	Now we need to add this newly created menu option to the menu
				 * 	called "dashboardMaint". First see if this menu option has already
				 * 	been added.
				 */
				DDMenu menu = NorbeLio.findMenu("dashboardMaint");
				Enumeration<DDItemOnMenu> items = menu.getItemsOnMenu();
				boolean alreadyOnMenu = false;
				while (items.hasMoreElements()) {
					if (items.nextElement().getName().equals(menuOptionName)) {
						alreadyOnMenu = true;
						break;
					}
				}
				
				/*
				 * 	If it was not already linked on the menu, we can go ahead and add it.
				 */
				if(!alreadyOnMenu){
					menu.addMenuOption(menuOptionName);
					menu.saveToFile();
				}
				
				/* Display a confirmation and link to the new menu option */
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(0, P_blank0);
				
			} else if (operation.equals("preview")) {

				/*
				 * 	Get the dashboard link. We need this to tell the Dashboard module
				 * 	that we want to load-up this dashboard.
				 */
				String dboardLink = req.getParameter("sysDashboardLink");
				if (dboardLink == null) {
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				}
					
				/* Tell the module which dashboard to show, and where to go if the user cancels */
				String xml =  "  <inputData>\n"
						+ "     <dashboardLink>" + XData.xmlFmt(dboardLink) + "     </dashboardLink>\n"
						+ "  </inputData>";
				XData inputForward = new XData(xml);
				xml = "  <inputData/>\n";
				XData inputBack = new XData(xml);
				return jumpForwardToModule(req, res, uh, DashboardNewUIM.class.getName(), inputForward, inputBack);
				
			} else if (operation.equals("select")) {

				String dboardLink = req.getParameter("sysDashboardLink");
				if (dboardLink == null) {
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				}
				
				/*
				 * 	Load the details of the selected dashboard.
				 */
				String name = "phinza.D.sysDashboard";
				String xml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+		"<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				uh.setXml("dboard_data", output);				
				uh.setValue("sysDashboardLink", dboardLink);
										
				/*
				 *  Get the data for the list of current items on the dashboard
				 */
				name = "phinza.D.sysDashboardItem";
				xml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+		"<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				xpc(req, res, new XData(xml), "select;notfound", "dbItemList_data");
								
				/* Re-display the form */
				return uh.forwardToPanel(0, P_select);
				
			} else if (operation.equals("saveDashboard")) {

				/* 
				 * 	Get the link for the dashboard with which we are working. This was
				 * 	saved when the dashboard was selected.
				 */
				String dboardLink = uh.getString("sysDashboardLink");
				if (dboardLink == null) {
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				}

				/*
				 * 	Since we may have edited some of the values for the current dashboard items,
				 * 	we delete the current details and re-enter them (because this is simpler than
				 * 	just saving the edited items). The form has no row and zoom counts, so
				 * 	the current items are read first to keep theirs.
				 */
				String name = "phinza.D.sysDashboardItem";
				String xml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"select\">\n"
						+		"<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				XNodes stored = xpc(req, res, new XData(xml), "select;notfound", null).getNodes("/*/sysDashboardItem");
				xml =
						  "<xpc>\n"
						+ "  <" + name + " method=\"delete\">\n"
						+		"<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
						+ "  </" + name + ">\n"
						+ "</xpc>";
				xpc(req, res, new XData(xml), "done;notFound", null);

				/*
				 * 	Now we want to enter all the newly positioned details.
				 */
				for(int i=0; i<MAX_VIEWPORTS; i++) {

					/* Get the details for this dashboard item */
					String prefixStr = "vp" + i + "_";
					String leftVar = prefixStr + "l";
					String left = req.getParameter(leftVar);
					if (left == null) {
						/* we've reached the end of valid data */
						break;	
					}
					String topVar = prefixStr + "t";
					String widthVar = prefixStr + "w";
					String heigthVar = prefixStr + "h";
					String itemTypeVar = prefixStr + "it";
					String selectedItemVar = prefixStr + "si";
					String selectedDescVar = prefixStr + "sd";
					
					String top = req.getParameter(topVar);
					String width = req.getParameter(widthVar);	
					String height = req.getParameter(heigthVar);	
					String itemType = req.getParameter(itemTypeVar);	
					String selectedItem = req.getParameter(selectedItemVar);
					String selectedDesc = req.getParameter(selectedDescVar);
					
					/* The row and zoom counts the same item had */
					String numRecords = "";
					String numZoomRecords = "";
					for (stored.first(); stored.next(); ) {
						if (stored.getText("itemType").equals(itemType) && stored.getText("sourceLink").equals(selectedItem)) {
							numRecords = stored.getText("numRecords");
							numZoomRecords = stored.getText("numZoomRecords");
						}
					}
			
					/* Enter the details */
					xml =
							  "<xpc>\n"
							+ "  <" + name + " method=\"insert\">\n"
							+		"<sysDashboardLink>" + XData.xmlFmt(dboardLink) + "</sysDashboardLink>\n"
							+		"<itemType>" + XData.xmlFmt(itemType) + "</itemType>\n"
							+		"<sourceLink>" + XData.xmlFmt(selectedItem) + "</sourceLink>\n"
							+		"<itemName>" + XData.xmlFmt(selectedDesc) + "</itemName>\n"
							+		"<width>" + XData.xmlFmt(width) + "</width>\n"
							+		"<height>" + XData.xmlFmt(height) + "</height>\n"
							+		"<topPos>" + XData.xmlFmt(top) + "</topPos>\n"
							+		"<leftPos>" + XData.xmlFmt(left) + "</leftPos>\n"
							+		"<numRecords>" + XData.xmlFmt(numRecords) + "</numRecords>\n"
							+		"<numZoomRecords>" + XData.xmlFmt(numZoomRecords) + "</numZoomRecords>\n"
							+ "  </" + name + ">\n"
							+ "</xpc>";
					xpc(req, res, new XData(xml), "done", null);
				}
				
				/* Display a confirmation / return link */
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(0, P_blank0);
				
			} else if (operation.equals("blank")) {

				/* Display a confirmation / return link */
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(0, P_blank0);
				
			} else {
				throw new ServletException("Unknown operation '" + operation + "'");
			}
			
		} else {

			/*
			 *	The other sections only handle the blank operation.
			 */
			String operation = req.getParameter("op");
			if (operation.equals("blank")) {
				uh.setValue("currentMode", "blank");
				return uh.forwardToPanel(1, P_blank1);
			}

			
			/*
			 * 	For any other operation, clear the section data and show the list.
			 */
			uh.setXml("section"+sectionNo+"_data", new XData("<notfound/>"));
			return uh.forwardToPanel(0, P_list);
		}

				
	}
	
	
	/*
	 *  Called when the user first enters this module, to load the
	 *  items that can be placed on a dashboard.
	 */
	@Override
	public UimResult firstTimeHandler(UimHelper uh)
	throws ServletException, IOException, EvnoriaException {
		
		/*
		 * 	Get the current company.
		 */
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		XpcSecurity xpcSec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		String companyNo = xpcSec.getValue("companyNo").toString();
		
		/*
		 * 	Get all available reports
		 */
		String name = "phinza.D.sysReport";
		String xml =
				  "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+		"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		xpc(req, res, new XData(xml), "select;notfound", "sysReport_data");
				
		/*
		 * 	Get all available charts
		 */
		name = "phinza.D.grChartMaster";
		xml =
				  "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+		"<companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		xpc(req, res, new XData(xml), "select;notfound", "grChartMaster_data");
		
		/*
		 * 	Get all available RSS feeds
		 */
		name = "phinza.D.sysRssFeeds";
		xml =
				  "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		xpc(req, res, new XData(xml), "select;notfound", "sysRssFeeds_data");
		
		/*
		 * 	Get all available Espress reports
		 */
		name = "phinza.D.sysEspressReport";
		xml =
				  "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		xpc(req, res, new XData(xml), "select;notfound", "sysEspressReport_data");
				
		/*
		 * 	Get all available Jasper reports, leaving out any
		 * 	that have report parameters.
		 */
		name = "phinza.D.sysJasperReports";
		xml =
				  "<xpc>\n"
				+ "  <" + name + " method=\"select\">\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";		
		XData output = xpc(req, res, new XData(xml), "select;notfound", null);

		XNodes record = output.getNodes("/*/sysJasperReports");
		while (record.next()) {
			String criteria = record.getText("reportParameters");
			if(!criteria.equals("")){
				Node node = record.getCurrentNode();
				Node parent = node.getParentNode();
				parent.removeChild(node);
			}
		}
		output.notifyDocumentChanged();
		uh.setXml("sysJasperReport_data", output);
		
		/*
		 * 	Return control to the Page.
		 */
		return forwardToPage(req, res);
	}

	public static String jspGetOptionList(String type, String value, XNodes reports, XNodes charts, XNodes rssFeeds, XNodes
			espressReports, XNodes jasperReports) {

		StringBuffer optionList = new StringBuffer("");

		/* See which section to get data for */
		if(type.equals("R")) {

			reports.first();
			while(reports.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(
						reports.getText("sysReportLink")) + "\" ");

				/* set selection if applied */
				if(reports.getText("sysReportLink").equals(value)) {
					optionList.append("selected");
				}

				/* reduce description size if required*/
				String desc = reports.getText("reportTitle");
				optionList.append(">"
						+ desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length())) + "</option>");
			}
		} else if(type.equals("C")) {

			charts.first();
			while(charts.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(
						charts.getText("grChartMasterLink")) + "\" ");

				/* set selection if applied */
				if(charts.getText("grChartMasterLink").equals(value)) {
					optionList.append("selected");
				}

				/* reduce description size if required*/
				String desc = charts.getText("chartName");
				optionList.append(">"
						+ desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length())) + "</option>");
			}
		} else if(type.equals("E")) {
			espressReports.first();
			while(espressReports.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(
						espressReports.getText("sysEspressReportLink")) + "\" ");

				/* set selection if applied */
				if(espressReports.getText("sysEspressReportLink").equals(value)) {
					optionList.append("selected");
				}

				/* reduce description size if required*/
				String desc = espressReports.getText("description");
				optionList.append(">"
						+ desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length())) + "</option>");
			}
		} else if(type.equals("X")) {
			rssFeeds.first();
			while(rssFeeds.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(
						rssFeeds.getText("rssFeedLink")) + "\" ");

				/* set selection if applied */
				if(rssFeeds.getText("rssFeedLink").equals(value)) {
					optionList.append("selected");
				}

				/* reduce description size if required*/
				String desc = rssFeeds.getText("feedTitle");
				optionList.append(">"
						+ desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length())) + "</option>");
			}
		} else if(type.equals("J")) {
			jasperReports.first();
			while(jasperReports.next()) {
				optionList.append("<option value=\"" + ServletUiModule.quotedString(
						jasperReports.getText("sysJasperReportsLink")) + "\" ");

				/* set selection if applied */
				if(jasperReports.getText("sysJasperReportsLink").equals(value)) {
					optionList.append("selected");
				}

				/* reduce description size if required*/
				String desc = jasperReports.getText("reportName");
				optionList.append(">"
						+ desc.substring(0, Math.min(MAX_LENGTH_STRING, desc.length())) + "</option>");
			}
		}
		return optionList.toString();
	}

	@Override
	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
	throws EvnoriaException {
		return this.getShortLabel(req, res, uh);
	}

	@Override
	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
	throws EvnoriaException {
		AltLang lang = new AltLang(req, res, "phinza");
		return lang.getString("Dashboard Maintenance Tool", null, this.getClass().getName());
	}

	@Override
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
		throws ServletException, IOException {

		/*
		 *	Prepare for any exceptions
		 */
		try {
			
			// ---- Prepare to generate our output
			if (checkIfLinkSelected(req, res)) return null;
			HttpSession session = req.getSession();
			session.setAttribute("module", this.getClass().getName());

			/*
			 * 	If we have just entered the module (i.e. this
			 * 	is not a submit of one of the forms within this module)...
			 */
			if (uh.justEntered()) {
				
				/* Prepare the UI */
				if (!init(uh)) return null;
				
				/* Set global form values */
				uh.setValue("contextRoot", contextRoot(req,res));
				uh.setValue("serverUrl", ServletUiModule.serverUrl(req, res));
				uh.setValue("servletUrl", servletUrl(req, res));
		
				// ----- Check for Debug level specified by parameter
				String debugLevel = uh.getInput("debugLevel");
				if (debugLevel != null && !debugLevel.equals("")) {
					try {
						setDebugLevel(Integer.parseInt(debugLevel));
						String clientDebugLevel = "" + getClientDebugLevel();
						uh.setValue("debugLevel", clientDebugLevel);
					} catch (NumberFormatException e) {
						throw new EvnoriaException("Invalid value for input parameter 'debugLevel' (" + debugLevel + ")");
					}		
				}
				
				/* Run the pre-load functions */
				XData pageDef = uh.getXml("pageDefinition", 2);
				XNodes sections = pageDef.getNodes("/*/section");
				int sectionNo = 0;
				while (sections.next()) {
					String preload = sections.getText("preload");
					if (preload.toUpperCase().startsWith("Y")) {
						handler(uh, sectionNo, true);
					}
					sectionNo++;
				}
				return firstTimeHandler(uh);
			}
			
			/*
			 * 	See whether the user cancelled the entry.
			 */
			String cancel = uh.getRequestParameter("cancel");
			if (cancel != null) {
				uh.clearValuesAndXmls();
				return jumpBack(req, res);
			}
			
			/*
			 * 	Get the operation to determine what to do.
			 */
			String operation = req.getParameter("op");
			if (operation.equals("preview")) {

				/*
				 * 	Get the dashboard link. We need this to tell the Dashboard module
				 * 	that we want to load-up this dashboard.
				 */
				String dboardLink = req.getParameter("sysDashboardLink");
				if (dboardLink == null) {
					throw new EvnoriaException("Expected parameter sysDashboardLink missing!");
				}
					
				/* Tell the module which dashboard to show, and where to go if the user cancels */
				String xml =  "  <inputData>\n"
						+ "     <dashboardLink>" + XData.xmlFmt(dboardLink) + "     </dashboardLink>\n"
						+ "  </inputData>";
				XData inputForward = new XData(xml);
				xml = "  <inputData/>\n";
				XData inputBack = new XData(xml);
				return jumpForwardToModule(req, res, uh, DashboardNewUIM.class.getName(), inputForward, inputBack);

			}

			
			/*
			 * 	Determine which screen we are operating on.
			 */
			String section = req.getParameter("section");
			int sectionNo = -1;
			if (section != null) {
				try {
					String numStr = section;
					if (section.startsWith("section")) {
						numStr = section.substring(7);
					}
					sectionNo = Integer.parseInt(numStr);
				} catch (NumberFormatException e) {
					throw new EvnoriaException("Invalid value for section parameter (" + section + ")");
				}		
			} 
			
			/*
			 * 	All forms within this module are based on the handler, so save the
			 * 	URL that can come back here so we do not have to continually rebuild it.
			 */
			String url = servletUrl(req, res) + "?" + req.getQueryString();
			uh.setValue("section" + sectionNo + "_url", url);
			
	
			// ---- Dispatch to the appropriate class
			if (getServerDebugLevel() > 0) logger.debug("Debug: " + this.getClass().getName()
					+ ".appServletCode: calling handleSection for section " + sectionNo + ".");
			
			/*
			 * 	Indicate which section we are operating on.
			 */
			uh.setValue("section", "section" + sectionNo);
			uh.setValue("currentMode", "--mode not set--");
			
			return handler(uh, sectionNo, false);
			
		} catch (EvnoriaException e) {
			handleException(req, res, e);
			return null;
		} catch (Exception e) {
			handleException(req, res, e);
			return null;
		}

	}
}
