/*
 * Writes an HTML SELECT element to the page's output. It lists the option values and descriptions
 * that the data dictionary entity for a record supplies, pre-selects the one equal to the current
 * value, and lets an optional XData block override the tag attributes, CSS class and inline style.
 */
package norbelio.misc;

import com.evnoria.data.XData;

import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import norbelio.repository.DDEntity;
import norbelio.repository.DescriptionPair;
import norbelio.repository.NorbeLio;

public class TtField_Select {

	public void html(TTJSP ttj, REntity regent, String fieldName, String currentValue, FieldMode fieldMode, XData extra)
		throws ServletException {

		try {
			JspWriter out = ttj.getOut();
			HttpServletRequest req = ttj.getReq();
			HttpServletResponse res = ttj.getRes();
			int section = ttj.getSection();
			DDEntity entity = NorbeLio.findEntity(regent);
			
			String tagParameters = "";
			String styleParameters = "";
			String styleClass = "ttvalue";
			if (extra != null) {
				tagParameters = extra.getText("/*/elementParams");
				styleClass = extra.getText("/*/styleClass");
				styleParameters = extra.getText("/*/styleParams");
			}

			Vector<DescriptionPair> sortedDescriptions = entity.getSortedDescriptions(req, res, true, currentValue);
			
			String prefix = "";
			// A non-negative section turns field "x" into "section2_x" for section 2, keeping
			// names unique when a page repeats a form. A negative section leaves the name as is.
			if (section >= 0)
				prefix = "section" + section + "_";
			
			// Without this, string concatenation would write the literal text "null" into the tag.
			if (tagParameters == null)
				tagParameters = "";
			if (styleParameters == null)
				styleParameters = "";
			out.println("<SELECT name='" + prefix + fieldName + "' id='" + prefix + fieldName + "' class='" + styleClass
				+ "' " + tagParameters + " style=\"" + styleParameters + "\">");
			for (DescriptionPair pair : sortedDescriptions) {

				String value = pair.getValue();
				String description = pair.getDescription();
				
				String selected = "";
				// A null current value leaves every option unselected.
				if (currentValue != null) {
					if (value.equals(currentValue)) {
						selected = " selected";
					}
				}
				String line = "<OPTION value='" + ServletUiModule.htmlString(value) + "'" + selected + ">" + ServletUiModule.htmlString(description) + "</OPTION>";
				out.println(line);
			}
			out.println("</SELECT>");

		} catch (Exception e) {
			// Every failure surfaces as a ServletException carrying the original message text and
			// stack trace.
			ServletException exception = new ServletException(e.toString());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}
}
