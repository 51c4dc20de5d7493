package norbelio.workbench;

import com.evnoria.EvnoriaException;

import norbelio.repository.DDAllowableValue;

/**
 * One row of the allowable value mapping: a value, and the allowable value
 * for it in each column.
 */
public class MapAllowableValuesRow implements Comparable<MapAllowableValuesRow>
{
	// The row has a list of allowable values, that match the list in
	// MapAllowableValues,
	// except there is a value which indicates which row we are doing.
	private String value;
	private DDAllowableValue av[];

	/**
	 * Constructor.
	 *
	 * @param value
	 * @throws EvnoriaException
	 */
	protected MapAllowableValuesRow(String value) throws EvnoriaException
	{
		// One slot per possible column; empty slots mean the attribute in that column has no such
		// value.
		av = new DDAllowableValue[MapAllowableValues.MAX_COLUMNS];
		this.value = value;
	}

	protected void addAllowableValue(int columnIndex, DDAllowableValue av) throws EvnoriaException
	{

		// The column must fit the fixed array of MAX_COLUMNS slots.
		if (columnIndex < 0 || columnIndex >= MapAllowableValues.MAX_COLUMNS) {
			throw new EvnoriaException("Internal Error: MapAllowableValuesRow: too many joins");
		}

		// Check that the allowable value matches the record we are constructing
		if (!value.equals(av.getValue())) {
			throw new EvnoriaException("Internal Error: MapAllowableValuesRow.addAllowableValues: adding to the wrong mapping row");
		}
		this.av[columnIndex] = av;
	}

	public String getValue()
	{
		return value;
	}

	public DDAllowableValue getAllowableValue(int columnIndex)
	{
		if (columnIndex < 0 || columnIndex >= MapAllowableValues.MAX_COLUMNS) {
			// Out of range.
			return null;
		}
		return av[columnIndex];
	}

	public String getFinalDescription()
	{
		// Scan the columns from right to left, so the leftmost column
		// that has a value decides the description.
		String desc = null;
		for (int i = MapAllowableValues.MAX_COLUMNS - 1; i >= 0; i--) {
			if (av[i] != null) {
				if (av[i].getHidden()) {
					desc = null;
				} else {
					desc = av[i].getDescription();
				}
			}
		}
		return desc;
	}

	public boolean couldInherit()
	{
		// Column 0 is the row's own value; the first filled column after it decides whether the
		// row can inherit, and a hidden one means it cannot.
		for (int i = 1; i < MapAllowableValues.MAX_COLUMNS - 1; i++) {
			if (av[i] != null) {
				// We have another value above our own value.
				if (av[i].getHidden()) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compare this record to another
	 */
	public int compareTo(MapAllowableValuesRow other)
	{
		// Try and compare the two values if they are both integers
		boolean v1IsNumeric = true;
		boolean v2IsNumeric = true;
		long v1 = 0;
		long v2 = 0;
		try {
			v1 = Long.parseLong(value);
		} catch (NumberFormatException e) {
			v1IsNumeric = false;
		}
		try {
			v2 = Long.parseLong(other.value);
		} catch (NumberFormatException e) {
			v2IsNumeric = false;
		}

		// Values that parse as longs sort numerically, so "9" comes before "10", and all of them
		// come before non-numeric values, which sort as plain strings.
		if (v1IsNumeric) {
			if (!v2IsNumeric) {
				return -1; // Numerics before strings
			}
			return new Long(v1).compareTo(new Long(v2));
		} else {
			if (v2IsNumeric) {
				return 1; // Strings after numerics
			}
			return value.compareTo(other.value);
		}
	}

	public String toString()
	{
		String s = "Row for " + value + " {";
		String sep = "";
		for (int i = 0; i < av.length; i++) {
			if (av[i] != null) {
				s = s + sep + av[i].getDescription();
				sep = "";
			}
			sep = sep + ",";
			sep = ",";
		}
		s = s + "}";
		return s;
	}
}
