package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet behind the workbench tab that lists menus. Its flow matches MenuItemListServlet, but
 * edits go to MenuEditServlet and its label is based on SUB_MENU_MENUS.
 */
public class MenuListServlet extends HttpServlet {

	private static final long serialVersionUID = 4451415766954103486L;
	
	public static final String TAB_LABEL = "Menus";
	private static final String CONTENT_JSP = "menuList.jsp";
	public static final String MAIN_MENU = "menus";
	public static final String SUB_MENU_MENUS = "Menus";
	public static final String SUB_MENU_MENUITEMS = "Menu items";
	/**
	 * Each entry is "label=URL" and ends with ';'. The labels match SUB_MENU_MENUITEMS and
	 * SUB_MENU_MENUS.
	 */
	public static final String SUB_MENU_LIST = "Menu items=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuOptionList;Menus=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=menuList;";
	private static final boolean SHOW_FILTER = true;
	public static final String VARIABLE_DEVICE = "device";
	

	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		try {
			
			// Get the current tab, and bomb out if it doesn't exist.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null)
				return;		// A forward has been set up.
			
			
			// Ignore the request if we are closing this tab.
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			
			// Check for a 'device' from the URL.
			// (e.g. ?device=ipad)
			String device = UimHelper.getRequestValue(req,   VARIABLE_DEVICE);
			// A device is stored only when the parameter is present, so an earlier device survives
			// requests without it.
			if (device != null)
				tab.setValue(VARIABLE_DEVICE, device);		
			
			
			// If the project has changed, ensure we get an updated list of menus.
			FsaTab.checkForChangeOfProject(req, res); 
			
			if (SHOW_FILTER) {
				// An empty filter parameter still clears the filter and resets the page to "0".
				// pageNo is handled afterwards, so an explicit page in the same request wins.
				if (UimHelper.getRequestValue(req, "filter") != null) {
					String filter = UimHelper.getRequestValue(req, "filter");
					setDetails(tab, filter);
				}
			}
			
			// Fetch the new page number
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}
			
			
			// Check for an edit.
			if (UimHelper.getRequestValue(req, "select") != null) {
				// The name parameter may be absent, giving a null menu name.
				String menuName = UimHelper.getRequestValue(req, "name");
				MenuEditServlet.newTab(req, res, menuName, null, true);
				return;						// A forward has been set up.
			}
			
			// Check for a new record
			if (UimHelper.getRequestValue(req, "newMenu") != null) {
				// A new menu uses the device from this request, which is null when the URL has
				// none, not the device stored on the tab.
				MenuEditServlet.newTab(req, res, "", device, true);
				return;						// A forward has been set up.
			}
			
			// Display one of the pages within this servlet
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU,
					SUB_MENU_LIST, SUB_MENU_MENUS, true, SHOW_FILTER);
		
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}
	
	
	/*
	 * Create a new tab for this servlet, if it doesn't already exist.
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters) throws ServletException, IOException {
		
		newTab(req, res, parameters, false);
	}
	
	/*
	 * Create a new tab for this servlet, optionally forwarding the user's
	 * browser to display content within the new tab. This may not be required
	 * if other content is to be forwarded instead.
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage) throws ServletException, IOException {
		
		// The lookup always uses the unfiltered label "Menus". setDetails stores the filtered
		// label afterwards.
		String label = getLabel("");
		FsaTab tab = FsaTab.getTabForServlet(req, res, MenuListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res,
					MenuListServlet.class.getName(),
					label,
					"workbench2/menu_items1.gif",
					"workbench2/menu_items2.gif");
		}
		
		// Resets the page to "0", even when recreating the tab.
		setDetails(tab, filter);

		// Display one of the pages within this servlet in this tab
		if (displayPage) {
			if (FsaTab.checkSignedin(req, res, tab.getId())) 
				return;		// The user has been sent to the signing page.
			
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU,
					SUB_MENU_LIST, SUB_MENU_MENUS, true, SHOW_FILTER);
		}
	}
	
	/**
	 * A null filter becomes "". The filter is kept as the recreate parameters so recreateTab can
	 * restore it.
	 */
	private static void setDetails(FsaTab tab, String filter) {

		if (filter == null)
			filter = "";
		if (SHOW_FILTER) {
			tab.setValue("filter", filter);
			tab.setValue("pageNo", "0");
		}
		tab.setRecreateParameters(filter);
		
		String label = getLabel(filter);
		tab.setValue("label", label);
	}
	

	/**
	 * For example, "main" gives "Menus [main]", while null or "" gives just "Menus".
	 */
	private static String getLabel(String filter) {
		String label = "";
		label += SUB_MENU_MENUS;
		if (SHOW_FILTER) {
			if (filter != null && !filter.equals("")) {
				label += " [" + filter + "]";
			}
		}
		return label;
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
	
}
