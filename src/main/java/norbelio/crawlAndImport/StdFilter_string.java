package norbelio.crawlAndImport;

/**
 * Attaches StdNcg_string to each text node, so its text goes into the output.
 */
public class StdFilter_string extends Filter {

	public StdFilter_string() {
		// Only text nodes reach checkNode.
		setCheckStrings();
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		nd.setNodeCodeGenerator(new StdNcg_string());
	}
}
