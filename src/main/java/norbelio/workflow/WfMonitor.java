package norbelio.workflow;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;

import org.w3c.dom.Node;

/**
 * A monitor belongs to the nearest enclosing step. When it is enabled and its check passes, it
 * runs each of its child actions.
 */
public abstract class WfMonitor extends WfNode {

	private XData inputData = null;

	/*************************************************************************
	 * Constructor
	 * @param parent
	 * 			If this is an element within a node, the parent. If this is
	 * 			a top level node, then null.
	 *************************************************************************/
	public WfMonitor(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);

		element_register("name",
					/* String label */			"Name",
					/* String options */		null);  			// Options are key words

		element_register("type",
				/* String label */			"Type",
				/* String options */		"-readOnly-mandatory");  // Options are key words

		element_register("label",
				/* String label */			"Label",
				/* String options */		null);  			// Options are key words

		element_register("labelAltLang",
				/* String label */			"Alt. Label",
				/* String options */		null);  			// Options are key words

		element_register("status",
				/* String label */			"Step status",
				/* String options */		null);  			// Options are key words

		element_register("enabled",
				/* String label */			null,
				/* String options */		"-nested");  				// Options are key words

		element_register("action",
				/* String label */			null,
				/* String options */		"-nested");  			// Options are key words

	}

	/*************************************************************************
	 * Store an <inputData> element, otherwise use the default parsing.
	 *************************************************************************/
	public void load_parseElement(WfDefinition wfDef, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();		// AKA name
		if(tagName.equals("inputData")) {
			// Only the last <inputData> element is kept. It is not passed to the superclass, so it
			// never becomes a value or extra XML.
			inputData  = new XData(node);
		}
		
		else {
			super.load_parseElement(wfDef, def, node);
		}
	}
			
	/*************************************************************************
	 * The load method for workflow objects calls this when no elements were found
	 * in the source used to define a workflow object.
	 * All nested objects will be handled before calling this, and will have been
	 * dealt with appropriately.
	 * 
	 * This implementation simply stores the value as the type.
	 *************************************************************************/
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		// A body with text but no child elements, e.g. <monitor>X</monitor>, is stored as the
		// type.
		setValue("type", value);
	}


	/*************************************************************************
	 * The workflow objects have been loaded. Calculate anything that might be
	 * required, such as an action added automatically from the monitor type.
	 * 
	 * @return
	 * 		True if any changes were made, otherwise false.
	 *************************************************************************/
	public boolean load_calculateValues() throws EvnoriaException {
		boolean changed = false;
		WfDefinition workflow = getDefinition();
		Enumeration<WfNode> enumeration = getChildren();
		
		//*** Check whether this node already has an action ***
		boolean haveAction = false;
		// Only direct children are examined. An action nested deeper does not count.
		while(enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if(object instanceof WfAction) {
				// This node already has an action
				haveAction = true;
				break;
			}
		}
		
		// We don't have an action yet. Create one if the type is a valid action.
		if(!haveAction) {
			String type = getValue("type");
			// A monitor whose type names a valid action gets that action built from a generated
			// <action>type</action> definition, without declaring it.
			if(type != null && workflow.isValidAction(type)) {
				String xml = "<action>" + type + "</action>";
				WfNode action = workflow.getNodeDependingUponType(this, new XData(xml), "action");
				load_addChild(action, false);
			}
			changed = true;
		}
		
		// The super call comes after the action is added so the new child also has its values
		// calculated. Leaving it out is reported by validateDefinition.
		changed |= super.load_calculateValues();
		return changed;
	}

	public String getLabel() {
		String label = null;
		try {
			// Falls back to the internal name when there is no label element or it cannot be read.
			label = load_getXmlDefinition().getText("/*/label");
		} catch(XDataException e) {
			// label is already null
		}
		if(label == null)
			label = getInternalName();
		return label;
	}

	public abstract boolean check(WfInstance workflow, WfStep step) throws EvnoriaException;
	
	/**
	 * Subclasses customise only check(). The order is fixed: the enabled test, then check(), then
	 * the actions.
	 */
	public final boolean checkMonitor(UimHelper uh, WfInstance workflow) throws EvnoriaException {
		XpcSecurity sec= uh.getCredentials();
		
		if(!isEnabled(sec, workflow)) {
			return false;
		}
		
		if(!check(workflow, getStep())) {
			return false;
		}
		
		boolean returnVal = false;

		//*** Run the actions that are children of this node
		Enumeration<WfNode> enumeration = getChildren();
		while(enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if(object instanceof WfAction) {
				WfAction action = (WfAction)object;
				try {
					// Every action runs even after one returns true, and the result is true if any
					// action returned true. ServletException and IOException are rethrown as
					// EvnoriaException.
					returnVal |= action.performAction(uh, workflow, getStep(), null /*plug url*/, getType(), null);
				} catch (ServletException e) {
					throw new EvnoriaException("Action pluggin failed: " + action + ", called from " + this + ":" + e);
				} catch (IOException e) {
					throw new EvnoriaException("Action pluggin failed: " + action + ", called from " + this + ":" + e);
				}
			}
		}
		
		return returnVal;
	}

	public String toString() {
		WfStep step = getStep();
		String name = getValue("name");
		String type = getValue("type");
		return step.getInternalName() + ":monitor:" + name + "(" + type + ")";
	}

	public boolean isEnabled(XpcSecurity sec, WfInstance workflow) throws EvnoriaException {
		
		// If we're editing the worklow, always show everything
		if(workflow.isDesignMode())
			return true;
		
		//*** Do the status check first (if specified), cuts processing down a bit
		String requiredStatus = getValue("status").trim();
		// getValue returns "" rather than null for an unset status, so an empty status skips this
		// test.
		if(requiredStatus != null && !requiredStatus.equals("")) {
			String currentStatus = workflow.getStatus();
			if(!currentStatus.equals(requiredStatus))
				return false;
		}

		//*** Go through all the children, which may be plug-ins (e.g. Permit), and test those ***
		Enumeration<WfNode> enumeration = getChildren();
		// With no enabled children, the step's own policy decides instead.
		boolean haveEnabled = false;
		while(enumeration.hasMoreElements()) {
			WfNode node = enumeration.nextElement();
			// Every enabled child must pass, after optional negation. The first failure disables
			// the monitor.
			if(node instanceof WfEnabled) {
				haveEnabled = true;

				// It might be a plug-in
				WfEnabled enabled = (WfEnabled)node;
				boolean result = enabled.isEnabled(sec, workflow, getStep(), null, this);
				if(enabled.negateResult())
					result = !result;
				if(!result)
					return false;
			}
		}

		//*** If there is no custom enabled policies, then run the built-in policy
		if(!haveEnabled)
			return getStep().isEnabled(sec, workflow);

		//*** We passed the tests ***
		return true;
	}

	/**
	 * Walks up from the parent to the nearest WfStep. Returns null if there is none.
	 */
	public WfStep getStep() {
		WfNode node;
		for(node = getParent(); node != null; node= node.getParent())
			if(node instanceof WfStep)
				return (WfStep)node;
		return null;
	}

	public String getType() {
		return getValue("type");
	}

	public XData getInputData() {
		return inputData;
	}

	public String config_elementName() throws WfException {
		return "monitor";
	}
}
