/*
 * Reads and writes the first sheet of an Excel workbook through the jxl library, converting it to
 * and from TransformData. Both methods use one fixed layout taken from the constants: a
 * description cell at the top left, column headings on row 1, and data from row 2 onward. Reading
 * packs non-empty rows together, while writing puts data one row below FIRST_DATA_ROW. Any failure
 * is rethrown as a TransformException that carries only the original exception's text.
 */
package norbelio.transform;

import com.evnoria.data.XNodes;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class Spreadsheet {
	public static final int DESCRIPTION_ROW = 0;
	public static final int DESCRIPTION_COLUMN = 0;
	public static final int HEADING_ROW = 1;
	public static final int FIRST_DATA_ROW = 2;
	public static final int FIRST_DATA_COLUMN = 0;
	
	public static TransformData readSpreadsheet(XNodes def, String filename) throws TransformException {
		try {
			// Layout of the spreadsheet
			int descriptionColumn = DESCRIPTION_COLUMN;
			int descriptionRow = DESCRIPTION_ROW;
			int headingRow = HEADING_ROW;
			int firstDataColumn = FIRST_DATA_COLUMN;
			int firstDataRow = FIRST_DATA_ROW;
			
			// Open the spreadsheet
				File file = new File(filename);
			// A missing file is reported on standard output and returns null instead of throwing,
			// so callers must check for null.
			if (!file.exists()) {
				System.out.println("Does not exist: " + filename);
				return null;
			}
			Workbook workbook = Workbook.getWorkbook(file);
			Sheet sheet = workbook.getSheet(0);		// Just use first tab
		    
		    // Get the description
		    String description = null;
		    if (descriptionColumn>=0 && descriptionRow>=0) {
		    	Cell cell = sheet.getCell(descriptionColumn, descriptionRow);
		    	description = cell.getContents();
		    }
		    
		    // For each column, get the column name
		    Vector<String> columnNames = new Vector<String>();
		    // The column count comes from the sheet's used width, so a sheet whose widest row has
		    // five cells gives five headings, blank ones included.
		    int numColumns = sheet.getColumns() - firstDataColumn;
		    for (int c=0; c<numColumns; c++) {
		    	Cell cell = sheet.getCell(c+firstDataColumn, headingRow);
		    	String value = cell.getContents();
		    	columnNames.add(value);
		    }
			TransformData bd = new TransformData(columnNames);
			if (description != null) {
				bd.setDescription(description);
			}
		    
			// For each row of data (empty rows are skipped)
		    int numRows = sheet.getRows() - firstDataRow;
		    // i counts stored rows only and advances just when a sheet row had a non-empty cell,
		    // so sheet rows 2, 3 (blank) and 4 become data rows 0 and 1.
		    int i=0;
		    for (int r=0; r<numRows; r++) {
		    	boolean haveValue = false;
			    for (int c=0; c<numColumns; c++) {
			    	Cell cell = sheet.getCell(c+firstDataColumn, r+firstDataRow);
			    	String value = cell.getContents();
			    	// Empty cells are not stored, which leaves those positions unset in the
			    	// TransformData.
			    	if (value!=null && !value.equals("")) {
			    		haveValue = true;
			    		bd.setValue(i, c, value);
			    	}
			    }
			    if (haveValue) {
			    	i++;
			    }
		    }
		    return bd;
		} catch (Exception e) {
			// Only the exception's text is kept; the cause and stack trace are dropped.
			throw new TransformException(e.toString());
		}
	}
	
	/**
	 * Write transform data to a spreadsheet.
	 * @param def
	 * @param data
	 * @param filename
	 * @throws TransformException 
	 */
	public static void writeSpreadsheet(XNodes def, TransformData data, String filename) throws TransformException {
		try {
			// Layout of the spreadsheet
			int descriptionColumn = DESCRIPTION_COLUMN;
			int descriptionRow = DESCRIPTION_ROW;
			int headingRow = HEADING_ROW;
			int firstDataColumn = FIRST_DATA_COLUMN;
			int firstDataRow = FIRST_DATA_ROW;

		    // Open the spreadsheet
			FileOutputStream os = new FileOutputStream(filename);
			try {
		    WritableWorkbook workbook = Workbook.createWorkbook(os);
		    WritableSheet sheet = workbook.createSheet("Data", 0);
		    
			// Add the description
			if (descriptionColumn>=0 && descriptionRow>=0) {
				String description = data.getDescription();
				Label label = new Label(descriptionColumn, descriptionRow, description);
				sheet.addCell(label);
			}
		    
			// Add column headings
			String[] columnNames = data.getColumnNames();
			for (int i=0; i<columnNames.length; i++) {
				Label label = new Label(i+firstDataColumn, headingRow, columnNames[i]);
				sheet.addCell(label);
			}
			
			// Add the data
			for (int row = 0; row < data.getNumRows(); row++) {
				for (int col = 0; col < data.getNumColumns(); col++) {
					// The cast expects every stored value to be a String, and null values produce
					// no cell.
					String value = (String) data.getValue(row, col);
					if (value != null) {
						// The extra +1 leaves sheet row FIRST_DATA_ROW blank, so data row 0 lands
						// on sheet row 3; reading the file back skips that blank row.
						Label label = new Label(col+firstDataColumn, row+firstDataRow+1, value);
						sheet.addCell(label);						
					}
					
				}
			}
			
		    // All sheets and cells added. Now write out the workbook
			workbook.write();
		    workbook.close();
			} finally {
				os.close();
			}

		} catch (Exception e) {
			throw new TransformException(e.toString());
		}
	}
}
