/*
 * Returns the choices for a drop-down list built from a view. doPost checks the request parameters
 * and wraps the raw 'filter' parameter in a one-element XPC select request. It runs that request
 * through ServletUiModule.staticXpc and prints each matching record as 'value=description', with
 * '&' between options. doGet hands every request to doPost, and any failure along the way is
 * rethrown as a ServletException.
 */
package norbelio.misc;

import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectViewOptionsServlet extends HttpServlet
{
	private static final long serialVersionUID = -6936055592902770344L;
	static Logger logger = LoggerFactory.getLogger(SelectViewOptionsServlet.class);

	public SelectViewOptionsServlet() throws UiModuleException {
		return;
	}

	/**
	 * Process the HTTP Get method by passing it on to doPost
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		doPost(req, res);
	}

	/**
	 * Process the HTTP Post method
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{

	    try{
	    	
			// Translate the parameters
			String scopeType = req.getParameter("scopeType");
			if(scopeType == null)
				scopeType = "V"; // Default type is View
			String scope = req.getParameter("scope");
			if(scope == null)
				scope = "phinza"; 
			
			String viewName = req.getParameter("viewName");
			String filter = req.getParameter("filter");
			String valueField = req.getParameter("valueField");
			String descField = req.getParameter("descField");
			String topLevel = req.getParameter("topLevel");
			if(topLevel == null)
				topLevel = viewName;
			String method = req.getParameter("method");
			if(method == null)
				method = "select";
			// Only the "select" method is accepted. scopeType and viewName are limited to name
			// characters because they are joined into the element name fullName; viewName may also
			// contain dots.
			if(!method.equals("select") || !scopeType.matches("[A-Za-z0-9_]+")
					|| viewName == null || !viewName.matches("[A-Za-z0-9_.]+"))
				throw new IllegalArgumentException("Invalid view request parameters");
			
			// Build the XPC request
			String fullName = "phinza." + scopeType + "." + viewName;
			// The filter text goes between the opening and closing view tags exactly as received,
			// so its structure is checked only after parsing.
			String xml = "<xpc>\n"
					+ "  <" + fullName + " method='" + method + "' maxRecords='-1'>\n"
					+ filter
					+ "  </" + fullName + ">\n"
					+ "</xpc>";
			logger.debug("XML = " + xml);
			
			// Call XPC
			XData request = new XData(xml);
			// Requiring exactly one child of <xpc> and exactly one element with a method attribute
			// rejects filters that close the view element early or add a second request. For
			// example, a filter containing "</phinza.V.a><phinza.V.b method='x'>" yields two
			// children and fails.
			if(request.getNodes("/xpc/*").getNumNodes() != 1 || request.getNodes("//*[@method]").getNumNodes() != 1)
				throw new IllegalArgumentException("Invalid filter");
			XData output = ServletUiModule.staticXpc(req, res, request, "select;notfound");
			
			// Get the results as a set of nodes
			XNodes records = output.getNodes("/*/" + topLevel);

			// Set the output format to HTML
			res.setContentType(AltLang.contentType());
			PrintWriter os = res.getWriter();
	
			// Output no records found
			if(records.getNumNodes() == 0) {
				// With no records, the whole list is one option with an empty value.
				os.println("=" + ServletUiModule.htmlString("(not applicable)"));
				return;
			}

			// Get the status information
			String dataStatus = output.getRootElement().getAttribute("status");
	
			// Output a list of options
			boolean isFirst = true;
			while(records.next()) {
				String val = records.getText(valueField);

				// Get description field
				String desc = records.getText(descField);
				// A blank description falls back to the value, so the option never shows empty
				// text.
				if(desc.trim().equals("")) // If empty, show the value
					desc = val;
				
				// Add to the output
				String optionText = "";
				// Only the first option carries the empty-valued placeholder, followed by a notice
				// when the root status is "truncated".
				if(isFirst)	{
					optionText += "=(Please select one)&";
					if(dataStatus.equals("truncated")) {
						optionText += "=(Re: result is truncated)&";
					}
				} else {
					optionText += "&";
				}
				optionText += ServletUiModule.htmlString(val);
				optionText += "=";
				optionText += ServletUiModule.htmlString(desc);
				
				// Output the option
				AltLang.displayString("Part of options", optionText);
				os.print(optionText);
				isFirst = false;
			}
	    	
		} catch(Exception e) {
			throw new ServletException("Could not create list from database table: " + e);
		}
	}

}
