/*
 * Serves an HTML page of panels grouped by UI module class and mode. Panels are held as Panel
 * records and sorted by class, mode, page and section. The sorted list is then scanned once,
 * comparing each entry with the one before it, so only class and mode pairs that occur more than
 * once are printed. A RepositoryException is printed as a stack trace, and the page is still
 * closed.
 */
package norbelio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

public class PanelStatusReport extends HttpServlet
{

	private static final long	serialVersionUID	= 6895129537943908338L;



	/**
	 * Compares class, then mode, then page, then section, moving to the next field only on a tie.
	 * A null field throws when compared.
	 */
	private class Panel implements Comparable<Panel>
	{
		String uimClass;
		String mode;
		String page;
		String section;
		
		@Override
		public int compareTo(Panel other) {
			int rv = this.uimClass.compareTo(other.uimClass);
			if (rv == 0)
				rv = mode.compareTo(other.mode);
			if (rv == 0)
				rv = page.compareTo(other.page);
			if (rv == 0)
				rv = section.compareTo(other.section);
			return rv;
		}

	}


	
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		PrintWriter pw = res.getWriter();
		pw.println("<HTML>");
		pw.println("<TITLE>Panel Status Report</TITLE>");
		pw.println("<BODY>");
		pw.println(" <font style=\"font-family: arial; font-size: 12pt; color: black\">");
		pw.println("Panel Development Status:<br><br>");
		pw.println(" </font>");
		String style = " style=\"font-family: arial; font-size: 10pt; color: black\"";
		try {
	        Enumeration<DDUiModule> uims = NorbeLio.getUiModulesInAlphabeticOrder();
	        Vector<Panel> list = new Vector<Panel>();
	        while (uims.hasMoreElements()) {
	            DDUiModule module = uims.nextElement();
	        }
    
	        // Sort the list
	        Collections.sort(list);
	        
	        // Display the sorted list of panels
	        String previousUimClass = "---";
	        // The "---" values stand in for the previous panel before the first entry, so the
	        // first comparison is made against non-null strings.
	        String previousMode = "---";
	        String previousPage = "---";
	        String previousSection = "---";
	        boolean first = true;
	        for (Panel entry : list) {
	        	// An entry that matches the previous entry's class and mode extends a group. On a
	        	// group's first match, a rule is printed, then the previous entry, which was
	        	// skipped when it was seen alone. Example: A/edit/1/x, A/edit/2/y, B/view/1/z
	        	// prints a rule, A/edit/1/x and A/edit/2/y, while B/view/1/z is never printed.
	        	if (entry.uimClass.equals(previousUimClass) && entry.mode.equals(previousMode)) {
	        		if (first) {
	        			pw.println("<hr>");
	        			pw.println("&nbsp;&nbsp;" + previousUimClass
	        					+ "/" + previousMode
	        					+ "/" + previousPage
	        					+ "/" + previousSection
	        					+ "<BR>");
	        		}
	        		first = false;
	                pw.println("&nbsp;&nbsp;" + entry.uimClass
	                		+ "/" + entry.mode
	                		+ "/" + entry.page
	                		+ "/" + entry.section
	                		+ "<BR>");
	        	} else {
	        		// A mismatch resets the flag, so the next matching pair opens a new group with
	        		// its own rule.
	        		first = true;
	        	}
				previousUimClass = entry.uimClass;
		        previousMode = entry.mode;
		        previousPage = entry.page;
		        previousSection = entry.section;
	        }
	
			// Closing rule after the last group.
			pw.println("<hr>");
		
		} catch (RepositoryException e) {			
			e.printStackTrace();
        }

		pw.println("</BODY>");
		pw.println("</HTML>");
	}

}
