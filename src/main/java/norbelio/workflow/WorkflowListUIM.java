/*
 * Builds a workflow list screen and answers its AJAX calls. `init` stores in the `UimHelper` the
 * page layout, a client start-up script that runs an initial search, and the table definition for
 * the list panel. `handler` first checks for a `show` request, which jumps to `WorkflowTabUIM` for
 * one workflow. Otherwise it dispatches on `sectionNo` and the `op` parameter. A search asks the
 * remote job list service for the session user's entries and stores the reply under
 * `workflowList`, the key the table reads its rows from, then sorts it and forwards to the list
 * panel, or to the blank panel when nothing is found.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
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

import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.AjaxUIM;
import norbelio.misc.RPanel;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;

@TtTestStatus("Test_MyTasks")
public class WorkflowListUIM extends AjaxUIM
{
	private static final long serialVersionUID = -1505750062438142564L;
	static Logger logger = LoggerFactory.getLogger(WorkflowListUIM.class);
	/**
	 * One register per class, shared by all instances; the panels below are added to it when the
	 * class loads, and `getRegisteredItems` hands it to callers.
	 */
	private static UimRegister register = new UimRegister();
	public UimRegister getRegisteredItems() {
		return register;
	}

	// Panels relevent to this module
	private static final RPanel P_list = register.panel("list");
	/**
	 * Shown in section 0 when the search reply is `notfound`, and in section 1 for the `blank`
	 * operation.
	 */
	private static final RPanel P_blank = register.panel("blank");

	/**
	 * Constructor
	 * @throws UiModuleException
	 */
	public WorkflowListUIM() throws UiModuleException
	{
	}

	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		// ===============================
		//  Initial page definition
		// ===============================
		StringBuffer initFunction = new StringBuffer();
		// The client start-up function calls `appSetCallbacks(0)` and then `initialSearch()`, so
		// the list is requested as soon as the page opens.
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");
		initFunction.append(" initialSearch();\n");
		initFunction.append("}\n");

		// Create the XML for the page definition
		String xml ="" +
			"<multiPartScreen>\n" +
			"  <section>\n" +
			"    <mode>search</mode>\n" +
			"    <mode>list</mode>\n" +
			"  </section>\n" +
			"  <section>\n" +
			"    <mode>blank</mode>\n" +
			"  </section>\n" +
			"  <initFunction>\n" +
			"    <name>initialisePage</name>\n" +
			"    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n" +
			"  </initFunction>\n" +
			"</multiPartScreen>\n";
		// Section 0 carries the `search` and `list` modes and section 1 the `blank` mode; these
		// section positions are the `sectionNo` values `handler` dispatches on.
		uh.setXml("pageDefinition", new XData(xml));
		

		XmlSectionDefinition fd = new XmlSectionDefinition();
		
		String addToDefn = "" +
			"<mode>\n"+
			"<name>listMode</name>\n"+
			"<description>Display list of records</description>\n"+
			"</mode>\n"+
			"";
		// The mode entry is appended first and the table field after it, so the definition holds
		// both in that order.
		fd.appendSectionXml(addToDefn);
		
		// The table takes its rows from the XML stored under `workflowList`, one row per
		// `wfWorkflow` child of the reply's root. The `Status` and `Edit permission` columns turn
		// stored one-letter codes into text through their `option` lists; for example, an `active`
		// value of `C` displays as `Complete`. The hidden key column carries each row's
		// `workflowId`, and the select button calls the client callback `selectWorkflow`.
		addToDefn = "" +
			"<field>\n"+
			"	<type>table</type>\n"+
			"	<name>row</name>\n"+
			"	<name>attribute</name>\n"+
			"	<sortableColumns>Y</sortableColumns>\n"+
			"	<tableData>workflowList</tableData>\n"+
			"	<rowDescription>Attribute</rowDescription>\n"+
			"	<rowData>/*/wfWorkflow</rowData>\n"+
			" 	<column>"+
			" 		<name>workflowId</name>"+
			" 		<heading>ID</heading>"+
			" 		<type>label</type>"+
			" 		<value>workflowId</value>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>description</name>"+
			" 		<heading>Description</heading>"+
			" 		<type>label</type>"+
			" 		<value>description</value>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>type</name>"+
			" 		<heading>Type</heading>"+
			" 		<type>label</type>"+
			" 		<value>type</value>"+
			"		<linkEntity>wfType</linkEntity>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>value</name>"+
			" 		<heading>Value</heading>"+
			" 		<type>label</type>"+
			" 		<value>value</value>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>active</name>"+
			" 		<heading>Status</heading>"+
			" 		<type>label</type>"+
			" 		<value>active</value>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("A")+"</value>"+
			" 		  <description>Active</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("B")+"</value>"+
			" 		  <description>Aborted</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("C")+"</value>"+
			" 		  <description>Complete</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("D")+"</value>"+
			" 		  <description>Deleted</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("I")+"</value>"+
			" 		  <description>Inactive</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("N")+"</value>"+
			" 		  <description>New</description>"+
			" 		</option>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>role</name>"+
			" 		<heading>Role</heading>"+
			" 		<type>label</type>"+
			" 		<value>role</value>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>editMode</name>"+
			" 		<heading>Edit permission</heading>"+
			" 		<type>label</type>"+
			" 		<value>editMode</value>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("A")+"</value>"+
			" 		  <description>Action Req'd</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("D")+"</value>"+
			" 		  <description>Display only</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("E")+"</value>"+
			" 		  <description>Editable</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("H")+"</value>"+
			" 		  <description>Hidden</description>"+
			" 		</option>"+
			" 		<option>"+
			" 		  <value>"+XData.xmlFmt("O")+"</value>"+
			" 		  <description>May override</description>"+
			" 		</option>"+
			" 	</column>"+
			" 	<column>"+
			" 		<name>assigneeDescription</name>"+
			" 		<heading>Assigned to</heading>"+
			" 		<type>label</type>"+
			" 		<value>assigneeDescription</value>"+
			" 	</column>"+
			"	<column>\n"+
			"		<name>hiddenKey_workflowId</name>\n"+
			"		<type>hiddenKey</type>\n"+
			"		<value>workflowId</value>\n"+
			"	</column>\n"+
			"	<column>\n"+
			"		<name>selectButton</name>\n"+
			"		<heading></heading>\n"+
			"		<type>button</type>\n"+
			"		<label>selectButton</label>\n"+
			"		<callback>selectWorkflow</callback>\n"+
			"	</column>\n"+
			"</field>\n"+
			"";
		fd.appendSectionXml(addToDefn);
		// The key names section 0 and its list mode; `handler` later writes the companion key
		// `section0_list_fieldDefinition_sortValue`.
		uh.setXml("section0_list_fieldDefinition", fd.getDefinition());
		
		// The screen starts in `search` mode, the first mode listed for section 0.
		uh.setValue("currentMode", "search");
		return true;
	}

	/**
	 * This method retrieves or creates the current page.
	 * @throws EvnoriaException 
	 * 
	 */
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException
	{
		// Forward to the JSP
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		return forwardToPage(req, res);
	}
	
	/**
	 * This method handles AJAX calls from the client.
	 * @throws EvnoriaException 
	 */
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException
	{
		// You can get useful things from the UimHelper.
		HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        
        // If the parameters for a module call contains the value 'show' it means that
        // a record was clicked and you need to go to the information tab
        String show = req.getParameter("show");
        // This check runs before any section dispatch, so it applies whatever `sectionNo` is. When
        // `workflowId` is missing or empty, the request falls through to the normal `op` handling
        // below.
        if(show!=null){
        	String workflowId = req.getParameter("workflowId");
        	if(workflowId != null && !workflowId.equals(""))
			{
        	    // The id is escaped with `xmlFmt` so that characters such as `<` or `&` in the
        	    // parameter cannot alter the input XML.
        	    XData input = new XData(
        	    		"  <inputData>"+
        	    		"  <workflowId>"+XData.xmlFmt(workflowId)+"</workflowId>"+
        	    		"  </inputData>");
				
	            return jumpForwardToModule(req, res, uh, WorkflowTabUIM.class.getName(), input, null);
			}
        }

	    if (sectionNo == 0) {
			// Only `search` and `sortByColumn` are handled in section 0; any other value ends in a
			// `ServletException`.
			String operation = req.getParameter("op");
			// =======================================================
			//  search
			// =======================================================
			if (operation.equals("search"))
			{
    			// Calculate the XML needed to access the remote service
			    XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			    // The select request is built around the session user's name, taken from the
			    // security object for this request.
			    String userName = security.getUserName();
				String editModes = uh.getInput("//editModes");
				String heading = uh.getInput("//heading");
                // An empty heading leaves any earlier `listHeading` value in place.
                if (!heading.equals("")) {
                    uh.setValue("listHeading", heading);
                }
			    // The `editModes` element is left out only when `getInput` returns null; an empty
			    // string still produces an empty `editModes` element.
			    String xml =
				    "<xpc>\n" +
				    "  <norbelio.V.jobList method=\"select\">\n" +
				    "    <userName>"+XData.xmlFmt(userName)+"</userName>\n" +
				    (editModes==null? "": "    <editModes>"+XData.xmlFmt(editModes)+"</editModes>\n") + 
				    "  </norbelio.V.jobList >\n" +
				    "</xpc>\n";

    			// Perform the search.
    			XData output = xpc(req, res, new XData(xml), "select;notfound", null);
    			
    			// If nothing found, show the blank panel
    			if (output.getRootType().equals("notfound"))
    			{
    				// On `notfound` the mode stays `search`, and section 0 shows the blank panel
    				// instead of the list.
    				uh.setValue("currentMode", "search");
    				return uh.forwardToPanel(0, P_blank);
    			}
    			
    			// Something found. Show the list.
    			uh.setXml("workflowList", output);
                // The reply is stored under the key named by the table's `tableData`, so the list
                // renders these rows.
                uh.setValue("currentMode", "list");
				// The recorded sort value and the sort below use the same `#workflowId` key, so
				// the list opens ordered by workflow ID.
				uh.setValue("section0_list_fieldDefinition_sortValue", "#workflowId");
                uh.sortXmlTable(0, P_list, "row", "#workflowId");
                return uh.forwardToPanel(0, P_list);
			}
		
			// =======================================================
			//  sortByColumn
			// =======================================================
			else if (operation.equals("sortByColumn"))
			{
				// A missing or non-numeric `columnNo` makes `Integer.parseInt` throw
				// `NumberFormatException`; that is caught, and the list is shown again in its
				// current order.
				try {
					// Sort the XML table.
					String columnNoStr = uh.getRequestValue("columnNo");
					int columnNo = Integer.parseInt(columnNoStr);
					// Column 0 is the `workflowId` column, so it is sorted by the same
					// `#workflowId` key the search uses. Any other index is passed through as
					// given; for example, `columnNo` 2 sorts by the `Type` column.
					if (columnNo == 0) {
						uh.sortXmlTable(0, P_list, "row", "#workflowId");
					} else {
						uh.sortXmlTable(0, P_list, "row", columnNo);	
					}
					
				} catch (NumberFormatException e) {
					
					// Ignore.
				}
				// The mode is set to `list` whether or not the sort succeeded.
				uh.setValue("currentMode", "list");
				return uh.forwardToPanel(0, P_list);
			}
			
			else {
				throw new ServletException("Unknown operation '"+operation+"'");
			}
	    } else {
	    	// Section 1 accepts only `blank`; any other operation throws.
	    	String operation = req.getParameter("op");
	    	
	    	// =======================================================
			//  blank
			// =======================================================
	    	if(operation.equals("blank"))
	    	{
	    		uh.setValue("currentMode", "blank");
	    		return uh.forwardToPanel(1, P_blank);
	    	}
	    	// =======================================================
			//  Bad layer
			// =======================================================
	    	else
	    	{
				throw new ServletException("Unknown operation '"+operation+"'");
			}
	    }
	}
}
