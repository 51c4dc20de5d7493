package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import norbelio.repository.DDAllowableValue;
import norbelio.repository.DDAttribute;

/**
 * Records a list of allowable values for a main attribute, and it's parent
 * attribute.
 */
public class MapAllowableValues
{
	public static final int MAX_COLUMNS = 10;

	// When we look at all the attributes we're interested in, we map them to
	// columns in the allowable value list.
	DDAttribute[] columnAttributes = new DDAttribute[MAX_COLUMNS];
	String[] columnHeading = new String[MAX_COLUMNS];

	int numColumns = 0;

	// Rather than just fetch them, we really need to merge all the rows on the
	// same key.
	// The table key is the attribute's value (which must be unique for one
	// entity attribute)
	Hashtable<String,MapAllowableValuesRow> table = new Hashtable<String,MapAllowableValuesRow>();

	Vector<MapAllowableValuesRow> sortedList = null; // Created only if
														// requested

	/**
	 * Constructor.
	 *
	 * @param targetAttribute
	 * @throws EvnoriaException
	 */
	public MapAllowableValues(DDAttribute targetAttribute) throws EvnoriaException
	{
		// Include the allowable values of the main attribute
		addAttribute(targetAttribute, true, "Description");

		// Add any allowable values of the parent attribute
		DDAttribute inheritedAttribute = targetAttribute.getInheritFrom();
		if (inheritedAttribute != null) {
			addAttribute(inheritedAttribute, false, "Inherited");
		}
	}

	private void addAttribute(DDAttribute attrib, boolean ignoreInheritance, String heading) throws EvnoriaException
	{
		// Add this as a column to display in our table.
		int index = numColumns++;
		columnAttributes[index] = attrib;
		columnHeading[index] = heading;

		// Add each allowable value for this attribute
		Enumeration<DDAllowableValue> allowableValues = attrib.getAllowableValues(ignoreInheritance);
		while (allowableValues.hasMoreElements()) {
			DDAllowableValue av = allowableValues.nextElement();

			// Find an existing row for this value
			String value = av.getValue();
			MapAllowableValuesRow row = table.get(value);
			if (row == null) {
				row = new MapAllowableValuesRow(value);
				table.put(value, row);
			}

			// Add this info to the row
			row.addAllowableValue(index, av);
		}
	}

	public Enumeration<MapAllowableValuesRow> getRows()
	{
		// Create the sorted list the first time it is called
		if (sortedList == null) {

			// Build a list of the objects
			sortedList = new Vector<MapAllowableValuesRow>();
			Enumeration<MapAllowableValuesRow> rows = table.elements();
			while (rows.hasMoreElements()) {
				MapAllowableValuesRow row = rows.nextElement();
				sortedList.add(row);
			}

			// Sort this list.
			Collections.sort(sortedList);
		}
		return sortedList.elements();
	}

	public int getNumColumns()
	{
		return numColumns;
	}

	public DDAttribute getColumnAttribute(int columnIndex) throws EvnoriaException
	{
		if (columnIndex < 0 || columnIndex > numColumns) {
			throw new EvnoriaException("Internal error: invalid index");
		}
		return columnAttributes[columnIndex];
	}

	public String getColumnHeading(int columnIndex) throws EvnoriaException
	{
		if (columnIndex < 0 || columnIndex > numColumns) {
			throw new EvnoriaException("Internal error: invalid index");
		}
		return columnHeading[columnIndex];
	}

	public String toString()
	{
		String s = "MapAllowableValue[" + columnAttributes[0].getId() + "]\n";
		s = s + numColumns + " columns\n";

		Enumeration<MapAllowableValuesRow> rows;
		// Uses the sorted order once getRows has run, and the table order before that.
		if (sortedList == null) {
			rows = table.elements();
		} else {
			rows = sortedList.elements();
		}
		while (rows.hasMoreElements()) {
			MapAllowableValuesRow row = rows.nextElement();
			s = s + row.toString();
			s = s + "\n";
		}

		return s;
	}
}
