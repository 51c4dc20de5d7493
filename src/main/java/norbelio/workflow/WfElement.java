package norbelio.workflow;

/**
 * An element name that a workflow node has registered (see WfNode.element_register), with the
 * options that say how the node parses, checks and writes it. Options are key words, each starting
 * with "-", run together, e.g. "-readOnly-mandatory": -nested (parsed into a child node), -mandatory,
 * -recommended, -booleanYes / -booleanNormal (a Y/N value), -noWrite (never written to the file),
 * and the designer's display hints (-hcDisplay, -hcUpdate, -readOnly, -hidden), which nothing reads yet.
 */
public class WfElement {

	private String name;
	private String label;
	private boolean nested = false;
	private boolean mandatory = false;
	private boolean recommended = false;
	private boolean booleanValue = false;
	private boolean noWrite = false;

	public WfElement(String name, String label, String options) {
		this.name = name;
		this.label = label;
		setOptions(options);
	}

	/**
	 * Turn on the options named in the string. Options already set stay set, so
	 * element_usingHardCodedDisplay can add "-hcDisplay" to a registered element.
	 */
	public void setOptions(String options) {
		// Null adds no options, so a new element keeps every flag false.
		if (options == null) {
			return;
		}
		// Splitting "-readOnly-mandatory" gives "", "readOnly" and "mandatory". The empty token
		// and unknown words such as the display hints match nothing and are ignored.
		for (String option : options.split("-")) {
			if (option.equals("nested")) {
				nested = true;
			} else if (option.equals("mandatory")) {
				mandatory = true;
			} else if (option.equals("recommended")) {
				recommended = true;
			} else if (option.startsWith("boolean")) {
				booleanValue = true;
			} else if (option.equals("noWrite")) {
				noWrite = true;
			}
		}
	}

	public boolean isNestedElement() {
		return nested;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isRecommended() {
		return recommended;
	}

	public boolean isBoolean() {
		return booleanValue;
	}

	public boolean doNotWriteToFile() {
		return noWrite;
	}
}
