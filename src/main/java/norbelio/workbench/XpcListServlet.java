/*
 * Serves the tab that lists XPC objects, with a text filter and a page number kept as tab values.
 * doGet applies any filter and pageNo sent with the request, then either opens the XPC test tab on
 * the selected object or shows the list again. newTab, used directly and by recreateTab, reuses
 * this class's tab or makes it, then sets its filter. setFilter sets the filter in every case, so
 * each filter also restarts paging, becomes the tab's recreate parameters and goes into its label.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The tab listing the XPC objects of the conf-xpc configuration (with those the entity type
 * specifiers make): filter, pageNo, select (+xpcObject) opens an XPC test tab on the object.
 */
public class XpcListServlet extends HttpServlet {
	private static final long serialVersionUID = -4419236000457961783L;
	public static final String TAB_LABEL = "XPC objects";
	private static final String CONTENT_JSP = "xpcList.jsp";
	public static final String MAIN_MENU = "data";
	public static final String SUB_MENU = "XPC objects";

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);
			if (UimHelper.getRequestValue(req, "filter") != null) {
				// The filter is applied before pageNo because setFilter resets pageNo to "0"; a
				// request sending both keeps the page it asked for.
				setFilter(tab, UimHelper.getRequestValue(req, "filter"));
			}
			if (UimHelper.getRequestValue(req, "pageNo") != null) {
				tab.setValue("pageNo", UimHelper.getRequestValue(req, "pageNo"));
			}
			if (UimHelper.getRequestValue(req, "select") != null) {
				// A select without xpcObject passes null, and XpcTestServlet.newTab then leaves
				// the stored request text unchanged.
				XpcTestServlet.newTab(req, res, UimHelper.getRequestValue(req, "xpcObject"), true);
				return;
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, TransformListServlet.subMenuList(), SUB_MENU,
					true, true);
		} catch (Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * Recreate the tab; the parameters are the filter.
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException {
		// displayPage is false, so only the tab and its filter are rebuilt and no page is sent.
		newTab(req, res, parameters, false);
	}

	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage)
			throws ServletException, IOException {
		FsaTab tab = FsaTab.getTabForServlet(req, res, XpcListServlet.class.getName(), null);
		if (tab == null) {
			tab = new FsaTab(req, res, XpcListServlet.class.getName(), TAB_LABEL, "workbench2/uims1.gif",
					"workbench2/uims2.gif");
		}
		setFilter(tab, filter);
		if (displayPage) {
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP, MAIN_MENU, TransformListServlet.subMenuList(), SUB_MENU,
					true, true);
		}
	}

	private static void setFilter(FsaTab tab, String filter) {
		if (filter == null) {
			filter = "";
		}
		tab.setValue("filter", filter);
		tab.setValue("pageNo", "0");
		tab.setRecreateParameters(filter);
		// For example, filter "cust" gives the label "XPC objects [cust]", and an empty or null
		// filter gives plain "XPC objects".
		tab.setValue(FsaTab.LABEL_VARIABLE, filter.equals("") ? TAB_LABEL : TAB_LABEL + " [" + filter + "]");
	}
}
