/*
 * Shows the versions of one transform batch and opens a run tab, either for a chosen existing
 * version or for a newly created one. Its own tab, labelled "Transform [name]", holds the batch
 * name set by newTab, which the "new" action reads back.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.transform.TransformBatch;
import norbelio.transform.TransformBatchRun;

/**
 * Servlet implementation class TransformVersionsServlet
 */
public class TransformVersionsServlet extends HttpServlet
{
	private static final long serialVersionUID = 9164759747452289910L;
	public static final String TAB_LABEL = "Transform";
	private static final String	CONTENT_JSP = "transformVersions.jsp";
	private static final boolean SHOW_FILTER = false;

	public static final String VARIABLE_BATCH_NAME = "batchName";
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException
	{
		// Get the tab data
		FsaTab tab = FsaTab.getTabForServlet(req, res);
		if (tab == null) {
			return;
		}
		// Drops any error left from an earlier request before this one is handled.
		tab.removeValue("error");
		try {
			FsaTab.checkForChangeOfProject(req, res);

			if (UimHelper.getRequestValue(req, "select") != null) {
				String batchName = UimHelper.getRequestValue(req, "batchName");				
				String version = UimHelper.getRequestValue(req, "version");				
				// The run servlet's newTab shows its own page, so this method returns without
				// forwarding.
				TransformRunServlet.newTab(req, res, batchName, version);
				return;
							
			} else if (UimHelper.getRequestValue(req, "new") != null) {
				String batchName = tab.getString(VARIABLE_BATCH_NAME);
				// The new version is one past the last batch number, e.g. a last number of 4 gives
				// "5"; its status is set to "new" before the run tab opens.
				int version = TransformBatch.findLastBatchNo(batchName) + 1;
				String runVersion = "" + version;
				TransformBatchRun run = new TransformBatchRun(batchName, runVersion);
				run.setStatus("new");
				TransformRunServlet.newTab(req, res, batchName, runVersion);
				return;
				
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP,
				"data",
				TransformListServlet.subMenuList(),
				"Transforms", false, true);
		} catch(Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}	
	/**
	 * Create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String transform)
			throws ServletException, IOException
	{
		// Reuses the tab with this class and label or creates one; if checkSignedin returns true,
		// it returns before storing the batch name.
		String label = getLabel(transform);
		
		// Create a tab
		FsaTab tab = FsaTab.getTabForServlet(req, res,
				TransformVersionsServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(
				req, res,
				TransformVersionsServlet.class.getName(),
				label,
				"workbench2/utility1.gif", "workbench2/utility2.gif");
		}
	
		// Initialise the tab
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		tab.setValue(VARIABLE_BATCH_NAME, transform);
		tab.jumpToContentPage(req, res, CONTENT_JSP,
			"data",
			TransformListServlet.subMenuList(),
			"Transforms", false, true);
	}
	private static String getLabel(String transform)
	{		
		// Work out the label
		String label = TAB_LABEL + " ";
		// E.g. "sales" gives "Transform [sales]".
		label += "[" + transform + "]";
		return label;
	}	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// POST is handled the same way as GET.
		doGet(req, res);
	}
}
