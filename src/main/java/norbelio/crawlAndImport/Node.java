package norbelio.crawlAndImport;

/**
 * A node of the tree the Parser builds from a page: an element, a string or a parse error.
 * <p>
 * The filters mark nodes to be ignored and attach the code generator that turns a node into
 * output. One generator serves every generate mode: the StdNcg_* generators choose their output
 * from OutputProcessor.getMode() themselves.
 */
public abstract class Node {

	private String _definition;
	private ElementNode _parent = null;
	private boolean _ignoreNode = false;
	private NodeCodeGenerator _nodeCodeGenerator = null;

	/**
	 * @param definition the source text of the node (the whole tag for an element)
	 */
	public Node(String definition) {
		_definition = definition;
	}

	public String getDefinition() {
		return _definition;
	}

	public void setParent(ElementNode parent) {
		_parent = parent;
	}

	/**
	 * An ignored node, and everything below it, is skipped by the filters and by code generation.
	 */
	public boolean getIgnoreNode() {
		return _ignoreNode;
	}

	public void setIgnoreNode(boolean ignoreNode) {
		_ignoreNode = ignoreNode;
	}

	/**
	 * @return the generator attached by a filter, or null (an element without one is still
	 *         descended into)
	 */
	public NodeCodeGenerator getNodeCodeGenerator(StdPageProcessor.GenerateMode mode) {
		// mode selects nothing here; every mode gets the same generator, or null.
		return _nodeCodeGenerator;
	}

	public void setNodeCodeGenerator(NodeCodeGenerator nodeCodeGenerator) {
		// A later filter's call replaces an earlier one, so a node holds at most one generator.
		_nodeCodeGenerator = nodeCodeGenerator;
	}

	public abstract String toString(String indent);

	/**
	 * Prints the node and its descendants to standard output.
	 */
	public abstract void showHierarchy(String indent);

	/**
	 * @return the text of the node and its descendants, without markup
	 */
	public abstract String getStringValue();
}
