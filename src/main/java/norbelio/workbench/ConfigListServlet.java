package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet implementation class ConfigListServlet
 */
public class ConfigListServlet extends HttpServlet {
	private static final long serialVersionUID = -8368970324022792309L;
	
	public static final String SUB_MENU = "Config";
	private static final boolean SHOW_FILTER = false;
	private static final String CONTENT_JSP = "configList.jsp";
	public static final String VARIABLE_CURRENT_DIR = "currentDir";

	
	/*
	 * ------------------------------------------------------------------------
	 *                               Main intercept
	 * ------------------------------------------------------------------------
	 */
	

	/*
	 *  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try {
			FsaTab tab;

			tab = FsaTab.getTabForServlet(req, res);
			if(tab == null) {
				return;
			}

			/*
			 * See if the 'close' button was pressed
			 */
			if(UimHelper.getRequestValue(req, "closeTab") != null) {
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			/*
			 * See if we have changed between projects.
			 */
   			FsaTab.checkForChangeOfProject(req, res);

    		/*
    		 * Check if the filter has changed
    		 */
    		if(UimHelper.getRequestValue(req, "filter") != null) {
    			String filter = UimHelper.getRequestValue(req, "filter");
    			// setDetails also resets pageNo to "0", so a pageNo sent in the same request is
    			// applied after it and wins.
    			setDetails(tab, filter);
    		}
    		
    		/*
    		 * See if the 'pageNo' has changed
    		 */
    		if(UimHelper.getRequestValue(req, "pageNo") != null) {
    			String pageNo = UimHelper.getRequestValue(req, "pageNo");
    			tab.setValue("pageNo", pageNo);
    		}
    		
			/*
			 * See if 'select' was pressed
			 */
			if(UimHelper.getRequestValue(req, "select") != null) {
				// This opens the editor in its own tab and returns, so this list is not rendered.
				String layer = UimHelper.getRequestValue(req, "layer");
				String path = UimHelper.getRequestValue(req, "path");
				EditConfigServlet.newTab(req, res, layer, path);
				return;
			}
			
			/*
			 * See if a new Config directory has been selected
			 */
			if(UimHelper.getRequestValue(req, "selectConfigDir") != null) {
				String dir = UimHelper.getRequestValue(req, "configDir");
				// The directory is stored as sent, without checking it.
				tab.setValue(VARIABLE_CURRENT_DIR, dir);
			}
			
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), SUB_MENU, SHOW_FILTER,true);

		} catch(Throwable t) {
			FsaTab.handleException(req, res, t);
		}
	}



	/*
	 * ------------------------------------------------------------------------
	 *                        Support methods
	 * ------------------------------------------------------------------------
	 */


	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
		throws ServletException, IOException
	{
		// Recreating only restores the filter state and shows nothing; the recreate parameters are
		// just the filter.
		newTab(req, res, parameters, false);
	}


	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String filter, boolean displayPage)
		throws ServletException, IOException
	{
		FsaTab tab;
		// The tab is looked up by the unfiltered label, so every filter reuses the same tab, whose
		// shown label setDetails then updates.
		String label = getLabel("");
		
		/*
		 * See if this page is already in this session.
		 * If so, jump to the old page.
		 */
		tab = FsaTab.getTabForServlet(req, res, ConfigListServlet.class.getName(), label);
		
		/*
		 * Not already in the session.
		 */
		if(tab == null) {
			tab = new FsaTab(req, res, ConfigListServlet.class.getName(), label, "workbench2/uims1.gif", "workbench2/uims2.gif");
		}

		// This runs even when the tab already exists, so a new filter replaces the old one and
		// resets paging.
		setDetails(tab, filter);

		// Display page
		if(displayPage) {
			if(FsaTab.checkSignedin(req, res, tab.getId())) {
				return;		
			}
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), SUB_MENU, SHOW_FILTER,true);
			
		}
	}

	
	/**
	 * @param tab
	 * @param filter
	 */
	private static void setDetails(FsaTab tab, String filter) {

		/*
		 * Save the filter.
		 */
		if(filter == null) {
			// Null is stored as "", so readers of "filter" never see null.
			filter = "";
		}
		tab.setValue("filter", filter);
		
		/*
		 * Set the pageNo to '0' since the filter has changed.
		 */
		tab.setValue("pageNo", "0");

		/*
		 * Save the recreate parameters and the label
		 */
		tab.setRecreateParameters(filter);
		tab.setValue("label", getLabel(filter));
	}

	
	/**
	 * @param filter
	 * @return The label for the tab.
	 */
	private static String getLabel(String filter) {
		String label = "";
		label += "Config files";
		if(filter != null && !filter.equals("")) {
			// For example, the filter "db" gives the label "Config files [db]".
			label += " ["+filter+"]";
		}
		return label;
	}

	
	/**
	 * To handle a POST the same as a GET request.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doGet(req,res);
	}
	
}
