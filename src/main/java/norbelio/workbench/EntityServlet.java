package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;
import norbelio.repository.TProject;

/**
 * The entity editor tab: one entity of the repository, shown layer by layer through an
 * EntityEditor (column 0 is the entity of the top layer, where edits are saved). Requests:
 * selectAttribute (+rowNo), addAttribute, save (entity fields e_&lt;property&gt;, attribute fields
 * a_&lt;property&gt; of the selected row), refresh, closeTab; for a new entity, createEntity (+newName
 * and the entity fields).
 */
public class EntityServlet extends HttpServlet {
	private static final long serialVersionUID = -3000471927551606311L;
	private static final String CONTENT_JSP = "entity.jsp";

	// Tab values
	public static final String VARIABLE_SCOPE_TYPE = "scopeType";
	public static final String VARIABLE_SCOPE = "scope";
	public static final String VARIABLE_ENTITY_NAME = "entityName";
	public static final String VARIABLE_EDITOR = "editor";
	public static final String VARIABLE_ROW_NO = "rowNo";

	/** The entity properties the page edits, with their labels. */
	public static final int[] ENTITY_PROPERTIES = { DDEntity.PROPERTY_TABLE_NAME, DDEntity.PROPERTY_LONG_NAME,
			DDEntity.PROPERTY_HEADING, DDEntity.PROPERTY_DESCRIPTION, DDEntity.PROPERTY_CACHE,
			DDEntity.PROPERTY_KEY_SEQUENCE, DDEntity.PROPERTY_AUDIT_ENABLED, DDEntity.PROPERTY_ARCHETYPE };
	public static final String[] ENTITY_PROPERTY_LABELS = { "Table name", "Long name", "Heading", "Description",
			"Cache", "Key sequence", "Audit enabled", "Archetype" };

	/** The attribute properties the page edits, with their labels. */
	public static final int[] ATTRIBUTE_PROPERTIES = { DDAttribute.PROPERTY_NAME, DDAttribute.PROPERTY_SEQUENCE,
			DDAttribute.PROPERTY_HEADING, DDAttribute.PROPERTY_COLUMN_HEADING, DDAttribute.PROPERTY_DESCRIPTION,
			DDAttribute.PROPERTY_COLUMN_TYPE, DDAttribute.PROPERTY_COLUMN_LENGTH, DDAttribute.PROPERTY_DATABASE_COLUMN,
			DDAttribute.PROPERTY_PRIMARY_KEY, DDAttribute.PROPERTY_UNIQUE_KEY, DDAttribute.PROPERTY_REQUIRED,
			DDAttribute.PROPERTY_LINKED_ENTITY, DDAttribute.PROPERTY_FIELD_LENGTH, DDAttribute.PROPERTY_IN_SEARCH_LIST,
			DDAttribute.PROPERTY_IS_SEARCHABLE, DDAttribute.PROPERTY_IS_DESCRIPTION, DDAttribute.PROPERTY_FIELD_TYPE };
	public static final String[] ATTRIBUTE_PROPERTY_LABELS = { "Name", "Sequence", "Heading", "Column heading",
			"Description", "Column type", "Column length", "Database column", "Primary key", "Unique key",
			"Required", "Linked entity", "Field length", "In search list", "Searchable", "Is description",
			"Field type" };

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			FsaTab tab = FsaTab.getTabForServlet(req, res);
			// With no tab this servlet shows nothing.
			if (tab == null) {
				return;
			}
			// Messages from the previous request are cleared, so each one shows only once.
			tab.removeValue("error");
			tab.removeValue("msg");
			FsaTab.checkForChangeOfProject(req, res);

			String entityName = tab.getString(VARIABLE_ENTITY_NAME);
			if (entityName == null || entityName.equals("")) {
				// A new entity: it needs a name first.
				if (UimHelper.getRequestValue(req, "createEntity") != null) {
					createEntity(req, tab);
				}
				show(req, res, tab);
				return;
			}

			EntityEditor editor = (EntityEditor) tab.getValue(VARIABLE_EDITOR);
			// The editor is kept in the tab between requests. A refresh rebuilds it from the
			// repository, which drops rows added but not saved.
			if (editor == null || UimHelper.getRequestValue(req, "refresh") != null) {
				editor = loadEditor(tab);
			}

			if (UimHelper.getRequestValue(req, "selectAttribute") != null) {
				// The row number is stored as posted; selectedRow checks it when it is used.
				tab.setValue(VARIABLE_ROW_NO, UimHelper.getRequestValue(req, "rowNo"));
			} else if (UimHelper.getRequestValue(req, "addAttribute") != null) {
				editor.addAttribute();
				// Selects the new row, which is the last: after the add, 4 rows give "3".
				tab.setValue(VARIABLE_ROW_NO, Integer.toString(editor.getNumRows() - 1));
			} else if (UimHelper.getRequestValue(req, "save") != null) {
				save(req, tab, editor);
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
	 * Take the entity's and the selected attribute's fields from the request and save the entity
	 * of the top layer if anything changed.
	 */
	private static void save(HttpServletRequest req, FsaTab tab, EntityEditor editor) throws Exception {
		// Edits always go to column 0, the top layer.
		DDEntity entity = editor.getColumnEntity(0);
		for (int property : ENTITY_PROPERTIES) {
			// Every listed property is set from the request, so the page must post all of them.
			entity.setProperty(property, UimHelper.getRequestValue(req, "e_" + property));
		}

		// With no valid selection, only the entity's fields are taken.
		int rowNo = selectedRow(tab, editor);
		if (rowNo >= 0) {
			DDAttribute attrib = editor.getAttribute(rowNo, 0);
			if (attrib == null) {
				// Only a lower layer defines it: the top layer gets an attribute of the same name.
				attrib = newAttribute(entity, rowName(editor, rowNo));
			}
			for (int property : ATTRIBUTE_PROPERTIES) {
				attrib.setProperty(property, UimHelper.getRequestValue(req, "a_" + property));
			}
		}
		// Only the entity of column 0 is saved. Lower layers are never written here.
		entity.saveToFileIfChanged();
		tab.setValue("msg", "Saved " + entity.getNewId() + " in layer " + entity.getLayer().getName());
	}

	private static DDAttribute newAttribute(DDEntity entity, String name) throws Exception {
		// The name is escaped, so a name holding < or & still parses.
		XData data = new XData("<attribute><name>" + XData.xmlFmt(name) + "</name></attribute>");
		XNodes nodes = data.getNodes("/attribute");
		// Moves the cursor onto the element before DDAttribute reads from it.
		nodes.next();
		return new DDAttribute(entity, nodes);
	}

	/** The name of an attribute row: from the first column that defines it. */
	public static String rowName(EntityEditor editor, int rowNo) {
		for (int col = 0; col < editor.getNumColumns(); col++) {
			DDAttribute attrib = editor.getAttribute(rowNo, col);
			// A blank name is skipped, so the row takes its name from a lower layer. If no column
			// names it, the result is "".
			if (attrib != null && !attrib.getName().equals("")) {
				return attrib.getName();
			}
		}
		return "";
	}

	/** The selected row, or -1. */
	public static int selectedRow(FsaTab tab, EntityEditor editor) {
		try {
			// Integer.parseInt(null) throws NumberFormatException too, so an unset row gives -1.
			// The range check catches a row number left over from a larger editor.
			int rowNo = Integer.parseInt(tab.getString(VARIABLE_ROW_NO));
			if (rowNo >= 0 && rowNo < editor.getNumRows()) {
				return rowNo;
			}
		} catch (NumberFormatException e) {
			// None selected
		}
		return -1;
	}

	/**
	 * Create the new entity in the top layer from createEntity's fields.
	 */
	private static void createEntity(HttpServletRequest req, FsaTab tab) throws Exception {
		String scopeType = tab.getString(VARIABLE_SCOPE_TYPE);
		String scope = tab.getString(VARIABLE_SCOPE);
		String newName = UimHelper.getRequestValue(req, "newName");
		// Blank names are refused. The name is trimmed before the lookup, so " X " and "X" are the
		// same entity.
		if (newName == null || newName.trim().equals("")) {
			tab.setValue("error", "The new entity needs a name.");
			return;
		}
		newName = newName.trim();
		if (NorbeLio.findEntity(scopeType, scope, newName) != null) {
			tab.setValue("error", "Entity " + DDEntity.getNewId(scopeType, scope, newName) + " already exists.");
			return;
		}
		TProject topLayer = NorbeLio.getCurrentWebapp().getTopLayer();
		DDEntity entity = NorbeLio.addEntity(scopeType, scope, newName, topLayer);
		for (int property : ENTITY_PROPERTIES) {
			entity.setProperty(property, UimHelper.getRequestValue(req, "e_" + property));
		}
		// The entity is saved at once, so loadEditor below finds it.
		entity.saveToFile();
		// This must run before loadEditor, which reads scope type, scope and name from the tab.
		setDetails(tab, scopeType, scope, newName);
		loadEditor(tab);
		tab.setValue("msg", "Created " + entity.getNewId() + " in layer " + topLayer.getName());
	}

	private static EntityEditor loadEditor(FsaTab tab) throws RepositoryException {
		EntityEditor editor = new EntityEditor(tab.getString(VARIABLE_SCOPE_TYPE), tab.getString(VARIABLE_SCOPE),
				tab.getString(VARIABLE_ENTITY_NAME));
		tab.setValue(VARIABLE_EDITOR, editor);
		return editor;
	}

	private static void show(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws ServletException, IOException {
		tab.jumpToContentPage(req, res, CONTENT_JSP, EntityListServlet.MAIN_MENU, EntityListServlet.getSubMenuList(),
				null, false, true);
	}

	/**
	 * Recreate the tab: the parameters are "scopeType:scope:name".
	 */
	protected static void recreateTab(HttpServletRequest req, HttpServletResponse res, String parameters)
			throws ServletException, IOException {
		// A limit of 3 keeps any further ':' in the name: "D:phinza:a:b" gives the name "a:b". An
		// empty name recreates no tab.
		String[] parts = parameters.split(":", 3);
		if (parts.length == 3 && !parts[2].equals("")) {
			newTab(req, res, parts[0], parts[1], parts[2], false, false);
		}
	}

	/**
	 * Open the editor on an entity given by its id, "scope.T.name" (DDEntity.getNewId) or
	 * "T:scope:name" (DDEntity.getId).
	 * 
	 * @param refresh reload the entity if its tab is open already
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String entityId, boolean refresh,
			boolean displayPage) throws ServletException, IOException {
		String[] parts;
		// Any colon selects the "T:scope:name" form.
		if (entityId.indexOf(':') >= 0) {
			parts = entityId.split(":", 3);
		} else {
			String[] p = entityId.split("\\.", 3);
			// "phinza.D.Customer" becomes { "D", "phinza", "Customer" }. The limit of 3 lets the
			// name hold dots, but not the scope.
			parts = p.length == 3 ? new String[] { p[1], p[0], p[2] } : p;
		}
		if (parts.length != 3) {
			throw new ServletException("Invalid entity id: " + entityId);
		}
		newTab(req, res, parts[0], parts[1], parts[2], refresh, displayPage);
	}

	/**
	 * Open the editor on an entity, or on a new entity of the scope if name is null.
	 * 
	 * @param refresh reload the entity if its tab is open already
	 */
	protected static void newTab(HttpServletRequest req, HttpServletResponse res, String scopeType, String scope,
			String name, boolean refresh, boolean displayPage) throws ServletException, IOException {
		if (name == null) {
			name = "";
		}
		// An open tab is found by servlet and label, and the label is "Entity <name>" or "New
		// entity".
		String label = getLabel(name);
		FsaTab tab = FsaTab.getTabForServlet(req, res, EntityServlet.class.getName(), label);
		boolean isNew = (tab == null);
		if (isNew) {
			tab = new FsaTab(req, res, EntityServlet.class.getName(), label, "workbench2/tables1.gif",
					"workbench2/tables2.gif");
		}
		// A new-entity tab is reset every time it is opened.
		if (isNew || refresh || name.equals("")) {
			setDetails(tab, scopeType, scope, name);
			tab.removeValue(VARIABLE_EDITOR);
			tab.removeValue(VARIABLE_ROW_NO);
			if (!name.equals("")) {
				try {
					loadEditor(tab);
				} catch (RepositoryException e) {
					throw new ServletException("Cannot load entity " + DDEntity.getNewId(scopeType, scope, name) + ": " + e, e);
				}
			}
		}
		if (displayPage) {
			// A true result means the request has been answered here.
			if (FsaTab.checkSignedin(req, res, tab.getId())) {
				return;
			}
			show(req, res, tab);
		}
	}

	private static void setDetails(FsaTab tab, String scopeType, String scope, String name) {
		tab.setValue(VARIABLE_SCOPE_TYPE, scopeType);
		tab.setValue(VARIABLE_SCOPE, scope);
		tab.setValue(VARIABLE_ENTITY_NAME, name);
		// This is the "scopeType:scope:name" form that recreateTab splits.
		tab.setRecreateParameters(scopeType + ":" + scope + ":" + name);
		tab.setValue(FsaTab.LABEL_VARIABLE, getLabel(name));
	}

	private static String getLabel(String name) {
		return name.equals("") ? "New entity" : "Entity " + name;
	}
}
