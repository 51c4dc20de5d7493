package norbelio.crawlAndImport;

/**
 * An element as read by the Tokenizer: a start tag, an end tag, or both for a self-closing tag
 * such as {@code <div/>}. Only start tags are placed in the tree; the Parser uses end tags to close
 * the open elements.
 */
public class DefaultElementNode extends ElementNode {

	private boolean _isStart;
	private boolean _isEnd;

	/**
	 * A self-closing tag has both flags true; a plain end tag has isStart false and is never added
	 * to the tree.
	 */
	public DefaultElementNode(String definition, String tag, boolean isStart, boolean isEnd) {
		super(definition, tag);
		_isStart = isStart;
		_isEnd = isEnd;
	}

	public boolean isStart() {
		return _isStart;
	}

	public boolean isEnd() {
		return _isEnd;
	}

	/**
	 * The string values of the children, joined.
	 */
	@Override
	public String getStringValue() {
		StringBuilder buf = new StringBuilder();
		for (Node child : getChildren()) {
			// Markup is dropped and the children's text is joined with no separator, so
			// <b>a</b><i>b</i> gives "ab".
			buf.append(child.getStringValue());
		}
		return buf.toString();
	}
}
