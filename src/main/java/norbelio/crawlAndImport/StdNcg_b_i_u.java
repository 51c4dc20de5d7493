/*
 * Echoes an element's own tag around its children. In DEBUG mode these are printed lines; in other
 * modes they are opening and closing rich-text nodes added before and after generateChildren.
 */
package norbelio.crawlAndImport;

public class StdNcg_b_i_u extends NodeCodeGenerator {

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
		// The node must be an ElementNode, or the cast throws ClassCastException. Its tag is
		// copied into the output as it stands.
		ElementNode element = (ElementNode) node;
		String indent = op.indent();
		String tag = element.getTag();

		if (op.getMode() == StdPageProcessor.GenerateMode.DEBUG) {
			System.out.println(indent + "<" + tag + ">");
			op.generateChildren(node);
			System.out.println(indent + "</" + tag + ">");
		} else {
			// Generate the open tag.
			OutputNode_richText s1 = new OutputNode_richText("<" + tag + ">");
			op.addToOutput(s1);
			
			// Include the children
			op.generateChildren(node);
			
			// Generate the close tag.
			OutputNode_richText s2 = new OutputNode_richText("</" + tag + ">");
			op.addToOutput(s2);
		}
	}

}
