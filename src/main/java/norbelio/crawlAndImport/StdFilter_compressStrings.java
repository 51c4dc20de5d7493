package norbelio.crawlAndImport;

/**
 * Collapses each run of white space in a text node to one space (as a browser shows it). A text
 * node left with nothing but spaces is ignored.
 */
public class StdFilter_compressStrings extends Filter {

	public StdFilter_compressStrings() {
		// Only text nodes reach checkNode, which makes the DefaultStringNode cast below hold.
		setCheckStrings();
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		DefaultStringNode string = (DefaultStringNode) nd;
		// Each run becomes one space, and a run at either end keeps one space: " a \n\t b " gives
		// " a b ".
		String value = string.getValue().replaceAll("\\s+", " ");
		if (Tokenizer.onlySpaces(value)) {
			nd.setIgnoreNode(true);
		} else {
			string.setValue(value);
		}
	}
}
