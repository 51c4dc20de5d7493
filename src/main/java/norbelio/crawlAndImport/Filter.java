package norbelio.crawlAndImport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is a selective way to process nodes within a hierarchy.
 * <p>
 * Here is an example of its use, which checks each child node
 * which is not ignored for each node of the tree.
 * The nodes count may be passed into the object so that they
 * may be incremented if required
 * 
 * <pre>
 * 
 * class CountNodes extends Filter
 * {
 * 	private int count;
 * 
 * 	public CountNodes(int count)
 * 	{
 * 		super.setCheckNodeType(Node.class);
 * 		this.count = count;
 * 	}
 * 
 * 	public void checkNode(PageProcessor proc, Page pg, Node nd)
 * 	{
 * 		count++;
 * 	}
 * }
 * 
 * Filter f;
 * f = new CountNodes(0);
 * f.filterHierarchy(pageProcessor, page, page.getRootNode());
 * </pre>
 */

public abstract class Filter
{
	/**
	 * Stays true until any setCheck* call; while true every non-ignored child is passed to
	 * checkNode, whatever the type and tag filters.
	 */
	private boolean _defaultChecking = true;
	/**
	 * Null means no type filter was set. Entries are unique because setCheckNodeType skips a class
	 * that is already present.
	 */
	private Vector<Class> nodeTypes = null;
	/**
	 * Null means any tag matches. Once set, only ElementNode children whose tag is in this set
	 * pass, so a string node never passes.
	 */
	private HashSet<String> tags = null;
	
	
	/**
	 * The checkNode() method is called for each node
	 * of the tree which meets the criteria for visiting
	 */
	public abstract void checkNode(PageProcessor proc, Page page, Node nd);
	
	
	
	/**
	 * Set which node classes nodes should be checked for.
	 * Once any node set is set, only those sub-classes will be checked.
	 * @param nodeType
	 */
	public void setCheckNodeType(Class nodeType)
	{
		// Any type filter turns off default checking for good; nothing here sets it back to true.
		_defaultChecking = false;
		if(nodeTypes == null) nodeTypes = new Vector<Class>();
		boolean found = false;
		// Linear scan keeps duplicates out, so calling setCheckElements() repeatedly adds
		// ElementNode only once.
		for(Class tmp : nodeTypes) {
			if(tmp.equals(nodeType)) {
				found = true;
				break;
			}
		}
		if(!found) {
			nodeTypes.add(nodeType);
		}
	}
	
	/**
	 * Set that we are only checking element nodes
	 */
	public void setCheckElements()
	{
		setCheckNodeType(ElementNode.class);
	}

	/**
	 * Set that we are only checking string (non-element) nodes
	 */
	public void setCheckStrings()
	{
		setCheckNodeType(DefaultStringNode.class);
	}

	/**
	 * Set that we are only checking for element nodes
	 * with the specified tags.
	 * @param tag The HTML tag(s) we are looking for
	 */
	public void setCheckElements(String tag)
	{
		// The tag filter implies the ElementNode type filter, so both tests in needToCheckNode
		// agree for tagged elements.
		setCheckNodeType(ElementNode.class);
		if(tags == null) tags = new HashSet<String>();
		tags.add(tag);
	}
	
	/*
	 * Check if this node should be checked for its type.
	 */
	private boolean needToCheckNodeType(Node node)
	{
		if(nodeTypes == null) {
			// No types are specified, so we checking all types
			return true;
		}
		
		// A node type has been specified. Is this node an instance of
		// that particular node?
		for(Class tmp : nodeTypes) {
			// isInstance also matches subclasses, so registering Node.class admits every node.
			if(tmp.isInstance(node)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Check if this node should be checked for its tag.
	 * This only applies to nodes that are ElementNode objects.
	 */
	private boolean needToCheckTag(Node node)
	{
		if(tags == null) {
			// No tags are specifed, so we are checking for all 
			return true;
		}
		
		// Just check elements.
		if(node instanceof ElementNode) {
			ElementNode element = (ElementNode) node;
			String tag = element.getTag();
			// Matching is exact and case-sensitive on the string from getTag(); a null tag matches
			// only if null was added.
			if(tags.contains(tag)) return true;
		}
		
		// Not a matching element, so we don't need to check it.
		return false;
	}

	/*
	 * Determine if we need to check this node
	 */
	private boolean needToCheckNode(Node node)
	{
		// If there is no pre-checking, we need to call this node
		if(_defaultChecking) return true;

		// If the class and tag both match,
		// we do need to check the node
		if(needToCheckNodeType(node) && needToCheckTag(node)) return true;
		
		// We don't need to check this node.
		return false;
	}
	
	/**
	 * The filterHierarchy() calls the checkNode() method
	 * for each child node that meets the criteria for visiting.
	 * <p>
	 * After checkNode() the child at the same position is fetched again,
	 * since checkNode() may have replaced it. If that node is not ignored,
	 * we recursively call the filterHierarchy() method to process it.
	 * 
	 * @param pageProcessor
	 * @param page
	 * @param node
	 */
	public final void filterHierarchy(PageProcessor pageProcessor, Page page, Node node)
	{

// This block has no effect on output; getDefinition() still runs on every node visited.
if(node.getDefinition().indexOf("topMenuSelected") >= 0) {
	int abc = 123;
	abc++;
}

		if(node instanceof ElementNode) {
			ElementNode element = (ElementNode) node;
			// numChildren() is read again on every pass, so a child added or removed by checkNode
			// changes how far the loop goes.
			for(int i = 0; i < element.numChildren(); i++) {
				
				// Did the node get re-placed or deleted at the previous iteration
				Node child = element.getChild(i);
				// Ignored children get neither checkNode nor a descent into their subtree.
				if(child.getIgnoreNode()) continue;
				
				// Check it
				if(needToCheckNode(child)) checkNode(pageProcessor, page, child);

				// If the node set is still there, dive into it.
				child = element.getChild(i);
				if(!child.getIgnoreNode()) {
					filterHierarchy(pageProcessor, page, child);
				}
			}
		}
	}
}
