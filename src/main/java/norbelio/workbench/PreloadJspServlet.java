package norbelio.workbench;

import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

import norbelio.repository.NorbeLio;

/**
 *********************************************************************************
 *	Servlet to preload all of the JSP files.
 *********************************************************************************
 */
public class PreloadJspServlet extends HttpServlet {
	private static final long serialVersionUID = -4988326315453486942L;
	private static final int DEFAULT_TIMEOUT_SECS = 300;


	/**
	 * Accepts directories and JSP files.
	 */
	private class JspOnly implements FileFilter {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			return file.getName().endsWith(".jsp");
		}
	}

	/**
	 * Requests every JSP under the webapps directory, writing a report to the response.
	 */
	private class PreLoader {
		PrintWriter out;
		String urlPrefix;
		HttpClient client;
		boolean showProgress;
		int timeoutSecs;
		long timeoutTime = 0;
		int numFiles = 0;
		int numErrors = 0;
		String webappDir;

		PreLoader(HttpServletRequest req, HttpServletResponse res, boolean showProgress, int timeoutSecs) throws IOException {
			out = res.getWriter();
			this.timeoutSecs = timeoutSecs;
			this.showProgress = showProgress;
			webappDir = new File(NorbeLio.getWebappsDir()).getAbsolutePath();
			
			// Get the prefix we need for retrieving the URL
			urlPrefix = "http://";
			if (req.isSecure()) {
				urlPrefix = "https://";
			}
			String localHost = req.getLocalAddr();
			// IPv6 literals must be bracketed inside a URL. The check skips addresses that are
			// already bracketed.
			if (localHost.indexOf(':') >= 0 && !localHost.startsWith("[")) {
				localHost = "[" + localHost + "]";
			}
			// Default ports are left out of the URL. Port 80 and 443 are each treated as default
			// whether or not the request was secure.
			if (req.getLocalPort() == 80) {
				urlPrefix = urlPrefix + localHost;
			} else if (req.getLocalPort() == 443) {
				urlPrefix = urlPrefix + localHost;
			} else {
				urlPrefix = urlPrefix + localHost + ":" + req.getLocalPort();
			}
			urlPrefix = urlPrefix + req.getContextPath() + "/";
			
			// An absolute deadline, checked after each file or directory, so a single slow request
			// can still run past it.
			timeoutTime = System.currentTimeMillis() + (timeoutSecs * 1000);

			// Check the directory exists
			File rootDir = new File(webappDir);
			if (!rootDir.exists()) {
				out.println("Error: unknown directory " + webappDir);
				return;
			}

			// Initialise the client
			client = new HttpClient();
			
			// Scan the directory recursively, loading all JSPs found
			out.println("<HTML>");
			out.println("<HEAD>");
			out.println("<link href=\"/ttsvr/norbelio/workbenchstylesheet.css\" rel=\"stylesheet\" type=\"text/css\">");
			out.println("<TITLE>Preloading JSPs</TITLE>");
			out.println("</HEAD>");
			out.println("<BODY class='label'>");
			out.println("<span class='menu'>Preloading JSP files</span><br>");
			out.println("<span class='content'>Timeout is " + timeoutSecs + " seconds</span><br>");
			out.println("<span class='label'>");
			// The whole report is produced inside the constructor. Creating the object is what
			// performs the preload.
			boolean timedOut = checkDirectory(rootDir);
			if (timedOut) {
				out.println();
				out.println("<br><B>Timeout after " + timeoutSecs + " seconds<BR>" +
						"Note: Not all JSPs were preloaded</B><br>");
			} else {
				out.println();
				out.println("<br><B>Note: preloaded " + numFiles + " files.</B><br>");
			}
			out.println("There were " + numErrors + " errors.");
			out.println("</span>");
			out.println("</BODY>");
			out.println("</HTML>");
		}


		private void preloadJsp(File file) {
			String path = file.getAbsolutePath();
			// Assumes the absolute path starts with webappDir. The remainder is then matched
			// against the known runtime directory prefixes.
			String name = path.substring(webappDir.length());
			
			// Generate a URL corresponding to this file, relative to the web server
			String []dirs = {
					"/devel_runtime/",
					"/custom_runtime/",
					"/ttsvr/",

					// Also have directories that start with backslash - just in case we're running from another style desktop...
					"\\devel_runtime\\",
					"\\custom_runtime\\",
					"\\itasm\\",
					"\\ttsvr\\",
			};

			// Get the URL for this JSP file
			String url = null;
			// The first prefix that matches is stripped and the rest is appended to urlPrefix.
			// Files under any other directory are skipped and are not counted.
			for (int i = 0; i < dirs.length; i++) {
				if (name.startsWith(dirs[i])) {
					name = name.substring(dirs[i].length());
					url = urlPrefix + name;
					break;
				}
			}
			if (url == null) {
				if (showProgress) {
					out.println(name + " - skipped<br>");
					out.flush();
				}
				return;
			}
			
			// Keep count of files that have been loaded
			numFiles += 1;
			
			// Write the name of the file and flush
			if (showProgress) {
				// When showing progress, start the JSP loaded message on the same line...
				out.print(name + "...");
				// Flushing here means the file name is already visible if the request hangs or
				// fails.
				out.flush();		// Just in case the connect fails
			}

			// Fetch the contents of the URL
			GetMethod method = new GetMethod(url);
			String responseBody = null;
			try {
			    client.executeMethod(method);
			    responseBody = method.getResponseBodyAsString();
			} catch (HttpException he) {
				out.println("Http error connecting to '" + url + "'<br>");
				return;
			} catch (IOException ioe) {
				out.println("Unable to connect to '" + url + "'<br>");
				return;
			}
			
			// If there was an error, then write an extra warning line...
			if (responseBody != null && responseBody.indexOf("Generated servlet error:") > 0) {
				numErrors += 1;
				if (showProgress) {
					out.println("<span class='error'>compile error</span>");
					out.println("<A href=\"" + url + "\">");
					out.println("<IMG border=\"0\" src=\"/ttsvr/norbelio/images/b_edit.png\" width=\"16\" height=\"16\">");
					out.println("</A><br>");
				} else {
					out.println();
					out.println("<span class='error'>" + url + " - compile error</span>");
					out.println("<A href=\"" + url + "\">");
					out.println("<IMG border=\"0\" src=\"/ttsvr/norbelio/images/b_edit.png\" width=\"16\" height=\"16\">");
					out.println("</A><br>");
				}
			} else {
				if (showProgress) {
					// Complete the line started above
					out.println("loaded<br>");
				} else {
					// Just write a simple period
					out.print(".");
					// For example, after 50, 100 and so on files a line break keeps the row of
					// dots readable.
					if (numFiles % 50 == 0) {
						// Start a new line every 50 files.
						out.println();
					}
				}
			}
			out.flush();
			
			// Release the connection.
			method.releaseConnection();
			method.recycle();
		}
		
		/**
		 * Preload all the JSPs in the given directory, and in its subdirectories.
		 * @param dir
		 * @return true if the timeout was reached
		 */
		boolean checkDirectory(File dir) {
			// listFiles returns null if the directory cannot be read.
			File []files = dir.listFiles(new JspOnly());
			if (files == null) {
				return false;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Process the files in the subdirectory, possibly timing out...
					boolean timedOut = checkDirectory(files[i]);
					if (timedOut) {
						return true;
					}
				} else {
					// Load this file
					preloadJsp(files[i]);
				}
				
				// Stop once the timeout has passed
				if (System.currentTimeMillis() > timeoutTime) {
					return true;
				}
			}
			return false;			// No timeout
		}
	}



	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException  {
		// Progress lines are shown by default. Supplying any showProgress value turns them off, so
		// only dots are written.
		boolean showProgress = (UimHelper.getRequestValue(req, "showProgress") == null);
		
		// Set the timeout to the default...
		int timeout = PreloadJspServlet.DEFAULT_TIMEOUT_SECS;
		
		// .. but if a timeout is set on the request, then use that
		try {
			String timeoutParam = UimHelper.getRequestValue(req, "timeout");
			if (timeoutParam != null) {
				// An unparsable value keeps the 300 second default.
				timeout = Integer.parseInt(timeoutParam);
			}
		} catch (NumberFormatException e) {
			// Keep the default
		}
		
		// Do the preloading
		new PreLoader(req, res, showProgress, timeout);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException  {
		doGet(req, res);
	}
	
}
