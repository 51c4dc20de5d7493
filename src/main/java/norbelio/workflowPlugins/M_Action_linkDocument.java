package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfError;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Link to a workflow document.
 * 
 */
public class M_Action_linkDocument extends WfAction {
	/**
	 * This flag is set when a <uim> element is loaded and by edit_saveValues, and decides whether config_save writes <uim> or
	 * <menuOption>.
	 */
	private boolean useUimForJump = false;
	private XData inputData = null;
	
	/**
	 * Create a <linkDocument> action.
	 * 
	 * @param workflowDefinition	The workflow this object belongs to.
	 * @param parent				The parent object.
	 */
	public M_Action_linkDocument(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Type of Linked Document", "-mandatory");
		element_register("keyName", "Document Key", "-recommended");
		element_register("menuOption","Menu Option","-hcDisplay-noWrite");		// Menu item to jump to
		element_register("uim", "UIM", "-hcDisplay-noWrite");					// If no menu option, UIM to jump to
		element_register("wfLinkType", "Workflow Link Type", null);
		element_register("refDocumentType", "Reference Linked Document", null);
		element_register("inputData", "Input Data", "-hcDisplay-noWrite");
    }


	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		
		// <inputData> is kept as its own XData and also passed to the parent for normal element
		// handling.
		if (tagName.equals("inputData")) {
			inputData =  new XData(node);
		}
		if (tagName.equals("uim")) {
			useUimForJump = true;
		}
		super.load_parseElement(wfDef, def, node);
	}
	
	public void load_parseNoElements(WfDefinition editor, String value)  throws EvnoriaException {
		// An empty <linkDocument> element still gets its type recorded.
		setValue("type", "linkDocument");
	}

	
	public String edit_treeJsp() {
    	return "/norbelio/workflow/tree-action.jsp";
    }
	
	public String edit_editJsp() {
    	return "/norbelio/workflow/edit-action-linkDocument.jsp";
    }

	
	public boolean useUimForJump() {
		return useUimForJump;
	}



	public XData getInputData() {
		return inputData;
	}



	// Methods used by the JSP files
    public String getName() {
    	return getValue("name");
    }
    public String getType() {
    	return getValue("type");
    }
	public void doPost(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {
		// nothing to post
	}
	public String getSortString() {
    	return "action-" + getName() + "-" + getNodeId();
	}
	
	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		String val;
		
		// Save values of fields we scraped off the page
		val = req.getParameter(fldName("menuOption"));
		if (val != null) {
			setValue("menuOption", val);
		}
		
		// Was the jump to a menuOption or a uim?
		val = req.getParameter(fldName("jumpType"));
		// A missing jumpType parameter, or any value other than "uimJump", means a menuOption
		// jump.
		useUimForJump =  (val != null && val.equals("uimJump"));
		
		// Get the menuOption or uim field depending on how the document is accessed
		val = req.getParameter(fldName("uim"));
		if (val != null) {
			setValue("uim", val);
		}
		
		
		val = req.getParameter(fldName("inputData"));
		// A blank field leaves the existing inputData unchanged rather than clearing it.
		if (val != null  &&  !val.trim().equals("")) {
			// Anything before the first "<inputData>" is dropped; if that tag is absent, indexOf
			// returns -1 and substring throws.
			val = val.substring(val.indexOf("<inputData>"), val.length());
			inputData = new XData(val.trim());
		}
		
		element_setValueFromRequest(req, "documentType");
		element_setValueFromRequest(req, "keyName");
		element_setValueFromRequest(req, "wfLinkType");
		element_setValueFromRequest(req, "refDocumentType");
		
		// Now call the parent saveValues to save everything else.
		super.edit_saveValues(req, res);
	}


	@Override
	public boolean edit_getExpandable() {
		Enumeration<WfNode> enumeration = getChildren();
		while (enumeration.hasMoreElements()) {
			WfNode obj = enumeration.nextElement();
			// The node can be expanded in the editor only when it has an enabled-condition or
			// error child.
			if (obj instanceof WfEnabled  ||  obj instanceof WfError) {
				return true;
			}
			
		}
		return false;
	}


	/**
	 * Perform the action on a workflow.
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException {
        // Get the document type and "id" used to make the link.
        String documentType = getValue("documentType");
        if (documentType.equals("")) {
        	// Each setting falls back to the control's value when the action leaves it blank.
        	documentType = control.getValue("documentType");
        }
        if (documentType.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <linkDocument> but does not define <documentType>.");
        }
        
        // Get the workflow link type (P = parent, C = current, R = root)
        String wfLinkType = getValue("wfLinkType");
        if (wfLinkType.equals("")) {
        	wfLinkType = control.getValue("wfLinkType");
        }
    
        // Get the linked workflow
        XpcSecurity security = uh.getCredentials();
        long workflowId = workflow.getId();
        // "P" uses the parent workflow, "R" the root, and anything else, including blank, the
        // current one.
        if (wfLinkType.equals("P")) {
        	workflowId = workflow.getParentWorkflowId();
        	
        } else if (wfLinkType.equals("R")) {
            workflowId = WfInstance.getRootWorkflowId(security, workflow.getId());
        }

        
        // Get the reference document, if there is one
        String refDocumentType = getValue("refDocumentType");
        if (refDocumentType.equals("")) {
        	refDocumentType = control.getValue("refDocumentType");
        }
        
        // Now jump to the linked document
        String uim = getValue("uim");
        String menuOption = getValue("menuOption");
        // With a reference document type, the target is reached through that linked document
        // rather than directly.
        if (refDocumentType.equals("")) {
        	WfInstance.documentLink_jumpToDocument(uh, workflowId, documentType, inputData, menuOption, uim);
        } else {
        	WfInstance.documentLink_jumpToDocument(uh, workflowId, refDocumentType, documentType, inputData, menuOption, uim);
        }
        
        // We always jump to the document
        return true;
	}

	
	public void config_save(String indent, PrintWriter out) throws WfException, EvnoriaException {
		String val;
		
		// Should we write the uim or the menuOption
		if (useUimForJump) {
			// Write out the uim
			val = getValue("uim");
			config_writeValue(indent, out, "uim", val);
		} else {
			// Write out the menuOption
			val = getValue("menuOption");
			config_writeValue(indent, out, "menuOption", val);
		}
		
		if (inputData != null) {
			String xml = inputData.toString();
			// When the XML text is blank, it is printed unchanged.
			if (!xml.trim().equals("")) {
				// Output starts at the <inputData> tag so that anything before it, such as an XML
				// declaration, is not written inside the config.
				xml = xml.substring(xml.indexOf("<inputData>"), xml.length());
			}
			out.println(indent + xml);
		}
		
		// Now call the parent save to write everything else.
		super.config_save(indent, out);
	}

}
