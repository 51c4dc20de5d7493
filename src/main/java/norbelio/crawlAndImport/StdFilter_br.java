package norbelio.crawlAndImport;

/**
 * Keeps line breaks: attaches StdNcg_br to br elements.
 */
public class StdFilter_br extends Filter {

	public StdFilter_br() {
		// Only br elements are passed to checkNode, so checkNode needs no tag test.
		setCheckElements("br");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		nd.setNodeCodeGenerator(new StdNcg_br());
	}
}
