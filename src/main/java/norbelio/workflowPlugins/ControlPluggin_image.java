/*
 * Extends M_Control_button with a control that draws as an image chosen from the workflow's
 * current state. Options are read from nested option elements when a definition loads, edited
 * through this control's own JSP and written back by config_save, all through one map that holds a
 * single set of option fields. At draw time, though, the image is picked by scanning the option
 * elements of the control's XML definition, falling back to the control's own image setting. Image
 * paths under workflow-pics are routed through an image servlet.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class ControlPluggin_image extends M_Control_button implements IDrawControl {

	/**
	 * Keyed by option field name, both in the editor and in load_parseElement.
	 */
	private Hashtable<String,String> options = new Hashtable<String,String>();
	
	public ControlPluggin_image(WfDefinition workflowDefinition,WfNode parent) {
		super(workflowDefinition,parent);
		
		// Register the nested option element
		element_register("option",null,"-nested");
		
	}
	

	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();

		if (tagName.equals("option")) {
			XData data = new XData(node);
			// A later option replaces the fields of an earlier one.
			options.put("value", data.getText("/*/value"));
			options.put("workflowStatus", data.getText("/*/workflowStatus"));
			options.put("workflowValue", data.getText("/*/workflowValue"));
			options.put("image", data.getText("/*/image"));
		}
		else
			super.load_parseElement(editor, def, node);
		
	}

	
	@Override
	public boolean load_calculateValues() throws EvnoriaException {
		boolean changed=false;
		
		// Only the inherited calculation runs, and its result reports whether anything changed.
		changed |= super.load_calculateValues();
		
		return changed;
	}
	
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		// Sets the type value to 'image' and ignores the value passed in.
		setValue("type", "image");
	}

	@Override
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-control-image.jsp";
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
	

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		String val;
		
		// Each of the four option fields is updated only when its form parameter is present, so a
		// missing parameter leaves the loaded value in place. option1 to option4 map to value,
		// workflowStatus, workflowValue and image.
		if ((val = req.getParameter(fldName("option1"))) != null) options.put("value", val);
		if ((val = req.getParameter(fldName("option2"))) != null) options.put("workflowStatus", val);
		if ((val = req.getParameter(fldName("option3"))) != null) options.put("workflowValue", val);
		if ((val = req.getParameter(fldName("option4"))) != null) options.put("image", val);
		super.edit_saveValues(req, res);
	}
	
	public Hashtable<String,String> getOptions() {
		return options;
	}
	
	
	@Override
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
	throws ServletException {

		try {
			WfDefinition.debug(this, "jspDrawControl", "drawing");
			
			// Get the status of the state field
			WfDefinition wfDef = workflow.getWorkflow();
			String image = "";
			// Outside design mode the image depends on live workflow state; in design mode only
			// the configured image is used.
			if (!wfDef.isDesignMode()) {
				String stepName = step.getInternalName();
				String stepValue = workflow.getStepValue(stepName).trim();
				String workflowStatus = workflow.getStatus().trim();
				String workflowValue = workflow.getValue().trim();
	
				// The control has 1 or more <option> entries that contain an image to 
				// use. Each option is checked against the step value, then the
				// workflow status, then the workflow value.
				XNodes options = control.load_getXmlDefinition().getNodes("/*/option");
				boolean found = false;
				// Options are tried in document order. Within each option, the step value is
				// checked first, then the workflow status, then the workflow value; blank fields
				// are skipped and the first match wins. For example, with status 'Closed', an
				// option whose value is blank and whose workflowStatus is 'Closed' supplies its
				// image even if a later option matches the step value.
				while (options.next()) {
					// Sample xml: <option> <workflowStatus>xxxx</workflowStatus> <image>yyyy</image> </option>
					String optionValue = options.getText("value");
					if (!optionValue.equals("")) {
						if (optionValue.equals(stepValue)) {
							image = options.getText("image");
							found = true;
							break;
						}
					}
					
					String optionWorkflowStatus = options.getText("workflowStatus");
					if (!optionWorkflowStatus.equals("")) {
						if (optionWorkflowStatus.equals(workflowStatus)) {
							image = options.getText("image");
							found = true;
							break;
						}					
					}
					
					String optionWorkflowValue = options.getText("workflowValue");
					if (!optionWorkflowValue.equals("")) {
						if (optionWorkflowValue.equals(workflowValue)) {
							image = options.getText("image");
							found = true;
							break;
						}
					}
				}
				
				if (!found) {
					// Fall back to the image configured on this control.
					image = getValue("image").trim();
				}
		
			} else {
				image = getValue("image").trim();
			}

			if (image.equals("") && !workflow.isDesignMode()) {
				// There is nothing useful to draw, so just put in the html 
				// element so the event is triggered.
				out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
				
			} else {
				// Draw the image
				image = wfDef.convertString(image);
				
				// convertString runs first, so the workflow-pics test applies to the converted
				// path. For example, 'workflow-pics/done.gif' becomes a ShowImageServlet URL with
				// that path as imagePath, while any other path is used as the src directly.
				String imageSrc = image;
				if (image.startsWith("workflow-pics")) {
					imageSrc = "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=" + image;
				}
				out.println("<IMG border='0' name='" + control.O_getHtmlName() + "' src='" + imageSrc + "'>");
			}
		} catch (IOException e) {
			// Write errors and Evnoria errors are both rethrown as ServletException with the
			// original message text, matching the method's throws clause.
			throw new ServletException(e.toString());
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}


	@Override
	public void config_save(String indent, PrintWriter out) throws WfException, EvnoriaException {
		String value = options.get("value");
		String workflowStatus = options.get("workflowStatus");
		String workflowValue = options.get("workflowValue");
		String image = options.get("image");
		
		// One option element is always written, even when every field is null, with only the
		// non-null fields inside; the inherited attributes follow.
		config_writeString(indent, out, "<option>\n");
		if(value!=null)	config_writeValue(indent, out, "value", value);
		if(workflowStatus!=null) config_writeValue(indent, out, "workflowStatus", workflowStatus);
		if(workflowValue!=null) config_writeValue(indent, out, "workflowValue", workflowValue);
		if(image!=null) config_writeValue(indent, out, "image", image);
		config_writeString(indent, out, "</option>");
		
		// Now the item attributes
		super.config_save(indent, out);
		
	}
}
