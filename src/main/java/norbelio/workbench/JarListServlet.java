package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JarListServlet extends HttpServlet {

	/**
	 * Browse a list of jars.
	 */
	private static final long serialVersionUID = -5047088636592927879L;

	public static final String VARIABLE_DIRECTORY = "directory";

	public static final String VARIABLE_SELECTED_JAR = "selectedJar";

	private static final String JSP_NAME = "/norbelio/workbench/jarList.jsp";

	public static final String TAB_LABEL = "Jars";

	/**
	 * Handle search and selection requests, then show the jar list page.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		FsaTab tab = FsaTab.getTabForServlet(req, res);
		// With no tab for this servlet, nothing is written or forwarded.
		if (tab == null) {
			return;
		}
		
		tab.removeValue("error");
		try {
			// Check if we have changed project
			FsaTab.checkForChangeOfProject(req, res);

			// Check if a search is being carried out
			if (UimHelper.getRequestValue(req, "search") != null) {
				// Save the details of the filter
				String filter = UimHelper.getRequestValue(req, "filter");
				tab.setValue("filter", filter);
				String label = TAB_LABEL;
				// A non-empty filter is shown in the tab label. For example, filter "log" gives
				// "Jars {log}", and an empty filter restores the plain label.
				if (filter != null && !filter.equals("")) {
					label += " {" + filter + "}";
				}
				tab.setValue("label", label);
	
			} else if (UimHelper.getRequestValue(req, "select") != null) {
				String jar = UimHelper.getRequestValue(req, "jar");
				// A select request with no jar parameter keeps the previously selected jar.
				if (jar != null) {
					tab.setValue(VARIABLE_SELECTED_JAR, jar);
				}
			}

			// pass control to the jarList.jsp page
			RequestDispatcher dispatcher = req.getRequestDispatcher(JSP_NAME);
			dispatcher.forward(req, res);
		} catch (Throwable t) {
			// Any failure, including one thrown by the forward itself, is passed to
			// FsaTab.handleException rather than propagated to the container.
			FsaTab.handleException(req, res, t);
		}
	}

	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException {
		// Each new tab starts at this directory (setting jarList.directory) with no jar selected.
		String path = System.getProperty("jarList.directory", "C:/tmp");
		String label = TAB_LABEL;
		
		FsaTab tab = new FsaTab(req, res, JarListServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
		FsaTab.setCurrentTab(req, res, tab.getId());

		tab.setValue(VARIABLE_DIRECTORY, path);
		tab.setValue(VARIABLE_SELECTED_JAR, "");

		if(FsaTab.checkSignedin(req, res, tab.getId()))
			return;
		
		// pass control to the jarList.jsp page
		RequestDispatcher dispatcher = req.getRequestDispatcher(JSP_NAME);
		dispatcher.forward(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		doGet(req, res); // same as GET
	}

}
