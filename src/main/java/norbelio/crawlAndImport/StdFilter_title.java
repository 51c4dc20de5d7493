package norbelio.crawlAndImport;

/**
 * Keeps the page's title element out of the body: its text is generated in title mode, which the
 * OutputProcessor collects as the title (OutputProcessor.getTitle) rather than as content.
 */
public class StdFilter_title extends Filter {

	public StdFilter_title() {
		setCheckElements("title");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		nd.setNodeCodeGenerator(new TitleGenerator());
	}

	/**
	 * Generates the children of the title element in title mode.
	 */
	private static class TitleGenerator extends NodeCodeGenerator {

		@Override
		public void generate(OutputProcessor op, Node node) throws CaiException {
			// Title mode is on only while the title's children are generated, so their text goes
			// to the title and no other text does.
			op.setInTitleTag(true);
			op.generateChildren(node);
			op.setInTitleTag(false);
		}
	}
}
