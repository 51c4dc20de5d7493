package norbelio.crawlAndImport;

/**
 * Keeps bold, italic and underline: attaches StdNcg_b_i_u to b, i and u elements.
 */
public class StdFilter_b_i_u extends Filter {

	public StdFilter_b_i_u() {
		setCheckElements("b");
		setCheckElements("i");
		setCheckElements("u");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		// Each node gets a new generator, which needs nothing from the element.
		nd.setNodeCodeGenerator(new StdNcg_b_i_u());
	}
}
