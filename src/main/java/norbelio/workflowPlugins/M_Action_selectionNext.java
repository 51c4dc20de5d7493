package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;

import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Moves to the step named by the invoking value, such as a user's selection.
 */
public class M_Action_selectionNext extends WfAction
{
	
	/**
	 * Constructor.
	 * 
	 * @param workflowDefinition The workflow definition this element belongs to.
	 * @param parent The parent element.
	 */
	public M_Action_selectionNext(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	
	/**
	 * This method is called if the element has just a value specified (i.e. there is
	 * no nested XML.) 
	 * 
	 * @param editor The workflow definition being loaded.
	 * @param value A string containing the value of this element.
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException
	{
		setValue("type", "selectionNext");
	}
	
	// ========================================================
	// Routines to support carrying out this action
	// ========================================================	
	/**
	 * Carry out the action described by this workflow element.
	 * 
	 * @param uh The helper for the page handling this workflow. This is used, for example,
	 * 	by actions that wish to generate a dialog for the user.
	 * @param workflow The workflow instance.
	 * @param actionType The type of XData tag in the workflow definition used to invoke
	 * 	this action.
	 * @param value This is the value of the <value> tag used to invoke this action.
	 */
	public boolean performAction(UimHelper uh,
			WfInstance workflow, WfStep step, WfControl action, 
			String actionType, String value)
			throws EvnoriaException, ServletException, IOException
	{
		uh.getRequest();
		uh.getResponse();
		@SuppressWarnings("unused")
		ServletUiModule module = (ServletUiModule)uh.getUim();
		AltLang lang = uh.getLang();
		
		// Which step are we going to?
		if(value.equals("")) {
			// No value, so there is no choice to make
			return false;		// Flow stops here
		}
		// Find the new step
		WfStep nextStep = workflow.getWorkflow().findStep(value);
		if(nextStep == null) {
			throw new WfException("Step "+step.getInternalName()
					+" uses action <selectionNext> but cannot find step '"
					+value+"'.");
		}
	
		// The next step must define a status.
		String nextStatus = nextStep.getValue("status");
		if(nextStatus.equals("")) {
			throw new WfException("Step "+step.getInternalName()
			+" uses action <selectionNext> but the next step '"+nextStep.getInternalName()
			+" does not use the <status> tag.");
		}
		
		String statusDesc = nextStep.getLabel(lang);
			
		XpcSecurity securityDetails = uh.getCredentials();
		// The step records the chosen step name as its value rather than "done", so the choice
		// that was made is kept.
		workflow.setStepValue(securityDetails, step.getInternalName(), value);
		workflow.setStatus(securityDetails, nextStatus, statusDesc);
		return false;
	}
	
}
