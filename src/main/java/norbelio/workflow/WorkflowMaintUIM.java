/*
 * Drives a two-section workflow maintenance screen. Section 0 shows a search form or a single
 * record for editing, and section 1 shows the result list or a blank panel. `init` stores the page
 * layout and the search, list and edit field definitions under `UimHelper` keys that
 * `loadDataForSection` reads back. `loadDataForSection` dispatches on `sectionNo` and the `op`
 * parameter, calls the remote `wfWorkflow` service through `xpc`, sets `currentMode` and records
 * the JSP to render in `nextSectionPage`. `getSectionJsp` returns that field, so it reflects the
 * most recent `loadDataForSection` call on this instance.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ButtonList;
import norbelio.misc.MultiPartScreenUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;

public class WorkflowMaintUIM extends MultiPartScreenUIM
{
    private static final long serialVersionUID = -333504568135986500L;

    // Register all modes, panels and controls relevent to this module.
    private static UimRegister register = new UimRegister();
    public UimRegister getRegisteredItems() {
        return register;
    }

    // Panels relevent to this module
	private static final RPanel P_list = register.panel("list");

	/**
	 * Each handled branch of `loadDataForSection` overwrites this. Until one does, this generic
	 * page is returned. A branch that sets nothing leaves the page chosen by an earlier call in
	 * place.
	 */
	private String nextSectionPage = "workflow/multiPartSection.jsp";

	/**
	 * Constructor
	 * @throws UiModuleException
	 */
	public WorkflowMaintUIM() throws UiModuleException
	{
	}
	
	public String getPageJsp(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException, EvnoriaException
	{
		// The outer page is always this JSP, whatever the section state.
		return "workflow/workflowMaint.jsp";
	}
	
	@Override
	public String getSectionJsp(HttpServletRequest req,
			HttpServletResponse res, int sectionNo) throws ServletException,
			IOException, EvnoriaException {
		
		return nextSectionPage;
	}

	public void init(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws EvnoriaException, ServletException, IOException
	{
		// ============================
		//  Fetch the language library
		// ============================
		AltLang lang = new AltLang(req, res, "phinza");
		
		// ===============================
		//  Initial page definition
		// ===============================
		String initFunction = 
				"function initialisePage()\n" +
				"{\n" +
				" appSetCallbacks(0);\n" +
				"}\n";
		// Section 0 opens in `search` and can switch to `edit`; section 1 holds `list` and `view`.
		// Unlike the list module, the start-up script only registers callbacks and runs no search.
		String xml ="" +
			"<multiPartScreen>\n" +
			"  <section>\n" +
			"	   <mode>search</mode>\n" +
			"    <mode>edit</mode>\n" +
			"    <initialMode>search</initialMode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>list</mode>\n" +
			"    <mode>view</mode>\n" +
			"  </section>\n" +
			"  <initFunction>\n" +
			"    <name>initialisePage</name>\n" +
			"    <javascript>" + XData.xmlFmt(initFunction) + "</javascript>\n" +
			"  </initFunction>\n" +
			"</multiPartScreen>\n";
		uh.setXml("pageDefinition", new XData(xml));


		// ===============================
		//  Search Definition
		// ===============================
		XmlSectionDefinition fd = new XmlSectionDefinition();
		// Each search field is saved under its own name, and a search button bound to
		// `searchForWfs` follows. The section 1 search branch reads this definition back and
		// passes it to `xmlSearchFromReply` to build the request criteria.
		fd.startField("workflowId", 3);
		fd.saveAs("workflowId");
		fd.startField("type", 5);
		fd.saveAs("type");
		fd.startField("description", 3);
		fd.saveAs("description");
		fd.startField("searchButton", 1);
		fd.addFunction("searchForWfs", 101, 1, null);
		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
		
		// ===============================
		//  Results list layer
		// ===============================
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfWorkflow");
		ButtonList buttons = new ButtonList();
		// Each result row gets a select button whose callback is `selectWf`.
		buttons.add(ButtonList.ROW_BUTTON, "selectButton", "selectWf");
		String heading = lang.getString("Search Result", null, getClass().getName());
		// The list reads its rows from `wfList_data`, the key the section 1 search branch fills.
		XData listDef = listFieldDefinition(req, res, entity, heading, "wfList_data", buttons, true);
		uh.setXml("section1_list_fieldDefinition", listDef);
		
		// ===============================
		//  Definition for edit page
		// ===============================
		fd = new XmlSectionDefinition();
		// The edit form is a section header followed by `workflowId` and `description`. The `save`
		// branch reads this definition back and passes it to `xmlUpdateFromReply`.
		String addToDefn = "" +
			"<field>\n"+
			"<type>section</type>\n"+
			"<label>Workflow Record</label>\n"+
			"</field>\n"+
			"";
		fd.appendSectionXml(addToDefn);
		
		fd.startField("workflowId", 1);
		fd.saveAs("workflowId");
		fd.startField("description", 3);
		fd.saveAs("description");
		uh.setXml("section0_edit_fieldDefinition", fd.getDefinition());
	}
	
	// ======================================================
	//  Load data for each section
	// ======================================================
	public void loadDataForSection(HttpServletRequest req,
			HttpServletResponse res, UimHelper uh,
			int sectionNo, boolean loadingInitialData)
		throws ServletException, IOException, EvnoriaException
	{
	    if (sectionNo == 0) {
			// Section 0 handles `select`, `save` and `searchMode`; any other value throws a
			// `ServletException`.
			String operation = req.getParameter("op");
			
			// =======================================================
			//  select
			// =======================================================
			if (operation.equals("select"))
			{
				// A 'select' has been requested
				String key = req.getParameter("workflowId");
				// Only a missing parameter is rejected; an empty `workflowId` is still sent to the
				// service.
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'workflowId'");
				}

				// Retrieve the full workflow record
				String name = "phinza.D.wfWorkflow";
				String xml =
				    "<xpc>\n" +
				    "  <" + name + " method=\"select\">\n" +
				    "    <workflowId>"+XData.xmlFmt(key)+"</workflowId>\n" +
				    "  </" + name + ">\n" +
				    "</xpc>";
				// Both `select` and `notfound` replies are accepted here. The reply is stored
				// under `wf_data` for the edit JSP.
				xpc(req, res, new XData(xml), "select;notfound", "wf_data");				

				uh.setValue("currentMode", "edit");
			    nextSectionPage = "workflow/workflowMaint-s0-edit.jsp";
			    return;
			}
		
			// =======================================================
			//  save (following edit)
			// =======================================================
			else if (operation.equals("save"))
			{
				// A 'save' is being requested after an edit
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfWorkflow");

				// The edit definition stored by `init` decides which reply fields go into the
				// `put` request.
				XData def = uh.getXml("section0_edit_fieldDefinition", 2);
				if (entity == null) {
					throw new UiModuleException("Unknown entity: wfWorkflow");
				}
				
				// Construct the 'put' request
				String key = req.getParameter("workflowId");
				if (key == null) {
					throw new EvnoriaException("Expected parameter 'workflowId'");
				}
				String name = "phinza.D.wfWorkflow";
				// The record body is built from the submitted values, following the edit
				// definition; the call expects a `done` reply.
				String xml =
				    "<xpc>\n" +
				    "  <" + name + " method=\"put\">\n" +
						uh.xmlUpdateFromReply(entity, def) +
				    "  </" + name + ">\n" +
				    "</xpc>";
				xpc(req, res, new XData(xml), "done", null);
				
				// Select the record again, to re-display the details
				xml =
				    "<xpc>\n" +
				    "  <" + name + " method=\"select\">\n" +
				    "    <workflowId>"+XData.xmlFmt(key)+"</workflowId>\n" +
				    "  </" + name + ">\n" +
				    "</xpc>";
				// After the `put`, the record is selected again so `wf_data` holds the stored
				// values that the edit page then shows.
				xpc(req, res, new XData(xml), "select;notfound", "wf_data");				

				uh.setValue("currentMode", "edit");
			    nextSectionPage = "workflow/workflowMaint-s0-edit.jsp";
			    return;
			}
			
			// =======================================================
			//  searchMode
			// =======================================================
			else if (operation.equals("searchMode"))
			{
				// Just switch back to search mode and redisplay the page
				uh.setValue("currentMode", "search");
				// Only the mode and page change; no service call is made.
				nextSectionPage = "workflow/workflowMaint-s0-search.jsp";
				return;
			}
			
			else {
				throw new ServletException("Unknown operation '"+operation+"'");
			}
	    } else {
	    	// Section 1 handles `search`, `searchResult`, `sortByColumn` and `blank`.
	    	String operation = req.getParameter("op");
	    	
	    	// =======================================================
			//  search
			// =======================================================
			if (operation.equals("search"))
			{
			    // Perform the search
			    XData definition = uh.getXml("section0_search_fieldDefinition", 2);
				DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "wfWorkflow");
			    String name = "phinza.D.wfWorkflow";
			    String xml =
				    "<xpc>\n" +
				    "  <" + name + " method=\"select\" maxRecords='-1'>\n" +
				    uh.xmlSearchFromReply(entity, definition, 0) +
				    "  </" + name + ">\n" +
				    "</xpc>";
				// The reply's root type tells the two outcomes apart: `notfound` or a list of
				// matching records.
				XData output = xpc(req, res, new XData(xml), "select;notfound", null);
				
	
				// Nothing found.
				if (output.getRootType().equals("notfound"))
				{
					// With no matches, the generic no-data page is shown while the mode stays
					// `list`.
					uh.setValue("currentMode", "list");	// just in case
					nextSectionPage = "misc/noDataFound.jsp";
				}
				
				// Something found. Show them as a list
				else
				{
					// Results are stored under `wfList_data` for the list definition, then sorted
					// by `workflowId` before the list page renders.
					uh.setXml("wfList_data", output);
					uh.setValue("currentMode", "list");
					uh.sortXmlTable(1, P_list, "row", "workflowId");
					nextSectionPage = "workflow/workflowMaint-s1-list.jsp";
				}
				return;
			}
	    	
			// =======================================================
			//  searchResult
			// =======================================================
			else if (operation.equals("searchResult"))
			{
				// Just display the result table
				uh.setValue("currentMode", "list");
				// The list already stored under `wfList_data` is shown again without calling the
				// service.
				nextSectionPage = "workflow/workflowMaint-s1-list.jsp";
				return;
			}
			
			// =======================================================
			//  sortByColumn
			// =======================================================
			else if (operation.equals("sortByColumn"))
			{
				// Every column, including 0, is sorted by its index here. A missing or non-numeric
				// `columnNo` is caught, and the list is redisplayed unchanged.
				try {
					// Sort the XML table.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					uh.sortXmlTable(1, P_list, "row", columnNo);
				} catch (NumberFormatException e) {
					
					// Ignore.
				}
				uh.setValue("currentMode", "list");
				nextSectionPage = "workflow/workflowMaint-s1-list.jsp";
				return;
			}
			
			// =======================================================
			//  blank
			// =======================================================
	    	else if(operation.equals("blank"))
	    	{
	    		// Section 1 switches to `view` mode and shows the generic blank section page.
	    		uh.setValue("currentMode", "view");
	    		nextSectionPage = "norbelio/generic/blankSection.jsp";
	    		return;
	    	}
			
	    	
			// =======================================================
			//  Bad layer
			// =======================================================
			else {

				// Shouldn't get here
				uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));

			}
	    }
	}
}
