package norbelio.crawlAndImport;

import java.io.PrintWriter;
import java.util.Vector;

/*
 * A cell within a table.
 */
class OutputTableCell  {
	/**
	 * Parallel lists: partIsImage.get(i) says whether parts.get(i) was added as an image.
	 */
	private Vector<String> parts = new Vector<String>();
	private Vector<Boolean> partIsImage = new Vector<Boolean>();


	/**
	 * Add plain text to the cell.
	 * 
	 * @param string
	 */
	public void addString(String string) {
		// Consecutive strings are merged into one part; a string after an image, or as the first
		// entry, starts a new part.
		boolean needNewPart = partIsImage.size() == 0 || partIsImage.lastElement();

		if (needNewPart) {
			parts.add(string);
			partIsImage.add(false);
		} else {
			// Append the string to the part we have.
			String existing = parts.lastElement();
			parts.remove(parts.size() - 1);
			String newValue = existing + string;
			parts.add(newValue);
		}
	}

	/**
	 * Add an image to the cell.
	 * @param string
	 */
	public void addImage(String string) {
		parts.add(string);
		partIsImage.add(true);
	}

	/**
	 * Write the cell as HTML.
	 * @param writer
	 */
	public void write(PrintWriter writer) {

		for (String part : parts) {
			writer.print(part);
		}
	}

	@Override
	public String toString() {
		String s = "";
		for (String part : parts) {
			s += "{" + part + "}";
		}
		return s;
	}

}
