package norbelio.crawlAndImport;

/**
 * Builds the node tree of an HTML page from the Tokenizer's tokens.
 * <p>
 * Each start tag becomes a child of the innermost open element and, unless it is self-closing or
 * a void element (see ElementStack), is opened in turn. An end tag closes the nearest open element
 * with that tag and every element opened inside it; an end tag with no open element to match is
 * dropped. Strings and parse errors become children of the innermost open element.
 */
public class Parser {

	public static RootNode parse(String html) throws CaiException {
		RootNode root = new RootNode();
		ElementStack stack = new ElementStack();
		// The root is pushed first and never popped, so current() always has an element to add
		// children to.
		stack.pushIfNecessary(root);

		Tokenizer tokenizer = new Tokenizer(html);
		Node token;
		while ((token = tokenizer.nextToken()) != null) {
			if (token instanceof DefaultElementNode) {
				DefaultElementNode element = (DefaultElementNode) token;
				if (element.isStart()) {
					stack.current().addChild(element);
					// Self-closing tags are added but not opened, so later nodes are never nested
					// inside them.
					if (!element.isEnd()) {
						stack.pushIfNecessary(element);
					}
				} else {
					// An end tag never enters the tree; it only closes open elements.
					stack.popIfNecessary(element.getTag());
				}
			} else {
				stack.current().addChild(token);
			}
		}
		// Elements still open at the end stay as they are, since their children are already
		// attached.
		return root;
	}
}
