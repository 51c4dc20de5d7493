package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Enabled_currentStep extends WfEnabled
{
	public M_Enabled_currentStep(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}

	/**
	 * If this plugin is used is contains no child tags, then it is of type currentStep.
	 * 
	 * @param value
	 * @throws EvnoriaException
	 */
	public void load_parseNoElements(WfDefinition workflowDefinition, String value) throws EvnoriaException
	{
		// With no child tags, the plugin is of type currentStep.
		setValue("type", "currentStep");
	}
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl node, WfMonitor monitor)
		throws EvnoriaException
	{
		
		// Find the corresponding step in the current workflow.
		String stepName = step.getInternalName();
		// The step name must exist in this instance's workflow definition, otherwise a definition
		// error is thrown.
		WfStep tmpStep = workflow.getWorkflow().findStep(stepName);
		if (tmpStep == null) {
			throw new WfException("Step " + step.getInternalName()
				+ " uses <enabled>currentStep</enabled> "
				+ "which refers to unknown step (" + stepName + ")");
		}
		
		// What is the status we need to be enabled?
		String requiredStatus = step.getValue("status").trim();
		if (requiredStatus == null) {
			throw new WfException("Step " + step.getInternalName()
					+ " uses <enabled>currentStep</enabled> "
					+ "which refers to a step with no <status> tag (" + stepName + ")");
		}

		// Compare with the current status of the workflow
		String status = workflow.getStatus().trim();
		// Enabled only when the workflow status equals this step's status exactly, after both are
		// trimmed.
		if (!status.equals(requiredStatus)) {
			return false;
		}
		
		// This step has been reached.
		return true;
	}
}
