package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_Enabled_after extends WfEnabled
{
	public M_Enabled_after(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl node, WfMonitor monitor)
		throws EvnoriaException
	{
		
		// No point doing it twice ...
		String value = workflow.getStepValue(step.getInternalName()).trim();
		// A step that already has a value is disabled, so it is not done twice.
		if (!value.equals("")) {
			return false;
		}
		
		// Loop through the steps this one depends on, and see if they are all completed.
		Enumeration<WfStep> e = step.getDependencies();
		// Every dependency needs a non-blank value. A step with no dependencies is enabled.
		while (e.hasMoreElements()) {
			WfStep dependency = e.nextElement();
			
			String stepValue = workflow.getStepValue(dependency.getInternalName()).trim();
			if (stepValue.equals("")) {
				return false;
			}
		}
		
		// All the steps this one depends on are completed.
		return true;
	}
}
