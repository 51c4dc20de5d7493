package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * A plug-in control that displays the time spent since a workflow status was reached.
 * 
 * @see WfControl
 * @see IDrawControl
 */
public class DrawControlPluggin_timer extends WfControl implements IDrawControl {

	
	/**
	 * Construct a new plug-in which displays a timer.
	 * 
	 * @param workflowDefinition  The workflow text containing the definition
	 * @param parent  The parent element
	 */
	public DrawControlPluggin_timer(WfDefinition workflowDefinition, WfNode parent) {
		// Only minutes is registered here. The start and end keys are registered one at a time as
		// their elements are parsed.
		super(workflowDefinition, parent);
		
		element_register("minutes", "Minutes", null);
	}
	
	/**
	 * Parse the XML which defines this control. This control needs to do some
	 * extra special handling of the <start> and <end> elements.
	 */
	public void load_parseElement(WfDefinition workflow, XData workflowDefinition, Node element)
			throws EvnoriaException{
		
		// This control also has <start>start status</start> elements
		// Set the appropriate values into the control
		String tag = element.getNodeName();
		// Each non-empty <start> takes the next free key. Three <start> elements become start0,
		// start1 and start2. An empty <start> or <end> is ignored and is not passed to the
		// superclass either.
		if (tag.equals("start")) {
			String value = new XData(element).getText(".");
			if (value != null && !value.equals("")) {
				
				// Work out the name
				int i = 0;
				String key;
				// The scan stops at the first empty slot. Keys must stay contiguous, because the
				// drawing loops also stop at the first gap.
				while (true) {
					key = "start" + i;
					String existingValue = getValue(key);
					if (existingValue == null || existingValue.equals(""))
						break;
					++i;
				}
				
				// Set the value
				element_register(key, "Start status", "-noWrite-hcDisplay-hcUpdate");
				setValue(key, value);
				return;
			}
			
		} else if (tag.equals("end")) {
			// <end> elements are numbered the same way, as end0, end1 and so on.
			String value = new XData(element).getText(".");
			if (value != null && !value.equals("")) {
				
				// Work out the name
				int i = 0;
				String key;
				while (true) {
					key = "end" + i;
					String existingValue = getValue(key);
					if (existingValue == null || existingValue.equals(""))
						break;
					++i;
				}
				
				// Set the value
				element_register(key, "End status", "-noWrite-hcDisplay-hcUpdate");
				setValue(key, value);
				return;
			}
				
		} else {
			// This is a normal element
			super.load_parseElement(workflow, workflowDefinition, element);
		}
	}


	/**
	 * Render this control on the web page.
	 * 
	 * @param pageContext The JSP page context in which this is drawn (reference only).
	 * @param out  The output the control should write to. 
	 * @param workflow  The current workflow being displayed.
	 * @param step  The current step within the workflow that is being drawn.
	 * @param control  The control to draw (normally the same as this).
	 * @throws ServletException
	 */
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
		throws ServletException
	{
		try {
			// Find out how long the time period is
			int minutes = -1;
			try {
				// minutes must parse to at least 1, otherwise drawing fails. Missing or
				// non-numeric values also fail, since parseInt throws NumberFormatException on
				// null. This guard also keeps the ratio below from dividing by zero.
				minutes = Integer.parseInt(getValue("minutes"));
			} catch (NumberFormatException ex) {
			}
			if (minutes < 1) {
				throw new ServletException("control " + control + " is has invalid value for <minutes>");
			}
			
			// Get the optional label
			String label = getValue("label");
	
			// Get the time the control was on a specific status.
			// The control has one or more <start> elements.
			// The status history is read most recent first. Matching start states
			// give the start time, until an end state (or, if no end states are
			// given, any other state) is reached.
			// If no start states are given, the time of the first history entry is used.
			long startTime = -1;
			long workflowId = workflow.getId();
			// The history is requested newest first. The loop below depends on that order to walk
			// back from the current status.
			String xml = "<xpc>\n"
				+ "  <norbelio.V.workflowStatusHistory method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(workflowId) + "</workflowId>\n"
				+ "    <recentFirst/>\n"
				+ "  </norbelio.V.workflowStatusHistory>\n"
				+ "</xpc>\n";

			
			// Get the security record from the session
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");
			Xpc xpc = new Xpc(security); 
			
			XData wfWorkflowRole = xpc.op(new XData(xml), "select;notfound");
			XNodes nodes = wfWorkflowRole.getNodes("/*/statusHistory");
			// Consecutive matching start entries keep overwriting startTime, so the oldest one in
			// the run wins. For example, with newest-first history review(t3), review(t2),
			// draft(t1), start=review and end=draft, the timer starts at t2.
			while (nodes.next()) {
				String status = nodes.getText("status");
				
				// If this status matches a <start>, then start from here
				int i = 0;
				boolean found = false;
				String key;
				while (true) {
					key = "start" + i;
					String startState = getValue(key);
					if (startState == null || startState.equals(""))
						break;
					if (status.equals(startState)) {
						found = true;
						// The time is treated as milliseconds on the same scale as
						// System.currentTimeMillis, because it is subtracted from it below.
						startTime = Long.parseLong(nodes.getText("time"));
						break;
					}
					++i;
				}
				if (found)
					continue;
				
				// i counts the configured start states. A non-zero i means start states exist, so
				// this non-start status is checked against the end states. With no end states
				// configured (j == 0), any non-start status ends the search.
				if (i != 0) {
					// This is not one of the starting states, so look for end states.
					// If this status matches an endState, then the timer is over.
					int j = 0;
					found = false;
					while (true) {
						key = "end" + j;
						String endState = getValue(key);
						if (endState == null || endState.equals(""))
							break;
						if (status.equals(endState)) {
							found = true;
							break;
						}
						++j;
					}
					if (j != 0 && !found) {
						// There are valid end states, but this one matches none of them.
						continue;
					}
					
					// This state stops the search; if a start state was
					// found before it, we have the start time.
					if (startTime > 0)
						break;
					
					// Can't find a starting time. The timer has not be started yet.
					out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
					return;
					
				} else {
					// There are no start states, so the time of this
					// history entry is used. No need to continue searching.
					startTime = Long.parseLong(nodes.getText("time"));
					break;
				}
			}
			
			// This is reached when the history is empty, or when every entry was skipped without
			// finding a start.
			if (startTime < 0) {
				// Can't find a starting time. The timer has not be started yet.
				out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
				return;
			}
			long now = System.currentTimeMillis();
			// For example, with minutes=60 and 90 minutes elapsed, duration is 90, remaining is
			// -30 and ratio is 1.5. The int cast truncates partial minutes.
			int duration = (int) ((now - startTime) / (60 * 1000));
			int remaining = minutes - duration;
			// The 60.0 forces floating-point division, so the ratio is fractional rather than 0 or
			// 1.
			double ratio = (now - startTime) / (minutes * 60.0 * 1000);
			
			// Find the width and height to use
			int width = 70;
			// width and height fall back to 70 and 5 when they are missing or not numeric.
			try {
				width = Integer.parseInt(getValue("width"));
			} catch (NumberFormatException ex) {
			}
			int height = 5;
			try {
				height = Integer.parseInt(getValue("height"));
			} catch (NumberFormatException ex) {
			}
			// The filled part is capped at the full width. With width 70, a ratio of 0.5 gives
			// 35/35, and a ratio of 1.5 gives 70/0.
			int leftSize = (int) (ratio * width);
			if (leftSize > width)
				leftSize = width;
			int rightSize = width - leftSize;
			
			// The colour is green up to half the time, yellow above 0.5, orange above 0.75 and red
			// above 0.9.
			String color = "#00ff00";
			if (ratio > 0.9)
				color = "#ff0000";
			else if (ratio > 0.75)
				color = "#ff8040";
			else if (ratio > 0.5)
				color = "#ffff00";
				
			String image = null;
			
			// Render the control
			out.println("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			out.println("<TABLE cellpadding=0 cellspacing=0>");
			
			out.println("  <TR>");
			
			out.println("    <TD height=100 valign=bottom>");
			
			out.println("      <TABLE cellpadding=0 cellspacing=0 bgColor='#ffffff'>");
			out.println("        <TR>");
			out.println("          <TD bgColor='#000000' height=1></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("        </TR>");
			out.println("        <TR>");
			out.println("          <TD nowrap width=1 bgColor='#000000' height=1></TD>");
			out.println("          <TD nowrap width=5></TD>");
			out.println("          <TD nowrap></TD>");
			out.println("          <TD nowrap width=5></TD>");
			out.println("          <TD nowrap width=1 bgColor='#000000'></TD>");
			out.println("        </TR>");
			
			// Display label?
			if (!label.equals("")) {
				out.println("    <TR>");
				out.println("      <TD bgColor='#000000'></TD>");
				out.println("      <TD></TD>");
				out.println("      <TD align=center class=content>" + label + "</TD>");
				out.println("      <TD></TD>");
				out.println("      <TD bgColor='#000000'></TD>");
				out.println("      <TD></TD>");
				out.println("    </TR>");
			}
			
			// Show the time elapsed / duration
			out.println("        <TR>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD align=center class=content><B>");
			out.println("            " + intervalStr(duration) + "/");
			// Once overdue, the display shows elapsed time, then the overrun in red brackets. For
			// example, 90 of 60 minutes shows "1:30/(0:30)".
			if (remaining <= 0)
				out.println("<font color='#ff0000'>(" + intervalStr(-remaining) + ")</font>");
			else {
				out.println(intervalStr(remaining));
			}
			out.println("          </B></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("        </TR>");
			
			out.println("        <TR>");
			out.println("          <TD bgColor='#000000' height=2></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("        </TR>");
			
			out.println("        <TR>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD>");
			out.println("            <TABLE cellpadding=0 cellspacing=0>");
			out.println("              <TR>");
			out.println("                <TD bgColor='#000000' height=1></TD>");
			out.println("                <TD bgColor='#000000'></TD>");
			out.println("                <TD bgColor='#000000'></TD>");
			out.println("                <TD bgColor='#000000'></TD>");
			out.println("              </TR>");
			out.println("              <TR>");
			out.println("                <TD width=1 bgColor='#000000' nowrap></TD>");
			out.println("                <TD width=" + leftSize + " bgColor='" + color + "' height=" + height + " nowrap></TD>");
			out.println("                <TD width=" + rightSize + " bgColor='#ffffff' nowrap></TD>");
			out.println("                <TD width=1 bgColor='#000000' nowrap></TD>");
			out.println("              </TR>");
			out.println("              <TR>");
			out.println("                <TD bgColor='#000000' height=1></TD>");
			out.println("                <TD bgColor='#000000'></TD>");
			out.println("                <TD bgColor='#000000'></TD>");
			out.println("                <TD bgColor='#000000'></TD>");
			out.println("              </TR>");
			out.println("            </TABLE>");
			
			out.println("          </TD>");
			out.println("          <TD></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("        </TR>");
			
			out.println("        <TR>");
			out.println("          <TD bgColor='#000000' height=2></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("        </TR>");
			
			out.println("        <TR>");
			out.println("          <TD bgColor='#000000' height=1></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("          <TD bgColor='#000000'></TD>");
			out.println("        </TR>");
			out.println("      </TABLE>");

			out.println("      <TABLE cellpadding=0 cellspacing=0>");
			out.println("        <TR>");
			out.println("          <TD height=7></TD>");
			out.println("        </TR>");
			out.println("      </TABLE>");

			out.println("    </TD>");
			
			// Decide which clock image to draw
			if (ratio > 0.9)
				image = "/ttsvr/images/workflow/jumpingClockOrange.gif";
			if (image != null) {
				out.println("    <TD valign=bottom>");
				out.println("      <IMG border='0' src='" + image + "' width=96 height=96 border=0>");
				out.println("    </TD>");
			}
			out.println("  </TR>");
			
			out.println("</TABLE>");
			
			
		} catch (EvnoriaException ex) {
			throw new ServletException(ex.toString());
		} catch (IOException ex) {
			throw new ServletException(ex.toString());
		}
	}
	
	
	/**
	 * minutes is read from the request before the default handling saves the remaining values.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		
		// Parse the items we understand
		element_setValueFromRequest(req, "minutes");
		
		// Do the default handling
		super.edit_saveValues(req, res);
	}

	
	private String intervalStr(int duration) {
		
		// This formats a count of minutes as h:mm. For example, 125 gives "2:05" and 9 gives
		// "0:09".
		int hrs = duration / 60;
		int min = duration % 60;
		String s = hrs + ":";
		if (min < 10)
			s = s + "0";
		s = s + min;
		
		return s;
	}
}
