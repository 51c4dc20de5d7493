package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

/**
 * Layout helper "checkbox1": where M_AutoConfig_checklist puts the checkbox of each step of a
 * checklist (workflow/workflowChecklist.jsp), in pixels from the step's hidden anchor.
 */
public class M_Layout_checkbox1 extends WfLayoutHelper {

	public M_Layout_checkbox1(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	@Override
	public void setup() {
		// Both offsets are zero, so the checkbox sits exactly on the step's anchor.
		setLayoutTip("checkboxLeft", "0");
		setLayoutTip("checkboxTop", "0");
	}
}
