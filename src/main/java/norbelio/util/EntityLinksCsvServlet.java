/*
 * Writes a single file, entityLinks.csv, into the directory given by the entityDocs.dir system
 * property, then reports that path on an HTML page. The file has one row for each attribute that
 * links to another entity. Only entities of scope type "D" are scanned, in alphabetic order, and
 * the file has no header row.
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

public class EntityLinksCsvServlet extends HttpServlet
{

	private static final long	serialVersionUID	= 6789017363337827824L;

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		try {
			PrintWriter pw = res.getWriter();
			pw.println("<HTML>");


			// Open the file for writing
			String path = System.getProperty("entityDocs.dir", "/Users/someuser/Temporary/entityDocs") + "/entityLinks.csv";
			FileOutputStream os = new FileOutputStream(path);
			if (os == null) {
				throw new ServletException("Could not open/create '" + path + "'");
			}
			OutputStreamWriter out = new OutputStreamWriter(os);
			PrintWriter fpw = new PrintWriter(out);

	        Enumeration<DDEntity> enumx = NorbeLio.getEntitiesInAlphabeticOrder();
	        while (enumx.hasMoreElements()) {
	        	DDEntity entity = enumx.nextElement();
	        	if (!entity.getScopeType().equals("D")) {
	        		continue;
	        	}

				Enumeration<DDAttribute> attributes = entity.getAttributes();
				while (attributes.hasMoreElements()) {
					DDAttribute attribute = attributes.nextElement();
					
					// See if this attribute links to another entity
					DDEntity linkedEntity = attribute.findLinkedEntity(true);
					
					// Attributes with no linked entity produce no row.
					if (linkedEntity == null) {
						continue;
					}
					
					// Each row lists the owning entity, then the linked entity, then the
					// attribute, e.g. "Order","Customer","customerId".
					fpw.println("\"" + entity.getName() + "\",\""
							 + linkedEntity.getName() + "\",\""
							 + attribute.getName() + "\"");
				}
	        }
			// The file is closed only after every entity has been scanned, so the path is reported
			// once the whole file is written.
			fpw.close();
			out.close();
			os.close();
			pw.println("Wrote to " + path + "<br/>");
			pw.println("</HTML>");
		} catch (RepositoryException e) {
			// Repository failures become a ServletException carrying the original exception's
			// text.
			throw new ServletException("Error: " + e.toString());
		}
	}

}
