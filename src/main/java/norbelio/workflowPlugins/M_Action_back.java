package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;

import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * A transition to a previous state.
 * 
 */
public class M_Action_back extends WfAction {
	
	/**
	 * Create a <back> action.
	 * 
	 * @param workflowDefinition	The workflow this object belongs to.
	 * @param parent				The parent object.
	 */
	public M_Action_back(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	@Override
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException {
		AltLang lang = uh.getLang();
        WfStep previousStep = null;
        
        // Find the previous step. Use the specified previous step, otherwise
		// a completed dependency or the first dependency.
        String newStepName = getValue("step");
        // The action's own <step> takes precedence over the control's <step>.
        if (newStepName.equals("")) newStepName = control.getValue("step");
        if (newStepName.equals("")) {
        	// Look for a dependency which is complete.
        	Enumeration<WfStep> enumx = step.getDependencies();
        	// With no explicit step and no dependencies there is nowhere to go back to.
        	if (!enumx.hasMoreElements()) {
            	throw new WfException("Step " + step.getInternalName() + " uses action <back>, does not specify <step>, and there is no <dependency> specified for this step.");
        	}

        	// Loop thru the dependencies, stopping at the first completed one.
        	WfStep firstStep = null;
        	int num = 0;
        	while (enumx.hasMoreElements()) {
        		WfStep tmpStep = enumx.nextElement();
        		String stepValue = workflow.getStepValue(tmpStep.getInternalName());
        		// A dependency whose value is blank or "-" counts as not completed; the first
        		// completed one in dependency order wins.
        		if (stepValue.equals("") || stepValue.equals("-")) {
        			// Only the first uncompleted dependency is remembered as the fallback.
        			if (num == 0) {
        				firstStep = tmpStep;
        			}
        			++num;
        		} else {
        			previousStep = tmpStep;
        			break;
        		}

        	}
        		
    		if (previousStep == null) {
        		// None of the dependencies are complete. Use the first dependency.
            	if (firstStep == null) {
            		// firstStep is null only when every dependency was completed, which the break
            		// prevents, so this is a guard rather than an expected path.
            		throw new WfException("Step " + step.getInternalName() + " uses action <back>, does not specify <step>, and has more than one <dependency> but none are completed.");
            	}
            	previousStep = firstStep;
    		}

        } else {
            previousStep = workflow.getWorkflow().findStep(newStepName);
            if (previousStep == null) {
            	throw new WfException("Step " + step.getInternalName() + " tries to use action <back> to an unknown <step> (" + newStepName + ")");
            }

        }
		
		// Get the status of the previous step.
		String status = previousStep.getValue("status");
		// The target step must define <status>, because the workflow status is set from it.
		if (status.equals("")) {
        	throw new WfException("Step " + step.getInternalName() + " uses action <back>, but the new step does not have <status> set.");
		}
		String statusDesc = previousStep.getLabel(lang);
		
		// Clear the previous step, set the status and finish.
        XpcSecurity securityDetails = uh.getCredentials();
        // Clearing the target step's value marks it as not completed, so it has to be done again.
        workflow.setStepValue(securityDetails, previousStep.getInternalName(), "");
		workflow.setStatus(securityDetails, status, statusDesc);
		// Returning false means this action does not itself send the user to another page.
		return false;

	}
}
