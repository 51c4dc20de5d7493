package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The workbench's "data" main menu: the transform batches, the XPC objects and the XPC test.
 * The "Transforms" tab lists the batches (transform/*.transform of every layer); select (+batchName)
 * opens the batch's versions tab (TransformVersionsServlet).
 */
public class TransformListServlet extends HttpServlet {
	private static final long serialVersionUID = 6178820442018350215L;
	public static final String TAB_LABEL = "Transforms";
	private static final String CONTENT_JSP = "transformList.jsp";

	/**
	 * The sub-menu list of the "data" main menu, "label=url;..." (see FsaTab.jumpToContentPage).
	 * "Transforms" goes straight to this servlet, which lists the batches.
	 */
	public static String subMenuList() {
		String url = "/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=";
		// Transforms links to this servlet itself and carries no op or tab id, so doGet opens the
		// list tab. The other two entries go through FsaMenuServlet.
		return "Transforms=/ttsvr/servlet/" + TransformListServlet.class.getName() + ";"
				+ "XPC objects=" + url + "xpcList;"
				+ "XPC test=" + url + "xpcTest;";
	}

	/**
	 * Any Throwable goes to FsaTab.handleException rather than out of the servlet.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			// The sub-menu link names no tab: open (or go back to) the list tab.
			if (UimHelper.getRequestValue(req, FsaTab.REQUEST_ID) == null) {
				FsaTab tab = FsaTab.getTabForServlet(req, res, TransformListServlet.class.getName(), TAB_LABEL);
				if (tab == null) {
					tab = new FsaTab(req, res, TransformListServlet.class.getName(), TAB_LABEL,
							"workbench2/utility1.gif", "workbench2/utility2.gif");
				}
				// A true result ends the request here, before the list is shown.
				if (FsaTab.checkSignedin(req, res, tab.getId())) {
					return;
				}
				show(req, res, tab);
				return;
			}
			// From here on the request names a tab. If that tab is not found, nothing more is
			// written.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);
			String batchName = UimHelper.getRequestValue(req, "batchName");
			// Both values are needed. select without a batchName just shows the list again.
			if (UimHelper.getRequestValue(req, "select") != null && batchName != null) {
				TransformVersionsServlet.newTab(req, res, batchName);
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

	private static void show(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws ServletException, IOException {
		tab.jumpToContentPage(req, res, CONTENT_JSP, "data", subMenuList(), "Transforms", false, true);
	}
}
