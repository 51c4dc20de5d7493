package norbelio.crawlAndImport;

import com.evnoria.data.XData;

/**
 * Text leaf; neighbouring text nodes merge into one widget instead of creating new cells.
 */
public class OutputNode_richText extends OutputNodeProcessor {
	
	
	private String value;


	public OutputNode_richText(String str) {
		this.value = str;
	}
	
	/**
	 * For RichText nodes, we can just append the string representation to
	 * the current value if the current value is also a RichText node.
	 */
	public boolean canAppend(OutputNodeProcessor node) {
		if (node instanceof OutputNode_richText) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Append another RichText node to this one.
	 * 
	 * @param node
	 */
	public boolean append(OutputNodeProcessor node) {
		if (node instanceof OutputNode_richText) {
			OutputNode_richText other = (OutputNode_richText) node;
			// Concatenated directly with no separator, so "a" followed by "b" gives "ab".
			value += other.getValue();
			return true;
		} else {
			return false;
		}
	}
	
	public String getValue() {
		return value;
	}


	public String getWidgetDefinition(OutputProcessor op) throws CaiException {
		
		if (op instanceof OutputProcessor_wbdImport) {
			StringBuilder buf = new StringBuilder();
			// Empty text produces no widget and uses no id; a null value would throw here.
			if (value.equals("")) {
				// don't bother adding this to the XML.
			} else {
			

				OutputProcessor_wbdImport op2 = (OutputProcessor_wbdImport) op;
				buf.append("<widget>\n");
				buf.append("  <widgetClass>norbelio.wbd.RichTextWidget</widgetClass>\n");
				buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
				buf.append("  <linkedWidget>toolbox.richText</linkedWidget>\n");
				// Escaped with xmlFmt because the text is placed inside an element body.
				buf.append("  <text>" + XData.xmlFmt(value) + "</text>\n");
				buf.append("</widget>\n");
			}
	
			return buf.toString();
		} else {
			
			throw new CaiException("Node cannot work with " + op.getClass().getName());
		}
	}

	/**
	 * Return a short value so we can tell what this node is for.
	 */
	public String toString() {
		return "{" + value + "}";
	}
}
