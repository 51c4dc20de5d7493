package norbelio.misc;

import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that sends a file from the local-data area to the client as a download.
 */
public class DownloadFileServlet extends HttpServlet
{
	private static final long serialVersionUID = 7835209542556031445L;

	/**
	 * Default constructor.
	 *
	 * @throws UiModuleException
	 */
	public DownloadFileServlet()throws
			UiModuleException
	{
		super();
	}

	/**
	 * doGet() implementation: Uses doPost() implementation.
	 *
	 * @param req HttpServletRequest object.
	 * @param res HttpServletResponse object.
	 *
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)throws
			ServletException,
			IOException
	{
		doPost(req, res);

	}

	/**
	 * doPost() implementation: sends the requested document to the client.
	 *
	 * @param req HttpServletRequest object.
	 * @param res HttpServletResponse object.
	 *
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)throws
			ServletException,
			IOException
	{
		try
		{
			// documentPath is resolved relative to the local-data configuration area.
			String documentPath = UimHelper.getRequestValue(req, "documentPath");
			String isEncoded = UimHelper.getRequestValue(req, "isEncoded");

			// Set MIME type
			res.setContentType("application/octet-stream");

			// The path is unescaped unless isEncoded is exactly "true".
			if(!"true".equals(isEncoded))
			{
				// Unescape document path
				documentPath = UrlUTF8Util.unescape(documentPath);
			}

			String filePath = TtConfig.cfgFilename("local-data", documentPath);

			// Create File obj from document path
			File uFile = new File(filePath);

			// The document must lie within the local-data area
			File baseDir = new File(TtConfig.cfgFilename("local-data", "")).getCanonicalFile();
			// Canonical forms resolve ".." and links, so a path that leaves local-data fails here
			// and is reported as not found.
			if (!isInsideFolder(baseDir, uFile.getCanonicalFile()))
			{
				throw new IOException("Document not found: " + documentPath);
			}

			// Set file on servlet response for download
			// Get document name from request object, if set
			String documentName = req.getParameter("documentName");
			if(documentName == null || documentName.equals(""))
			{
				// Set given name
				documentName = uFile.getName();
			}

			// Add response header with the name of the file to be downloaded
			res.setHeader("Content-Disposition", "attachment; filename=" + documentName);

			// Open file an print the stream to the servlet response
			FileInputStream fis  = new FileInputStream(uFile);

			PrintWriter pw = res.getWriter();
			int c = -1;

			while((c = fis.read()) != -1)
			{
				pw.print((char)c);
			}

			// Clean out
			fis.close();
			pw.flush();
			pw = null;
		}
		catch(Exception e)
		{
			// Every failure, including a path outside local-data, reaches the caller as a
			// ServletException.
			throw new ServletException("Could download document: " + e);

		}
	}

	private static boolean isInsideFolder(File folder, File file)
	{
		// Only parents are walked, so the folder itself never counts as inside.
		for (File f = file.getParentFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(folder))
				return true;
		}
		return false;
	}
}
