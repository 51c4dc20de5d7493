package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.NorbeLio;

/**
 * Servlet for the archive export tab. GET and POST both run doGet, which takes at most one action
 * per request and then shows the content page, the refresh prompt or a download.
 */
public class ParcProjectServlet extends HttpServlet 
{
	private static final long serialVersionUID = -7947710381898612442L;
	public static final String PLUGIN_JAR_DIRECTORY = "WEB-INF" + System.getProperty("file.separator") + "lib";
	public static final String PLUGINS_DIRECTORY = "plugins";
	public static final String VARIABLE_MESSAGE = "message";
	public static final String VARIABLE_MESSAGE_COLOR = "messageColor";

	public static final String VARIABLE_INSTALL_PLUGINS = "installPlugins";
	public static final String VARIABLE_DELETE_ARCHIVE = "deleteArchive";
	public static final String VARIABLE_HIDE_IGNORED_FILES = "hideIgnoredFiles";

	public static final String VARIABLE_PROJECTS = "parcProjects";
	public static final String VARIABLE_REFRESH_PROJECTS = "refreshProjects";
	public static final String VARIABLE_SELECTED_PROJECT = "selectedParcProject";
	public static final String TAB_LABEL = "Plugin Archives";
	private static final String CONTENT_JSP = "parcProjects.jsp";
	private static final String REFRESH_JSP = "parcProjectsMustRefresh.jsp";

	private static final boolean SHOW_FILTER = false;
	
	/**
	 * Serve up the initial display.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		try {	
			/*
			 *	Check things up to date.
			 */
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// A null tab means getTabForServlet has already written the response, so nothing more
			// may be sent.
			if(tab == null) {
				return;
			}

			// Clear messages left over from last time
			tab.removeValue(VARIABLE_MESSAGE);
			tab.removeValue(VARIABLE_MESSAGE_COLOR);
			tab.removeValue(VARIABLE_DELETE_ARCHIVE);
			tab.removeValue(VARIABLE_INSTALL_PLUGINS);

			// Closing the tab is checked before any project work, so a request that also carries
			// other buttons still only closes the tab.
			String closeTab = UimHelper.getRequestValue(req, "closeTab");
			if(closeTab != null) {
				// Close the tab.
				FsaTab.deleteTab(req, res, tab.getId());
				FsaMenuServlet.gotoMenu(req, res);
				return;
			}


			// See if anything has changed
			FsaTab.checkForChangeOfProject(req, res);
			
			String refresh = UimHelper.getRequestValue(req, "backFromRefreshMessage");
			if(refresh != null) {
				// Coming back from the refresh prompt shows the page again without running any
				// action in the same request.
				tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Export", false, true);
				return;
			}

			/*
			 * Display the plugin files
			 */
			
			// The project last shown by this tab, or the current one if none has been shown yet.
			String selectedProject = (String) tab.getValue(VARIABLE_SELECTED_PROJECT);
			if (selectedProject == null) {
				selectedProject = NorbeLio.getCurrentParcProject();
			}
			// The tab stores an untyped value; newTab and the update action always store a Vector
			// of ParcProject here.
			@SuppressWarnings("unchecked")
			Vector<ParcProject> projects = (Vector<ParcProject>) tab.getValue(VARIABLE_PROJECTS);
			// An empty list leaves currentProject null, so every action below does nothing for
			// lack of a project.
			if(projects == null) {
				projects = new Vector<ParcProject>();
			}
			
			
			/*
			 * Get the current project
			 */
			ParcProject currentProject = null;
			Enumeration<ParcProject> elements = projects.elements();
			while (elements.hasMoreElements()) {
				ParcProject proj = elements.nextElement();
				if (proj.getName().equals(selectedProject)) {
					currentProject = proj;
					break;
				}
			}

			/*
			 * Check if the user changed the project
			 */
			Vector<ParcProject> refreshProjects = new Vector<ParcProject>(); 
			// selectedProject is the project last shown by this tab, so this branch runs when the
			// current project differs from it.
			String newProject = NorbeLio.getCurrentParcProject();
			if (newProject != null) {
				tab.setValue(VARIABLE_SELECTED_PROJECT, newProject);
			}
			if (newProject != null && ! newProject.equals(selectedProject)) {
				
				// User changed the project.
				// 
				// The project may have added or deleted files or directories, so we may
				// need to refresh the information first.
				//
				if(currentProject != null) {
					// Selections are saved to the old project before the switch so they are not
					// lost.
					currentProject.setSelectedFilesFromRequest(req, res);
				}
				
				// Check if the new project needs to be refreshed (because of added/deleted files).
				elements = projects.elements();
				while (elements.hasMoreElements()) {
					ParcProject proj = elements.nextElement();
					if (proj.getName().equals(newProject)) {
						// Only the newly chosen project is checked; a true result queues it for
						// the confirmation page rather than refreshing it now.
						if (proj.checkFilesAndDirectoriesExist()) {
							refreshProjects.add(proj);
						}
						break;
					}
				}
				
				
			} else if (UimHelper.getRequestValue(req, "update") != null) {

				/*
				 * Save any file state changes
				 */
				if(currentProject != null) {
					// Selections are saved before reloading, because getParcProjects replaces the
					// cached list and currentProject with it.
					currentProject.setSelectedFilesFromRequest(req, res);
				}
				
				// Reload the projects.
				projects = ParcProject.getParcProjects();
				tab.setValue(VARIABLE_PROJECTS, projects);
			} else if (UimHelper.getRequestValue(req, "exportParc") != null) {

				/*
				 * Save any file state changes
				 */
				if(currentProject != null) {
					currentProject.setSelectedFilesFromRequest(req, res);
				}

				// Export the archive as an archive
				if (currentProject != null) {
					// The archive is written into the response, so the method must return before
					// any page is shown.
					currentProject.exportArchive(res, true);
					return;
				}				
			} else if (UimHelper.getRequestValue(req, "exportConfig") != null) {

				/*
				 * Save any file state changes
				 */
				if(currentProject != null) {
					currentProject.setSelectedFilesFromRequest(req, res);
				}

				// Export just the parc config
				if (currentProject != null) {
					// Passing false exports only the config rather than the whole archive.
					currentProject.exportArchive(res, false);
					return;
				}				
			} else if (UimHelper.getRequestValue(req, "hideIgnoredFiles") != null) {

				/*
				 * Save any file state changes
				 */
				if(currentProject != null) {
					currentProject.setSelectedFilesFromRequest(req, res);
				}

				// Show or hide ignored files
				tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "Y");				
			} else if (UimHelper.getRequestValue(req, "showIgnoredFiles") != null) {

				/*
				 * Save any file state changes
				 */
				if(currentProject != null) {
					currentProject.setSelectedFilesFromRequest(req, res);
				}

				// Show or hide ignored files
				tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "N");				
			} else if (UimHelper.getRequestValue(req, "selectDefaults") != null) {

				/*
				 * User wants to select default files
				 */
				if (currentProject != null) {
					// This is the one action that does not save the request's selections first, so
					// the defaults replace them.
					currentProject.setDefaultSelection();
				}
			}

			
			/*
			 * If there is anything to update, ask the user first.
			 */
			if (refreshProjects.size() > 0) {
				// Get the user to confirm the update
				tab.setValue(VARIABLE_REFRESH_PROJECTS, refreshProjects);
				tab.jumpToContentPage(req, res, REFRESH_JSP, "utilities", StringListServlet.subMenuList(), "Export", false, true);
				return;
			}


	
			// Display the page.
			tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Export", false, true);
			return;
		} catch(Throwable t) {
			// Catching Throwable routes every failure, including errors, to the tab's handler
			// instead of the container.
			FsaTab.handleException(req, res, t);
		}
	}
	
	

	/**
	 * Display the initial plugin list
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, EvnoriaException
	{
		/*
		 * Create a new tab.
		 */
		String label = getLabel();
		FsaTab tab = FsaTab.getTabForServlet(req, res, ParcProjectServlet.class.getName(), label);
		if(tab == null) {
			// A tab is created only if none exists for this servlet and label, so a second open
			// reuses the first tab.
			tab = new FsaTab(req, res, ParcProjectServlet.class.getName(), label,
						   "workbench2/utility1.gif",
						   "workbench2/utility2.gif");
		}
		FsaTab.setCurrentTab(req, res, tab.getId());
		
		
		// Clear messages left over from last time
		tab.setValue(VARIABLE_HIDE_IGNORED_FILES, "Y");
		tab.removeValue(VARIABLE_MESSAGE);
		tab.removeValue(VARIABLE_MESSAGE_COLOR);
		tab.removeValue(VARIABLE_DELETE_ARCHIVE);
		tab.removeValue(VARIABLE_INSTALL_PLUGINS);
		// A true result is treated as a response already sent, so the project list is not loaded.
		if(FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}


		// Load the list of projects
		Vector<ParcProject> projects = ParcProject.getParcProjects();
		tab.setValue(VARIABLE_PROJECTS, projects);
		tab.setValue(VARIABLE_SELECTED_PROJECT, NorbeLio.getCurrentParcProject());

		/*
		 * Display the page.
		 */
		tab.jumpToContentPage(req, res, CONTENT_JSP, "utilities", StringListServlet.subMenuList(), "Export", false, true);
	}

	private static String getLabel() {
		String label = "";
		label += "Exporting";
		return label;
	}

	/**
	 * Handle a post the same way as a get.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doGet(req, res);
	}

}
