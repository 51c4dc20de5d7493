/*
 * Adds a current-step image control to each step whose auto value does not start with N. Image and
 * position are given as !currentStepImage, !currentStepLeft and !currentStepTop rather than fixed
 * values. A reference to the step's HTML name is added only when the step has no defined
 * placement.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class M_AutoConfig_currentStep extends WfAutoConfig
{
    public M_AutoConfig_currentStep(WfDefinition workflowDefinition, WfNode parent)
    {
        super(workflowDefinition, parent);
    }
    
    
    public boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException
    {
    	/*
    	 * Add a control to each step that displays the current step
    	 * of the workflow.
    	 */
    	WfDefinition definition = getDefinition();
		WfStep step;
		XData xData;
		WfNode node;
    	WfDefinition.debug(this, "autoConfig", "creating control for current step");
    	Enumeration e = definition.getSteps();
    	while (e.hasMoreElements()) {
    		step = (WfStep) e.nextElement();
			String auto = step.getValue("auto");
			// Case-insensitive, so auto values such as No or n skip the step.
			if (auto.toUpperCase().startsWith("N")) {
				continue;
			}
			WfDefinition.Placement placement = step.getPlacement();
			boolean addReference = (placement == WfDefinition.Placement.NOT_DEFINED);
    		xData = new XData("<control>\n"
    				+" <type>image</type>\n"
    				+" <image>!currentStepImage</image>\n"
    				+ (addReference ?
    				   (" <reference>"+ step.getHtmlName() +"</reference>\n")
    				   : ""
    				)
    				+" <left>!currentStepLeft</left>\n"
    				+" <top>!currentStepTop</top>\n"
    				+"</control>\n");
    		// The control is built with the step as first argument and then attached to that same
    		// step.
    		node = definition.getNodeDependingUponType(step, xData, "control");
    		step.load_addChild(node, true);
        	
        	WfDefinition.debug(this, "autoConfig", "- step "+ step.getInternalName());
    	}
    	
    	// Returns false on every path.
    	return false;
    }
}
