/*
 * Draws a workflow control as an image chosen by the status of a business document linked to the
 * workflow. The constructor registers configuration elements naming the document type, the field
 * that links the document to the workflow's key, the status field and an optional reference type.
 * Nested option elements pair a status value with an image. At draw time the code resolves which
 * workflow to use, looks up its document key, selects the document and matches its status against
 * the options, falling back to the configured image or, when none is set, emitting a hidden input.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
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
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Draw an image on the workflow using an image specific to the 
 * status of  a document associated with this workflow
 */
public class DrawControlPluggin_docStatusImage extends WfControl implements IDrawControl {

	/**
	 * Filled from option elements at load time, keyed by status value with the image as the value,
	 * so a repeated status value keeps the last image. Drawing reads the XML definition directly
	 * instead.
	 */
	private Hashtable<String,String> options = new Hashtable<String,String>();

	public DrawControlPluggin_docStatusImage(WfDefinition workflowDefinition,WfNode parent) {
		super(workflowDefinition,parent);

		element_register("documentType", "Type of Document", "-mandatory");
		element_register("documentLink", "Document Link Field", "-mandatory");
		element_register("statusField", "Status Field", "-mandatory");
		element_register("referenceType", "Reference Type", null);
		element_register("image", "Image", "-hcDisplay");
		element_register("option",null,"-nested");
	}

	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node)
	throws EvnoriaException {
		String tagName = node.getNodeName();

		if (tagName.equals("option")) {
			XData data = new XData(node);
			options.put(
					data.getText("/*/value"),
					data.getText("/*/image"));

		} else {
			super.load_parseElement(editor, def, node);
		}
	}


	@Override
	public void jspDrawControl(PageContext pageContext, JspWriter out, WfInstance workflow, WfStep step, WfControl control) 
	throws ServletException {
		String documentType, documentLinkField, statusField, referenceType;

		try {
			WfDefinition wfDef = workflow.getWorkflow();

			// Get the configured values.
			documentType = getValue("documentType").trim();
			documentLinkField = getValue("documentLink").trim();
			statusField = getValue("statusField").trim();
			referenceType = getValue("referenceType").trim();
			
			// Some defaults, in case anything doesn't exist.
			String image = "";

			// Get the current status from the document 
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
			XpcSecurity security = XpcSecurity.getSecurityFromSession(request, response, "phinza");
			long workflowId = workflow.getId();
			// Reference type R moves to the root workflow and P to the parent, so the document can
			// belong to another workflow in the tree. Any other value keeps this workflow's own
			// id.
			if (referenceType != null && !referenceType.equals("")) {
				if (referenceType.equals("R")) {
					workflowId = WfInstance.getRootWorkflowId(security, workflowId);
				}
				if (referenceType.equals("P")) {
					workflowId = WfInstance.getParentWorkflowId(security, workflowId);
				}
			}
			String keyValue = WfInstance.getKey(security, workflowId, documentType);	
			// For documentType 'order' and documentLink 'orderLink', this selects phinza.D.order
			// rows whose orderLink equals the key; only the key is escaped.
			String xml = "<xpc>\n"
					+ "  <phinza.D." + documentType + " method=\"select\">\n"
					+ "    <" + documentLinkField + ">" + XData.xmlFmt(keyValue) + "</" + documentLinkField + ">\n"
					+ "  </phinza.D." + documentType + ">\n"
					+ "</xpc>\n";

			Xpc xpc = new Xpc(security);
			// Accepting notfound lets a missing document fall through to the status check instead
			// of throwing.
			XData output = xpc.op(new XData(xml), "select;notfound");
			String status = output.getText("/*/*/" + statusField);

			// If we have an image associated with this status, use it, otherwise
			// use the default.
			XNodes options = control.load_getXmlDefinition().getNodes("/*/option");	
			boolean found = false;
			// A null or blank status skips the option scan, so the configured default image is
			// used.
			if (status != null && !status.equals("")) {
				while (options.next()) {
					String optionValue = options.getText("value");
					if (!optionValue.equals("") && optionValue.equals(status)) {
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

			// Draw the image.
			if (!image.equals("")) {

				// Conversion happens before the workflow-pics test, so a converted path under
				// workflow-pics is served through ShowImageServlet and any other path is used as
				// the src as it is.
				image = wfDef.convertString(image);

				String imageSrc = image;
				if (image.startsWith("workflow-pics")) {
					imageSrc = "/ttsvr/servlet/norbelio.util.ShowImageServlet?imagePath=" + image;
				}
				out.println("<IMG border='0' name='" + control.O_getHtmlName() + "' src='" + imageSrc + "'>");

			} else {
				// There is nothing useful to draw, so just put in the html 
				// element so the event is triggered.
				out.print("<INPUT type='hidden' name='" + control.O_getHtmlName() + "'>");
			}
		} catch (IOException e) {
			throw new ServletException(e.toString());
		} catch (EvnoriaException e) {
			throw new ServletException(e.toString());
		}
	}

}
