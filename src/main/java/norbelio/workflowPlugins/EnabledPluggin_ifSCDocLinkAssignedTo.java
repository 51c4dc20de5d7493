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

import norbelio.misc.NorbelioUtils;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/**
 * This enables a step or an action depending on whether a field within
 * the service document is set to a certain value.
 * 
 * <pre>
 * 	<enabled>
 * 		<type>ifSCDocLinkAssignedTo</type>
 * 		<assignField>smAssignPersonLink</assignField>
 * 		<assignValue>smAssignPersonLink</assignValue>
 *  </enabled>
 * </pre>
 * 
 *
 */
public class EnabledPluggin_ifSCDocLinkAssignedTo 		
		extends WfEnabled 
{
		

	public EnabledPluggin_ifSCDocLinkAssignedTo(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("assignField", "Assign To Field", "-mandatory");
		element_register("assignValue", "Assign To", "-mandatory");
	}
	
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		super.load_parseElement(editor, def, node);
	}
	
	/**
	 * Parse the <plugin> or <enabled> step.
	 */
	public void load_parseNoElements(WfDefinition editor, String value) throws EvnoriaException {
		setValue("type", "ifSCDocLinkAssignedTo");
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
	    super.edit_saveValues(req, res);
	}

	
	
	/**
	 * Compares one field of the service header linked to this workflow with the configured value,
	 * as exact strings.
	 */
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		
 		// Find the detail to check
		String assignField = getValue("assignField").trim();
		String assignValue = getValue("assignValue").trim();
		
    	// Find the assigned to field
    	String keyValue = WfInstance.getKey(sec, workflow.getId(), "smServiceHeader");
    	String name = "phinza.D.smServiceHeader";
    	String xml =
    		"<xpc>\n" +
    		"  <" + name + " method=\"select\">\n" +
    		"    <smServiceHeaderLink>" + XData.xmlFmt(keyValue) + "</smServiceHeaderLink>\n" +
    		"  </" + name + ">\n" +
    		"</xpc>\n";
    	
    	Xpc xpc = new Xpc(sec);
		XData rec = xpc.op(new XData(xml), "select;notfound");
		if (!rec.getRootType().equals("notfound")) {
			String value = rec.getText("/*/*/" + assignField);
			
			// See if the assignValue is at the right level
			if (assignField.equals("smAssignGroupLink")) {
				// A group value that parses to zero is taken as a group code, not a link, and is
				// translated to its link within the user's company.
				if (NorbelioUtils.parseInt(assignValue) == 0) {
					// We were passed the code on the group
	    			String companyNo = sec.getString("companyNo");
					xml =
					"<xpc>\n" +
					"  <phinza.D.smAssignGroup method=\"select\">\n" +
					"    <companyNo>" + XData.xmlFmt(companyNo) + "</companyNo>\n" +
					"    <assignGroup>" + XData.xmlFmt(assignValue) + "</assignGroup>\n" +
					"  </phinza.D.smAssignGroup>\n" +
					"</xpc>\n";
					XData output = xpc.op(new XData(xml), "select;notfound");
					if (!output.getRootType().equals("notfound")) {
		    			// If the code is not found, the code itself stays in assignValue and the
		    			// comparison below will fail unless the field holds that same text.
		    			assignValue = output.getText("/*/*/smAssignGroupLink");
					}
					
				}				
			}
			
			// Compare the assigned to to the value from the field
			if (value.equals(assignValue)) {
				return true;
			}
		}
		
		// Also reached when the service header is not found.
		return false;
	}
}
