package norbelio.transform;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A table of values with named columns, with rows stored in linked blocks.
 */
public class TransformData {

	/**
	 * setRow divides by this value while existing blocks were sized with it, so it must keep the
	 * same value for the life of the table.
	 */
	int ROWS_PER_BLOCK = 100;

	private String description = "";

	// The column names
	private String columnNames[];
	private int numColumns = 0;


	// Information on the rows.
	private BlockOfRows firstBlockOfRows = new BlockOfRows();
	private int numRows = 0;
	private class BlockOfRows {
		Object rows[];
		BlockOfRows nextBlockOfRows;

		private BlockOfRows()
		{
			rows = new Object[ROWS_PER_BLOCK];
			nextBlockOfRows = null;
		}
	}
	/**
	 * -1 means no row has been positioned on yet, so the first setRow call never takes the early
	 * return and always moves to a block.
	 */
	private int currentRowIndex = -1;
	private int currentBlockNo = -1;
	private int currentIndexInBlock = -1;
	private BlockOfRows currentBlock = null;

	public TransformData(Vector<String> columnNames)
	{
		numColumns = columnNames.size();
		this.columnNames = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			this.columnNames[i] = columnNames.elementAt(i);
		}
	}

	public TransformData(String columnNames[])
	{
		numColumns = columnNames.length;
		this.columnNames = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			this.columnNames[i] = columnNames[i];
		}
	}


	/**
	 * Position on the specified row.
	 * 
	 * @param rowIndex
	 */
	public void setRow(int rowIndex)
	{
		// Don't do anything if we haven't moved.
		if (currentRowIndex == rowIndex) {
			return;
		}

		// Move to the correct block
		int blockNo = rowIndex / ROWS_PER_BLOCK;
		// Changing blocks always walks from the first block, creating any missing blocks on the
		// way. Row 250 is block 2, index 50, so blocks 0 to 2 exist afterwards.
		if (currentBlockNo != blockNo) {

			// Get to the correct block
			currentBlock = firstBlockOfRows;
			for (int i = 0; i < blockNo; i++) {
				if (currentBlock.nextBlockOfRows == null) {
					currentBlock.nextBlockOfRows = new BlockOfRows();
				}
				currentBlock = currentBlock.nextBlockOfRows;
			}
			currentBlockNo = blockNo;
		}

		// Move to the correct place in the block
		currentIndexInBlock = rowIndex % ROWS_PER_BLOCK;
		// Every row that has been positioned on holds an Object[numColumns]. getValue and setValue
		// cast to this without a null check.
		if (currentBlock.rows[currentIndexInBlock] == null) {
			currentBlock.rows[currentIndexInBlock] = new Object[numColumns];
		}


		// Adjust the rows count
		currentRowIndex = rowIndex;
		// Reads also pass through here, so getValue on row 250 of an empty table makes getNumRows
		// return 251.
		if (rowIndex >= numRows) {
			numRows = rowIndex + 1;
		}
	}


	/**
	 * Get the String value of the specified row and column.
	 * 
	 * @param row
	 * @param column
	 * @return The value, or "" if it is not set.
	 */
	public String getString(int row, int column) throws TransformException
	{
		Object value = getValue(row, column);
		// Cells that are not set read as "", so they cannot be told apart from an empty string
		// here.
		if (value == null)
			return "";
		if (value instanceof String) {
			return (String) value;
		}

		throw new TransformException("getString(" + row + ", " + column + "): Expect value to be a String");
	}


	/**
	 * Get the object value at the specified row and column.
	 * 
	 * @param row
	 * @param column
	 * @return The value, or null if it is not set.
	 */
	public Object getValue(int row, int column) throws TransformException
	{
		if (row < 0) {
			throw new TransformException("Invalid row value: " + row);
		}
		if (column < 0 || column >= numColumns) {
			throw new TransformException("Invalid column value: " + column);
		}
		setRow(row);
		Object[] cols = (Object[]) currentBlock.rows[currentIndexInBlock];
		return cols[column];
	}

	
	public void setValue(int row, int column, Object value) throws TransformException
	{
		if (row < 0) {
			throw new TransformException("Invalid row value: " + row);
		}
		if (column < 0 || column >= numColumns) {
			throw new TransformException("Invalid column value: " + column);
		}
		setRow(row);
		Object[] cols = (Object[]) currentBlock.rows[currentIndexInBlock];
		cols[column] = value;
	}
	

	/**
	 * Return a copy of the column names.
	 * 
	 * @return
	 */
	public String[] getColumnNames()
	{
		String arr[] = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			arr[i] = columnNames[i];
		}
		return arr;
	}

	public int getNumColumns()
	{
		return numColumns;
	}

	public int getNumRows()
	{
		return numRows;
	}

	public void dump() throws TransformException
	{
		System.out.println("Rows: " + numRows + " Cols:" + numColumns);
		for (int col = 0; col < numColumns; col++) {
			System.out.print(columnNames[col] + "|");
		}
		System.out.println();
		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < numColumns; col++) {
				// Every cell must be a String or null, otherwise the cast throws
				// ClassCastException.
				String value = (String) getValue(row, col);
				if (value == null) {
					value = " ";
				}
				System.out.print(value + "|");
			}
			System.out.println();
		}
	}

	public void deleteColumn(int columnNo) throws TransformException
	{
		if (columnNo < 0 || columnNo >= numColumns) {
			throw new TransformException("invalid column number");
		}
		
		// Move the column names down
		for (int i = columnNo; (i + 1) < numColumns; i++) {
			columnNames[i] = columnNames[i + 1];
		}
		// The array keeps its length. Only the first numColumns entries are meaningful.
		columnNames[numColumns - 1] = null;
		
		// Move the column data down
		for (int row = 0; row < numRows; row++) {
			for (int col = columnNo; (col + 1) < numColumns; col++) {
				Object value =  getValue(row, col + 1);
				setValue(row, col, value);
			}
			setValue(row, numColumns - 1, null);			
		}
		
		// Number of columns has contracted
		numColumns--;
	}

	public void renameColumn(int columnNo, String name) throws TransformException
	{
		if (columnNo < 0 || columnNo >= numColumns) {
			throw new TransformException("invalid column number");
		}
		
		columnNames[columnNo] = name;
	}
	
	/**
	 * Try resolve a column name to a number.
	 * 
	 * @param column
	 * @return The column number, or -1.
	 */
	public int getColumnNo(String column)
	{
		try {

			// Maybe the column name is the number.
			int no = Integer.parseInt(column);
			return no;

		} catch (NumberFormatException e) {

			// See if we can find a column name that matches the string (including a regular expression).
			Pattern pattern = Pattern.compile(column);
			for (int i = 0; i < numColumns; i++) {
				Matcher matcher = pattern.matcher(columnNames[i]);
				if (matcher.matches()) {
					return i;
				}
			}
		}
		return -1;
	}
	

	public TransformData slice(int columnNums[]) throws TransformException
	{
		// Create an array of column names
		int numColumns = columnNums.length;
		String[] newNames = new String[numColumns];
		for (int i = 0; i < numColumns; i++) {
			int col = columnNums[i];
			newNames[i] = this.columnNames[col];
		}
		
		// Create the new rows array.
		TransformData newData = new TransformData(newNames);
		for (int row = 0; row < numRows; row++) {
			for (int i = 0; i < numColumns; i++) {
				int c = columnNums[i];
				// Columns may repeat or be reordered. Each row of the slice keeps the same row
				// number.
				Object value = getValue(row, c);
				newData.setValue(row, i, value);
			}
		}
		
		return newData;
	}


	/**
	 *  Create a new data set containing the rows where the value in the
	 *  specified column matches any of the match values.
	 *  
	 * @param column
	 * @param matchValues
	 * @param isRegexp
	 * @param negate
	 * @return The filtered data.
	 */
	public TransformData filter(String column, String[] matchValues, boolean isRegexp, boolean negate) throws TransformException
	{
		// Compile the patterns
		int matchColumn = getColumnNo(column);
		// These patterns are only filled in when isRegexp is true. The exact-match branch never
		// reads them.
		Pattern patterns[] = new Pattern[matchValues.length];
		if (isRegexp) {
			for (int i = 0; i < matchValues.length; i++) {
				patterns[i] = Pattern.compile(matchValues[i]);
			}
		}
		
		TransformData newData = new TransformData(getColumnNames());
		
		int newRow = 0;
		for (int row = 0; row < numRows; row++) {

			String value = (String) getValue(row, matchColumn);
			// A cell that is not set is compared as an empty string, so "" or a pattern that
			// matches empty selects unset cells.
			if (value == null) {
				value = "";
			}
			
			// See if the current line matches any of the values
			boolean acceptRow = false;
			for (int i = 0; i < matchValues.length; i++) {

				if (isRegexp) {
					Matcher matcher = patterns[i].matcher(value);			
					if (matcher.matches()) {
						// we found a match
						acceptRow = true;
						break;
					}					
				} else {
					if (value.equals(matchValues[i])) {
						// we found a match
						acceptRow = true;
						break;
					}
				}
			}
			
			// Negation is applied after matching, so with no match values and negate true every
			// row is kept.
			if (negate) {
				acceptRow = !acceptRow;
			}
			
			if (acceptRow) {
				// Copy the value to the new data set.
				for (int col = 0; col < numColumns; col++) {
					Object cell = getValue(row, col);
					newData.setValue(newRow, col, cell);
				}
				// Accepted rows are packed from row 0 in the new data set, with no gaps.
				newRow++;
			}
		}
		return newData;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
