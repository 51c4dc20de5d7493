package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * The "always" enabler (<enabled>always</enabled>): the control or monitor is shown whatever the
 * status of the workflow and of its step. The auto-configurations add it to the controls they
 * generate.
 */
public class M_Enabled_always extends WfEnabled {

	public M_Enabled_always(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl control, WfMonitor monitor) throws EvnoriaException {
		// Every argument is ignored, so the result never depends on workflow status, step, control
		// or monitor.
		return true;
	}
}
