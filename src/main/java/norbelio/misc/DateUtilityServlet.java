/*
 * Answers browser requests that compare or validate date strings, writing a bare text result. GET
 * and POST are handled the same way. The command parameter chooses compare or validate, and
 * dateType chooses datetime, time or date parsing through DateUtilsSession, with date used when it
 * is missing. compare writes the result of Date.compareTo, and validate writes true or false. An
 * unknown command writes -empty-, and any exception outside the validate block writes -exception-.
 */
package norbelio.misc;

import com.evnoria.ui.UiModuleException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet providing date compare and validate support functions.
 */
public class DateUtilityServlet extends HttpServlet {

	private static final long serialVersionUID = 541016605107889615L;
	 
	
	public DateUtilityServlet() throws UiModuleException {
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		 		throws ServletException,IOException {
		// Delegating here means query-string and form parameters are handled identically.
		doPost(req, res);
	}
	
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		 		throws ServletException,IOException {
		
		try {
			DateUtilsSession dt = new DateUtilsSession(req, res);
			// Stays -empty- when the command is neither compare nor validate.
			String result = "-empty-"; // What we output to the browser 
			
			// Work out what we were asked to do.
			String command = req.getParameter("command");
			if (command == null) {
				// This is thrown inside the try, so the client receives -exception- rather than a
				// servlet error.
				throw new ServletException("Internal Error: Expected parameter not found [command]");
			}
			String dateType = req.getParameter("dateType");
			if (dateType == null) {
				// Any dateType other than datetime or time, including a missing one, is parsed as
				// a plain date.
				dateType = "date";
			}
			
			if (command.equals("compare")) {
				
				//**********************************************************************
				// Compare two dates
				//**********************************************************************
				if (dateType.equals("datetime")) {
					
					String date1 = req.getParameter("date1");
					String date2 = req.getParameter("date2");
					Date dt1 = dt.stringToDateTime(date1);
					Date dt2 = dt.stringToDateTime(date2);
					// compareTo gives a negative number when date1 is earlier, 0 when the two are
					// equal and a positive number when it is later. A missing or unparsable date
					// that ends in an exception writes -exception-.
					result = "" + dt1.compareTo(dt2);
	
				} else if (dateType.equals("time")) {
					String date1 = req.getParameter("date1");
					String date2 = req.getParameter("date2");
					Date dt1 = dt.stringToTime(date1);
					Date dt2 = dt.stringToTime(date2);
					result = "" + dt1.compareTo(dt2);
	
				} else {
					String date1 = req.getParameter("date1");
					String date2 = req.getParameter("date2");
					Date dt1 = dt.stringToDate(date1);
					Date dt2 = dt.stringToDate(date2);
					result = "" + dt1.compareTo(dt2);
				}
				
			} else if (command.equals("validate")) {
				
				//**********************************************************************
				// Is this a valid date
				//**********************************************************************
				result = "false";
				try {
					Date dt1 = null;
					if (dateType.equals("datetime")) {
						
						String date1 = req.getParameter("date1");
						dt1 = dt.stringToDateTime(date1);
		
					} else if (dateType.equals("time")) {
						String date1 = req.getParameter("date1");
						dt1 = dt.stringToTime(date1);
		
					} else {
						String date1 = req.getParameter("date1");
						dt1 = dt.stringToDate(date1);
					}
					if (dt1 != null) {
						result = "true";
					}
				} catch (Exception ignore) {}
			}
			
			// The body is a single bare word or number, even though the content type is set as
			// html.
			res.setContentType("text/html;charset=utf-8");
			PrintWriter os =  res.getWriter();
			os.print(result);

		} catch (Exception e) {
			// The same content type is set again because this path may run before the normal
			// response has been written.
			res.setContentType("text/html;charset=utf-8");
			PrintWriter os =  res.getWriter();
			os.print("-exception-");
		}
	}
}
