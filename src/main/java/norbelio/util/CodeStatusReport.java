/*
 * Serves an HTML page listing every UI module class known to NorbeLio, one table row per distinct
 * class name. Each row shows the class's status annotation, its notes, its test status and the
 * result of asking the module to validate its registrations. doGet writes the heading, then loads
 * each class by name, reads its TtClass and TtTestStatus annotations, instantiates it and, when it
 * is a ServletUiModule that keeps its registered items, calls validateUIM. Counters gathered in
 * that loop feed the summary printed after the table, so the summary must come last.
 */
package norbelio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.codeStatus.TtClass;
import norbelio.codeStatus.TtStatus;
import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.ServletUiModule;
import norbelio.repository.DDUiModule;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Display a report of the code.
 *
 *
 */
public class CodeStatusReport extends HttpServlet {
		
	private static final long serialVersionUID = 3297874448525834090L;
	
	/**
	 * Writes the whole report in one pass to the response writer; the five counters are locals, so
	 * they start at zero on every request.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		int found = 0;
		int annotated = 0;
		int pass1 = 0;
		int missing = 0;
		int registrationErrors = 0;
		
		PrintWriter pw = res.getWriter();
		pw.println("<HTML>");
		pw.println("<TITLE>Uim Status Report</TITLE>");
		pw.println("<BODY>");
		pw.println( " <font style=\"font-family: arial; font-size: 12pt; color: black\">");
		pw.println("UiModule Development Status:<br><br>");
		pw.println(" </font>");
		
		// Black text for the heading row; the same variable is rebuilt for each class row with
		// that row's colour.
		String style =  " style=\"font-family: arial; font-size: 10pt; color: black\"";
		// Every row of this table has twelve cells: a spacer, then a one-pixel gray divider before
		// and after each of the five columns, so a row of height 1 with gray cells draws a
		// horizontal rule.
		pw.println(" <table cellpadding='0' cellspacing='0'>");
		pw.println("    <tr>");
		pw.println("      <td height='1'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("    </tr>");
		pw.println("    <tr>");
		pw.println("      <td width='20' nowrap></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td><font " + style + ">&nbsp;&nbsp;Class</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;Status&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;Notes&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;Test status&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;Registration Check&nbsp;&nbsp;</font></td>");
		pw.println("      <td bgcolor='gray' width='1' nowrap></td>");
		pw.println("    </tr>");
		
		// Sort the classes
		try {
			// The TreeSet orders entries by full class name and keeps one entry per name, so two
			// modules sharing a class give a single row.
			SortedSet<String> uimList = new TreeSet<String>();
			Enumeration<DDUiModule> uims = NorbeLio.getUiModulesInAlphabeticOrder();
			while(uims.hasMoreElements()) {
				DDUiModule uim = uims.nextElement();
				uimList.add(uim.getClassName());
			}
	
			// Display each one separately, with annotation.
			int cnt = 0;
			for (String name : uimList) {
				// Defaults for a class without a TtClass annotation: orange text and status
				// unknown, with the other columns left empty.
				String color = "orange";
				String status = "unknown";
				String description = "";
				String testStatus = "";
				String registrationStatus = "";
				try {
		            // A name that does not load jumps to the ClassNotFoundException handler, so
		            // every row written is counted in exactly one of found and missing.
		            Class<?> cls = Class.forName(name);
		            found++;
		            // annotated counts classes carrying TtClass, and pass1 counts the subset at
		            // PASS1; the completion rate uses both.
		            for(Annotation anno : cls.getAnnotations()) {
		            	if (anno instanceof TtClass) {
		            		TtClass annotation = (TtClass) anno;
		            		color = annotation.value().getColor();
		            		status = annotation.value().getDescription();
		            		annotated++;
		            		if (annotation.value() == TtStatus.PASS1) {
		            			pass1++;
		            		}
		            		description = annotation.description();
		            	}
		            	if (anno instanceof TtTestStatus) {
		            		TtTestStatus annotation = (TtTestStatus) anno;
		            		testStatus = annotation.value();
		            	}
		            }
		            
		            // Validate the registrations for UIMs
		            try {
		            	// Needs an accessible no-argument constructor; the failures caught below
		            	// appear in the registration column and count as registration errors,
		            	// while the row keeps its annotation colour.
		            	Object object = cls.newInstance();
		            	// Registration column codes: ~ when the module keeps no registered items,
		            	// - when the class is not a ServletUiModule, and passed when validateUIM
		            	// returns 0; none of these counts as an error.
		            	if (object instanceof ServletUiModule) {
		            		ServletUiModule uim = (ServletUiModule) object;
		            		
		            		if (uim.getRegisteredItems() == null) {
		            			// This UIM does not remember its registered items, so cannot validate them.
		            			registrationStatus = "~";
		            		} else {
		            			// Validate the UIM
		            			int rv = uim.validateUIM();
		            			// A negative result is an error and a positive one a warning; both
		            			// override the annotation colour for the whole row, and both add
		            			// to registrationErrors, so the summary total includes warnings.
		            			if (rv < 0) {
		            				color = "red";
			            			registrationStatus = "<font color='red'><B>** ERROR **<B></font>";
			            			registrationErrors++;
			            		} else if (rv > 0) {
			            			color = "orange";
			            			registrationStatus = "<font color='orange'><B>** WARNING **<B></font>";
			            			registrationErrors++;
			            		} else {
			            			registrationStatus = "passed";
			            		}
		            		}
		            	} else {
		            		registrationStatus = "-";
		            	}	            		
		            } catch (IllegalAccessException e) {
		            	registrationStatus = "IllegalAccessException";
		            	registrationErrors++;
		            } catch (InstantiationException e) {
		            	registrationStatus = "InstantiationException";
		            	registrationErrors++;
		            }
		        } catch (ClassNotFoundException e) {
		        	// A missing class is drawn red with the placeholder status, and its notes,
		        	// test and registration cells stay empty.
		        	missing++;
		            color = "red";
		            status = "*** missing class ***";
		        }
	
				// Every 10 classes, separate class groups with a line.
				if (cnt++ % 10 == 0) {
					// cnt is tested before it is incremented, so a rule is drawn before rows 1,
					// 11, 21 and so on; with 25 classes three rules appear, the first directly
					// under the heading row.
					pw.println("    <tr>");
					pw.println("      <td height='1'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("      <td bgcolor='gray'></td>");
					pw.println("    </tr>");
				}
				
				// Display the current class as a row in the table.
				style =  " style=\"font-family: arial; font-size: 10pt; color: " + color + "\"";
				// The style now carries this row's colour, so all five text cells of the row share
				// it.
				pw.println("    <tr>");
				pw.println("      <td ></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td><font " + style + ">&nbsp;&nbsp;" + name + "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;" + status + "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;" + description + "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center'><font " + style + ">&nbsp;&nbsp;" + testStatus + "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("      <td align='center' nowrap><font " + style + ">&nbsp;&nbsp;" + registrationStatus + "&nbsp;&nbsp;</font></td>");
				pw.println("      <td bgcolor='gray'></td>");
				pw.println("    </tr>");
			}
		} catch (RepositoryException e) {
			// A repository failure ends the class loop early, but the code below still closes the
			// table and prints the summary with the counts reached so far.
			e.printStackTrace();
		}
		
		
		pw.println("    <tr>");
		pw.println("      <td height='1'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("      <td bgcolor='gray'></td>");
		pw.println("    </tr>");
		pw.println(" </table>");

		
		pw.println("<font style=\"font-family: arial; font-size: 11pt; color: black\"><br>");
		pw.println("uims missing: " + missing + "<BR>");
		pw.println("uims found: " + found + "<BR>");
		pw.println("annotated uims: " + annotated + "<BR>");
		pw.println("pass1 uims: " + pass1 + "<BR>");
		// Integer percentage of loaded classes at PASS1, rounded down; for example 7 of 9 gives
		// 700 / 9 = 77. Missing classes are not in the denominator, and the zero check avoids a
		// division by zero when no class loaded.
		int completionRate = found == 0 ? 0 : pass1 * 100 / found;
		pw.println("pass1 completion rate: " + completionRate + "%<BR>");
		// Any error or warning makes the total show in bold red.
		if (registrationErrors > 0) {
			pw.println("<B><font color='red'>registration errors: " + registrationErrors + "</font></B><BR>");
		} else {
			pw.println("registration errors: " + registrationErrors + "<BR>");
		}
		pw.println("</font>");
		pw.println("</BODY>");
		pw.println("</HTML>");
	}
}
