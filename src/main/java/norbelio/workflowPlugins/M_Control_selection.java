package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Control_selection extends WfControl implements IDrawControl
{
	/**
	 * keys and desc are parallel lists. Entry i of each describes the same option, so every add,
	 * remove or clear must touch both. List order is the display and save order.
	 */
	private Vector<String> keys = new Vector<String>();
	private Vector<String> desc = new Vector<String>();
	
	
	// Constructor
	public M_Control_selection(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
		element_register("useStepNames", "Use step names for values", "-booleanNormal-hcDisplay");
		element_register("option", null, "-nested");
	}
	
	public void load_parseElement(WfDefinition workflowDefinition, XData data, Node node) throws EvnoriaException
	{
		String peName = node.getNodeName();
        // Each <option> element appends one value/description pair. Any other element is handled
        // by the superclass.
        if (peName.equals("option")) {
      	  	XData xml = new XData(node);
    		keys.add(xml.getText("/*/value"));
    		desc.add(xml.getText("/*/description"));
        } else {
        	super.load_parseElement(workflowDefinition, data, node);
        }
	}

	public boolean load_calculateValues() throws EvnoriaException
	{
		boolean changed = false;
		// Only the superclass derives values, so its changed flag is passed through unchanged.
		changed |= super.load_calculateValues();

		return changed;
	}
	
	/**
	 * If this plugin is used is contains no child tags, then it must define a selection control.
	 * 
	 * @param value
	 * @throws EvnoriaException
	 */
	public void load_parseNoElements(WfDefinition workflowDefinition, String value) throws EvnoriaException
	{
		// With no child tags, the plugin marks itself as a selection control.
		setValue("type", "selection");
	}
	
	public String edit_editJsp()
	{
		return "/norbelio/workflow/edit-control-selection.jsp";
	}
	
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
{
  	}


    public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
			throws EvnoriaException
	{
		// We are processing our own attributes.
		element_setValueFromRequest(req, "useStepNames");
		
		// Now process our own stuff.
		keys.clear();
		desc.clear();
		// Rebuild both lists from the posted form. Rows are paired by position, and the
		// description count decides how many rows are read.
		String[] selectionDescription = req.getParameterValues("selectionDescription");
		String[] selectionValue = req.getParameterValues("selectionValue");
		if (selectionDescription != null) {
			for (int i = 0; i < selectionDescription.length; i++) {
				keys.add(selectionValue[i]);
				desc.add(selectionDescription[i]);
			}
		}

		// Handle any links.
		String modeType = UimHelper.getRequestValue(req, "modeType");
		// The add link appends an empty pair after the posted rows, so the new row appears last.
		if (modeType != null && modeType.equals("selectionControl_addOption")) {
            // Add an option at the end
            keys.add("");
            desc.add("");

		} else if (modeType != null && modeType.equals("selectionControl_deleteOption")) {
            // Remove a selection item
			try {
				String select_deleteRowStr = req.getParameter("selectControl_deleteRowIndex");
				// A non-numeric row index is ignored, and the lists stay as posted.
				int index = Integer.parseInt(select_deleteRowStr);
				keys.remove(index);
				desc.remove(index);
			} catch (NumberFormatException e) {
			}
		}
	    
	    
	    
		super.edit_saveValues(req, res);
		
	}
	

	public int numOptions()
	{
		return keys.size();
	}
	
	public String getOptionValue(int i)
	{
		return keys.elementAt(i);
	}
	
	public String getOptionDescription(int i)
	{
		return desc.elementAt(i);
	}
	
    /**
     * Render the appropriate JSP object to draw this control.
     */
	public void jspDrawControl(PageContext pageContext, JspWriter out,
			WfInstance workflow, WfStep step, WfControl control) 
			throws ServletException 
	{
		try {

			String stepName = step.getInternalName();
			String actionName = control.getInternalName();
			String stepValue = workflow.getStepValue(stepName);
			XData definition = control.load_getXmlDefinition();
			String fldname = control.O_getHtmlName();

			// Write the selection field.
			out.println("<SELECT name='" + fldname + "' onchange=\"return selectOption('" 
					+ fldname + "','" + stepName + "','" + actionName
					+ "');\" >");

			// If none of the options is selected, and the current value of the step
			// is not one of the values, create an option to show the current step value.
			XNodes values = definition.getNodes("/*/option");
			// The first pass decides how the selected option is chosen. An explicit 'selected' on
			// any option wins over matching the current step value.
			boolean specificallySelected = false;
			boolean currentStepValueIsAnOption = false;
			values.first();
			while (values.next()) {
				
				// Did the programmer specifically tell us which option was selected?
				String selected = values.getText("selected").trim(); 
				if (!selected.equals("")) {
					specificallySelected = true;
					break;
				}
				
				// Is one of the defined values presentlyt set?
				String value = values.getText(".").trim(); 
				// An option's value may be its element text, or else its 'value' child.
				if (value.equals("")) {
					// Value is stored as an attribute of the <option> tag ...
					value = values.getText("value");
				}
				if (value.equals(stepValue)) {
					currentStepValueIsAnOption = true;
					continue;
				}
			}
			
			// Without this extra option, the browser would show the first defined option, which
			// would not match the step's actual value.
			if (!specificallySelected && !currentStepValueIsAnOption && !stepValue.equals("")) {
				// The current value is not one of the options, so create a dummy option for it.
				out.println("<OPTION value=\"" + ServletUiModule.quotedString(stepValue) + "\">" 
						+ ServletUiModule.htmlString(stepValue) + "</OPTION>");
			}
			if (!specificallySelected && !currentStepValueIsAnOption && stepValue.equals("")) {
				// The value is blank.
				out.println("<OPTION value=>  </OPTION>");
			}

			// Write out the defined options.
			values.first();
			while (values.next()) {
				
				String value = values.getText(".").trim(); 
				String description = "";
				if (value.equals("")) {
					// Value and description are stored in attributes ...
					value = values.getText("value");
					description = values.getText("description");
				}
				// The description falls back to the value. For example, value "A" with no
				// description displays "A".
				if (description.equals("")) {
					description = value;
				}
				
				String selectStr = "";
				// When any option is specifically selected, the step value plays no part in the
				// selection.
				if (specificallySelected) {
					String selected = values.getText("selected"); 
					// Any non-empty 'selected' not starting with N (in any case) selects. "yes"
					// selects; "no" or "n" does not.
					if (!selected.equals("") && !selected.toUpperCase().startsWith("N")) {
						selectStr = "selected";
					}
				} else {
					if (value.equals(stepValue)) {
						selectStr = "selected";
					}
				}
				out.println("<OPTION value=\"" + ServletUiModule.quotedString(value) + "\" "
						+ selectStr + ">" + ServletUiModule.htmlString(description) + "</OPTION>");
			}

			out.println("</SELECT>");
			out.println("<BR>");
		}
		catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
		catch (IOException e) {
			throw new ServletException(e.toString());
		}
	}
	
	
	public void config_save(String indent, PrintWriter out)
			throws WfException, EvnoriaException
	{

		// Write any items we contain
		for (int i = 0; i < keys.size(); i++) {
			String value = keys.get(i);
			String description = desc.get(i);
			config_writeString(indent, out, "<option>");
			config_writeValue(indent+"  ", out, "value", value);
			config_writeValue(indent+"  ", out, "description", description);
			config_writeString(indent, out, "</option>");
		}
		
		// Now the parent
		super.config_save(indent, out);
	}
}
