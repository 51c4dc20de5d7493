package norbelio.crawlAndImport;

/**
 * The top of a parsed page: every top-level node of the document is its child. It sits at the
 * bottom of the Parser's ElementStack, which never pops it. Its tag, "#root", cannot occur in a
 * page.
 */
public class RootNode extends DefaultElementNode {

	public RootNode() {
		// isStart true and isEnd false, so it is an open element like any start tag.
		super("", "#root", true, false);
	}
}
