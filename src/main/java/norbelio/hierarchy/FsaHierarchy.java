package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import norbelio.misc.AjaxUIM;
import norbelio.misc.XmlSectionDefinition;

/**
 * Holds one named tree of nodes for a UI module, indexed by id, and answers the module's section
 * requests by updating node state and forwarding to a JSP.
 */
public class FsaHierarchy {

	private static final String SECTION_JSP = "/norbelio/hierarchy/fsaHierarchy-section.jsp";
	private static final String NODE_JSP = "/norbelio/hierarchy/fsaHierarchy-STYLE-node.jsp";
	private static final String VARIABLE_IN_UIMODULE = "FsaHierarchy_";
	private static final String JAVASCRIPT_PREFIX = "fsaHierarchy";
	public static String SESSION_VARIABLE_MODULE = "FsaHierarchyUimModule";		// Contains the name of the uimodule that is using the hierarchy component
	
	
	/*
	 * Private variables
	 */
	private String name = null;
	private String style;
	private String subStyle;
	private int section;
	private int clientServerMode;
	private String nodeStateAfterCollapse;
	private boolean dragEnabled;
	private boolean selectEnabled;
	private boolean delayCollapseExpand;
	private String selectJavascriptFunction;
	private String expandJavascriptFunction;
	private String collapseJavascriptFunction;
	public static final int MODE_CLIENT_SIDE = 1001;
	public static final int MODE_SERVER_SIDE = 1002;

	/*
	 * Index for all nodes in hierarchy
	 */
	private Hashtable<String,FsaHierarchyNode> nodes = new Hashtable<String,FsaHierarchyNode>();
	private int nextId = 0;
	
	/*
	 * Root of the hierarchy.
	 */
	private FsaHierarchyNode root = null;
	
	/*
	 * Currently selected node.
	 */
	private FsaHierarchyNode selectedNode = null;

	/**
	 * Construct a hierarchy and store it in the current UIModule.
	 * 
	 * @param uim
	 * @param uh
	 * @param section
	 * @param sectionMode
	 * @param hierarchyName
	 * @param style
	 * @param subStyle
	 * @param clientServerMode
	 * @param nodeStateAfterCollapse
	 * @param dragEnabled
	 * @param selectEnabled
	 * @param delayCollapseExpand
	 * @param selectJavascriptFunction
	 * @param expandJavascriptFunction
	 * @param collapseJavascriptFunction
	 * @throws EvnoriaException
	 */
	public FsaHierarchy(
			AjaxUIM uim,
			UimHelper uh,
			int section,
			String sectionMode,
			String hierarchyName,
			String style,
			String subStyle,
			int clientServerMode,
			String nodeStateAfterCollapse,
			boolean dragEnabled,
			boolean selectEnabled,
			boolean delayCollapseExpand,
			String selectJavascriptFunction,
			String expandJavascriptFunction,
			String collapseJavascriptFunction) throws EvnoriaException 
	{
		this.section = section;
		this.name = hierarchyName;
		this.style = style;
		this.subStyle = subStyle;
		this.clientServerMode = clientServerMode;
		this.nodeStateAfterCollapse = nodeStateAfterCollapse;
		this.dragEnabled = dragEnabled;
		this.selectEnabled = selectEnabled;
		this.delayCollapseExpand = delayCollapseExpand;
		this.selectJavascriptFunction = selectJavascriptFunction;
		this.expandJavascriptFunction = expandJavascriptFunction;
		this.collapseJavascriptFunction = collapseJavascriptFunction;
		
		// The hierarchy is stored under "FsaHierarchy_" plus its name, so the owning module can
		// fetch it back with uimVariableName(); two hierarchies with the same name in one module
		// overwrite each other.
		uh.setValue(uimVariableName(hierarchyName), this);
		
		
		//=================================================
		// Setup Javascript in browser to handle remote
		// calls for client-server module.
		//=================================================
		if (clientServerMode == MODE_SERVER_SIDE) {
			final String prefix = javascriptPrefix(hierarchyName);

			XmlSectionDefinition fd = new XmlSectionDefinition();
			// A callback is exported only when its Javascript function name is non-null and
			// non-empty; with all three empty an empty definition is still registered for the
			// section.
			if (selectJavascriptFunction != null && !selectJavascriptFunction.equals("")) {
				// Names are built from the per-hierarchy prefix, so a hierarchy named "tree"
				// exports "fsaHierarchy_tree_export_selectNode".
				fd.startField(prefix + "export_selectNode", 1);
				fd.addFunction(prefix + "remote_selectNode", 101, 1, null);
			}
			if (expandJavascriptFunction != null && !expandJavascriptFunction.equals("")) {
				fd.startField(prefix + "export_expandNode", 1);
				fd.addFunction(prefix + "remote_expandNode", 101, 1, null);
			}
			if (collapseJavascriptFunction != null && !collapseJavascriptFunction.equals("")) {
				fd.startField(prefix + "export_collapseNode", 1);
				fd.addFunction(prefix + "remote_collapseNode", 101, 1, null);
			}
			// The section key is "section" plus the number, so section 0 becomes "section0".
			uh.setSectionDefinition("section" + section, sectionMode, fd);
		}
	}
	
	/**
	 * Get a node.
	 * 
	 * @param id
	 * @return
	 */
	public final FsaHierarchyNode getNode(String id) {
		// Returns null for a missing or unknown id, including ids of nodes never added.
		FsaHierarchyNode nd = (id == null) ? null : nodes.get(id);
		return nd;
	}
	
	/**
	 * Delete a node.
	 * Not very sophisticated, but probably good enough - just set the
	 * 'deleted' state.
	 * 
	 * @param id
	 * @return
	 */
	public final boolean removeNode(String id) {
		FsaHierarchyNode nd = nodes.get(id);
		if (nd != null) {
			// The node stays in the index and in its parent's child list; only its state changes,
			// so getNode() still finds it afterwards.
			nd.markDeleted();
		}
	
		// Always returns true, even when no node has the given id.
		return true;
	}
	
	/**
	 * Generate a unique ID for a node within this hierarchy.
	 * 
	 * @return
	 */
	protected final String generateId() {
		// Ids come from a per-hierarchy counter, giving "_node_0", "_node_1" and so on; they are
		// unique only among generated ids, and a caller-supplied id of the same form can collide.
		final String id = "_node_" + nextId;
		++nextId;
		return id;
	}
	
	/**
	 * Add a node to the hierarchy.
	 * 
	 * @param node
	 */
	protected final void addNode(FsaHierarchyNode node) {
		// A node added with an existing id replaces the earlier entry in the index.
		nodes.put(node.getId(), node);
		
		// A node without a parent is the root.
		if (node.getParent() == null) {
			// Each parentless node becomes the root, so adding a second parentless node replaces
			// the previous root.
			root = node;
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public final FsaHierarchyNode getRoot() {
		return root;
	}

	/**
	 * 
	 * @param node
	 */
	public final void setSelectedNode(FsaHierarchyNode node) {
		this.selectedNode = node;
	}
	
	/**
	 * 
	 * @return
	 */
	public final FsaHierarchyNode getSelectedNode() {
		return selectedNode;
	}

	/**
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 
	 * @return
	 */
	public final String getStyle() {
		return style;
	}

	/**
	 * 
	 * @return
	 */
	public final String getSubStyle() {
		return subStyle;
	}

	/**
	 * 
	 * @return
	 */
	public final int getSection() {
		return section;
	}

	/**
	 * 
	 * @return
	 */
	public final int getClientServerMode() {
		return clientServerMode;
	}

	/**
	 * 
	 * @return
	 */
	public final String getNodeStateAfterCollapse() {
		return nodeStateAfterCollapse;
	}

	/**
	 * 
	 * @return
	 */
	public final boolean dragEnabled() {
		return dragEnabled;
	}
	

	
	/**
	 * 
	 * @return
	 */
	public final boolean selectEnabled() {
		return selectEnabled;
	}
	/**
	 * 
	 * @return
	 */
	public final boolean delayCollapseExpand() {
		return delayCollapseExpand;
	}

	/**
	 * 
	 * @return
	 */
	public String getSelectJavascriptFunction() {
		return selectJavascriptFunction;
	}
	
	/**
	 * 
	 * @return
	 */
	public String getExpandJavascriptFunction() {
		return expandJavascriptFunction;
	}
	
	/**
	 * 
	 * @return
	 */
	public String getCollapseJavascriptFunction() {
		return collapseJavascriptFunction;
	}
	
	/**
	 * Determine the name of the variable used to store this
	 * hierarchy in the UIModule.
	 * 
	 * @param name
	 * @return
	 */
	public static String uimVariableName(String name) {
		return VARIABLE_IN_UIMODULE + name;
	}
	
	/**
	 * Return a string to be used as the prefix for all Javascript
	 * variables and functions used by this hierarchy.
	 * 
	 * @return
	 */
	public String javascriptPrefix() {
		return javascriptPrefix(name);
	}
	
	/**
	 * Return a string to be used as the prefix for all Javascript
	 * variables and functions used by this hierarchy.
	 * 
	 * @return
	 */
	public static String javascriptPrefix(String name) {
		return "fsaHierarchy_" + name + "_";
	}

	/*
	 * 
	 * 
	 * 
	 * =================================================================================
	 * Methods called by internal routines to handle an HTTP request.
	 * =================================================================================
	 * 
	 * 
	 * 
	 * 
	 */

	/**
	 * Determine the JSP page that is used to display a node.
	 * 
	 * @return
	 */
	public String getNodeJsp() {
		String jsp = NODE_JSP;
		// Replaces the single "STYLE" marker with the style, so style "style3" gives
		// "/norbelio/hierarchy/fsaHierarchy-style3-node.jsp"; the offset 5 is the marker's
		// length.
		int pos = jsp.indexOf("STYLE");
		final String before = jsp.substring(0, pos);
		final String after = jsp.substring(pos + 5);
		jsp = before + this.style + after;

		return jsp;
	}
	
	/**
	 * Handle an HTTP request for this hierarchy. This is called from within
	 * the handler() method in the UIModule that owns this hierarchy.
	 * 
	 * 
	 * @param req
	 * @param res
	 * @param uim
	 * @param uh
	 * @return
	 * @throws EvnoriaException
	 * @throws UiModuleException
	 * @throws ServletException
	 * @throws IOException
	 */
	public UimResult handleRequest(HttpServletRequest req, HttpServletResponse res, AjaxUIM uim, UimHelper uh)
			throws EvnoriaException, UiModuleException, ServletException, IOException
	{	
		// Records which module class owns the hierarchy in the session, creating the session if
		// needed, before any operation is handled.
		final HttpSession session = req.getSession(true);
		session.setAttribute(SESSION_VARIABLE_MODULE, uim.getClass().getName());

		uh.setValue("hierarchyName", getName());
		final XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		final String op = uh.getRequestValue("op");
		// A missing op is treated the same as selectNode and redraws the whole section.
		if (op == null || op.equals("selectNode")) {
			// First time round, or just select a node
			final String selectedId = uh.getRequestValue("nodeId");
			if (selectedId != null && getNode(selectedId) != null) setSelectedNode(getNode(selectedId));
			return uim.forward_internal(req, res, SECTION_JSP);
	
		} else if (op.equals("expandNode")) {
			// A node has been expanded. If we are running with client-server methods,
			// Javascript has probably modified the state of some nodes. We must thus
			// invoke the java code to modify those nodes within this hierarchy.
			updateNodesChangedByJavascript(req, res, uim, uh);
			
			// Expand the specified node.
			final String nodeId = uh.getRequestValue("nodeId");
			final FsaHierarchyNode node = getNode(nodeId);
			if (node != null) {
				node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
			}
			// Reached even when getNode() returned null, in which case the node's JSP writes nothing.
			uh.setValue("nodeId", node == null ? "" : node.getId());

			// Only the single node's JSP is returned, not the whole section.
			return uim.forward_internal(req, res, getNodeJsp());
			
		} else if (op.equals("collapseNode")) {
			// A node has been collapsed. If we are running with client-server methods,
			// Javascript has probably modified the state of some nodes. We must thus
			// invoke the java code to modify those nodes within this hierarchy.
			updateNodesChangedByJavascript(req, res, uim, uh);
			
			// Collapse the specified node.
			final String nodeId = uh.getRequestValue("nodeId");
			final FsaHierarchyNode node = getNode(nodeId);
			if (node != null) {
				node.collapse(security, uim, uh);
			}
			uh.setValue("nodeId", node == null ? "" : node.getId());
	
			return uim.forward_internal(req, res, getNodeJsp());
			
		} else {
			// Not our handler
			return uim.forward_internal(req, res, SECTION_JSP);
		}
		
	}

	/**
	 * 
	 * If we're using client-server mode, the user may conceivably have
	 * expanded or collapsed some nodes in the Javascript. We must now
	 * make sure that the nodes are expanded or collapsed on the server.
	 * 
	 * @param req
	 * @param res
	 * @param uim
	 * @param uh
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	private void updateNodesChangedByJavascript(HttpServletRequest req, HttpServletResponse res, UiModule uim, UimHelper uh)
			throws ServletException, IOException, EvnoriaException {
		
		final XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		//=================================================
		// If necessary, collapse any nodes that have changed state.
		//=================================================
		// Some of the nodes above may be collapsed. The changes
		// will also be updated in the Javascript, but we need
		// to let the server know.
		String nodeList = uh.getRequestValue("collapsedNodes");
		if (nodeList == null) {
			// A missing list is treated as empty, so no nodes change.
			nodeList = "";
		}
		while(! nodeList.trim().equals(""))	{
			// Each pass takes the text up to the next ";"; for "a; b;c" it handles "a", then "b",
			// then the tail "c". Ids are trimmed, and unknown or empty ids are skipped.
			final int pos = nodeList.indexOf(";");
			if (pos >= 0) {
				final String id = nodeList.substring(0, pos).trim();
				nodeList = nodeList.substring(pos+1);
				final FsaHierarchyNode node = getNode(id);
				if (node != null) {
					node.collapse(security, uim, uh);
				}
			} else {
				final String id = nodeList.trim();
				final FsaHierarchyNode node = getNode(id);
				if (node != null) {
					node.collapse(security, uim, uh);
				}
				// The last id has no trailing ";", so the loop ends after handling it.
				break;		
			}
		}
		
		//=================================================
		// If necessary, expand any nodes that have changed state.
		//=================================================
		// Some of the nodes above may be expanded. The changes
		// will also be updated in the Javascript, but we need
		// to let the server know.
		nodeList = uh.getRequestValue("expandedNodes");
		if (nodeList == null) {
			nodeList = "";
		}
		while(! nodeList.trim().equals("")) {
			final int pos = nodeList.indexOf(";");
			if (pos >= 0) {
				final String id = nodeList.substring(0, pos).trim();
				nodeList = nodeList.substring(pos+1);
				final FsaHierarchyNode node = getNode(id);
				if (node != null) {
					node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
				}
			} else {
				final String id = nodeList.trim();
				final FsaHierarchyNode node = getNode(id);
				if (node != null) {
					node.setState(security, uim, uh, FsaHierarchyNode.STATE_EXPANDED);
				}
				break;		
			}
		}

	}

}
