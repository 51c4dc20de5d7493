package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

public class TransformPlugin_checkColumns implements TransformPlugin {
           
    @Override
	public String transform(XNodes def, TransformParams files) throws TransformException {
        try {
        	// Build an array with the required columns
	        TransformData data = files.inputs[0];

        	// Required column names come from each column element of the definition, in definition
        	// order.
        	XNodes columns = def.getNodes("./column");
        	String[] requiredColumns = new String[columns.getNumNodes()];
        	int i = 0;
        	while(columns.next()) {
        		String column = columns.getText(".");
        		requiredColumns[i] = column;
        		i++;
        	}

        	// Build an array with the columns found in the input data
            String[] dataColumns = data.getColumnNames();

            // Check if all the required columns are present
            String sep = ": missing column (";
        	String missingColumnsStr = "";
        	// Names are compared exactly, so case or spacing differences count as missing.
        	for(int k = 0; k<requiredColumns.length; k++) {
        		// Search for this column in the input data
        		boolean found = false;
        		for(int j = 0; j < dataColumns.length; j++) {
        			if (dataColumns[j].equals(requiredColumns[k])) {
        				// Yes, this is the one we need
        				found = true;
        				break;
        			}
        		}
        		if (!found) {
        			// Missing column
        			missingColumnsStr += sep + requiredColumns[k];
        			sep = ", ";
        		}
        	}
        	if (!missingColumnsStr.equals("")) {
        		missingColumnsStr += ") ";
        	}

        	// Search for extra columns (in addition to the required ones supplied)
        	String extraColumnsStr = "";
        	sep = ": extra column(";
            // Extra columns are allowed only when allowExtraColumns starts with Y in any case,
            // such as "yes"; an empty value rejects them.
            if (!def.getText("./allowExtraColumns").toUpperCase().startsWith("Y")) {
        		
        		// We don't allow additional columns. Check that all the input columns
        		// are in the list of required columns
	        	for(int k = 0; k < dataColumns.length; k++) {
	        		// Search for this column in the required columns
	        		boolean found = false;
	        		for(int j = 0; j < requiredColumns.length; j++) {
	        			if (requiredColumns[j].equals(dataColumns[k])) {
	        				// Yes, this is the one we need
	        				found = true;
	        				break;
	        			}
	        		}
	        		if (!found) {
	        			// Extra column
	        			extraColumnsStr += sep + dataColumns[k];
	        			sep = ", ";
	        		}
	        	}
	        	if (!extraColumnsStr.equals("")) {
	        		extraColumnsStr += ") ";
	        	}
	        }
        	
        	// Has an error occurred?
        	if (! missingColumnsStr.equals("") || ! extraColumnsStr .equals("")) {
        		// Yes - display the error to the user
        		throw new TransformException("Invalid input data: " + missingColumnsStr + extraColumnsStr);
        	}
	        		
	        // No error - everything is ok.
        	return "done";

        }
        catch(XDataException e) {
            throw new TransformException("<literal> error: " + e.toString());
        }
    }
}
