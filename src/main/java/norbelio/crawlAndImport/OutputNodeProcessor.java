package norbelio.crawlAndImport;

/**
 * A piece of generated output (text, an image, a grid or a grid cell) that writes itself as a
 * widget definition. Neighbouring pieces may merge: a container asks canAppend before append.
 */
public abstract class OutputNodeProcessor {

	public OutputNodeProcessor() {
	}

	/**
	 * Only checks; the merge happens in append, which can still return false.
	 */
	public abstract boolean canAppend(OutputNodeProcessor node);

	/**
	 * @return false if the node could not be merged into this one
	 */
	public abstract boolean append(OutputNodeProcessor node);

	public abstract String getWidgetDefinition(OutputProcessor op) throws CaiException;
}
