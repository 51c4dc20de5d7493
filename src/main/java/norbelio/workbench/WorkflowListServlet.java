/*
 * Serves the "Processes" tab, which lists workflow definitions and opens the designer on one.
 * doGet (and doPost, which calls it) finds the tab named by the request and stops if there is
 * none, then checks for a change of project, then handles at most one action. newWorkflow opens
 * the designer with no name, and select with a non-blank name opens it on the trimmed name.
 * Anything else shows the list again. newTab and recreateTab share findOrCreate, which reuses the
 * tab for this class and label or makes one.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "Processes" tab: the workflow definitions (conf-workflow/*.workflow of every layer).
 * select (+name) opens the workflow designer (WorkflowServlet) on one; newWorkflow on a new one,
 * which is named in the designer.
 */
public class WorkflowListServlet extends HttpServlet {
	private static final long serialVersionUID = -1658113760870426734L;
	public static final String TAB_LABEL = "Processes";
	private static final String CONTENT_JSP = "workflowList.jsp";
	/**
	 * The only sub-menu entry, in the "label=url;" form, routed through FsaMenuServlet's
	 * workflowList op.
	 */
	public static final String SUB_MENU_LIST = "Processes=/ttsvr/servlet/" + FsaMenuServlet.class.getName()
			+ "?op=workflowList;";

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			if (tab == null) {
				return;
			}
			FsaTab.checkForChangeOfProject(req, res);
			// newWorkflow is tested before select, so a request carrying both opens a new, unnamed
			// workflow.
			if (UimHelper.getRequestValue(req, "newWorkflow") != null) {
				// A new workflow has no name yet: the designer asks for it (WfDefinition.edit_saveValues)
				WorkflowServlet.newTab(req, res, null, true);
				return;
			}
			if (UimHelper.getRequestValue(req, "select") != null) {
				String name = UimHelper.getRequestValue(req, "name");
				// A select with a missing or blank name falls through and shows the list again.
				if (name != null && !name.trim().equals("")) {
					WorkflowServlet.newTab(req, res, name.trim(), true);
					return;
				}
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
		// Only finds or makes the tab; recreating does not show the page.
		findOrCreate(req, res);
	}

	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		FsaTab tab = findOrCreate(req, res);
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		show(req, res, tab);
	}

	private static FsaTab findOrCreate(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		FsaTab tab = FsaTab.getTabForServlet(req, res, WorkflowListServlet.class.getName(), TAB_LABEL);
		if (tab == null) {
			tab = new FsaTab(req, res, WorkflowListServlet.class.getName(), TAB_LABEL, "workbench2/workflow1.gif",
					"workbench2/workflow2.gif");
		}
		return tab;
	}

	private static void show(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws ServletException, IOException {
		tab.jumpToContentPage(req, res, CONTENT_JSP, "footprints", SUB_MENU_LIST, "Processes", false, true);
	}
}
