/*
 * One cell of an OutputNode_grid, fixed at its column and row, holding at most one content node
 * and optional layout values. Appending fills an empty cell, or otherwise delegates to the
 * existing content. So consecutive rich text merges into one node, while an image refuses and the
 * caller moves to another cell. Rendering writes a cell element with its index, any non-empty
 * layout values, a fixed wrap value and the content's widget definition nested inside.
 */
package norbelio.crawlAndImport;

/**
 * An object that adds nodes to an output table.
 */
public class OutputNode_gridCell extends OutputNodeProcessor
{
	private int col = 0;
	private int row = 0;
	private String width = "";
	private String height = "";
	private String align = "";
	private String valign = "";
	private OutputNodeProcessor content = null;
	
	public OutputNode_gridCell(int col, int row)
	{
		this.col = col;
		this.row = row;
	}
	
	
	/**
	 * The processor type is not checked here; the content's own getWidgetDefinition throws
	 * CaiException for unsupported processors.
	 */
	public String getWidgetDefinition(OutputProcessor outputProcessor) throws CaiException
	{
		
		StringBuffer buf = new StringBuffer();
		buf.append("    <cell>\n");
		buf.append("      <index>" + col + "," + row + "</index>\n");
		// Null or empty layout values are left out of the output.
		if (width != null && !width.equals("")) {
			buf.append("      <width>" + width + "</width>\n");
		}
		if (height != null && !height.equals("")) {
			buf.append("      <height>" + height + "</height>\n");
		}
		if (align != null && !align.equals("")) {
			buf.append("      <align>" + align + "</align>\n");
		}
		if (valign != null && !valign.equals("")) {
			buf.append("      <valign>" + valign + "</valign>\n");
		}
		buf.append("      <wrap>wrap</wrap>\n");
		
		if(content != null) {
			buf.append(content.getWidgetDefinition(outputProcessor));
		}
				
		buf.append("    </cell>\n");
		return buf.toString();
	}	
	
	
	
	
	/**
	 * See if we can append another node to the current cell
	 */
	public boolean canAppend(OutputNodeProcessor node) {
		// An empty cell accepts any node; otherwise the content decides.
		if (content == null) {
			return true;
		} else {
			return content.canAppend(node);
		}
	}
	
	
	
	public boolean append(OutputNodeProcessor node) {
		if (content == null) {
			// The first node appended becomes the content itself, and later appends go to that
			// node.
			content = node;
			return true;
		} else {
			return content.append(node);
		}
	}
	
	public OutputNodeProcessor getContent() {
		return content;
	}
	
	
	
	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getValign() {
		return valign;
	}

	public void setValign(String valign) {
		this.valign = valign;
	}

	
	
	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	public void setContent(OutputNodeProcessor content) {
		// Overwrites any existing content rather than merging. Null empties the cell.
		this.content = content;
	}


	/**
	 * Return a short value so we can tell what this node is for.
	 */
	public String toString() {
		// An empty cell prints as "-", for example "[1,0:-]"; rich-text content gives
		// "[1,0:{abc}]".
		String str = (content == null) ? "-" : content.toString();
		return "[" + col + "," + row + ":" + str + "]";
	}
}
