package norbelio.hierarchy;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * A tree node whose children are loaded lazily by a subclass on first move out of
 * STATE_NOT_LOADED; it registers itself with its hierarchy and its parent's child list on
 * construction.
 */
public abstract class FsaHierarchyNode {
	/*
	 * Parent's position for this node.
	 */
	public static final String IS_ROOT = "root";
	public static final String ONLY_CHILD = "only";
	public static final String FIRST_CHILD = "first";
	public static final String MIDDLE_CHILD = "middle";
	public static final String LAST_CHILD = "last";

	
	/*
	 * Possible states for this node
	 */
	public static final String STATE_NOT_LOADED = "notLoaded";
	public static final String STATE_COLLAPSED = "collapsed";
	public static final String STATE_CHILDREN_HIDDEN = "hidden";
	public static final String STATE_EXPANDED = "expanded";
	public static final String STATE_DELETED = "deleted";
	
	
	
	/*
	 * Private variables
	 */
	private FsaHierarchy hierarchy;
	private FsaHierarchyNode parent;
	private String id;
	private String state = STATE_NOT_LOADED;
	private Vector<FsaHierarchyNode>children = new Vector<FsaHierarchyNode>();
	
	/**
	 * Determine the text used for the label.
	 * 
	 * @return
	 */
	public abstract String getLabel();
	
	/**
	 * Determine where to find the icon to be used for this node.
	 * 
	 * @return The name of an image file in the images directory.
	 */
	public String getIcon() {
		String file = "/ttsvr/images/hierarchy/file.png";   		// File Icon
		String folder = "/ttsvr/images/hierarchy/folder.png";		// Folder Icon

		// Nodes that are not loaded yet, or have children, are shown as folders.
		final String state = getState();
		// numChildren() is -1 while not loaded, so the explicit state test decides; a loaded node
		// with no children gets the file icon.
		if (state.equals(STATE_NOT_LOADED) ||  numChildren() > 0) {
			return folder;
		} else {
		  	return file;
		} 
	}

	/**
	 * A null id gets a generated one. The node is indexed, and becomes root when parent is null,
	 * before the constructor returns.
	 */
	public FsaHierarchyNode(FsaHierarchy hierarchy, FsaHierarchyNode parent, String id) {
		if (id == null) {
			id = hierarchy.generateId();
		}
		this.id = id;
		this.hierarchy = hierarchy;
		this.parent = parent;
		hierarchy.addNode(this);
		if (parent != null) {
			parent.children.add(this);
		}
	}
	
	
	/**
	 * 
	 * @return
	 */
	public final String getId() {
		return id;
	}
	
	/**
	 * 
	 * @return
	 */
	public Enumeration<FsaHierarchyNode> getChildren()
	{
		// State is compared by reference, so it matches only when the STATE_ constants themselves
		// were stored. Null here means "not loaded yet", distinct from an empty enumeration.
		if (state == STATE_NOT_LOADED) {
			return null;
		}
		return children.elements();
	}
	
	/**
	 * 
	 * @return
	 */
	public int numChildren()
	{
		if (state == STATE_NOT_LOADED) {
			return -1;
		}
		return children.size();
	}

	/**
	 * Set the new state for this node.
	 * 
	 * @param security
	 * @param uim
	 * @param uh
	 * @param newState
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void setState(XpcSecurity security, UiModule uim, UimHelper uh, String newState)
	throws ServletException, IOException, EvnoriaException
	{
		// Moving to STATE_NOT_LOADED discards the children. Moving from it to any other state
		// loads them first, and the state is set only after loading succeeds.
		if (newState.equals(STATE_NOT_LOADED)) {
			children =  new Vector<FsaHierarchyNode>();
		} else {
			if (state == STATE_NOT_LOADED) {
				loadChildren(security, uim, uh, hierarchy);
			}
		}
		this.state = newState;
	}
	
	/**
	 * 
	 * 
	 * @param security
	 * @param uim
	 * @param uh
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void reloadChildren(XpcSecurity security, UiModule uim, UimHelper uh)
	throws ServletException, IOException, EvnoriaException
	{
		// Returns without change when not loaded. Otherwise it drops and reloads the children,
		// then restores the previous state.
		final String currentState = state;
		if (currentState.equals(STATE_NOT_LOADED)) {
			return;
		}
		setState(security, uim, uh, STATE_NOT_LOADED);
		setState(security, uim, uh, currentState);
	}



	/**
	 * 
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void setHasNoChildren() throws ServletException,IOException, EvnoriaException
	{
		// Marks the node as loaded with no children, so it will not call loadChildren() later.
		children =  new Vector<FsaHierarchyNode>();
		state = STATE_EXPANDED;
	}
	
	/**
	 * 
	 * @return
	 */
	public String getState()
	{
		return state;
	}

	/**
	 * Mark this node as deleted.
	 */
	public void markDeleted()
	{
		state = STATE_DELETED;
	}


	/**
	 * Collapse this node, as specified by the hierarchy.
	 * 
	 * @param security
	 * @param uim
	 * @param uh
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public void collapse(XpcSecurity security, UiModule uim, UimHelper uh)
			throws ServletException, IOException, EvnoriaException
	{
		final String newState = hierarchy.getNodeStateAfterCollapse();
		// Only the three collapse states are applied; any other configured value leaves the node
		// unchanged, and a null value throws.
		if (newState.equals(FsaHierarchyNode.STATE_NOT_LOADED)
				|| newState.equals(FsaHierarchyNode.STATE_CHILDREN_HIDDEN)
				|| newState.equals(FsaHierarchyNode.STATE_COLLAPSED))
		{
			setState(security, uim, uh, newState);
		}
	}



	/**
	 * For debugging and trace only.
	 * 
	 * @return
	 */
	public String toString()
	{
  		return "node[" + id + "]";
	}

	/**
	 * 
	 * @param arg
	 * @return
	 */
	public boolean equals(Object arg)
	{
		// Equality is by id alone; a non-node argument throws ClassCastException instead of
		// returning false.
		FsaHierarchyNode node = (FsaHierarchyNode) arg;
		boolean rv = node.id.equals(this.id);
		return rv;
	}
	
	/**
	 * Find whether this node has a parent, or is the root.
	 */
	public FsaHierarchyNode getParent() {
		return parent;
	}
	
	/**
	 * Find out how this node's parent relates to it's parent.
	 * Either we are the root, the only child, the first child,
	 * the last child, or a middle child of our parent.
	 *  
	 * @return
	 * @throws EvnoriaException
	 */
	public String getParentPosition() throws EvnoriaException {
		if (parent == null) {
			return IS_ROOT;
		}
		
		return parent.getPosition();
	}
	
	
	/**
	 * Find out how this node relates to it's parent.
	 * Either we are the root, the only child, the first child,
	 * the last child, or a middle child of our parent.
	 *  
	 * @return
	 * @throws EvnoriaException
	 */
	public String getPosition() throws EvnoriaException {
		// Root node
		if (parent == null) {
			return IS_ROOT;
		}
		
		// We have a parent. Search the parent's children looking for us.
		int numChildren = parent.numChildren();
		// One child must be this node, so it is the only child.
		if (numChildren == 1) {
			return ONLY_CHILD;
		}
		Enumeration<FsaHierarchyNode> elements = parent.getChildren();
		int i = 0;
		while (elements.hasMoreElements()) {
			FsaHierarchyNode child = elements.nextElement();
			if (child == this) {
				if (i == 0) {
					return FIRST_CHILD;
				} else if (i == (numChildren - 1)){
					return LAST_CHILD;
				} else {
					return MIDDLE_CHILD;
				}
			}
			i++;
		}

		// Reached when the parent is not loaded (-1 children) or does not list this node.
		throw new EvnoriaException("Internal Error: node " + id + " is not in parent's list of children");
	}


	
	/**
	 * Load the children for a particular node, and add them to this node.
	 * 
	 * @param security
	 * @param uim
	 * @param uh
	 * @param hierarchy
	 * @throws ServletException
	 * @throws IOException
	 * @throws EvnoriaException
	 */
	public abstract void loadChildren(XpcSecurity security, UiModule uim, UimHelper uh, FsaHierarchy hierarchy)
			throws ServletException, IOException, EvnoriaException;
}
