package norbelio.crawlAndImport;

/**
 * Makes each table row a section of its own: the row's content starts in a new position of the
 * output grid, and what follows the row starts in another. Bullet rows (see StdFilter_img) of
 * consecutive sections line up as the rows of one table.
 */
public class StdFilter_tr extends Filter {

	public StdFilter_tr() {
		setCheckElements("tr");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		nd.setNodeCodeGenerator(new RowGenerator());
	}

	/**
	 * Ends the previous section, generates the row, and ends the row's section.
	 */
	private static class RowGenerator extends NodeCodeGenerator {

		@Override
		public void generate(OutputProcessor op, Node node) throws CaiException {
			// The open section is closed first, so content before the row stays out of the row's
			// section.
			op.finishPreviousSection();
			op.generateChildren(node);
			// Closing the section again keeps whatever follows the row out of it.
			op.finishPreviousSection();
		}
	}
}
