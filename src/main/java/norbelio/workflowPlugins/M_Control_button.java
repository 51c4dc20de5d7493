package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.repository.DDMenuOption;
import norbelio.repository.NorbeLio;
import norbelio.workflow.IDrawControl;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * This class is responsible for creating control buttons in a step definition.
 */
public class M_Control_button extends WfControl implements IDrawControl
{
	// ------------
	// Constructors
	// ------------
	public M_Control_button(WfDefinition workflowDefinition, WfNode parent)
	{
		// These six elements are registered so that they are recognised in a <control> definition.
		super(workflowDefinition, parent);
		
		// Register the elements we use in the <control> definition
		element_register("menuOption", "Menu Option", "-hcDisplay");
		element_register("uim", "UiModule", "-hcDisplay");
		element_register("linkFile", "Link File", null);
		element_register("image", "Image", null);
		element_register("jumpType", "Jump Type", "-hcDisplay");
		element_register("imageType", "Image Type", "-hcDisplay");
	}
	
	// --------------------------
	// Defining the workflow step
	// --------------------------
	
	/**
	 * Parse the elements of a sub-node.
	 *
	 * This is overled by derrived classes to provide addition functionality.
	 */
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException
	{
		// Pass everything to C_WfNode
		super.load_parseElement(editor, def, node);
	}
	
	/**
	 * Parse a workflow definition in compact form.
	 *
	 * This is overled by derrived classes to provide addition functionality.
	 */
	public void load_parseNoElements(WfDefinition editor, String def) throws EvnoriaException {
		
		// For a control button, nothing else is required
		// except a reference to where the button goes.
		setValue("type", def);
	}
	
	/**
	 * Calculate values based on other values.
	 * @return true if any values because changed.
	 * @throws EvnoriaException
	 */
	public boolean load_calculateValues()
	throws EvnoriaException
	{
		boolean changed = false;
		// The base class result is ORed in, so any change it reports is returned. This class adds
		// no calculations of its own.
		changed |= super.load_calculateValues();
		return changed;
	}
	

	// -------------------------------------------
	// Editing the details of a step in the editor
	// -------------------------------------------
	
	/**
	 * Get the JSP file to edit step definitions of this type.
	 * This should be implemented by a derived class.
	 * The path is relative to the context root. e.g. "/phinza/xxx.jsp"
	 * 
	 * @return File to edit the workflow, or null if not supported.
	 */
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-control-button.jsp";
	}


	// --------------------------------
	// Information about this class
	// --------------------------------
	public String getMenuOption() {
		return getValue("menuOption");
	}
	public String getUim() {
		return getValue("uim");
	}
	public String getLinkFile() {
		return getValue("linkFile");
	}
	
	/**
	 * To get the button image, use the image specedd in the control definition,
	 * or the image directly in the menu option?
	 * @return
	 */
	public boolean useMenuOptionImage() {
		String imageType = getValue("imageType");
		// Only the exact, case-sensitive value "menuOption" selects the menu option image.
		// Anything else, including an empty value, means the control's own image.
		return (imageType.equals("menuOption"));
	}
	
	/**
	 * When invoking the button, should we use the URI in the menu option,
	 * or the uim?
	 */
	public boolean useUimForJump() {
		String jumpType = getValue("jumpType");
		// Only the exact value "uim" selects the UiModule. Anything else means the menu option's
		// URI.
		return (jumpType.equals("uim"));
	}
	

	
	// ---------------------------
	// Using the workflow instance
	// ---------------------------
		
	/**
	 * Process a selection
	 *
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
		// Nothing to do for a button.
	}
	
	// -----------------------------------------
	// Updating the definition from an update form
	// -----------------------------------------
	
	/**
	 * Save the values received from an HTML edit form.
	 * 
	 * If a value has been set, the class variable in the
	 * base class is updated.
	 */
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException
	{
		String val;
		
		// Make any updates we are responsble for.
		val = req.getParameter(fldName("menuOption"));
		// A parameter missing from the form leaves the stored value unchanged. An empty parameter
		// that is present clears it.
		if(val != null) {
			setValue("menuOption", val);
		}
		val = req.getParameter(fldName("uim"));
		if(val != null) {
			setValue("uim", val);
		}
		val = req.getParameter(fldName("linkFile"));
		if(val != null) {
			setValue("linkFile", val);
		}
		val = req.getParameter(fldName("image"));
		if(val != null) {
			setValue("image", val);
		}
		val = req.getParameter(fldName("jumpType"));
		if(val != null) {
			setValue("jumpType", val);
		}
		val = req.getParameter(fldName("imageType"));
		if(val != null) {
			setValue("imageType", val);
		}
		
		// Pass the updates to our base class
		super.edit_saveValues(req, res);
	}
	

	
	// ------------------
	// Running the Button
	// ------------------

	/**
	 * Display a control button in a workflow.
	 */
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control)
	throws ServletException
	{
		// There are three fallbacks, tried in order: an image button, then a menu option button,
		// then a plain submit button. The done flag makes sure only one is drawn. All values come
		// from the control argument, not from this instance.
		try {
			HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
			HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
			AltLang lang = new AltLang(req, res, "phinza");
			String image = "";

			WfDefinition wfDef = workflow.getWorkflow();
			String stepName = step.getInternalName();
			String controlType = control.getType();
			String actionName = control.getInternalName();

			XData controlDefinition = control.load_getXmlDefinition();
			boolean done = false;

			/*
			 * Select an image (if we have one) based on the type of control.
			 */
			if( controlType.equals("arrowUp") || controlType.equals("arrowUpBack") || controlType.equals("arrowUpNext")) {
				image = wfDef.getLayoutTip("arrowUp-image");
		
			} else if( controlType.equals("arrowDown") || controlType.equals("arrowDownBack") || controlType.equals("arrowDownNext")) {
				image = wfDef.getLayoutTip("arrowDown-image");
				
			} else if( controlType.equals("arrowLeft") || controlType.equals("arrowLeftBack")|| controlType.equals("arrowLeftNext")) {
				image = wfDef.getLayoutTip("arrowLeft-image");
				
			} else if( controlType.equals("arrowRight") || controlType.equals("arrowRightBack") || controlType.equals("arrowRightNext")) {
				image = wfDef.getLayoutTip("arrowRight-image");
				
			} else {
				// Use the image directly in the control
				image = controlDefinition.getText("image").trim();
			}
			
			/*
			 * If we have an image for the button, use it in a widget.
			 */
			if( ! image.equals("")) {
				// The conversion happens after the emptiness check, so a non-empty image always
				// takes this branch.
				image = wfDef.convertString(image);
				
				/*
				 * Work out the source of the image.
				 */
				String imageSrc = image;
				// For example, "workflow-pics/a.png" becomes
				// "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=workflow-pics/a.png".
				// Any other path is used as given.
				if(image.startsWith("workflow-pics")) {
					// Use the show image servlet.
					imageSrc = "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=" + image;
				}
				
				/*
				 *  Work out what the button should do when clicked.
				 */
				// note: When working on any JSP page, you must specify a unique name value per html form
				String param = " onclick='return performAction(\"" + stepName + "\",\""+actionName+"\",\"done\");'";
				String urlLink = controlDefinition.getText("urlLink").trim();
				if( ! urlLink.equals("")) {
					// Perform this operation on a href or link to shortcut
					String urlParam = controlDefinition.getText("urlParam").trim();
					// Only the value "description" appends "=" and the UTF-8 URL-encoded
					// description. For example, "host/page?q" and the description "My Task" give
					// "host/page?q=My+Task".
					if(urlParam.equals("description")) {
						urlLink += "=" + URLEncoder.encode(workflow.getDescription().trim(), "UTF-8");
					}
					param =
						" onclick='return window.open(\"http://"
						+ urlLink
						+ "\",\"mywindow\",\"status=1, menubar=1, toolbar=1, resizable=1, scrollbars=1, width=500, height=300\");'";
				}
				
				/*
				 * Display the button.
				 */
				if(imageSrc.endsWith(".png")) {
					out.println(ServletUiModule.jspImage(req, res, imageSrc, 102, control.O_getHtmlName(), 48, 48, null, param));
					
				} else {
					
					out.print("<INPUT type='image' " + "name='" + control.O_getHtmlName() + "'");
					out.print(" src='" + imageSrc + "'");
					out.println(param+">");
				}
				
				// This button has been dealt with - the code below will not
				// use the menu option.
				done = true;
			}
			
			
			/*
			 * If we don't have an image, try using an image from the menu option.
			 */
			String menuOption = controlDefinition.getText("menuOption").trim();
			// The label is read before the done check because both the menu option branch and the
			// plain button branch use it.
			String label = controlDefinition.getText(lang, "label").trim();
			// The menu option is used only when no image was drawn. An unknown menu option falls
			// through to the plain button.
			if( ! done && ! menuOption.equals("")) {
			
				// Find the menu option
				DDMenuOption mo = NorbeLio.findMenuOption(menuOption);
				if(mo != null) {
					String imageFile = mo.getImageFile();
					// A menu option with no image file gets the default star image.
					if(imageFile.equals("")) {
						imageFile = "/ttsvr/images/a/star.gif";
					}
					String desc;
					
					/*
					 * Check languages
					 */
					if(lang.useAlternateLanguage())
					{
						// Alternate language (e.g Chinese)
						if(label.equals("")) {
							label = mo.getLabel(lang);
						}
						desc = mo.getDescriptionAltLang(lang);
						
					} else {
						// Default language (e.g. English)
						if(label.equals("")) {
							label = mo.getLabel().trim();
						}
						desc = mo.getDescription().trim();
					}
					// The label and description are HTML-escaped here and then passed through
					// scriptAttrString when placed in the attribute.
					String toolTip = "<B>"+XData.htmlString(label)+"</B><BR>" + XData.htmlString(desc);
					
					/*
					 * Work out what the button should do when clicked.
					 * Note: When working on any JSP page, you must specify a unique name value per html form
					 */
					out.println("<TABLE cellspacing='0' cellpadding='0' border=0 >");
						out.println("<TR>");
							out.println("<TD class=menu0 nowrap width='51' height='49'");
							out.println("   onclick='return performAction(\"" + stepName + "\",\""+actionName+"\",\"done\");'");
							out.println("   onmouseover='return overButton(event, \"" + scriptAttrString(toolTip) + "\");' "
								+ "  onmouseout='return outButton();'");
							out.println(" >");
							// The table cell is not a form field, so this hidden input carries the
							// control's HTML name.
							out.println("<INPUT type='hidden' name='"+control.O_getHtmlName()+"'>");
							out.println(ServletUiModule.jspImage(req, res, imageFile, 100, null, 48, 48, null, null));
							
						out.println("</TD>");
					out.println("</TABLE>");
					// This button has been dealt with - the code below will not
					// use a button with a plain label.
					done = true;
				}
			}
			
			/*
			 * If all else fails, show a button with a plain label.
			 */
			if( ! done) {
				// Default labels are "Done" for done and next, "Go back" for back, and the
				// internal name for any other type.
				if(label.equals("")){
					String type = control.getType();
					if(type.equals("done") || type.equals("next")) {
						label = "Done";
					} else if(type.equals("back")) {
						label = "Go back";
					} else {
						label = control.getInternalName();
					}
				}
				out.print("<INPUT type='submit' name='" + control.O_getHtmlName()+"'");
					out.print(" value=\"" + ServletUiModule.quotedString(label) + "\"");
        		out.println(" onclick='return performAction(\"" + stepName + "\",\""+actionName+"\",\"done\");'>");
			}
			
		} catch (IOException e) {
			// Both exception types are rethrown with only their toString text, so the original
			// exception is not chained.
			throw new ServletException(e.toString());
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}
}
