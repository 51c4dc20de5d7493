/*
 * Turns an image element into an external-image output node, built from the URL and bullet flag
 * given at construction plus the element's width, height, align and valign attributes; debug mode
 * prints the element definition instead.
 */
package norbelio.crawlAndImport;

public class StdNcg_img extends NodeCodeGenerator {
	
	private String _fullUrl;
	private boolean _isBullet;
	
	public StdNcg_img(String fullUrl, boolean isBullet) {
		_fullUrl = fullUrl;
		_isBullet = isBullet;
	}
	
	
	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
	
		// The cast comes before the mode check, so a node that is not an ElementNode throws
		// ClassCastException in either mode.
		ElementNode element = (ElementNode)node;
		String indent = op.indent();
		if (op.getMode() == StdPageProcessor.GenerateMode.DEBUG) {
			System.out.println(indent + "Image: " + node.getDefinition());
			
			// Generate the children
			op.generateChildren(node);
			
		} else {
		
			String width = element.getAttributeNotNull("width");
			String height = element.getAttributeNotNull("height");
			String align = element.getAttributeNotNull("align");
			String valign = element.getAttributeNotNull("valign");
	
			OutputNode_externalImage no = new OutputNode_externalImage(
					_fullUrl, width, height, align, valign);
			// Unlike the debug branch, no children are generated here.
			op.addToOutput(no, _isBullet);
		}
	}
}
