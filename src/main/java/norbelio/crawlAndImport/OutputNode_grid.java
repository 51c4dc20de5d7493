/*
 * A grid of cells stored in a Hashtable keyed by "col,row" and filled through a cursor
 * (currentCol, currentRow). next() moves the cursor either along the row or to the start of the
 * next row, depending on the flag given to the constructor. numCols and numRows only grow as the
 * cursor moves. append, canAppend and setContent act on the cell under the cursor and create it on
 * first use. getWidgetDefinition renders either the single cell's content on its own or a
 * GridWidget holding every stored cell, wrapped in a two-column outer grid when the description is
 * "tableGrid".
 */
package norbelio.crawlAndImport;

import java.util.Hashtable;

/**
 * A grid of columns and rows.
 */
public class OutputNode_grid extends OutputNodeContainer {

	private int currentRow = 0;
	private int currentCol = 0;
	private int numRows = 1;
	private int numCols = 1;
	private String width = "";
	private String height = "";
	private String align = "";
	private String valign = "";
	private Hashtable<String,OutputNode_gridCell> cells;
	private boolean _expandHorizontally;

	public OutputNode_grid(String description, boolean expandHorizontally) {
		super(description);
		this.cells = new Hashtable<String,OutputNode_gridCell>();
		this._expandHorizontally = expandHorizontally;
		currentRow = 0;
		currentCol = 0;
	}


	public String getWidgetDefinition(OutputProcessor outputProcessor) throws CaiException {

		if (outputProcessor instanceof OutputProcessor_wbdImport) {
			OutputProcessor_wbdImport op2 = (OutputProcessor_wbdImport) outputProcessor;
			StringBuffer buf = new StringBuffer();
			// The shortcut applies only while the cursor has never left (0,0) and no layout value
			// is set. No grid widget is written; the result is the content of cell (0,0), or an
			// empty string if that cell or its content is missing. getCell is called with false so
			// rendering adds no cell.
			if (numRows == 1 && numCols == 1 && width.equals("") && height.equals("") && align.equals("") && valign.equals("")) {
				// Just a single cell
				OutputNode_gridCell cell = getCell(0, 0, false);
				OutputNodeProcessor content = (cell == null) ? null : cell.getContent();
				if (content != null) {
					buf.append(content.getWidgetDefinition(outputProcessor));
				}
				
				} else {
				boolean requireWrapperTable = false;
				// OutputProcessor.checkTypeOfNewSection gives this description to the tables it
				// builds for bullet sections.
				if (getDescription().equals("tableGrid")) {
					requireWrapperTable = true;
				}
				
				if (requireWrapperTable) {
					buf.append("<widget>\n");
					buf.append("  <widgetClass>norbelio.wbd.GridWidget</widgetClass>\n");
					// The wrapper calls nextId before the inner grid does.
					buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
					buf.append("  <linkedWidget>toolbox.grid</linkedWidget>\n");
					buf.append("  <cols>2</cols>\n");
					buf.append("  <rows>1</rows>\n");
					buf.append("  <width>100%</width>\n");
					buf.append("  <align>left</align>\n");
				
					// Cell 0,0 of the wrapper is left open so that the inner grid widget is
					// written inside it. It is closed after the inner grid, and a second, empty,
					// right-aligned cell 1,0 follows.
					buf.append("    <cell>\n");					// Add the cell container
					buf.append("      <index>0,0</index>\n");
					buf.append("      <align>left</align>\n");
					buf.append("      <valign>top</valign>\n");
					
				}
				
				buf.append("<widget>\n");
				buf.append("  <widgetClass>norbelio.wbd.GridWidget</widgetClass>\n");
				buf.append("  <idWithinRootWidget>" + op2.nextId() + "</idWithinRootWidget>\n");
				buf.append("  <linkedWidget>toolbox.grid</linkedWidget>\n");
				// These are the cursor's high-water marks. For example, two nextColumn calls on
				// row 0 and then nextRow give cols 3 and rows 2, even if some of those cells were
				// never created.
				buf.append("  <cols>" + numCols + "</cols>\n");
				buf.append("  <rows>" + numRows + "</rows>\n");
				if (width != null && !width.equals("")) {
					buf.append("  <width>" + width + "</width>\n");
				}
				if (height != null && !height.equals("")) {
					buf.append("  <height>" + height + "</height>\n");
				}
				if (align != null && !align.equals("")) {
					buf.append("  <align>" + align + "</align>\n");
				} else {
					// An empty align defaults to left, but an empty valign is left out.
					buf.append("  <align>left</align>\n");
				}
				if (valign != null && !valign.equals("")) {
					buf.append("  <valign>" + valign + "</valign>\n");
				}
				
				// Hashtable iteration order is unspecified, so cells may be written out of
				// position order. Each cell carries its own index element.
				for(OutputNode_gridCell on : cells.values()) {
					buf.append(on.getWidgetDefinition(outputProcessor));
				}
	
				
				buf.append("</widget>\n");
				
				if (requireWrapperTable) {
					buf.append("    </cell>\n");
					
					buf.append("    <cell>\n");					// Add the cell container
					buf.append("      <index>1,0</index>\n");
					buf.append("      <align>right</align>\n");
					buf.append("      <valign>top</valign>\n");
					buf.append("      <wrap>wrap</wrap>\n");
					buf.append("    </cell>\n");
					
					buf.append("</widget>\n");
				}
			}
			
			
			return buf.toString();
		} else {
			throw new CaiException("Invalid output processor");
		}
	}
	
	public int getCurrentRow() {
		return currentRow;
	}


	public int getCurrentCol() {
		return currentCol;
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


	/**
	 * Move to the next column if this grid expands horizontally,
	 * otherwise to the start of the next row.
	 */
	public void next() {
	
		if (_expandHorizontally) {
			nextColumn();
		} else {
			nextRow();
		}
	}

	/**
	 * For example, col 2 and row 1 give "2,1", the same text the cell writes as its index.
	 */
	public String index(int col, int row) {
		return col + "," + row;
	}

	/**
	 * See if we can append another node to the current cell
	 */
	public boolean canAppend(OutputNodeProcessor node) {
		// Through currentCell, this adds an empty cell at the cursor if none exists, and an empty
		// cell accepts any node.
		OutputNode_gridCell cell = currentCell();
		return cell.canAppend(node);
	}
	
	public boolean append(OutputNodeProcessor node) {
		OutputNode_gridCell cell = currentCell();
		return cell.append(node);
	}
	
	
	public OutputNode_gridCell currentCell() {
		if (currentRow < 0) {
			currentRow = 0;
		}
		return getCell(currentCol, currentRow, true);
	}
	
	/**
	 * With createIfNotFound false, a missing cell returns null, so rendering and toString leave
	 * the table unchanged.
	 */
	public OutputNode_gridCell getCell(int col, int row, boolean createIfNotFound) {
		
		String index = index(col, row);
		OutputNode_gridCell cell = cells.get(index);
		if (cell == null && createIfNotFound) {
			cell = new OutputNode_gridCell(col, row);
			cells.put(index, cell);
		}
		return cell;
	}
	
	/**
	 * Return a short value so we can tell what this node is for.
	 */
	public String toString() {
		String s = "[" + getDescription() + ":" + currentCol + "," + currentRow + "]";
		
		OutputNode_gridCell cell = getCell(currentCol, currentRow, false);
		if (cell != null) {
			s += "=" + cell.toString();
		}
		
		return s;
	}


	public void nextColumn() {
		currentCol++;
		// The row is not changed. numCols stays one past the largest column reached.
		if (currentCol >= numCols) {
			numCols = currentCol + 1;
		}
	}

	public void nextRow() {
		currentRow++;
		if (currentRow >= numRows) {
			numRows = currentRow + 1;
		}
		// The column goes back to 0, but numCols keeps its width from earlier rows.
		currentCol = 0;
	}


	/**
	 * Replaces whatever the current cell holds, whereas append merges into it.
	 */
	public void setContent(OutputNodeProcessor on) {
		OutputNode_gridCell cell = currentCell();
		cell.setContent(on);
	}

	
}
