/*
 * Writes a page's generated output to a plain HTML debug file. The constructor opens the file and
 * writes the body start and a link to the page's full URL. saveSection then appends each table as
 * HTML, and finishUp closes the body and the file. Cells write through getHtmlWriter, so every
 * write goes to one stream and must happen before finishUp sets it to null.
 */
package norbelio.crawlAndImport;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class OutputProcessor_showHtml extends OutputProcessor {

	private PrintWriter htmlWriter = null;
	
	public OutputProcessor_showHtml(PageProcessor pageProcessor, Page page) {
		super(StdPageProcessor.GenerateMode.SHOW_HTML);
	
		// Open a file to get the output.
		String debugFile = "/tmp/,a.html";
		try {
			htmlWriter = new PrintWriter(debugFile);
		} catch (FileNotFoundException e) {
			System.out.println("ERROR: Could not open " + debugFile);
			// If the file cannot be opened, the constructor returns with htmlWriter still null,
			// and finishUp then writes nothing.
			return;
		}
		htmlWriter.println("\n\n<html><body>");

		String originalPage = pageProcessor.getCrawler().fullUrl(page.getUrl());
		htmlWriter.println("Link to <a href=\"" + attributeValue(originalPage) + "\" target=\"_blank\">original page</a><br>");
	}

	/**
	 * Escapes double quotes and angle brackets so the URL can sit inside a quoted href; a null
	 * value becomes the text "null" through String.valueOf.
	 */
	private static String attributeValue(String value) {
		return String.valueOf(value).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}


	@Override
	public void finishUp(PageProcessor pageProcessor) {
		if (htmlWriter != null) {
			htmlWriter.println("</body></html>");
			htmlWriter.close();
			htmlWriter = null;
		}		
	}


	@Override
	public PrintWriter getHtmlWriter() {
		return htmlWriter;
	}

	@Override
	public void saveSection(OutputTable table) {

		final int rows = table.getRows();
		final int cols = table.getColumns();
		if (cols == 0 && rows == 0) {
			// Nothing to do
			return;
		}

		
		PrintWriter writer = getHtmlWriter();
		// Any shape other than exactly one cell becomes a bordered table with a td for every
		// position. For example, 2 rows by 3 columns gives 6 tds, and a cell that findTableCell
		// does not find leaves its td empty. A single 1x1 cell is written with no table markup.
		if (cols != 1 || rows != 1) {

			writer.println("<table border='1'>");
			for (int r = 0; r < rows; r++) {
				writer.println(" <tr>");
				for (int c = 0; c < cols; c++) {

					writer.println("  <td>");
					OutputTableCell cell = table.findTableCell(c, r, false);
					if (cell != null) {
						cell.write(getHtmlWriter());
					}
					writer.println("  </td>");
				}
				writer.println(" </tr>");
			}
			writer.println("</table>");

		} else {
			OutputTableCell cell = table.findTableCell(0, 0, false);
			if (cell != null) {
				cell.write(writer);
			}
		}
	}
}
