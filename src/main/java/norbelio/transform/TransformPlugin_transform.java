/*
 * Applies a list of column and row operations, in document order, to the first input table and
 * stores the final table as the first output. Each <transform> element's <op> text picks the
 * branch: deleteColumn and renameColumn are called on the current table, while filter and slice
 * replace it with the table they return, so each later op works on the result of the earlier ones.
 * Data errors are rethrown as TransformException, and in that case no output is set.
 */
package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

/**
 * The processing of a /phinza/transform definition document.
 * 
 *
 */
public class TransformPlugin_transform implements TransformPlugin {

	public String transform(XNodes def,TransformParams files)
	throws TransformException {
		
		/*
		 * This plugin is a transform, so it has an input and an output.
		 */
		TransformData data = files.inputs[0];
		
		try {
			// Loop through the transform definitions
			XNodes list = def.getNodes("./transform");
			// Column names are resolved against the current table at each step, so a rename or
			// delete earlier in the list changes which names later ops can find.
			while (list.next()) {
				
				// An op that matches none of the four names falls through the whole chain and is
				// skipped without any error.
				String op = list.getText("op");
				if (op.equals("deleteColumn")) {
					/***************
					 * deleteColumn
					 ***************/
					String column = list.getText("column");
					if (column.equals("")) {
						throw new TransformException("<deleteColumn> missing <column>");
					}
					// A negative column number means the name is not in the table, so it is
					// reported here rather than passed on to deleteColumn.
					int columnNo = data.getColumnNo(column);
					if (columnNo < 0) {
						throw new TransformException("Unknown column '" + column + "'");
					}
					data.deleteColumn(columnNo);
					
				} else if (op.equals("renameColumn")) {
					/***************
					 * renameColumn
					 ***************/
					String column = list.getText("column");
					if (column.equals("")) {
						throw new TransformException("<renameColumn> missing <column>");
					}
					String newName = list.getText("newName");
					if (newName.equals("")) {
						throw new TransformException("<renameColumn> missing <newName>");
					}
					int columnNo = data.getColumnNo(column);
					if (columnNo < 0) {
						throw new TransformException("Unknown column '" + column + "'");
					}
					data.renameColumn(columnNo,newName);
					
				} else if (op.equals("filter")) {
					/***************
					 * filter
					 ***************/
					String column = list.getText("column");
					if (column.equals("")) {
						throw new TransformException("<renameColumn> missing <column>");
					}
					XNodes valueList = list.getNodes("./value");
					int numValues = valueList.getNumNodes();
					if (numValues == 0) {
						throw new TransformException("<filter> must specify <value>");
					}
					
					String[] values = new String[numValues];
					int i = 0;
					while (valueList.next()) {
						values[i] = valueList.getText(".");
						i++;
					}
					
					// Any text starting with "y" or "Y", such as "yes", turns the flag on; empty
					// or other text leaves it off.
					boolean isRegexp = list.getText("./regexp").toUpperCase().startsWith("Y");
					boolean negate = list.getText("./negate").toUpperCase().startsWith("Y");
					data = data.filter(column, values, isRegexp, negate);
					
				} else if (op.equals("slice")) {
					/***************
					 * slice
					 ***************/
					XNodes selectList = list.getNodes("./select");
					int numColumns = selectList.getNumNodes();
					int[] columns = new int[numColumns];
					String[] newNames = new String[numColumns];
					int i = 0;
					while (selectList.next()) {
						String column = selectList.getText("column");
						if (column.equals("")) {
							throw new TransformException("<slice>.<select> missing <column>");
						}
						int columnNo = data.getColumnNo(column);
						if (columnNo < 0) {
							throw new TransformException("<slice>.<select>: Unknown column '" + column + "'");
						}
						columns[i] = columnNo;
						
						String newName = selectList.getText("newName");
						if (newName.equals("")) {
							// A null entry means the column keeps its current name when the rename
							// loop runs after the slice.
							newNames[i] = null;
						} else {
							newNames[i] = newName;
						}
						i++;
					}
					
					// Reduce the number of columns - i.e. drop all columns not selected.
					data = data.slice(columns);
					
					// And rename any columns
					for (int j = 0; j < numColumns; j++) {
						// Renaming uses position j because the sliced columns are paired with
						// newNames by index; selecting columns 4 and 1 gives new positions 0 and
						// 1.
						if (newNames[j] != null) {
							data.renameColumn(j,newNames[j]);
						}
					}
					
				}
			}
			
		} catch (XDataException e) {
			throw new TransformException("transform error: " + e);
		}
		
		// That's all. Save the transformed data in the outputs.
		files.outputs[0] = data;
		// Reached only when every op succeeded; any failure throws before the output is set.
		return "done";
	}
}
