/*
 * Serves the "Modules in memory" tab. doGet and doPost work on a tab that already exists: they
 * look it up from the request, show its JSP page and pass any exception to FsaTab.handleException.
 * newTab and recreateTab both go through findOrCreate, which reuses this servlet's tab for its
 * class and label or makes a new one. Only newTab checks sign-in and shows the page. The tab keeps
 * no values of its own, so recreating it needs no parameters.
 */
package norbelio.workbench;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "Modules in memory" tab: the UI module instances kept in this session
 * (UimDataStoredInSession), for example those a UIM test has started.
 */
public class UimsInMemoryServlet extends HttpServlet {
	private static final long serialVersionUID = 8810327417462468810L;
	public static final String TAB_LABEL = "Modules in memory";
	private static final String CONTENT_JSP = "uimsInMemory.jsp";

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// The request names no tab of this servlet, so no page is shown.
			if (tab == null) {
				return;
			}
			show(req, res, tab);
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * Recreate the tab (it has no parameters).
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException {
		// The parameters are ignored, and the page is not shown; only the tab is found or made.
		findOrCreate(req, res);
	}

	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		FsaTab tab = findOrCreate(req, res);
		// When checkSignedin returns true, the page is not shown.
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		show(req, res, tab);
	}

	private static FsaTab findOrCreate(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		FsaTab tab = FsaTab.getTabForServlet(req, res, UimsInMemoryServlet.class.getName(), TAB_LABEL);
		if (tab == null) {
			tab = new FsaTab(req, res, UimsInMemoryServlet.class.getName(), TAB_LABEL, "workbench2/uims1.gif",
					"workbench2/uims2.gif");
		}
		return tab;
	}

	private static void show(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws ServletException, IOException {
		// The main menu and sub-menu list are UimListServlet's, so this tab sits under the same
		// menus as the UIM list.
		tab.jumpToContentPage(req, res, CONTENT_JSP, UimListServlet.MAIN_MENU, UimListServlet.SUB_MENU_LIST,
				"Modules in memory", false, true);
	}
}
