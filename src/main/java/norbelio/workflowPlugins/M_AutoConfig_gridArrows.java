package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.util.Enumeration;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * Auto config the step controls to add back and next buttons.
 */
public class M_AutoConfig_gridArrows extends WfAutoConfig
{
	// ------------
	// Constructors
	// ------------
	public M_AutoConfig_gridArrows(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	/**
	 * Calculate the grid, then add back and next buttons to each step
	 * in the grid that does not already have them.
	 */
	public boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException {
		
		// Make sure we have a layout helper.
		WfDefinition definition = getDefinition();
		// A layout helper is added only when the definition has none, so an existing one is kept,
		// and it is in place before grid_calculate runs.
		if(definition.numChildren(WfLayoutHelper.class) == 0) {
			String spec = "<layoutHelper>grid1</layoutHelper>";
			WfNode node = definition.getNodeDependingUponType(definition, new XData(spec), "layoutHelper");
			definition.load_addChild(node, false);
		}
		
		// Calculate the grid for each step in the definition.
		definition.grid_calculate();
		
		// For each step ...
		Enumeration<WfStep> e = definition.getSteps();
		while(e.hasMoreElements()) {
			WfStep step = e.nextElement();
			
			// Skip over steps which are not included in the grid.
			if(step.numDependencies() == 0 && step.numDependents() == 0) {
				continue;
			}
			
			// See if a back button already exists
			if(step.findControl("back") == null) {
				// Add an appropriate back button.
				Enumeration<WfStep> e2 = step.getDependencies();
				while(e2.hasMoreElements()) {
					String image;
					String top;
					String left;
					
					WfStep previous = e2.nextElement();
					// A dependency on the same grid row uses the side image and offsets; a
					// dependency on any other row uses the plain back layout tips.
					if(previous.O_getGridY() == step.O_getGridY()) {
						image = definition.getLayoutTip("backSideImage");
						top = definition.getLayoutTip("backSideTop");
						left = definition.getLayoutTip("backSideLeft");
					} else {
						image = definition.getLayoutTip("backImage");
						top = definition.getLayoutTip("backTop");
						left = definition.getLayoutTip("backLeft");
					}
					StringBuffer spec = new StringBuffer();
					spec.append("<control>\n");
					spec.append(" <name>back</name>\n");
					spec.append(" <type>back</type>\n");
					spec.append(" <reference>"+previous.getHtmlName()+"</reference>\n");
					spec.append(" <image>"+image+"</image>\n");
					spec.append(" <left>"+left+"</left>\n");
					spec.append(" <top>"+top+"</top>\n");
					spec.append("</control>\n");

					// Add the control
					WfNode b = definition.getNodeDependingUponType(step, new XData(spec.toString()), "control");
					step.load_addChild(b, true);
				}
			}
			
			// See if a next button already exists
			if(step.findControl("next") == null) {
				// Add an appropriate next button.
				String image = definition.getLayoutTip("nextImage");
				String top = definition.getLayoutTip("nextTop");
				String left = definition.getLayoutTip("nextLeft");
				// One "next" control is added per dependent; a step with no dependents gets none.
				Enumeration<WfStep> e2 = step.getDependents();
				while(e2.hasMoreElements()) {
					WfStep next = e2.nextElement();
					StringBuffer spec = new StringBuffer();
					spec.append("<control>\n");
					spec.append(" <name>next</name>\n");
					spec.append(" <type>next</type>\n");
					spec.append(" <reference>"+next.getHtmlName()+"</reference>\n");
					spec.append(" <image>"+image+"</image>\n");
					spec.append(" <left>"+left+"</left>\n");
					spec.append(" <top>"+top+"</top>\n");
					spec.append("</control>\n");
					
					// Add the control
					WfNode b = definition.getNodeDependingUponType(step, new XData(spec.toString()), "control");
					step.load_addChild(b, true);
				}
			}
		}
		
		// Done
		return false;
	}
}
