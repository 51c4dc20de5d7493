/*
 * Turns a processed page into a widget configuration file. While the page is processed,
 * getHtmlWriter exposes a PrintWriter backed by an in-memory buffer, and saveSection writes tables
 * into it as borderless HTML. finishUp closes that writer and skips some pages. It then takes the
 * widget definition from the last container on the inherited outputStack and splices it into the
 * page's template in place of a fixed placeholder widget. The result is installed as conf.xml only
 * when its bytes differ from the existing file.
 */
package norbelio.crawlAndImport;

import com.evnoria.data.XData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class OutputProcessor_wbdImport extends OutputProcessor {
	
	/**
	 * Stays non-null until finishUp runs; finishUp does its work only while this is set.
	 */
	private PrintWriter writer = null;
	private StringWriter stringWriter;
	private Page _page = null;
	/**
	 * The next value nextId will hand out.
	 */
	private int _nextId = 1000;

	public OutputProcessor_wbdImport(PageProcessor pageProcessor, Page page) {
		super(StdPageProcessor.GenerateMode.WBDIMPORT);
		_page = page;


		stringWriter = new StringWriter();
		writer = new PrintWriter(stringWriter);
		String originalPage = pageProcessor.getCrawler().fullUrl(page.getUrl());
		writer.println("Link to <a href=\"" + attributeValue(originalPage) + "\" target=\"_blank\">original page</a><br>");
	}

	private static String attributeValue(String value) {
		return String.valueOf(value).replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}


	@SuppressWarnings("null")
	@Override
	public void finishUp(PageProcessor pp) throws CaiException {
		StdPageProcessor pageProcessor = (StdPageProcessor) pp;
		
		// Closing and nulling the writer first means a second finishUp call does nothing, and
		// every early return below still leaves the writer closed.
		if (writer != null) {
			// Save it

			writer.close();
			writer = null;



			// The query string is cut off before the suffix checks. For example,
			// "a/page2.html?p=1" becomes "a/page2.html", which ends in "2.html" and is skipped. A
			// "?" at index 0 is kept, because pos must be greater than 0.
			String tmpUrl = _page.getUrl();
			int pos = tmpUrl.indexOf("?");
			if (pos > 0) {
				tmpUrl = tmpUrl.substring(0, pos);
			}
			if (tmpUrl.endsWith("2.html")) {
				System.out.println(" - skipping widget creation (printable version of widget)");
				return;
			}
			if (tmpUrl.endsWith(".jsp")) {
				System.out.println(" - skipping widget creation (JSP)");
				return;
			}

			String widgetName = pageProcessor.getWidgetLibrary(_page) + "." + pageProcessor.getWidgetName(_page);
			File dir = pageProcessor.getWbdWidgetDir(_page);
			// A file named "lock" in the widget directory stops regeneration and marks the page
			// LOCKED, and any existing conf.xml is left as it is.
			File lockFile = new File(dir.getAbsolutePath() + "/lock");
			if (lockFile.exists()) {
				System.out.println("Skipping locked widget: " + lockFile.getAbsolutePath());
				_page.setStatus(Page.Status.LOCKED);
				return;
			}
					
			// Create the widget directory.
			dir.mkdirs();


			try {
				// Create a RichText node to contain the HTML
				String originalPage = pageProcessor.getCrawler().fullUrl(_page.getUrl());
				String linkHtml = "<a href=\"" + attributeValue(originalPage) + "\" target=\"_blank\" " +
						"style='font-size:9px;font-family:arial'><u>Link to original page</u></a>";

				OutputNode_richText text = new OutputNode_richText(linkHtml);
				// The link node is passed to the inherited addNiceEnding before the root
				// container's definition is built.
				addNiceEnding(text);

				OutputNodeContainer root = outputStack.lastElement();
				String contentDefinition = root.getWidgetDefinition(this);

				// Now add the contentDefinition into the appropriate place on the template
				String templatePath = pageProcessor.getTemplate(_page);
				FileInputStream templateStream = new FileInputStream(templatePath);
				String template = XData.loadStringFromReader(templateStream);
				templateStream.close();

				// The template must hold this text exactly, including its newlines and
				// indentation; otherwise indexOf returns -1 and the process exits with status 1.
				String REPLACE_DEFINITION =			
						"<widget>\n" +
		                "                      <widgetClass>norbelio.wbd.RichTextWidget</widgetClass>\n" +
			            "                      <idWithinRootWidget>10</idWithinRootWidget>\n" +
				        "                      <linkedWidget>toolbox.richText</linkedWidget>\n" +
					    "                      <text>%%CODEGEN%%</text>\n" +
                        "                    </widget>";



				pos = template.indexOf(REPLACE_DEFINITION);
				if (pos < 0) {
					System.err.println("REPLACE_DEFINITION not found in template: " + templatePath);
					System.exit(1);
				}
				// Only the first occurrence is replaced: the template text before it, then the
				// generated definition, then the text after the placeholder's full length.
				String widgetDefinition = template.substring(0, pos) +
						contentDefinition +
						template.substring(pos + REPLACE_DEFINITION.length());

				// Save the widget to the temp configuration file FIRST, then check if it is different.
				String tmpConf = dir.getAbsolutePath() + "/conf.xml.tmp";
				String conf = dir.getAbsolutePath() + "/conf.xml";
				// Writing to conf.xml.tmp first lets installIfChanged compare the new content
				// before conf.xml is touched.
				FileOutputStream tmpStream = new FileOutputStream(tmpConf);
				Writer confWriter = XData.getOutputWriter(tmpStream, true);
				confWriter.write(widgetDefinition);
				confWriter.close();
				
				// Only install the widget if it has changed.
				if (installIfChanged(tmpConf, conf)) {
					System.out.println("  - installed widget: " + widgetName);
				} else {
					System.out.println("  - widget not changed: " + widgetName);
				}
			} catch (IOException e) {
				// An IOException while reading the template or writing the temp file prints the
				// error and exits with status 1.
				System.out.println("Error writing config file: " + e);
				System.exit(1);
			}
		}
	}

	
	/*
	 *  If a file has changed, rename the tmp version as the real one. Otherwise just delete
	 *  the tmp version.
	 */
	private boolean installIfChanged(String from, String to) {
		File fromFile = new File(from);
		File toFile = new File(to);
		boolean doInstall = false;
		// If conf.xml does not exist or the two sizes differ, the file is installed without
		// reading either one. Only files of equal length are read fully into memory and compared
		// byte by byte.
		if (!toFile.exists()) {
			doInstall = true;
		} else if (fromFile.length() != toFile.length()) {
			doInstall = true;
		} else {
			FileInputStream fromIs = null;
			FileInputStream toIs = null;
			try {
				// One 16 KB buffer serves both reads; each chunk is copied into its
				// ByteArrayOutputStream before the next read overwrites it.
				byte[] arr = new byte[16384];
				fromIs = new FileInputStream(fromFile);
				ByteArrayOutputStream fromBuf = new ByteArrayOutputStream();
				while (true) {
					int fromLen = fromIs.read(arr);
					if (fromLen < 0)
						break;
					fromBuf.write(arr, 0, fromLen);
				}
				toIs = new FileInputStream(toFile);
				ByteArrayOutputStream toBuf = new ByteArrayOutputStream();
				while (true) {
					int toLen = toIs.read(arr);
					if (toLen < 0)
						break;
					toBuf.write(arr, 0, toLen);
				}
				byte[] fromContent = fromBuf.toByteArray();
				byte[] toContent = toBuf.toByteArray();
				if (fromContent.length != toContent.length) {
					doInstall = true;
				} else {
					for (int i = 0; i < fromContent.length; i++) {
						if (fromContent[i] != toContent[i]) {
							doInstall = true;
							break;
						}
					}
				}
				
			} catch (Exception e) {
			} finally {
				// Both streams are closed here whatever happened above, and errors on close are
				// ignored; if a read threw, doInstall keeps the value it had reached.
				if (fromIs != null) {
					try {
						fromIs.close();
					} catch (Exception ex) {
					}
				}
				if (toIs != null) {
					try {
						toIs.close();
					} catch (Exception ex) {
					}
				}
					
			}
		}

		// On install, the old conf.xml is deleted and the temp file renamed onto it, and the
		// method reports true. Otherwise only the temp file is deleted.
		if (doInstall) {
			// Note the file has changed, and install it
			toFile.delete();
			fromFile.renameTo(toFile);
			return true;
		} else {
			// The file has not changed, so no need to create a new version
			fromFile.delete();
			return false;
		}
	}


	/**
	 * Returns the counter as a string and then advances it, so the first call gives "1000" and the
	 * second "1001".
	 */
	String nextId() {
		String id = "" + _nextId;
		_nextId++;
		return id;
	}


	@Override
	public PrintWriter getHtmlWriter() {
		return writer;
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
		// Tables with more than one cell use no border, no cell spacing and 2 px padding; a lone
		// 1x1 cell is written bare.
		if (cols != 1 || rows != 1) {

			writer.println("<table border='0' cellspacing='0' cellpadding='2'>");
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
