package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to run when the link report tab is selected.
 */
public class LinkCheckServlet extends HttpServlet
{
	private static final long serialVersionUID = -6714735491777483118L;
	public static final String TAB_LABEL = "Integrity checking";
	private static final String CONTENT_SUMMARY_JSP = "linkCheck.jsp";
	private static final String CONTENT_REPORT_JSP = "linkCheckReport.jsp";
	public static final String VARIABLE_REPORT_ENTITY = "reportEntity";
	private static final boolean SHOW_FILTER = false;

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {
			// A null tab means the user is not signed in and the sign-in page has already been
			// sent.
			FsaTab tab = FsaTab.getTabForServlet(req, res);
	        if (tab == null) {
	        	return; // Signin page will be displayed
        	}
			// Closing the tab takes priority over every other button and returns to the menu.
			if (UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
	        }
			
            // See if we need to change project
            FsaTab.checkForChangeOfProject(req, res);

            if (UimHelper.getRequestValue(req, "startCheck") != null) {
            	// Start checking links
            	
                // Start checking, if not already running.
                LinkCheckHelper checker = LinkCheckHelper.findChecker();
                if (checker == null) {
                    // A missing or empty entity name is passed on as is; an empty name makes the
                    // checker scan all entities.
                    String entityName = UimHelper.getRequestValue(req, "entityName");
                    checker = new LinkCheckHelper(entityName);
                    checker.setName("Link Checker");
                    checker.start();
                }

            } else if (UimHelper.getRequestValue(req, "cancelCheck") != null) {
            	// Cancel thread if it is running
            	
                // Cancel checking, if running.
                LinkCheckHelper checker = LinkCheckHelper.findChecker();
                // Cancelling only sets a flag; the thread stops at its next check of it.
                if (checker != null) {
                    checker.cancelCheck();
                }

            } else if (UimHelper.getRequestValue(req, "refreshButton") != null) {
            	// The page just needs to be refreshed - don't do anything
            	
            } else if (UimHelper.getRequestValue(req, "showReportButton") != null) {
            	// Show report for one entity
            	
            	String entityName = UimHelper.getRequestValue(req, "entityName");
                tab.setValue(VARIABLE_REPORT_ENTITY, entityName);
                tab.jumpToContentPage(req, res, CONTENT_REPORT_JSP, "database",
						EntityListServlet.getSubMenuList(), "Links", SHOW_FILTER, true);
                return;
            }
            
            // Show the main tab page
			tab.jumpToContentPage(req, res, CONTENT_SUMMARY_JSP, "database",
						EntityListServlet.getSubMenuList(), "Links", SHOW_FILTER, true);
			
		} catch (Throwable t) {
			// An error occurred while handling the request
			FsaTab.handleException(req, res, t);
		}
	}
	
	
	/**
	 * Create a new tab.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// No filter is used, so the label is always the plain tab label.
		String label = getLabel("");
		FsaTab tab = FsaTab.getTabForServlet(req, res, LinkCheckServlet.class.getName(), label);
        // An existing tab for this servlet is reused; otherwise a new one is created.
        if (tab == null)
            tab = new FsaTab(req, res, LinkCheckServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility1.gif");
        // If the user must sign in, that page has been shown and nothing more is written.
        if (FsaTab.checkSignedin(req, res, tab.getId()))
        	return;
		tab.jumpToContentPage(req, res, CONTENT_SUMMARY_JSP, "database",
				EntityListServlet.getSubMenuList(), "Links", SHOW_FILTER, true);
	}

    	
	/**
	 * Get the label to use as the tab label.
	 * 
	 * @param filter
	 * @return the tab label
	 */
	private static String getLabel(String filter)
	{
		String label = "";
		label += LinkCheckServlet.TAB_LABEL;
		if (filter != null && !filter.equals("")) {
			label += " [" + filter + "]";
		}
		return label;
	}


	/**
	 * Handle button clicks from the user
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Button clicks arrive as posts and are handled the same way as gets.
		doGet(req, res);
	}
}
