package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Link to the parent workflow document.
 * 
 */
public class M_Action_linkDocumentToParent extends WfAction {
	
	/**
	 * Create a <linkDocumentToParent> action.
	 * 
	 * @param workflowDefinition	The workflow this object belongs to.
	 * @param parent				The parent object.
	 */
	public M_Action_linkDocumentToParent(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("documentType", "Document Type", "-mandatory");
		element_register("menuOption", "Menu Option", null);		// Jump to a page within the module
		element_register("uim", "UIM", null);						// If not menu option then link to start of module.
    }
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}
	
	/**
	 * Perform the action on a workflow.
	 * 
	 */
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException {
        HttpServletRequest req = uh.getRequest();
        HttpServletResponse res = uh.getResponse();
        ServletUiModule module = (ServletUiModule) uh.getUim();
        uh.getLang();
        
        // Get the document type and "id" used to make the link.
        String documentType = getValue("documentType");
        if (documentType.equals("")) {
        	documentType = control.getValue("documentType");
        }
        if (documentType.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <linkDocument> but does not define <documentType>.");
        }

        // Get the linked workflow
        long workflowId = workflow.getParentWorkflowId();
        
        // Now jump to the linked document
        XData inputData = createInputForAction(req, res, module, workflow, step, value);
		String menuOption = getValue("menuOption");
		String uim = getValue("uim");
		// The control's values are used only when the action sets neither menuOption nor uim, and
		// in that case both come from the control.
		if (menuOption.equals("") && uim.equals("")) {
			menuOption = control.getValue("menuOption");
			uim = control.getValue("uim");
		}
		// At least one destination is required before jumping.
		if (menuOption.equals("") && uim.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <linkDocument> but does not define <menuOption> or <uim> for the action or the control.'");
		}
        
        // A menuOption and a uim may both be set; which one applies is left to
        // documentLink_jumpToDocument.
        WfInstance.documentLink_jumpToDocument(uh, workflowId, documentType, inputData, menuOption, uim);

        // We always jump to the document
        return true;

	}

}
