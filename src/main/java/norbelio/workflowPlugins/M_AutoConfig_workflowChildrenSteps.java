package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import norbelio.workflow.WfAutoConfig;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * For a parent workflow, construct a step on the parent for
 * each of its child workflows, showing that child's status.
 */
public class M_AutoConfig_workflowChildrenSteps extends WfAutoConfig
{
	/**
	 * Child steps are named with this prefix plus a zero-based counter, for example
	 * childWorkflow0, childWorkflow1.
	 */
	public static final String STEP_NAME_PREFIX = "childWorkflow";

	// ------------
	// Constructors
	// ------------
	public M_AutoConfig_workflowChildrenSteps(WfDefinition workflowDefinition, WfNode parent)
	{
		super(workflowDefinition, parent);
	}
	
	public boolean autoConfig(XpcSecurity security, WfInstance workflow) throws EvnoriaException {

		/*
		 * Construct a step for each workflow which is
		 * a child of this workflow.
		 */
		WfDefinition definition = getDefinition();
		String entity, xml;
		// The owner's key and display name are read through this language setting.
		AltLang lang = new AltLang(security);
		XData output;
		
		/*
		 * Get a list of all the workflows launched by this as the parent
		 */
		entity = "phinza.D.wfWorkflow";
		xml = "<xpc>\n"
			+ "  <" + entity + " method=\"select\">\n"
			+ "    <parentWorkflowId>" + workflow.getId() + "</parentWorkflowId>"
			+ "  </" + entity + ">\n"
			+ "</xpc>";
		Xpc xpc = new Xpc(security);
		output = xpc.op(new XData(xml), "select;notfound");
		// Each matching wfWorkflow row becomes one step, in the order the select returns the rows.
		XNodes list = output.getNodes("/*/wfWorkflow");
		int cnt = 0;
		while(list.next()) {
			String wfId = list.getText("workflowId");
			String active = list.getText("active");
			String value = list.getText("value");
			String status = list.getText("status");
	
			/*
			 * Get the workflow owner.
			 */
			String assignedToId = "";
			String assignedToDescription = "";
			xml = "<xpc>\n"
				+ "  <norbelio.V.assigneeDtls method=\"select\">\n"
				+ "    <workflowId>" + XData.xmlFmt(wfId) + "</workflowId>\n"
				+ "    <role>" + XData.xmlFmt("owner") + "</role>\n"
				+ "  </norbelio.V.assigneeDtls>\n"
				+ "</xpc>\n";
			output = xpc.op(new XData(xml), "select;notfound");
			assignedToId = output.getText(lang, "/*/*/assigneeKey");
			assignedToDescription = output.getText(lang, "/*/*/displayName");
			
			/*
			 * Construct the definition of a step to
			 * display in the parent workflow.
			 */
			String stepName = STEP_NAME_PREFIX + cnt;
			String fieldName = "fld_" + stepName;
			xml =
				    "<step>\n"
					+ "  <name>" + XData.xmlFmt(stepName) + "</name>\n"
					+ "  <assignedTo>" + XData.xmlFmt(assignedToId) + "</assignedTo>\n"
					+ "  <assignedToDescription>" + XData.xmlFmt(assignedToDescription) + "</assignedToDescription>"
					+ "  <active>" + XData.xmlFmt(active) + "</active>\n"
					+ "  <value>" + XData.xmlFmt(value) + "</value>\n"
					+ "  <status>" + XData.xmlFmt(status) + "</status>\n"
					+ "  <reference>" + XData.xmlFmt(fieldName) + "</reference>\n"
				;
			
			
			/*
			 * Add an icon to indicate the workflow status
			 */
			if(active.equals("C")) {
				if(value.toLowerCase().equals("approved")) {
					xml += "  <control>\n"
						+ "    <type>image</type>\n"
						+ "    <enabled>always</enabled>\n"
						+ "    <image>!approved-image</image>\n"
						+ "    <top>!approved-top</top>\n"
						+ "    <left>!approved-left</left>\n"
						+ "  </control>\n"
								;
				} else if(value.toLowerCase().equals("rejected")) {
					xml += "  <control>\n"
						+ "    <type>image</type>\n"
						+ "    <enabled>always</enabled>\n"
						+ "    <image>!rejected-image</image>\n"
						+ "    <top>!rejected-top</top>\n"
						+ "    <left>!rejected-left</left>\n"
						+ "  </control>"
								;
				}
			}
			
			
			/*
			 * Finish off the XML and construct the step.
			 */
			xml += "</step>\n";
			// The step is parsed against the parent's definition and then added to that same
			// definition.
			WfStep step = new WfStep(definition, definition);
			step.load_parseDefinition(definition, workflow.getWorkflow(), new XData(xml));
			definition.load_addStep(step);
			
			cnt++;
		}

		
		// Done
		return false;
	}
}
