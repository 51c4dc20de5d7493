package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDEntity;

/**
 * Servlet implementation class UpdateSchemaServlet
 */
public class UpdateSchemaServlet extends HttpServlet
{
	private static final long serialVersionUID = -488154652957746303L;
	public static final String TAB_LABEL = "Schema Update";
	public static final String MODE_LIST_ENTITIES = "listEntities";
	public static final String MODE_SHOW_CHANGES = "showChanges";
	public static final String MODE_DO_UPDATE = "doUpdate";
	public static final String MODE_UPDATE_COMPLETE = "complete";
	public static final String VARIABLE_FLAG_SCHEMA_UPDATE = "flagShowSchema";
	private static final String	CONTENT_JSP = "updateSchema.jsp";
	private static final boolean SHOW_FILTER = false;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException
	{
		// GET and POST share the POST handler.
		doPost(req, res);
	}
		
	protected void doPost(final HttpServletRequest req, final HttpServletResponse res)
			throws ServletException, IOException
	{
		// Get tab data
		FsaTab tab = FsaTab.getTabForServlet(req, res);
		if (tab == null) {
			return;
		}
		// Clears the previous error so it is shown only once.
		tab.removeValue("error");

		// Only EvnoriaException is wrapped here, and other exceptions propagate unchanged.
		try {
			FsaTab.checkForChangeOfProject(req, res);

			// See if the user wishes to see the required schema changes
			if (UimHelper.getRequestValue(req, "showChanges") != null) {
				String entityId = UimHelper.getRequestValue(req, "entityId");
				calculateChanges(tab, entityId);
				
				// Display the page
				tab.jumpToContentPage(req, res, CONTENT_JSP,
						"database",
						EntityListServlet.getSubMenuList(),
						"Update schema", false, true);
				return;
				
			} else if (UimHelper.getRequestValue(req, "showEntity") != null) {
				String entityId = UimHelper.getRequestValue(req, "entityId");
				EntityServlet.newTab(req, res, entityId, false, false);
				return;
				
			} else if (UimHelper.getRequestValue(req, "doUpdate") != null) {
				String flagShowSchema = UimHelper.getRequestValue(req, "flagShowSchema");
				// An unchecked checkbox sends no value, so a missing value means "off".
				if (flagShowSchema == null) {
					flagShowSchema = "off";
				}
				// If the schema showing flag is set,
				// send the SQL updates as a download
				if (flagShowSchema.equalsIgnoreCase("on")) {
					UpdateSchemaHelper helper = new UpdateSchemaHelper();
					@SuppressWarnings("unchecked")
					Vector<String> entityList = (Vector<String>) tab.getValue("entityList");
					ServletOutputStream os = null;
					res.setContentType("application/sql");
					res.setHeader("Content-Disposition", "attachment; filename=updates.sql");
					os = res.getOutputStream();
					// Closing the writer flushes the buffered SQL to the response before
					// returning.
					PrintWriter pw = new PrintWriter(os);
					helper.setModeFlag(UpdateSchemaHelper.MODE_SQL_SCRIPT);
					helper.setPrintWriter(pw);
					// With no JSP writer, the script goes only to the print writer.
					helper.setJspWriter(null);
					helper.updateSchema(req, res, entityList, null);
					pw.close();
					os.close();
					// Returns so no page is written into the downloaded file.
					return;
				} else {
					// Without the flag no update runs in this method. Only the mode is set and the
					// page is rendered.
					tab.setValue("mode", MODE_DO_UPDATE);
				}
			}
			
			// Display the page
			tab.jumpToContentPage(req, res, CONTENT_JSP,
					"database",
					EntityListServlet.getSubMenuList(),
					"Update schema", false, true);
		} catch (EvnoriaException e) {
			
			// Pass the error on to the container
			throw new ServletException(e);
			
		}
	}

	
	private static void calculateChanges(FsaTab tab, String entityId)
	{
		// Create a list of all the entities which are changed
		Vector<String> list = new Vector<String>();
		// An empty or "-" id means no single entity, so the list stays empty and the label reads
		// "(all)".
		if (entityId != null && !entityId.equals("") && !entityId.equals("-")) {
			list.add(entityId);
		}

		//---------------------- Display the results -------------------------
		tab.setValue("label", getLabel(entityId));

		tab.setValue("entityList", list);
		tab.setValue("mode", MODE_SHOW_CHANGES);
	}
	
	private static String getLabel(String entityId)
	{
		if (entityId != null && !entityId.equals("") && !entityId.equals("-")) {
			try {
				// If the name lookup fails, the "(all)" label is used instead.
				String name = DDEntity.getNameFromId(entityId);
				return TAB_LABEL + " (" + name + ")";
			} catch (EvnoriaException e) {
				// Do nothing (return the default value)
			}
		}
		// Gives "Schema Update(all)", while a named entity gives e.g. "Schema Update (Customer)".
		return TAB_LABEL + "(all)";
	}
	
	/**
	 * Create a new tab for this servlet.
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String id)
			throws ServletException, IOException
	{
		// This uses the same label rules as calculateChanges, so a tab for one entity is reused.
		String label = getLabel(id);

		// Create a tab
		FsaTab tab = FsaTab.getTabForServlet(req, res,
				UpdateSchemaServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(
				req, res,
				UpdateSchemaServlet.class.getName(),
				label,
				"workbench2/utility1.gif", "workbench2/utility2.gif");
		}

		// Initialise the tab
		tab.setValue("entityId", id);
		tab.setValue("mode", MODE_LIST_ENTITIES);

		// Calculate the changes which need to be made to the database tables
		FsaTab.setCurrentTab(req, res, tab.getId());
		// With a null or empty id the mode stays listEntities. A "-" id still reaches
		// calculateChanges and switches to showChanges with an empty list.
		if (id != null && !id.equals("")) {
			calculateChanges(tab, id);
		}

		// Go to the listing
		if (FsaTab.checkSignedin(req, res, tab.getId())) {
			return;
		}
		tab.jumpToContentPage(req, res, CONTENT_JSP,
				"database",
				EntityListServlet.getSubMenuList(),
				"Update schema", false, true);
	}
}
