/*
 * Stores a sparse grid of cells keyed by the string "column:row", and grows its reported row and
 * column counts only as cells are created.
 */
package norbelio.crawlAndImport;

import java.util.Hashtable;

public class OutputTable {
	
	private int _numColumns;
	private int _numRows;
	private Hashtable<String,OutputTableCell> _table = new Hashtable<String,OutputTableCell>();
	

	/**
	 * A missing cell returns null unless createIfNotFound is set. In that case the new cell is
	 * stored and each dimension grows to index + 1, so creating (3,1) in an empty table gives 4
	 * columns and 2 rows.
	 */
	public OutputTableCell findTableCell(int column, int row, boolean createIfNotFound) {
		String index = cellIndex(column, row);
		
		OutputTableCell cell = _table.get(index);
		if (cell == null && createIfNotFound) {
			// Create the cell now
			cell = new OutputTableCell();
			_table.put(index, cell);
			
			// Update the number of rows and columns
			if (column >= _numColumns) {
				_numColumns = column + 1;
			}
			if (row >= _numRows) {
				_numRows = row + 1;
			}
		}
		return cell;
	}
	
	private String cellIndex(int column, int row) {
		return column + ":" + row;
	}

	public int getRows() {
		return _numRows;
	}

	public int getColumns() {
		return _numColumns;
	}

}
