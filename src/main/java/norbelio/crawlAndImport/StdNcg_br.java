/*
 * Emits a line break for a br node, as a printed debug line or as a rich-text "<br>" output node,
 * and in both modes then generates the node's children.
 */
package norbelio.crawlAndImport;

public class StdNcg_br extends NodeCodeGenerator {
	
	
	
	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
	
		String indent = op.indent();
		if (op.getMode() == StdPageProcessor.GenerateMode.DEBUG) {
			System.out.println(indent + "<br>");
			
			// Generate the children
			op.generateChildren(node);
		
		} else {
			// Create a <br> element.
			OutputNode_richText string = new OutputNode_richText(
					"<br>");
			op.addToOutput(string);
			
			// Generate the children
			op.generateChildren(node);
			
		}
	}
}
