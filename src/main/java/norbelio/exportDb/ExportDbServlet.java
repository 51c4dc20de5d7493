/*
 * Serves a database export as plain text. It reads username, password and dataset from the request
 * and loads the matching dataset definition file from the config directory. It checks that the
 * user is listed in that file, logs in, and fills %name% placeholders in the file's embedded XPC
 * request with request parameters. It then runs the request and writes the result between marker
 * lines: table name, column names, types, primary-key columns, then one quoted row per entity.
 * Failures write ERROR_LINE followed by details.
 */
package norbelio.exportDb;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.misc.TtConfig;

public class ExportDbServlet extends HttpServlet
{
	private static final long serialVersionUID = -3879920380402637008L;
	
	private static final String CONFIG_DIRECTORY = "conf-exportDb";
	private static final String CONFIG_FILENAME_SUFFIX = ".dataset";
	
	
	/**
	 * Marker lines written around the output, so a reader can tell a successful export from an
	 * error by its first line.
	 */
	private static final String FIRST_LINE = "EXPORT_DB_FIRST_LINE";
	private static final String ERROR_LINE = "EXPORT_DB_ERROR_LINE";
	private static final String LAST_LINE = "EXPORT_DB_LAST_LINE";
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		try {
			
			// Check the parameters.
			String username = req.getParameter("username");
			if (username == null)
				throw new EvnoriaException(getClass().getName()+": missing parameter 'username'");
			String password = req.getParameter("password");
			if (password == null)
				throw new EvnoriaException(getClass().getName()+": missing parameter 'password'");
			String dataset = req.getParameter("dataset");
			if (dataset == null)
				throw new EvnoriaException(getClass().getName()+": missing parameter 'dataset'");
			
			// Find the configuration file.
			if ( ! isWithinConfigDirectory(dataset))
				throw new EvnoriaException("Could not find definition for dataset '"+dataset+"'");
			String sourceFile = dataset + CONFIG_FILENAME_SUFFIX;
			String path = TtConfig.cfgFilename(CONFIG_DIRECTORY, sourceFile);
			// A null path means no definition file was found for this dataset.
			if (path == null)
				throw new EvnoriaException("Could not find definition for dataset '"+dataset+"'");
			
			// Read in the export definition.
			XData def;
			FileInputStream is = new FileInputStream(path);
			try {
				def = new XData(is);
			} catch (XDataException e) {
				throw new EvnoriaException("Cannot parse export definition '"+path+"': "+e);
			} finally {
				// Closed in finally, so the stream is released even when parsing throws.
				is.close();
			}	
			def.getDocument();
			
			// Check the authorisation.
			XNodes userNames = def.getNodes("./username");
			boolean found = false;
			while (userNames.next()) {
				String tmpName = userNames.getText(".");
				// An entry of "*" authorises any user, and the first matching entry ends the scan.
				if (tmpName.equals("*") || tmpName.equals(username)) {
					found = true;
					break;
				}
			}
			if (! found)
				throw new EvnoriaException("User not authorised to use this export - check config file "+path);
			
			
			// Get the XPC request
			Node node = def.getNode("./xpc", 0);
			XData input = new XData(node);
			String entity = def.getText("entity");
			String table = def.getText("table");
			// Each mapping node supplies column, type, key and attribute, read in the passes
			// below.
			XNodes mapping = def.getNodes("/*/mapping");

			
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", username, password);
			securityDetails.setSessionTimeZoneFromRequestParameter(req);
			
			// Convert all %request-parameter% values in the query, rather than using
			// request parameters as data.
			String xml = input.getXml();
			// Replaces element text of the form ">%name%<" with the escaped request parameter. For
			// example, "<id>%cust%</id>" with cust=42 copies "<id>", leaves "cust%</id>", finds
			// "%<" at 4, appends "42" and continues from "</id>".
			int pos = xml.indexOf(">%");
			if (pos >= 0) {
				String newXml = "";
				while (pos >= 0) {
					// Part before the initial %parameter% marker
					newXml = newXml + xml.substring(0, pos+1); 
					xml = xml.substring(pos+2);			// remove that part from the text to process
					
					// Find the end part marker
					pos = xml.indexOf("%<");
					// With no closing marker, the "%" removed with ">%" is restored, and the rest
					// of the text is appended after the loop.
					if (pos < 0) {
						newXml = newXml + "%";
						break;
					}
					
					// Lookup this parameter
					String name = xml.substring(0, pos);
					String value = req.getParameter(name);
					if (value == null) {
						throw new EvnoriaException("Missing required parameter '"+name+"'");
					}
					newXml = newXml + XData.xmlFmt(value);
					xml = xml.substring(pos+1);
					pos = xml.indexOf(">%");
				}
				newXml = newXml + xml;
				
				// Create a new input XData object
				input = new XData(newXml);
			}
			
			// Invoke the Xpc
			Xpc xpc = new Xpc(securityDetails);
			XData output = xpc.op(input);
			// An error reply is sent as ERROR_LINE plus the reply XML instead of the export.
			if (output.getRootType().equals("error")) {
				res.setContentType("text/plain");
				out.println(ERROR_LINE);
				out.println(output.getXml());
				return;
			}
			
			// Marker line, then a line with the table name
			res.setContentType("text/plain");
			out.println(FIRST_LINE);
			out.println(table);
			
			// Line with all column names
			mapping.first();
			String sep = "";
			while (mapping.next()) {
				String column = mapping.getText("column");
				out.print(sep+column);
				sep = ", ";
			}
			out.println();
			
			// Line with all data types
			mapping.first();
			String sep1 = "";
			while (mapping.next()) {
				String type = mapping.getText("type");
				out.print(sep1 + type);
				sep1 = ", ";
			}
			out.println();
			
			// Line with all key columns (comma separated).
			// These are used for update and delete statements.
			mapping.first();
			String sep2 = "";
			while (mapping.next()) {
				String column = mapping.getText("column");
				String key = mapping.getText("key");
				// Only mappings whose key is "primary" appear here, and if there are none this
				// line is empty.
				if (key.equals("primary")) {
					out.print(sep2+column);
					sep2 = ", ";
				}
			}
			out.println();
			
			// Subsequent lines for all entities and attributes requested.
			XNodes list = output.getNodes("/*/"+entity);
			// Each entity node under the reply root becomes one row, with values in mapping order.
			while (list.next()) {
				mapping.first();
				String sep3 = "";
				while (mapping.next()) {
					String attribute = mapping.getText("attribute");
					String value = list.getText(attribute);
					value = csvValue(value);
					out.print(sep3 + value);
					sep3 = ", ";
				}
				out.println();
				
			}
			out.println(LAST_LINE);
			
			
			return;
		} catch (Exception e) {
			res.setContentType("text/plain");
			out.println(ERROR_LINE);
			e.printStackTrace(out);
		}
	}

	

	
	/**
	 * Wraps the value in double quotes and doubles any embedded quote, so a"b becomes "a""b".
	 */
	private String csvValue(String value) {
		return "\""+value.replace("\"", "\"\"")+"\"";
	}

	private static boolean isWithinConfigDirectory(String name) {
		if (name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute())
			return false;
		// Splits on both slash and backslash, so "sub/../x" and "sub\..\x" are rejected while
		// "sub/x" passes.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals(".."))
				return false;
		}
		return true;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// POST requests are handled exactly like GET.
		doGet(req, res);
	}
}
