package norbelio.crawlAndImport;

/**
 * An object that adds nodes to an output table.
 */
public abstract class OutputNodeContainer extends OutputNodeProcessor
{
	/**
	 * Used as a tag: OutputNode_grid and OutputProcessor compare it to "tableGrid" to choose the
	 * output layout.
	 */
	private String description;
	
	public OutputNodeContainer(String desc)
	{
		this.description = desc;
	}
	
	/**
	 * Move to the next position for content.
	 */
	public abstract void next();
	
	/**
	 * Set the content an OutputNodeProcessor into a container at the
	 * current position.
	 * 
	 * @param on The node object to add.
	 */
	public abstract void setContent(OutputNodeProcessor on);
	
	/**
	 * Get the description of the node this container processes.
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Return a short value so we can tell what this node is for.
	 */
	public String toString() {
		return "[" + description + "]";
	}

}
