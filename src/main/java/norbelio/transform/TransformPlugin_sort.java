package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The processing of a /phinza/transform definition document that
 * includes a &lt;sort&gt; tag.
 * 
 */
public class TransformPlugin_sort implements TransformPlugin {
	
	private class SortableRow implements Comparable<SortableRow> {
		int rowNo;
		String[] values;
		boolean isNumeric[];
		
		SortableRow(int rowNo,String[] values,boolean[] isNumeric) {
			this.rowNo = rowNo;
			this.values = values;
			this.isNumeric = isNumeric;
		}

		/**
		 * Rows are compared as strings column by column, so "10" sorts before "9". The isNumeric
		 * flags are not used here, and a null cell throws.
		 */
		@Override
		public int compareTo(SortableRow other) {
			for (int i = 0; i < values.length; i++) {
				int rv = values[i].compareTo(other.values[i]);
				if (rv != 0) {
					return rv;
				}
			}
			return 0;
		}
	}

	public String transform(XNodes def,TransformParams files)
	throws TransformException {
		
		try {
			// Obtain the input file we'll be sorting
			TransformData data = files.inputs[0];
			
			// Get the sort columns
			XNodes columns = def.getNodes("./column");
			int numSortColumns = columns.getNumNodes();
			int[] sortColumnNos = new int[numSortColumns];
			int i = 0;
			while (columns.next()) {
				// Get the column number for this <column>
				String column = columns.getText(".");
				// An unknown column name is reported rather than stored.
				int columnNo = data.getColumnNo(column);
				if (columnNo < 0) {
					throw new TransformException("<sort> unknown column: " + column);
				}
				sortColumnNos[i] = columnNo;
				i++;
			}
			
			// Create a list of the values which will get sorted.
			Vector<SortableRow> sortList = new Vector<SortableRow>();
			for (int row = 0; row < data.getNumRows(); row++) {
				String[] values = new String[numSortColumns];
				boolean isNumeric[] = new boolean[numSortColumns];
				for (int k = 0; k < numSortColumns; k++) {
					int col = sortColumnNos[k];
					values[k] = (String) data.getValue(row,col);
					isNumeric[k] = false; //TODO should detect automatically
				}

				// Create a row, consisting of the values, and add it to the list
				SortableRow sr = new SortableRow(row,values,isNumeric);
				sortList.add(sr);
			}
			
			// Do the sort
			Collections.sort(sortList);
			
			// Create the new data file, containing the data sorted by the specified columns.
			TransformData newData = new TransformData(data.getColumnNames());
			Enumeration<SortableRow> sortedRows = sortList.elements();
			int numColumns = data.getNumColumns();
			int row = 0;
			while (sortedRows.hasMoreElements()) {
				SortableRow sr = sortedRows.nextElement();
				
				// Copy all the columns from this row of the original data
				for (int col = 0; col < numColumns; col++) {
					// Every column of the output row is copied from the original row this sorted
					// entry came from.
					int oldRow = sr.rowNo;
					String value = (String) data.getValue(oldRow,col);
					newData.setValue(row,col,value);
				}
				row++;
			}
			
			// That's all. Save the transformed data in the outputs.
			files.outputs[0] = newData;
			return "done";
			
		} catch (XDataException e) {
			throw new TransformException("<literal> error: " + e.toString());
		}
	}

}
