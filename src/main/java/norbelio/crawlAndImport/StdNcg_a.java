/*
 * Generates an anchor. In DEBUG mode it prints the link and its children to standard output. In
 * other modes it adds an opening a tag, the children and a closing tag as rich-text nodes, then
 * calls justAddedToSection.
 */
package norbelio.crawlAndImport;

public class StdNcg_a extends NodeCodeGenerator {
	
	private String _href;

	public StdNcg_a(ElementNode nodeToClone, String href) {
		_href = href;
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		String indent = op.indent();
		
		if (op.getMode() == StdPageProcessor.GenerateMode.DEBUG) {
			System.out.println(indent + "Link: " + node.getDefinition());
			op.generateChildren(node);
			System.out.println(indent + "</a>");
		} else {
        	// Generate the link, mapping absolute site URLs to local ones
			String url = _href;
			String domain = "http://www.site.example/";
			if (url.startsWith(domain)) {
				url = "/" + url.substring(domain.length());
				url = "/ttsvr" + url;
			}
			String element = "<a href=\"" + attributeValue(url) + "\">";
			OutputNode_richText string = new OutputNode_richText(element);
			op.addToOutput(string);
			op.generateChildren(node);
			string = new OutputNode_richText("</a>");
			op.addToOutput(string);
			op.justAddedToSection();
		}
	}

	/**
	 * Escapes quotes and angle brackets for the href attribute; a null value becomes "null".
	 */
	private static String attributeValue(String value) {
		return String.valueOf(value).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}


}
