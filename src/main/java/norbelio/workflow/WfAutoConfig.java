package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An auto-configuration under the workflow definition: before an instance runs,
 * WfDefinition.prepareToRun calls autoConfig on each one, which adds steps, controls, monitors
 * or layout helpers to the definition. Plugins are norbelio.workflowPlugins.M_AutoConfig_*.
 */
public abstract class WfAutoConfig extends WfNode {

	/**
	 * Type is mandatory and read-only; the name is optional. Every auto-configuration plugin gets
	 * these two elements from here.
	 */
	public WfAutoConfig(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("name", "Name", null);
		element_register("type", "Type", "-mandatory-readOnly");
	}

	/**
	 * Add to the definition for this workflow instance.
	 *
	 * @return true if the definition was changed (the callers ignore it)
	 */
	public abstract boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException;

	/**
	 * <autoConfig>gridArrows</autoConfig>: the text is the type.
	 */
	@Override
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", value);
	}

	@Override
	public String getDescription() throws EvnoriaException {
		return "AutoConfig{" + getClass().getName() + "}";
	}

	//=============================================
	//   Editing (the designer picks auto-configurations on the workflow node itself)
	//=============================================

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}

	/**
	 * There is no tree or edit page because the designer edits auto-configurations on the workflow
	 * node. So these return null, and the node never expands.
	 */
	@Override
	public String edit_treeJsp() {
		return null;
	}

	@Override
	public String edit_editJsp() {
		return null;
	}

	@Override
	public boolean edit_getExpandable() {
		return false;
	}

	@Override
	public String getSortString() {
		return null;
	}

	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
	}

	@Override
	public String config_elementName() throws WfException {
		return "autoConfig";
	}
}
