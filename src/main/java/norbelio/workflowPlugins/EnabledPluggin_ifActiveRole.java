package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * This enables a step or an action depending on whether the current
 * user is actively assigned to a specific role.
 * 
 * <pre>
 * 	<enabled>
 * 		<type>ifActiveRole</type>
 * 		<role>approvers</role>
 *  </enabled>
 * </pre>
 * 
 *
 */
public class EnabledPluggin_ifActiveRole 		
		extends WfEnabled 
{
		

	public EnabledPluggin_ifActiveRole(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("role", "Workflow Role", "-mandatory");
	}
	
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(editor, def, node);
	}
	
	/**
	 * Parse the <plugin> or <enabled> step.
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", "ifActiveRole");
	}

	
	// ---------------------------------------------------------------
	//		Design Mode Support
	// ---------------------------------------------------------------
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	
	}
	

	// ---------------------------------------------------------------
	//		Step Processing
	// ---------------------------------------------------------------
	
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException {
	    String val;
	    
	    // Collect the role
	    val = req.getParameter(fldName("role"));
	    if (val != null) {
	    	setValue("role", val);
	    }

	    // The role is only overwritten when the request carries the field, so a missing parameter
	    // keeps the stored role.
	    super.edit_saveValues(req, res);
	}

	
	
	/**
	 * Enabled only when the current user has an assignment in this role on this workflow with
	 * editMode A.
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		
		// Find the current role
		String role = getValue("role").trim();
		
	 	// Validate that the user has access to the role
	 	String xml = 
	 		"<xpc>\n" +
	 		"  <norbelio.V.assigneeDtls method=\"select\">\n" +
	 		"    <workflowId>" + XData.xmlFmt(workflow.getId()) + "</workflowId>\n" +
	 		"    <role>" + XData.xmlFmt(role) + "</role>\n" +
	 		"  </norbelio.V.assigneeDtls>\n" +
	 		"</xpc>\n";
		Xpc xpc = new Xpc(sec);
		XData rec = xpc.op(new XData(xml), "select;notfound");
		// A missing assignment is a notfound result rather than an exception, and falls through to
		// false.
		if (!rec.getRootType().equals("notfound")) {
	    	String editMode = rec.getText("/*/*/editMode");
	    	if (editMode.equals("A") && rec.getText("/*/*/assigneeKey").equals(sec.getUserName())) {
	    		return true;
	    	}
		}

		// If we get here, user doesn't have access
		return false;
	}
}
