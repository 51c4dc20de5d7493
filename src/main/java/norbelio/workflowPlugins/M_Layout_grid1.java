package norbelio.workflowPlugins;

import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfLayoutHelper;
import norbelio.workflow.WfNode;

/**
 * Layout helper "grid1": the images and offsets of the back and next arrows that
 * M_AutoConfig_gridArrows adds to the steps of a generated grid (workflow/workflowZZZZ.jsp).
 * Offsets are in pixels from the step the arrow points to.
 */
public class M_Layout_grid1 extends WfLayoutHelper {

	public M_Layout_grid1(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
	}

	@Override
	public void setup() {
		// Next arrow: 24 pixels above its step. Back arrow: 24 right, 48 down. Side back arrow: 48
		// right, 24 down.
		setLayoutTip("nextImage", "/ttsvr/images/workflow/arrowDown.gif");
		setLayoutTip("nextLeft", "0");
		setLayoutTip("nextTop", "-24");
		setLayoutTip("backImage", "/ttsvr/images/workflow/arrowUp.gif");
		setLayoutTip("backLeft", "24");
		setLayoutTip("backTop", "48");
		setLayoutTip("backSideImage", "/ttsvr/images/workflow/arrowLeft.gif");
		setLayoutTip("backSideLeft", "48");
		setLayoutTip("backSideTop", "24");
	}
}
