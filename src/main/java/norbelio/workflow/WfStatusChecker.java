/*
 * Defines a workflow node that filters a status change by optional "from" and "to" values before
 * handing it to a subclass. The constructor registers the node's elements. checkStatusChange
 * compares the old and new status with those values, then delegates to the abstract changeStatus.
 * okToChange is declared for subclasses but not called in this class. The editing and servlet
 * hooks are empty or return null, so this node has no editor page or tree view of its own.
 */
package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

public abstract class WfStatusChecker extends WfNode {
	
	protected WfStatusChecker(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		// Runs on every construction, so each subclass instance gets these elements without
		// calling it itself.
		StatusChecker();
	}
	
	/**
	 * Register the elements of a status checker (the constructor calls it).
	 */
	public void StatusChecker() {
		element_register("name", "Name", null);
		element_register("type", "Type", "-readOnly-mandatory");
		element_register("from", "From status", null);
		element_register("to", "To status", null);
	}
	
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(wfDef, def, node);
	}
	
	/**
	 * Because this method is final, subclasses change only what happens after the filter, through
	 * changeStatus.
	 */
	public final boolean checkStatusChange(XpcSecurity securityDetails, WfInstance workflow, String oldStatus, String newStatus) throws EvnoriaException {
		
		// Make sure the previous status matches the one we're looking for
		String fromStatus = getValue("from");
		String toStatus = getValue("to");
		// An empty "from" matches any status: with from "open", an old status of "closed" returns
		// false here.
		if (!fromStatus.equals("") && !oldStatus.equals(fromStatus)) {
			return false;
		}

		// Make sure the new status matches the one we're looking for
		if (!toStatus.equals("") && !newStatus.equals(toStatus)) {
			return false;
		}
		// Reached only when both filters pass, and changeStatus's answer becomes the result.
		return changeStatus(securityDetails, workflow, oldStatus, newStatus);
	}
	
	public abstract boolean okToChange(XpcSecurity securityDetails, WfInstance workflow, String oldStatus, String newStatus) throws EvnoriaException;
	public abstract boolean changeStatus(XpcSecurity securityDetails, WfInstance workflow, String oldStatus, String newStatus) throws EvnoriaException;

	
	// We don't expect a value on the <statusChecker> element.
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
	}
	

	public String getDescription() throws EvnoriaException {
		// Uses the runtime class name, so each subclass gets a distinct description without
		// overriding this.
		return "statusChecker{" + getClass().getName() + "}";
	}
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	}
	
	public String edit_editJsp() {
		return null;
	}
	public boolean edit_getExpandable() {
		return false;
	}
	public String getSortString() {
		return null;
	}
	public String edit_treeJsp() {
		return null;
	}
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
	}
	
	@Override
	public String config_elementName() throws WfException {
		return "statusChecker";
	}
	
}
