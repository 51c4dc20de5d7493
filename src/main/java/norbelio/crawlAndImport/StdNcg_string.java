/*
 * Emits a string node as rich text, or prints it in braces and quotes in debug mode.
 */
package norbelio.crawlAndImport;

public class StdNcg_string extends NodeCodeGenerator {
	
	private String _overrideString;
	
	
	public StdNcg_string() {
		
	}

	public StdNcg_string(String overrideString) {
		_overrideString = overrideString;
	}

	@Override
	public void generate(OutputProcessor op, Node node) throws CaiException {
	
		String indent = op.indent();
		String str = _overrideString;
		// An override string given at construction wins; otherwise a DefaultStringNode's own value
		// is used, and any other node leaves str null.
		if (_overrideString == null && 	node instanceof DefaultStringNode) {
			DefaultStringNode stringNode = (DefaultStringNode)node;
			str = stringNode.getValue();
		}
		if (op.getMode() == StdPageProcessor.GenerateMode.DEBUG) {
			System.out.println(indent + "{\"" + str + "\"}");
			
		} else {
			OutputNode_richText string = new OutputNode_richText(
					str);
			op.addToOutput(string);

		}
	}
}
