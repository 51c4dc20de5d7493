package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import norbelio.misc.TtConfig;
import norbelio.repository.RepositoryException;

/**
 * Parse an LDIF file and load the searched elements into data.
 *
 */
public class TransformPlugin_ldif implements TransformPlugin {
		
	/**
	 * Relative <ldifFile> names are resolved inside this local config directory.
	 */
	public static final String LDIF_DUMP_DIRECTORY = "local-data";
	
	/**
	 * requiredDn, valuesToKeep, output and currentRow are instance state filled during transform,
	 * so one instance should run transform only once; a second run would add to the requiredDn
	 * pattern left by the first.
	 */
	private Vector<DnPart> requiredDn = new Vector<DnPart>();
	
	private class DnPart {
		String name;
		String value;
		
		/**
		 * Constructor.
		 * @param name
		 * @param value
		 */
		DnPart(String name,String value) {
			this.name = name;
			this.value = value;
		}
		
		String getName() { return name; }
		String getValue() { return value; }
		
		public String toString() {
			return name + "=" + value;
		}
	}

	// The output data, if the current DN matches the pattern of
	// required DN's.
	private Hashtable<String,Integer> valuesToKeep = new Hashtable<String,Integer>();
	private boolean currentDnMatches = false;
	private TransformData output;
	private int currentRow = -1;
	
	// A "*" value in the required DN matches any value.
	private boolean matchesTheRequireDn(Vector<DnPart> dn) throws XDataException {
		if (dn.size() != requiredDn.size()) {
			return false;
		}
		for (int i = 0; i < dn.size(); i++) {
			DnPart dnPart = dn.elementAt(i);
			String dnName = dnPart.getName();
			String dnValue = dnPart.getValue();
			
			DnPart requiredDnPart = requiredDn.elementAt(i);
			String requiredDnName = requiredDnPart.getName();
			String requiredDnValue = requiredDnPart.getValue();
			
			if (!dnName.equals(requiredDnName)) {
				return false;
			}
			if (!requiredDnValue.equals("*")) {
				if (!dnValue.equals(requiredDnValue)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Handles one logical line after continuation lines have been joined. A "dn" line starts a new
	 * output row when it matches the pattern, and later attributes fill that row.
	 */
	private void processLine(String line) throws XDataException,TransformException
	{
		// Convert the line into a name/value pair.
		int pos = line.indexOf(":");
		if (pos < 0) {
			// Illegal entry - ignored
			return;
		}
		String name = line.substring(0, pos).trim();
		String value = line.substring(pos+1).trim();
		
		if (name.equals("dn")) {
			// Parse the DN to see if it is a DN we are to pull values from.
			Vector<DnPart> dn = getDn(value);
			currentDnMatches = matchesTheRequireDn(dn);
			if (currentDnMatches) {
				// Goto the next row of output data
				currentRow++;
			}
			
		} else {
			
			// Currently between DN's. Must be on one of the attributes.
			if (!value.startsWith(":")) {
				
				// The current DN matches one we're selecting from.
				// See if we want to keep this value.
				if (currentDnMatches) {
					Integer columnIndex = valuesToKeep.get(name);
					boolean keepIt = (columnIndex != null);
					if (keepIt) {
						int column = columnIndex.intValue();
						Object currentValue = output.getValue(currentRow,column);
						// Only the first value of a repeated attribute is kept for a row.
						if (currentValue != null) {
							// TODO Append this value to the data for this row
						} else {
							output.setValue(currentRow,column, value);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Convert a DN into it's constituent parts
	 * 
	 * @param def
	 * @return
	 */
	private Vector<DnPart> getDn(String def) {
		Vector<DnPart> dn = new Vector<DnPart>();
		while (def != null) {
			int pos = def.indexOf(",");
			String part;
			// A leading comma (pos 0) is treated as no separator, so the rest of the string
			// becomes one part.
			if (pos > 0) {
				part = def.substring(0,pos);
				def = def.substring(pos + 1);
			} else {
				part = def;
				def = null;
			}
			pos = part.indexOf("=");
			if (pos <= 0) {
				// Invalid - ignored
			} else {
				String name = part.substring(0,pos).trim();
				String value =  part.substring(pos + 1).trim();
				dn.add(new DnPart(name,value));
			}
		}
		return dn;
	}

	/**
	 * Run this step of the transform.
	 */
	public String transform(XNodes def,TransformParams files)
	throws TransformException {

		// Get and check the name of the LDIF file.
		String filename = def.getText("./ldifFile");
		if (filename.equals("")) {
			throw new TransformException("Definition does not specify the LDIF file (using element <ldifFile>)");
		}
		if (filename.startsWith("/")) {
			// Absolute file name
		} else {
			// Translate into file name relative to the config directory
			try {
				// If resolution fails, the relative name is used as it stands.
				filename = TtConfig.cfgLocalFilename(LDIF_DUMP_DIRECTORY, filename);
			} catch (RepositoryException e) {
				// Just leave it wahtever it was
			}
		}
		File file = new File(filename);
		if (!file.exists()) {
			throw new TransformException("<ldifFile> specifes an unknown file: " + filename);
		}
		
		try {
			// Define the output
			XNodes nodes = def.getNodes("./dn/*");
			while (nodes.next()) {
				String name = nodes.getCurrentNodeTag();
				String value = nodes.getCurrentNodeValue();
				DnPart part = new DnPart(name,value);
				requiredDn.add(part);
			}

			// Define the data for output
			nodes = def.getNodes("./select");
			String[] columnNames = new String[nodes.getNumNodes()];
			int i = 0;
			while (nodes.next()) {
				String entryName = nodes.getCurrentNodeValue();
				columnNames[i] = entryName;
				valuesToKeep.put(entryName,new Integer(i));
				i++;
			}
			output = new TransformData(columnNames);
			
		    // Open our input file.
		    FileInputStream fileStream = new FileInputStream(filename);
		    InputStreamReader reader = new InputStreamReader(fileStream);
		    BufferedReader in = new BufferedReader(reader);
		    
			
			// Read the file
			String currentLine = null;
			int lineNo = 1;
			while (true) {
				String line = in.readLine();
				if (line == null) {
					// End of file.
					// Process the final line
					if (currentLine != null) {
						processLine(currentLine);
					}
					break;
					
				} else if (line.equals("")) {
					// Empty line, signaling new entry.
					if (currentLine != null) {
						processLine(currentLine);
					}
					currentLine = null;
				} else if (line.charAt(0) == '#') {
					
					// Comment line - ignored
					if (currentLine != null) {
						processLine(currentLine);
					}
					currentLine = null;
				} else if (line.charAt(0) == ' ') {
					// Continuation line...
					currentLine = currentLine + line.substring(1);
				} else {
					// Process the previous line. No empty lines in the entry
					if (currentLine != null) {
						processLine(currentLine);
					}

					// Starting a new line.
					currentLine = line;
				}
				lineNo++;
			}
			
		} catch (XDataException e) {
			throw new TransformException("Error loading LDIF file: " + e);
		} catch (IOException e) {
			throw new TransformException("Error loading LDIF file: " + e);
		}
		
		// That's all. Save the transformed data in the outputs.
		files.outputs[0] = output;
		return "done";
	}
}
