package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class UimListServlet
 */
public class UimListServlet extends HttpServlet
{
	private static final long serialVersionUID = 4451415766954103486L;
	public static final String TAB_LABEL = "UiModules";
	private static final String	CONTENT_JSP = "uimList.jsp";
	public static final String MAIN_MENU = "uimodules";
	public static final String SUB_MENU_LIST =
			"Modules=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimList;"
			+ "Modules in memory=/ttsvr/servlet/norbelio.workbench.FsaMenuServlet?op=uimsInMemory;"
			+ "Status Report=/ttsvr/servlet/norbelio.util.CodeStatusReport[NEWWIN];"
			+ "Panel Check=/ttsvr/servlet/norbelio.util.PanelStatusReport[NEWWIN];";
	public static final String SUB_MENU = "Modules";
	private static final boolean SHOW_FILTER = true;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException
	{
		try {
			
			// Get tab data for this servlet
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}

			// See if it's a request to close our tab
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				// Closing is handled before the project check and before any other parameter.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);

			// See if the user is refining their filter
			if (UimHelper.getRequestValue(req, "filter") != null) {
				String filter = UimHelper.getRequestValue(req, "filter");
				// setDetails also resets pageNo to "0", so a new filter starts on the first page.
				// A pageNo in the same request is applied next and wins.
				setDetails(tab, filter);
			}

			// Allow the page number to be changed (0 == first page)
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				String pageNo = UimHelper.getRequestValue(req, "pageNo");
				tab.setValue("pageNo", pageNo);
			}

			// See if a particular module was selected
			if (UimHelper.getRequestValue(req, "select") != null) {
				String className = UimHelper.getRequestValue(req, "className");
				// Any filter or page change in the same request has already been stored on the
				// list tab before the module tab opens.
				UimServlet.newTab(req, res, className, true);
				return;
			}
			
			// It's another list (maybe the first one)
			tab.jumpToContentPage(req, res, CONTENT_JSP,
					MAIN_MENU,
					SUB_MENU_LIST,
					SUB_MENU, SHOW_FILTER, true);
		} catch(Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}
	
	/**
	 * Called to recreate a tab after Tomcat is restarted.
	 * 
	 * @param req
	 * @param res
	 * @param parameters
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException
	{
		// parameters is the filter that setDetails saved with setRecreateParameters.
		newTab(req, res, parameters, false);
	}
	
	/**
	 * Create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage)
			throws ServletException, IOException
	{
		// The lookup always uses the unfiltered label "UiModules". The filtered label is stored
		// separately as the "label" value by setDetails.
		String label = getLabel("");
		
		// Create a tab
		FsaTab tab = FsaTab.getTabForServlet(req, res,
				UimListServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(
				req, res,
				UimListServlet.class.getName(),
				label,
				"workbench2/uims1.gif", "workbench2/uims2.gif");
		}

		// Initialise the tab details
		setDetails(tab, filter);
		
		// When a tab is recreated, only its state is restored and no page is written.
		if (displayPage) {
			// Initialise the tab
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
	
			tab.jumpToContentPage(req, res, CONTENT_JSP,
					MAIN_MENU,
					SUB_MENU_LIST,
					SUB_MENU, true, true);
		}
	}
	
	private static void setDetails(FsaTab tab, String filter)
	{
		// A null filter is stored as "", so the label gets no brackets and recreation receives "".
		if (filter == null) {
			filter = "";
		}
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");

		// If FsaTabs are restored following a restart
		tab.setRecreateParameters(filter);
		
		tab.setValue("label", getLabel(filter));
	}
	
	private static String getLabel(String filter)
	{
		// Work out the label
		String label = "";
		label += TAB_LABEL;
		if (filter != null && !filter.equals("")) {
			// e.g. filter "Cust" gives "UiModules [Cust]".
			label += " [" + filter + "]";
		}
		return label;
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		doGet(req, res);
	}
}
