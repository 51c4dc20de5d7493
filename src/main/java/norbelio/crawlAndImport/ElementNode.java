/*
 * Element node of a parsed tree holding a lowercased tag, an attribute table and an ordered list
 * of children whose parent links it sets. Attribute names are lowercased on both set and get, so
 * lookups ignore case. The copying constructor moves every child from the old node to the new one
 * and reparents it. It shares the old node's attribute table rather than copying it, so a later
 * attribute change on either node affects both.
 */
package norbelio.crawlAndImport;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ElementNode extends Node {
    
    private Vector<Node> children = new Vector<Node>();
    private String _tag;
    private Hashtable<String,String> _attributes = new Hashtable<String,String>();
    
    public ElementNode(String definition, String tagName) {
        super(definition);
        this._tag = tagName.toLowerCase();
    }
    public ElementNode(ElementNode nodeToReplace) {
        super(nodeToReplace.getDefinition());
        this._tag = nodeToReplace._tag;
        this._attributes = nodeToReplace._attributes;
        
        // Move the children to the new node
        while (! nodeToReplace.children.isEmpty()) {
            Node child = nodeToReplace.children.remove(0);
            child.setParent(this);
            children.add(child);
        }
    }
    /**
     * This constructor leaves _tag unset, so getTag returns null for nodes built this way.
     */
    public ElementNode(String definition) {
        super(definition);
    }
    final public String getTag() {
        return _tag;
    }
    
    public void setAttribute(String name, String value) {
        _attributes.put(name.toLowerCase(), value);
    }
    final public Iterable<String> getAttributeNames() {
        return _attributes.keySet();
    }
    final public String getAttribute(String name) {
        return _attributes.get(name.toLowerCase());
    }
    /**
     * Returns an empty string for a missing attribute, e.g. getAttributeNotNull("HREF") on a node
     * with no href.
     */
    final public String getAttributeNotNull(String name) {
        String value = getAttribute(name);
        if (value == null) {
            return "";
        }
        return value;
    }
    
    final public void addChild(Node child) {
        children.add(child);
        child.setParent(this);
    }
    final public Iterable<Node> getChildren() {
        return children;
    }
    
    @Override
    final public String toString(String indent) {
        String s = "";
        s += indent +  getDefinition();
        return s;
    }
    @Override
    final public void showHierarchy(String indent) {
        String ignoreStr = getIgnoreNode() ? "[IGNORE] " : "";
        System.out.println(indent + ignoreStr + getDefinition());
        for (Node child : children) {
            child.showHierarchy(indent + "  ");
        }
    }
    
    /**
     * oldNode must currently be a child: otherwise indexOf gives -1 and remove(-1) throws.
     * newNode's parent link is not set here, unlike in addChild.
     */
    final protected void replaceChild(Node oldNode, Node newNode) {
        // Replace one child with another.
        int i = children.indexOf(oldNode);
        children.remove(i);
        children.add(i, newNode);
    }
    final public int numChildren() {
        return children.size();
    }
    final public Node getChild(int i) {
        return children.elementAt(i);
    }
}
