package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * List the entities for a scope type
 */
public class EntityListServlet extends HttpServlet 
{    
	private static final long serialVersionUID = 2908637747433288793L;
	public static final String TAB_LABEL = "Entities";
	private static final String CONTENT_JSP = "entityList.jsp";

	public static final String MAIN_MENU = "database";
	public static final String SUB_MENU_TABLES = "Tables";
	public static final String SUB_MENU_TYPES = "Types";
	public static final String SUB_MENU_VIEWS = "Views";
	public static final String SUB_MENU_LAYOUTS = "Layouts";
	public static final String SUB_MENU_UPDATE_SCHEMA = "Update schema";
	public static final String SUB_MENU_EXPORT_XMI = "Export XMI";
	public static final String SUB_MENU_RUN_SQL = "Run SQL";
	public static final String SUB_MENU_LINK_CHECKS = "Links";
	
	private static final boolean SHOW_FILTER = true;

	/**
     * Show the entity list
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    	// A null tab means getTabForServlet has already dealt with the response, so nothing more
    	// is written.
    	FsaTab tab = FsaTab.getTabForServlet(req, res);
    	if(tab == null) {
    		return;
    	}
    	tab.removeValue("error");
    	
    	try {
    		// Check for a change of project
			FsaTab.checkForChangeOfProject(req, res);
			
			// Set any parameters
			if(UimHelper.getRequestValue(req, "filter") != null) {
	    		String filter = UimHelper.getRequestValue(req, "filter");
	    		setFilter(tab, filter);
			}
			if(UimHelper.getRequestValue(req, "pageNo") != null) {
	    		String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}
			
			// See if an entity has been selected.
			if(UimHelper.getRequestValue(req, "select") != null) {
				String entityId = UimHelper.getRequestValue(req, "entityId");
	            EntityServlet.newTab(req, res, entityId, false, true);
				return;
			}
			
			// "select" is checked before "newEntity" and returns first, so when both are present
			// only the selection is handled.
			if(UimHelper.getRequestValue(req, "newEntity") != null) {
				String scopeType = tab.getString("scopeType");
				String scope = tab.getString("scope");
	            EntityServlet.newTab(req, res, scopeType, scope, null, false, true);
				return;
			}
			
	        // Ask the menu class to do the real work
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, getSubMenuList(), SUB_MENU_TABLES, SHOW_FILTER, true);
    	}
    	catch(Throwable t) {
    		FsaTab.handleException(req, res, t);
    	}
    	
    	return;
    }

    
    /**
     * Recreate this tab.
     * @param parameters scopeType:scope:filter
     */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) 
			throws ServletException, IOException {
		// Expects scopeType:scope:filter, the format written by setFilter. With fewer than two
		// colons, substring throws, and the filter may itself contain colons because it is taken
		// from pos2 to the end.
		int pos1 = parameters.indexOf(":");
		int pos2 = parameters.indexOf(":", pos1+1);
		String scopeType = parameters.substring(0, pos1);
		String scope = parameters.substring(pos1+1, pos2);
		String filter = parameters.substring(pos2+1);
		newTab(req, res, scopeType, scope, filter, false);
	}

	
	/**
	 * Open a new tab for viewing the entities
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, 
			String scopeType, String scope, String filter, boolean displayPage) 
	throws ServletException, IOException {
		
		// Get a suitable label
		String label = getLabel(scopeType, scope, "");

		// Find (or create) the corresponding FsaTab
		FsaTab tab = FsaTab.getTabForServlet(req, res, EntityListServlet.class.getName(), label);
		if(tab == null) {
			// A matching existing tab is reused and its scope and filter are overwritten.
			tab = new FsaTab(req, res, EntityListServlet.class.getName(), label, "workbench2/tables1.gif",	"workbench2/tables2.gif");
		}
		
		// Store the scope in the tab
		tab.setValue("scopeType", scopeType);
		tab.setValue("scope", scope);
		setFilter(tab, filter);

		if(displayPage) {
			// Check that we are signed in
			if(FsaTab.checkSignedin(req, res, tab.getId()))
				return;
		
			// Ask the menu class to do the real work
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, getSubMenuList(), SUB_MENU_TABLES, SHOW_FILTER, true);
		}
	}
	
	/**
	 * scopeType and scope must be stored in the tab first, or the recreate parameters and label
	 * are built from whatever values the tab already holds. A null filter is stored as "".
	 */
	private static void setFilter(FsaTab tab, String filter)
	{
		if(filter == null)
			filter = "";
		
		// Store the filter
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");
		
		// Set the recreate parameters.
		String scopeType = tab.getString("scopeType");
		String scope = tab.getString("scope");
		tab.setRecreateParameters(scopeType + ":" + scope + ":" + filter);
		
		// Set the tab label
		String label = getLabel(scopeType, scope, filter);
		tab.setValue("label", label);
	}
	
	/**
	 * Sub menu items for this servlet/jsp.
	 * @return The list of menu items, in the format
	 * 			label=href;label=href;...
	 */
	public static String getSubMenuList() {
		
		String tableScopeType = "D";
		String typedefScopeType = "T";
		String viewScopeType = "V";
		String layoutScopeType = "L";
		
		// Each entry is label=href, and every entry ends with ';', including the last one.
		String subMenuList = 
			SUB_MENU_TABLES + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=entityList&scopeType=" + tableScopeType + ";"
			+SUB_MENU_TYPES + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=entityList&scopeType=" + typedefScopeType + ";"
			+SUB_MENU_LAYOUTS + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=entityList&scopeType=" + layoutScopeType + ";"
			+SUB_MENU_UPDATE_SCHEMA + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=updateSchema;"
			+SUB_MENU_EXPORT_XMI + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=exportXMI;"			
			+SUB_MENU_RUN_SQL + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=runSQL;"
			+SUB_MENU_LINK_CHECKS + "=" + "/ttsvr/servlet/norbelio.workbench.FsaMenuServlet" + "?op=linkCheck;"
		;

		return subMenuList;
	}
	
	private static String getLabel(String scopeType, String scope, String filter)
	{
		String label = "";
		// The labels cover scope types T, D, V and L, matching the codes used in getSubMenuList.
		// Any other type gets the plain label "Entities".
		if(scopeType.equals("T"))
			label += "Typedefs";
		else if(scopeType.equals("D"))
			label += "Tables";
		else if(scopeType.equals("V"))
			label += "Views";
		else if(scopeType.equals("L"))
			label += "Layout Entities";
		else
			label += "Entities";
		if(filter != null && !filter.equals(""))
			label += " [" + filter + "]";
		return label;
	}

	
	/**
     * Handle a posted form in the same way as a GET
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
     }
}
