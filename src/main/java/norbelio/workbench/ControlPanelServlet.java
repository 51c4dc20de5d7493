package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet for the control panel tab. Each shortcut button opens an EditConfigServlet tab for one
 * fixed config file, or for no file at all.
 */
public class ControlPanelServlet extends HttpServlet {
	private static final long serialVersionUID = 3710311863580216796L;
	static Logger logger = LoggerFactory.getLogger(ControlPanelServlet.class);
	
	// Tab label
	public static final String 	TAB_LABEL = "Edit Config";

	// Variables stored in the tab
	public static final String VARIABLE_FILE_CONTENT_STRING = "fileContent";
	public static final String VARIABLE_MODE_STRING = "mode";
	public static final String VARIABLE_FILE_LOCATION_FLAG = "fileLocation";
	public static final String VARIABLE_FILE_FULLPATH = "fileFullPath";
	public static final String VARIABLE_MESSAGE = "msg";
	public static final String VARIABLE_ORIGINAL_CONFIG_SUBDIR = "subdirOrig";
	public static final String VARIABLE_ORIGINAL_CONFIG_FILENAME = "filenameOrig";

	// The JSPs for displaying the main content for this tab.
	private static final String CONTENT_JSP	= "editConfig.jsp";
	private static final String PANEL_CONTENT_JSP = "controlPanel.jsp";
	
	// Configuration modes of this component.
	private static final boolean SHOW_FILTER	= false;

	// Modes we support.
	public static final String MODE_GET_FILENAME	= "getFilename";
	public static final String MODE_DISPLAY_FILE	= "displayFile";
	public static final String MODE_EDIT_FILE		= "editFile";
	
	// Flag for the "fileLocation" variable to indicate where the file was found.
	public static final int FILE_LOCATION_IS_LOCAL	= 100;
	public static final int FILE_LOCATION_IS_CORE	= 101;
	public static final int FILE_LOCATION_NOT_FOUND	= 99;

	
	/*
	 * ================================================================
	 * doGet() and doPost()
	 * ================================================================
	 */

	/**
	 * Process post requests (from a form)
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		FsaTab tab;
		
		try {
			/*
			 * Retrieve the tab for this request.
			 */
			tab = FsaTab.getTabForServlet(req, res);
			// A null tab means there is nothing to act on, so no page is rendered here.
			if (tab == null) {
				return;
			}
			
			
			/*
			 * See what we need to do next.
			 */
			if (UimHelper.getRequestValue(req,  "closeTab") != null) {
				// Close the current tab
				FsaTab.deleteTab(req,  res,  tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			// Parameters are tested in this order and the first one present wins, so a request
			// carrying several of them acts only on the earliest.
			if (UimHelper.getRequestValue(req, "editFile") != null) {
				// With a null layer and path, EditConfigServlet sets the filename prompt mode
				// instead of loading a file.
				EditConfigServlet.newTab(req, res, null, null);
				return;
			}
			if (UimHelper.getRequestValue(req, "dateFormat") != null) {
				// The path is split at its first slash into subdirectory "conf" and filename
				// "date.conf", and the file is then searched for across layers.
				EditConfigServlet.newTab(req, res, null, "conf/date.conf");
				return;
			}
			if (UimHelper.getRequestValue(req, "recordLimits") != null) {
				EditConfigServlet.newTab(req, res, null, "conf/record_limits.conf");
				return;
			}
			if (UimHelper.getRequestValue(req, "smtp") != null) {
				EditConfigServlet.newTab(req, res, null, "conf-local/mail.conf");
				return;
			}
			if (UimHelper.getRequestValue(req, "sms") != null) {
				EditConfigServlet.newTab(req, res, null, "conf-local/sms.conf");
				return;
			}
			if (UimHelper.getRequestValue(req, "log4j") != null) {
				EditConfigServlet.newTab(req, res, null, "conf/log4j.conf");
				return;
			}
			
			
	
			// Shows the same panel page as the default below; only the title passed differs.
			if (UimHelper.getRequestValue(req, "displayPanel") != null) {
				tab.jumpToContentPage(req, res, PANEL_CONTENT_JSP, 
							"utilities", StringListServlet.subMenuList(),
							"Edit config", false, true);	
				return;
			}
			tab.jumpToContentPage(req, res, PANEL_CONTENT_JSP, 
								"utilities", StringListServlet.subMenuList(),
								"Control Panel", false, true);
			return;
		}
		catch (Throwable t) {
			// Every Throwable, including runtime errors, goes through the tab's exception handling
			// instead of reaching the container.
			FsaTab.handleException(req, res, t);
			return;
		}
	}

	/**
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// Just do the same as doPost()
		doPost(req, res);
	}

	/*
	 * ================================================================
	 * Pages that we can bounce to from other Pages
	 * ================================================================
	 */

	/**
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		/*
		 * See if this tab already exists.
		 */
		String label = getLabel();
		// Tabs are matched by servlet class name plus label, and the label never varies, so
		// repeated calls reuse the one control panel tab.
		FsaTab tab = FsaTab.getTabForServlet(req, res, ControlPanelServlet.class.getName(), label);
		if (tab == null) {
			// The tab doesn't exist. Create it.
			tab = new FsaTab(req, res, ControlPanelServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility1.gif");
		}
		
		
		/*
		 * Make sure the user is signed in, then display the control panel.
		 */
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			// True means checkSignedin has already handled this request, so the panel must not be
			// rendered as well.
			return;
		}
		tab.jumpToContentPage(req, res, PANEL_CONTENT_JSP, 
					"utilities", StringListServlet.subMenuList(),
					"Control Panel", false, true);
	}
	
	/**
	 * Always returns "Control Panel".
	 */
	private static String getLabel() {
		String label = "";
			label += "Control Panel";
		return label;
	}
}
