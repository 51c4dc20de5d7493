package norbelio.repository;

import com.evnoria.data.XNodes;

import java.io.PrintWriter;

/**
 * A validation function of an attribute, read from and written to the attribute's
 * <code>&lt;validationFunction&gt;</code> element: name, type (S server, C client, J JavaScript),
 * useUrl and javascript.
 */
public class DDValidationFunction {

	private String name;
	private String type;
	private String useUrl;
	private String javascript;

	/**
	 * Read the function from the current &lt;validationFunction&gt; node.
	 */
	public DDValidationFunction(XNodes node) {
		name = node.getText("name");
		type = node.getText("type");
		useUrl = node.getText("useUrl");
		javascript = node.getText("javascript");
	}

	/**
	 * Write the element. With a null writer nothing is written.
	 * 
	 * @return true if the function has anything to write
	 */
	public boolean writeXml(PrintWriter pw) {
		boolean isOutput = false;
		// The wrapper is written whenever there is a writer, even if all four values are empty.
		// Only the result tells the caller that.
		DDSavableAsFile.writeXml(pw, 2, "<validationFunction>");
		// The children go one tab deeper than the wrapper, which sits at indent 2.
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "name", name);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "type", type);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "useUrl", useUrl);
		isOutput |= DDSavableAsFile.writeXmlElement(pw, 3, "javascript", javascript);
		DDSavableAsFile.writeXml(pw, 2, "</validationFunction>");
		return isOutput;
	}
}
