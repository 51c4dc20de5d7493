package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet behind the workbench tab that lists menu items. All state lives in the FsaTab values
 * ("filter", "pageNo", "device", "label"), and POST is handled the same way as GET.
 */
public class MenuItemListServlet extends HttpServlet {

	private static final long serialVersionUID = 4451415766954103486L;
	
	public static final String TAB_LABEL = "Menu options";
	private static final String CONTENT_JSP = "menuItemList.jsp";
	public static final String SUB_MENU = "Menu items";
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
			// A device is stored only when the parameter is present, so a request without it keeps
			// the tab's earlier device.
			if (device != null)
				tab.setValue(VARIABLE_DEVICE, device);		
			
			
			// If the project has changed, ensure we get an updated list of menus.
			FsaTab.checkForChangeOfProject(req, res); 
			
			if (SHOW_FILTER) {
				// A filter parameter that is present but empty still clears the filter, and
				// setFilter resets the page to "0". That is why the page number is read after
				// this: a request carrying both filter and pageNo keeps its explicit page.
				if (UimHelper.getRequestValue(req, "filter") != null) {
					String filter = UimHelper.getRequestValue(req, "filter");
					setFilter(tab, filter);
				}
			}
			
			// Fetch the new page number
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}
			
			
			// Check for an edit.
			if (UimHelper.getRequestValue(req, "select") != null) {
				// The name parameter may be absent, in which case null is passed on as the item
				// name.
				String moName = UimHelper.getRequestValue(req, "name");
				MenuItemEditServlet.newTab(req, res, moName, null, true);
				return;						// A forward has been set up.
			}
			
			// Check for a new record
			if (UimHelper.getRequestValue(req, "newMenuItem") != null) {
				// A new item gets an empty name and the device from this request only. This is
				// null when the URL has no device, even if the tab stored one earlier.
				MenuItemEditServlet.newTab(req, res, "", device, true);
				return;						// A forward has been set up.
			}
			
			// Display one of the pages within this servlet
			tab.jumpToContentPage(req, res, CONTENT_JSP, MenuListServlet.MAIN_MENU, MenuListServlet.SUB_MENU_LIST, SUB_MENU, true, 
					SHOW_FILTER);
		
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
		
		// The tab is always looked up under the unfiltered label "Menu Items". setFilter then
		// stores the filtered label as the tab's "label" value.
		String label = getLabel("");
		FsaTab tab = FsaTab.getTabForServlet(req, res, MenuItemListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res,
					MenuItemListServlet.class.getName(),
					label,
					"workbench2/menu_items1.gif",
					"workbench2/menu_items2.gif");
		}
		
		// This also resets the page to "0", including when the tab is recreated.
		setFilter(tab, filter);

		// Display one of the pages within this servlet in this tab
		if (displayPage) {
			// Sign-in is only checked when content is to be shown.
			if (FsaTab.checkSignedin(req, res, tab.getId())) 
				return;		// The user has been sent to the signing page.
			
			tab.jumpToContentPage(req, res, CONTENT_JSP, MenuListServlet.MAIN_MENU, MenuListServlet.SUB_MENU_LIST, SUB_MENU, true,
					SHOW_FILTER);
		}
	}
	
	/**
	 * A null filter is stored as "". The filter also becomes the recreate parameters, which
	 * recreateTab passes back into newTab as the filter.
	 */
	private static void setFilter(FsaTab tab, String filter) {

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
	 * For example, "abc" gives "Menu Items [abc]", while null or "" gives "Menu Items".
	 */
	private static String getLabel(String filter) {
		String label = "";
		label += "Menu Items";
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
