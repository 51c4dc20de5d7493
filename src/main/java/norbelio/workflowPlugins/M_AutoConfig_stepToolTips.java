package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;
import java.util.Vector;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Automatically add anything needed for tool tips to appear
 * on every step.
 */
public class M_AutoConfig_stepToolTips extends WfAutoConfig
{
	// ------------
	// Constructors
	// ------------
	public M_AutoConfig_stepToolTips(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	/**
	 * This entry point ignores the security argument and never turns on debug output.
	 */
	public boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException {
		return autoConfig(workflow, false);
	}
	/**
	 * When debug is true, each added control also carries <debug>Y</debug>.
	 */
	public boolean autoConfig(WfInstance workflow, boolean debug) throws EvnoriaException {
		/*
		 * Add a toolTip control to every step whose "auto"
		 * value does not start with N.
		 */
		
		// For each step ...
		Enumeration<WfStep> e = getDefinition().getSteps();
		Vector<String> stepNames = new Vector<String>();
		while(e.hasMoreElements()) {
			WfStep step = e.nextElement();
			
			// Skip steps whose "auto" value starts with N.
			String auto = step.getValue("auto");
			// The test is case-insensitive, so "n" and "No" also skip the step. An empty value
			// does not start with N, so that step gets a tool tip.
			if( ! auto.toUpperCase().startsWith("N")) {
				
				// Define the tool tip control
				StringBuilder controlSpec = new StringBuilder();
				controlSpec.append("<control>\n");
				controlSpec.append(" <type>toolTip</type>\n");
				controlSpec.append(" <enabled>always</enabled>\n");
				controlSpec.append(" <top>0</top>\n");
				controlSpec.append(" <left>0</left>\n");
				if(debug) {
					controlSpec.append(" <debug>Y</debug>\n");
				}
				controlSpec.append("</control>\n");
				String templateSpec = controlSpec.toString();
				
				// Add the controls to the step
				WfNode control = getDefinition().getNodeDependingUponType(step, new XData(templateSpec), "control");
				// No existing toolTip control is looked for first, so each run adds another one to
				// the step.
				step.load_addChild(control, true);
				
				// Add the step name to the list
				stepNames.add(step.getInternalName());
			} 
		}
		
		
		// Done
		return false;
	}
}
