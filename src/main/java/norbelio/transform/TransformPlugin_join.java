package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.util.Hashtable;

/**
 * Join two sets of data into a common set, based on the join criteria
 * specified in the data definition.
 * 
 */
public class TransformPlugin_join implements TransformPlugin {
	
	// Determines what to do when a join fails because the foreign key cannot
	// be matched to a key in one of the entities to be joined.
	public static final String INVALID_KEY_MODE_FAIL = "fail";
	public static final String INVALID_KEY_MODE_PARTIAL_LOAD = "partial";
	public static final String INVALID_KEY_MODE_IGNORE = "ignore";
	
	/**
	 * A row in a to-be-joined table, which is comprised of the
	 * key columns.
	 *
	 */
	private class RowKey {
		int rowNo;
		
		/** The columns that comprise the keys */
		String[] values;
		
		/**
		 * Constructor
		 * @param rowNo The row number in the table.
		 * @param values The columns that comprise the key.
		 */
		RowKey(int rowNo,String[] values) {
			this.rowNo = rowNo;
			this.values = values;
		}

		/**
		 * Compares key values position by position; both keys must have the same length, since the
		 * other key's array is indexed by this key's length, and a null key value throws.
		 */
		public boolean equals(Object obj) {
			RowKey other = (RowKey) obj;
			for (int i = 0; i < values.length; i++) {
				if (!values[i].equals(other.values[i])) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Summing the value hashes keeps this consistent with equals, since equal keys have equal
		 * values in the same positions. Order is ignored, so ("a","b") and ("b","a") share a
		 * bucket but still compare unequal.
		 */
		public int hashCode() {
			int hashCode = 0;
			for (int i = 0; i < values.length; i++) {
				hashCode += values[i].hashCode();
			}
			return hashCode;
		}
	}


	public String transform(XNodes def,TransformParams files)
	throws TransformException {
		
		try {
			// Obtain the input files.
			// One is the orignal data, and the other (plugin 'source')
			// is the lookup data.
			TransformData originalData = files.inputs[0];
			TransformData lookupData = files.inputs[1];
			int numOriginalColumns = originalData.getNumColumns();
			String originalColumnNames[] = originalData.getColumnNames();
			String lookupColumnNames[] = lookupData.getColumnNames();
			String invalidKeyMode = def.getText("invalidKeyMode");
			
			// The foreign key columns from the original data.
			XNodes foreignKeyColumns = def.getNodes("./foreignKey");
			// The <foreignKey> and <key> lists are matched by position, so the first foreign key
			// is compared with the first key, and so on.
			int numForeignKeys = foreignKeyColumns.getNumNodes();
			int [] foreignKeyColumnNos = new int[numForeignKeys];
			int i = 0;
			while (foreignKeyColumns.next()) {
				// Get the column number for this <foreignKey> column
				String column = foreignKeyColumns.getText(".");
				int columnNo = originalData.getColumnNo(column);
				if (columnNo < 0) {
					throw new TransformException("Unknown <foreignKey>: " + column);
				}
				foreignKeyColumnNos[i] = columnNo;
				i++;
			}
			
			// The key columns from the lookup data. Same number of columns as the foreign keys
			XNodes keyColumns = def.getNodes("./key");
			int numKeyColumns = keyColumns.getNumNodes();
			int[] keyColumnNos = new int[numKeyColumns];
			i = 0;
			while (keyColumns.next()) {
				// Get the column number for this <key> column
				String column = keyColumns.getText(".");
				int columnNo = lookupData.getColumnNo(column);
				if (columnNo < 0) {
					throw new TransformException("Unknown <key>: " + column);
				}
				keyColumnNos[i] = columnNo;
				i++;
			}
			// This check runs only after both lists are resolved, so an unknown column name is
			// reported before a count mismatch.
			if (numForeignKeys != numKeyColumns) {
				throw new TransformException("Number of <from> and <key> tags do not match up");
			}
			
			// These are the columns that will get added to the
			// original columns to produce the result of the join.
			XNodes joinColumns = def.getNodes("./join");
			int numJoinColumns = joinColumns.getNumNodes();
			int joinColumnNos[] = new int[numJoinColumns];
			i = 0;
			while (joinColumns.next()) {
				// Get the column number for this <join> column
				String column = joinColumns.getText(".");
				int columnNo = lookupData.getColumnNo(column);
				if (columnNo < 0) {
					throw new TransformException("Unknown <column>: " + column);
				}
				joinColumnNos[i] = columnNo;
				i++;
			}
			
			// Create a lookup table from the key values to the row
			// in the lookup data
			Hashtable<RowKey,RowKey> lookup = new Hashtable<RowKey,RowKey>();
			for (int row = 0; row < lookupData.getNumRows(); row++) {
				String[] keyValues = new String[numKeyColumns];
				boolean isNumeric[] = new boolean[numKeyColumns];
				
				// Get the value in each key column
				for (int k = 0; k < numKeyColumns; k++) {
					int col = keyColumnNos[k];
					keyValues[k] = (String) lookupData.getValue(row,col);
					isNumeric[k] = false; //TODO should detect automatically
				}
				
				// Create a row, consisting of the key values, and add it to the lookup table
				RowKey rowKey = new RowKey(row,keyValues);
				// When two lookup rows share a key, the later one replaces the earlier, so joins
				// use the last matching row.
				lookup.put(rowKey,rowKey);
			}
			
			// Now for every row in the original, find the corresponding joining values from
			// the lookup data and copy them to the output file.
			
			// Get the column names for the new file.
			String[] newColumnNames = new String[numOriginalColumns + numJoinColumns];
			// Rejected rows keep the original columns plus one extra "rejectionReason" column at
			// index numOriginalColumns.
			String[] rejectColumnNames = new String[numOriginalColumns + 1];
			for (int k = 0; k < numOriginalColumns; k++) {
				newColumnNames[k] = originalColumnNames[k];
				rejectColumnNames[k] = originalColumnNames[k];
			}
			rejectColumnNames[numOriginalColumns] = "rejectionReason";
			for (int k = 0; k < numJoinColumns; k++) {
				int columnNo = joinColumnNos[k];
				newColumnNames[numOriginalColumns + k] = lookupColumnNames[columnNo];
			}
			
			// Create the new data, and copy in the original data
			TransformData newData = new TransformData(newColumnNames);
			TransformData rejectData = new TransformData(rejectColumnNames);
			
			int newRow = 0;
			int rejectRow = 0;
			boolean rowNotFound = false;
			for (int row = 0; row < originalData.getNumRows(); row++) {
				
				// Get the key columns from this row of the original data  
				String[] keyValues = new String[numForeignKeys];
				for (int k = 0; k < numForeignKeys; k++) {
					int col = foreignKeyColumnNos[k];
					keyValues[k] = (String) originalData.getValue(row, col);
				}
				
				// See whether we have these keys in the key lookup data
				RowKey rowKey = new RowKey(row,keyValues);
				// The lookup returns the stored key, whose rowNo refers to the lookup data rather
				// than to this original row.
				rowKey = lookup.get(rowKey);
				
				boolean addToOutput = false;
				boolean addToReject = false;
				
				if (rowKey == null) {
					// Didn't find a matching key somewhere.
					// What to we do about it?
					if (invalidKeyMode.equals(INVALID_KEY_MODE_FAIL)) {
						addToReject = true;
					} else if (invalidKeyMode.equals(INVALID_KEY_MODE_IGNORE)) {
						addToOutput = true;
					} else if (invalidKeyMode.equals(INVALID_KEY_MODE_PARTIAL_LOAD)) {
						addToReject = true;
					}
					rowNotFound = true;
					
				} else {
					// We matched the keys, but in fail mode the joined records
					// also go to the rejection records so they get reprocessed
					addToOutput = true;
					// In fail mode even matched rows are copied to the reject data, so a failed
					// run's retry input holds every original row, not only the unmatched ones.
					if (invalidKeyMode.equals(INVALID_KEY_MODE_FAIL)) {
						addToReject = true;
					}
				}
				
				// Add this to the reject records if necessary
				if (addToReject) {
					for (int col = 0; col < numOriginalColumns; col++) {
						String value = (String) originalData.getValue(row, col);
						rejectData.setValue(rejectRow,col,value);
					}
					// Matched rows that are rejected in fail mode get no rejection reason; that
					// cell stays unset.
					if (rowKey == null) {
						// Add the reason for rejection
						rejectData.setValue(rejectRow,numOriginalColumns,"Unknown key");
					}
					rejectRow++;
				}

				// Add this to the output
				if (addToOutput) {
				
					// Copy the colums from the original data
					for (int col = 0; col < numOriginalColumns; col++) {
						String value = (String) originalData.getValue(row, col);
						newData.setValue(newRow, col, value);
					}
				
					// Copy the values from the join columns of the matching lookup row
					if (rowKey != null) {
						for (int k = 0; k < numJoinColumns; k++) {
							int col = joinColumnNos[k];
							String value = (String) lookupData.getValue(rowKey.rowNo, col);
							newData.setValue(newRow, numOriginalColumns + k, value);
						}
					}
					newRow++;
				}
			}
			
			// Determine what to do with the original data and the reject data depending on the settings.
			String status = "done";
			// In fail mode the output is written only when every row matched; otherwise only
			// retryInputs[0] is set and the status is "failed".
			if (invalidKeyMode.equals(INVALID_KEY_MODE_FAIL)) {
				if (rowNotFound) {
					// Step failed, so send the rejected data to be resubmitted to us when resubmitted.
					files.retryInputs[0] = rejectData;
					// Nothing is put in the output.
					status = "failed";
				} else {
					// All rows were joined.
					files.outputs[0] = newData;
					// And no reprocessing is required.
				}
			} else if (invalidKeyMode.equals(INVALID_KEY_MODE_IGNORE)) {
				// Don't take any notice
				files.outputs[0] = newData;
				status = "done";
			} else if (invalidKeyMode.equals(INVALID_KEY_MODE_PARTIAL_LOAD)) {
				if (rowNotFound) {
					// Step partially succeeded, so send the rejected data to be resubmitted to us when resubmitted.
					files.retryInputs[0] = rejectData;
					status = "partial";
				}
				files.outputs[0] = newData;			
			} else {
				throw new TransformException("<join>: Invalid value for <invalidKeyMode>: " + invalidKeyMode);
			}

			return status;
		} catch (XDataException e) {
			throw new TransformException("<join> error: " + e.toString());
		}
		
	}

}
