/*
 * Converts configuration files that begin with the UTF-16 big-endian byte-order mark (FE FF) to
 * little-endian by swapping every byte pair, and reports progress as an HTML page. doGet writes
 * the page frame and calls checkUnicode once for each file group in a fixed order. For each
 * converted file, checkUnicode writes a temporary copy, moves the original to a ".bigEndian"
 * backup, and then moves the copy into the original's place. renameFile performs both moves by
 * copying the bytes and deleting the source.
 */
package norbelio.workbench;

import com.evnoria.EvnoriaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

/**
 * Converts repository definition files from big-endian to little-endian.
 */
public class CheckUnicodeServlet extends HttpServlet {
	private static final long serialVersionUID = 5003529012403877904L;


	/*
	 *  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		// The page is written as work proceeds, and checkUnicode flushes after each message so
		// progress appears before the run ends.
		PrintWriter pw = res.getWriter();
		pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		pw.println("	<!-- " + getClass().getName() + " -->");
		pw.println("	<HTML>");
		pw.println("	<HEAD>");
		pw.println("	<link href=\"/ttsvr/norbelio/workbenchstylesheet.css\" rel=\"stylesheet\" type=\"text/css\">");
		pw.println("	<TITLE>FSA Menu</TITLE>");
		pw.println("	</HEAD>");
		pw.println("	<BODY leftMargin=0 topMargin=0 marginheight=\"0\" marginwidth=\"0\" class=\"util_page\">");
		pw.println("	<TABLE border=\"0\" height=\"600\" cellspacing=\"0\" cellpadding=\"0\">");
		pw.println("		<TR>");
		pw.println("			<TD valign=\"top\" width=\"200\">");
		pw.println("				<TABLE border=\"0\" height=\"800\" cellspacing=\"0\" cellpadding=\"0\">");
		pw.println("					<TR>");
		pw.println("						<TD valign=\"top\" height=780>");
		pw.println("							<TABLE border=\"0\">");
		pw.println("								<TR>");
		pw.println("									<TD colspan=\"6\">");
		pw.println("										<A href=\"/ttsvr/servlet/norbelio.workbench.MenuServlet?now=1142476222470\">");
		pw.println("						 					<IMG border=\"0\" src=\"/ttsvr/norbelio/images/workbench2/fsa_logo.gif\" width=\"245\" height=\"104\" alt=\"logo\">");
		pw.println("										</A>");
		pw.println("										<BR>");
		pw.println("										<BR>");
		pw.println("										<BR>");
		pw.println("									</TD>");
		pw.println("								</TR>");
		pw.println("							</TABLE>");
		pw.println("						</TD>");
		pw.println("					</TR>");
		pw.println("				</TABLE>");
		pw.println("			</TD>");
		pw.println("			<TD nowrap width=1 class=menuSeperator></TD>");
		pw.println("			<TD width=\"10\" nowrap></TD>");
		pw.println("");
		pw.println("			<TD valign=\"top\">");
		pw.println("				<TABLE border=\"0\" cellspacing=\"0\">");
		pw.println("					<TR>");
		pw.println("						<TD height=\"20\" colspan=\"3\"></TD>");
		pw.println("					</TR>");
		pw.println("					<TR>");
		pw.println("						<TD width=\"20\"></TD>");
		pw.println("						<TD class=\"header\">");
		pw.println("<B>Converting repository definition files from big-endian to little-endian.</B><BR> ");
		pw.println("(This makes them usable on Windows machines).<BR><BR>");
		
		/*
		 * Convert the data for various types of file.
		 */
		try {
			// A EvnoriaException from any one group stops all later groups, while I/O errors within
			// a file only log and move on.
			checkUnicode(pw, "workflow definitions", "conf-workflow", null, ".workflow");
			// The dataModel groups share one directory and differ only by filename prefix, for
			// example "entity." versus "menu.", while the workflow group passes a null prefix.
			checkUnicode(pw, "entities", "dataModel", "entity.", ".xml");
			checkUnicode(pw, "menus", "dataModel", "menu.", ".xml");
			checkUnicode(pw, "menuOptions", "dataModel", "menuOption.", ".xml");
			checkUnicode(pw, "UiModules", "dataModel", "uim.", ".xml");
			checkUnicode(pw, "validators", "dataModel", "validator.", ".xml");
			checkUnicode(pw, "strings", "strings", "strings.", ".xml");
			pw.println("<BR>Conversion process complete.");
		} catch (EvnoriaException e) {
			// Groups before the failing one are already converted, so this message means the run
			// was partial, not that nothing changed.
			pw.println("<BR><B>Conversion process <U>NOT</U> complete.</B>");
			pw.println("<BR><BR><BR><BR>ERROR: " + e);
		}
		
		pw.println("						</TD>");
		pw.println("						<TD width=\"20\"></TD>");
		pw.println("					</TR>");
		pw.println("					<TR>");
		pw.println("						<TD height=\"20\" colspan=\"3\"></TD>");
		pw.println("					</TR>");
		pw.println("				</TABLE>");
		pw.println("			</TD>");
		pw.println("		</TR>");
		pw.println("	</TABLE>");
		pw.println("	</BODY>");
		pw.println("</HTML>");

	}




	/**
	 * Convert the matching config files from big-endian to little-endian.
	 * @param pw
	 * @throws EvnoriaException 
	 */
	private static void checkUnicode(PrintWriter pw, String desc, String subDir, String prefix, String suffix) throws EvnoriaException {
		// These two bytes are the big-endian byte-order mark that the first read is compared
		// against.
		byte[] bigEndian = new byte[2];
		bigEndian[0] = (byte)0xFE;
		bigEndian[1] = (byte)0xFF;
		
		pw.println("<BR>Checking " + desc + "...<BR>");
		pw.flush();
		
		Enumeration<NorbelioConfigFile> e = TtConfig.cfgFiles(subDir, prefix, suffix);
		while(e.hasMoreElements()) {
			NorbelioConfigFile f = e.nextElement();
			String filename = f.getPath();
			String tmpName = f.getPath() + ".litteEndian";
			String bigEndianFile = f.getPath() + ".bigEndian";
			FileInputStream fis = null;
			FileOutputStream os = null;
			
			try {
				/*
				 * Open the file and see if it is big-endian.
				 * If so, convert it.
				 */
				fis = new FileInputStream(filename);
				// The buffer has an even size so that byte pairs normally stay within one chunk.
				byte[] content = new byte[4096];
				boolean started = false;
				for(;;) {
					int ln = fis.read(content);
					if(ln < 0) {
						// All finished.
						break;
					}
					
					// See if it's big-endian, only at the very first read.
					if(!started) {
						// The test runs only on the first chunk; a file shorter than two bytes or
						// without the mark is left untouched, and os stays null, so no renaming
						// happens.
						if(ln < 2 || content[0] != bigEndian[0] || content[1] != bigEndian[1]) {
							// Not big-endian
							break;
						}
						
						pw.println("&nbsp;&nbsp;&nbsp;&nbsp;- converting " + f.getName() + "<BR>");
						pw.flush();
						
						/*
						 * Open the temp file to hold the result
						 */
						os = new FileOutputStream(tmpName);
						started = true;
					}
					
					// Swap all bytes.
					if((ln % 2) != 0) {
						// An EvnoriaException is not caught by the IOException handlers below, so
						// it stops this file, all remaining files and all later groups.
						throw new EvnoriaException("File length not an even number: " + f.getPath());
					}
					// Swapping includes the mark itself; for example, FE FF 00 41 becomes FF FE 41
					// 00, which is the little-endian mark followed by the same character.
					for(int i=0; i < ln; i+=2) {
						byte b;
						b = content[i];
						content[i] = content[i+1];
						content[i+1] = b;
					}
					os.write(content, 0, ln);
				}
				
				/*
				 * Check if the file had contained big-endian chars.
				 */
				if(os != null) {
					// The temporary file is closed before renaming so its contents are complete,
					// and os is set to null so the finally block does not close it again.
					os.close();
					os = null;
					
					/*
					 * Rename the original file to something else.
					 */
					File cpy = new File(bigEndianFile);
					// A backup left by an earlier run is removed first, so the copy below writes a
					// fresh backup.
					if(cpy.exists()) {
						cpy.delete();
					}
					// The original is backed up before being replaced; if this step fails, the
					// IOException is only logged and the original file stays in place.
					renameFile(filename, bigEndianFile);
					
					/*
					 * Rename the new file to the conf file
					 */
					try {
						renameFile(tmpName, filename);
					} catch (IOException e2) {
						// If the second move fails, the error is raised as an EvnoriaException,
						// aborting the run and reporting where the original was kept.
						throw new EvnoriaException("Could not replace " + filename + ", original kept as " + bigEndianFile + ": " + e2);
					}
				}
				
			} catch (FileNotFoundException e1) {
				// Per-file I/O errors are only printed, and the loop continues with the next file.
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if(fis != null) {
					try { fis.close(); } catch (IOException e1) { /*IGNORE*/ }
				}
				if(os != null) {
					try { os.close(); } catch (IOException e1) { /*IGNORE*/ }
				}
			}
	
		}
	}


	/**
	 * Rename a file by copying it and deleting the original.
	 * @param from
	 * @param to
	 * @throws IOException 
	 */
	private static void renameFile(String from, String to) throws IOException
	{
		File f = new File(from);
		// Any IOException during the copy is replaced by one naming both paths, and the source is
		// deleted only after both streams close.
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 only at end of stream, so the loop copies every chunk up to that
			// point.
			while((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			f.delete();
		} catch (IOException ioe) {
			throw new IOException("couldn't rename " + from + " to " + to);
		}
	}

	/**
	 * To handle a POST the same as a GET request.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// POST requests run the same conversion as GET.
		doGet(req,res);
	}
	
}
