package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.ServletUiModule;

import org.w3c.dom.Node;

/**
 * An action under a control or a monitor, run when the control is pressed or the monitor fires.
 * Plugins (norbelio.workflowPlugins.M_Action_*) supply performAction. The common elements are
 * registered here: the action's name and type, the step it moves to (next, back) and where it
 * jumps (menuOption, uim, linkFile). An <inputData> element is kept whole for createInputForAction.
 */
public abstract class WfAction extends WfNode {

	/**
	 * The action's own <inputData> element, or null if it has none.
	 */
	private XData inputData = null;

	public WfAction(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		// Only the type has flags. The other elements are registered with null.
		element_register("name", "Name", null);
		element_register("type", "Type", "-readOnly-mandatory");
		element_register("step", "Step", null);
		element_register("menuOption", "Menu Option", null);
		element_register("uim", "UIM", null);
		element_register("linkFile", "Link File", null);
	}

	/**
	 * Carry out the action.
	 *
	 * @param uh The helper of the module running the workflow.
	 * @param workflow The workflow instance.
	 * @param step The step holding the control or monitor.
	 * @param control The control pressed, or null when a monitor runs the action.
	 * @param actionType The type of the control or monitor that runs the action.
	 * @param value The value posted with the control, or null when a monitor runs the action.
	 * @return true if the action has already sent the response (e.g. jumped to another module).
	 */
	public abstract boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException;

	/**
	 * The input for the module an action jumps to: a copy of the action's own <inputData>
	 * element (callers add to it), or null if the action has none.
	 */
	public XData createInputForAction(HttpServletRequest req, HttpServletResponse res, ServletUiModule module, WfInstance workflow, WfStep step, String value) throws EvnoriaException {
		if (inputData == null) {
			return null;
		}
		// Each call builds a new XData from the XML, so callers can add to it without changing the
		// stored element.
		return new XData(inputData.getXml());
	}

	@Override
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		// The <inputData> element is kept whole rather than parsed as a registered element. A
		// second <inputData> replaces the first.
		if (node.getNodeName().equals("inputData")) {
			inputData = new XData(node);
		} else {
			super.load_parseElement(wfDef, def, node);
		}
	}

	/**
	 * <action>next</action>: the text is the action type.
	 */
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", value);
	}

	@Override
	public String getDescription() throws EvnoriaException {
		return getDefinition().getActionDescription(getValue("type"));
	}

	//=============================================
	//   Editing
	//=============================================

	@Override
	public String edit_treeJsp() {
		return "/norbelio/workflow/tree-action.jsp";
	}

	@Override
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-action.jsp";
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}

	@Override
	public String getSortString() {
		// Actions sort together by name, and the node id keeps equal names apart, as in
		// "action-save-" followed by the id.
		return "action-" + getValue("name") + "-" + getNodeId();
	}

	/**
	 * Save the name and the extra XML from the designer's edit form.
	 */
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
		element_setValueFromRequest(req, "name");
		String extraXML = req.getParameter(fldName("extraXML"));
		// When extraXML is absent, the existing extra XML is left as it is.
		if (extraXML != null) {
			setExtraXml(extraXML);
		}
	}

	/**
	 * Expandable when it holds enabled or error nodes shown in the designer.
	 */
	@Override
	public boolean edit_getExpandable() {
		for (Enumeration<WfNode> enumeration = getChildren(); enumeration.hasMoreElements();) {
			WfNode node = enumeration.nextElement();
			// Only enabled and error nodes count. Other children shown in the editor do not make
			// the action expandable.
			if (node.edit_showInEditor() && (node instanceof WfEnabled || node instanceof WfError)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String config_elementName() throws WfException {
		// This is the element name an action has in the workflow configuration.
		return "action";
	}
}
