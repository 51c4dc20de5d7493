/*
 * Serves the workbench "Cache Information" tab, and POST is handled the same as GET. doGet finds
 * the session's tab, handles a close request, checks for a project change, and on a "flush"
 * request clears the NorbeLio cache and reloads two configurations before rendering cacheInfo.jsp.
 * newTab reuses a tab found by servlet class name and label, or creates one, then checks sign-in
 * and renders the same page.
 */
package norbelio.workbench;

import com.evnoria.ui.UimHelper;
import com.evnoria.ui.internal.UiConfigInternal;
import com.evnoria.xpc.XpcConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.NorbeLio;

/**
 * 
 * Servlet implementation class CacheInfoServlet
 */
public class CacheInfoServlet extends HttpServlet {
	private static final long serialVersionUID = 1108401865071155847L;
	
	public static final String TAB_LABEL = "Cache Information";
	private static final String CONTENT_JSP = "cacheInfo.jsp";
	public static final String SUB_MENU = "Cache";
	private static final boolean SHOW_FILTER = false;
	
	
	/*
	 * ------------------------------------------------------------------------
	 *                               Main intercept
	 * ------------------------------------------------------------------------
	 */
	

	/*
	 *  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try {
			FsaTab tab;

			// A null tab ends the request here; nothing else is written by this method.
			tab = FsaTab.getTabForServlet(req, res);
			if(tab == null) {
				return;
			}

			/*
			 * See if the 'close' button was pressed
			 */
			if(UimHelper.getRequestValue(req, "closeTab") != null) {
				// Closing deletes the tab and sends the user to the menu, so the content page is
				// not rendered.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}
			
			/*
			 * See if we have changed between projects.
			 */
   			FsaTab.checkForChangeOfProject(req, res);

   			// The cache is flushed first, and then the XpcConfig and UiConfigInternal
   			// configurations are reloaded; the page renders afterwards in the same request.
   			if(UimHelper.getRequestValue(req, "flush") != null) {
   				NorbeLio.flushCache();
   				XpcConfig.reloadConfig();
   				UiConfigInternal.reloadConfig();
   			}    			
			 
			/*
			 * Display the relevant page
			 */
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), SUB_MENU, SHOW_FILTER,true);

		} catch(Throwable t) {
			// Any Throwable from the steps above, including runtime errors, is passed to the
			// shared tab error handler rather than to the container.
			FsaTab.handleException(req, res, t);
		}
	}



	
	/*
	 * ------------------------------------------------------------------------
	 *                        Support methods
	 * ------------------------------------------------------------------------
	 */


	protected static void newTab(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		FsaTab tab;
		// getLabel ignores its argument and returns TAB_LABEL, so every call looks up the same
		// label and an open tab is reused.
		String label = getLabel("");
		
		/*
		 * See if this page is already in this session.
		 * If so, jump to the old page.
		 */
		tab = FsaTab.getTabForServlet(req, res, CacheInfoServlet.class.getName(), label);
		
		/*
		 * Not already in the session.
		 */
		if(tab == null) {
			tab = new FsaTab(req, res, CacheInfoServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility1.gif");
		}

		// If checkSignedin returns true, the method stops without rendering the page.
		if(FsaTab.checkSignedin(req, res, tab.getId())) {
			return;		
		}

		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), SUB_MENU, SHOW_FILTER,true);
	}



	/**
	 * @param filter
	 * @return The label for the tab.
	 */
	private static String getLabel(String filter) {
		String label = "";
		label += TAB_LABEL;
		return label;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doGet(req,res);
	}
	
}
