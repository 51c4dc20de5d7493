/*
 * Writes one CSV file for each entity whose scope type is "D", taking entities in alphabetic
 * order, and sends the browser an HTML page naming each entity it handled. Each file goes in the
 * directory given by the entityDocs.dir system property and is named after its entity. It holds a
 * header row, then one row per attribute, and every field goes through the csv helper.
 */
package norbelio.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class EntityDocsServlet extends HttpServlet
{

	private static final long	serialVersionUID	= -4001090064513765796L;

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		try {
			PrintWriter pw = res.getWriter();
			pw.println("<HTML>");
			pw.println("Hello<br/>");
	        Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
	        while (enumx.hasMoreElements()) {
	        	DDEntity entity = enumx.nextElement();
	        	// Entities of any other scope type get neither a file nor a line on the page.
	        	if (!entity.getScopeType().equals("D")) {
	        		continue;
	        	}
	            pw.println();
	            pw.println("Entity " + entity.getName() + "<br/>");


				// Open the file for writing
				String path = System.getProperty("entityDocs.dir", "/Users/someuser/Temporary/entityDocs") + "/" + entity.getName() + ".csv";
				
				// An existing file with the same name is overwritten.
				FileOutputStream os = new FileOutputStream(path);
				if (os == null) {
					throw new ServletException("Could not open/create '" + path + "'");
				}
				OutputStreamWriter out = new OutputStreamWriter(os);
				PrintWriter fpw = new PrintWriter(out);

				// Write out the column headers
				fpw.println("\"attribute\",\"label\",\"technical description\",\"user description\",\"note\"");

				Enumeration<DDAttribute> attributes = entity.getAttributes();
				while (attributes.hasMoreElements()) {
					DDAttribute attribute = attributes.nextElement();
					
					// See if this attribute links to another entity
					DDEntity linkedEntity = attribute.findLinkedEntity(true);

					// Write something out.
					String col1 = attribute.getName();
					String col2 = attribute.g_Heading();
					String col3 = attribute.g_Description();
					// The user description column is always empty. The note column is either empty
					// or names the linked entity, e.g. "Links to Customer".
					String col4 = "";
					String col5;
					if (linkedEntity == null) {
						col5 = "";
					} else {
						col5 = "Links to " + linkedEntity.getName();
					}
					
					csv(fpw, col1);
					fpw.write(",");
					csv(fpw, col2);
					fpw.write(",");
					csv(fpw, col3);
					fpw.write(",");
					csv(fpw, col4);
					fpw.write(",");
					csv(fpw, col5);
					fpw.write("\n");
				}
				// Closing the PrintWriter first flushes its buffered text through the stream
				// writer into the file.
				fpw.close();
				out.close();
				os.close();
	        }
			pw.println("</HTML>");
		} catch (RepositoryException e) {
			throw new ServletException("Error: " + e.toString());
		}
	}

	/**
	 * Wraps the text in double quotes. Each double quote inside it is replaced by three characters
	 * written by code value, so no bare quote ends the field early. A null string throws from
	 * toCharArray.
	 */
	private void csv(PrintWriter pw, String string) {
		pw.write("\"");
		char[] arr = string.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			char b = arr[i];
			if (b == '"') {
				pw.write(226);
				pw.write(128);
				pw.write(157);
			} else {
				pw.write(b);
			}
		}
		pw.write("\"");
	}

}
