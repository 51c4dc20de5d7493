package norbelio.crawlAndImport;

/**
 * Generates the output for one node of a page; the filters attach one to each node they handle.
 */
public abstract class NodeCodeGenerator {

	/**
	 * Called with the node the generator was attached to; output goes through op.
	 */
	public abstract void generate(OutputProcessor op, Node node) throws CaiException;
}
