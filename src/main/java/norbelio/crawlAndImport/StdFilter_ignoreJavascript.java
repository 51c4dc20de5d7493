package norbelio.crawlAndImport;

/**
 * Marks each script element as ignored, so neither the later filters nor code generation see the
 * script or its text.
 */
public class StdFilter_ignoreJavascript extends Filter {

	public StdFilter_ignoreJavascript() {
		// Only script elements reach checkNode; ignoring the element skips its text as well.
		setCheckElements("script");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		nd.setIgnoreNode(true);
	}
}
