package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import norbelio.misc.MiscInternal;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfEnabled;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfMonitor;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

/*******************************************************************************
 * Enable this workflow if the value stored against it for the specifed step 
 * has the required value.
 ************************************************************************/
public class M_Enabled_ifNestedValue extends WfEnabled {
	/** Logger */
	static Logger logger = LoggerFactory.getLogger(M_Enabled_ifNestedValue.class);
	
	/**
	 * The required value is kept in this field rather than the element store, and getValue()
	 * returns it.
	 */
	private String value = "";
	

	public M_Enabled_ifNestedValue(WfDefinition workflowDefinition, WfNode parent) {
		super(workflowDefinition, parent);
		element_register("value", "Value", null);
	}
	
		
	/************************************************************************
	 * Parse the elements from the XData node, starting with the root element.
	 * 
	 * @param editor
	 * @param def
	 * @param node
	 * @throws EvnoriaException 
	 ************************************************************************/
	@Override
	public void load_parseElement(WfDefinition editor, XData def, Node node) throws EvnoriaException {
		String tagName = node.getNodeName();
		if (tagName.equals("value")) {
			value = new XData(node).getText(".");
			
		} else {
			super.load_parseElement(editor, def, node);
		}
	}
	
	/**
	 * Get the value.
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
	
	/**
	 * Names the editor page used to configure this enabler.
	 */
	@Override
	public String edit_editJsp() {
		return "/norbelio/workflow/edit-enabled-ifNestedValue.jsp";
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
	}
	
	/**************************************************************************
	 * Save the changes made by a user.
	 **************************************************************************/
	@Override
	public void edit_saveValues(HttpServletRequest req, HttpServletResponse res)
	throws EvnoriaException  {
		String val = req.getParameter(fldName("value"));
		if (val != null) {
			value = val;
		}
		
		super.edit_saveValues(req, res);
	}
	
	
	/***************************************************************************
	 * Enable this workflow if the value stored against it for the specifed step 
	 * has the required value.
	 * 
	 * @see norbelio.workflow.WfEnabled#isEnabled(com.evnoria.xpc.XpcSecurity, norbelio.workflow.WfInstance, norbelio.workflow.WfStep, norbelio.workflow.WfControl, norbelio.workflow.WfMonitor)
	 ***************************************************************************/
	@Override
	public boolean isEnabled(XpcSecurity sec, WfInstance workflow, WfStep step, WfControl action, WfMonitor monitor) throws EvnoriaException {
		
		boolean returnValue = false;
		
		// What value do we need?
		String requiredValue = value;
		if (requiredValue.equals(""))
			requiredValue = "done"; 		// The default required value is 'done'	

		// Read the nested workflow table
		DatabaseContext context = null;
		Connection con = null;
		try {
			String sql = "select value from wf_workflow where parent_workflow_id=?"
				+ " and parent_workflow_step=?";
			
			context = MiscInternal.getContextFromSecurity(sec);
			con = context.getConnection();
			// The statement and result set are closed only on success; the finally block releases
			// just the connection.
			PreparedStatement s = con.prepareStatement(sql);
			s.setLong(1, workflow.getId());
			s.setString(2, step.getInternalName());
			logger.debug("sql=" + sql);
			ResultSet rs = s.executeQuery();
			// Only the first nested workflow for this step is checked; none found leaves the
			// result false.
			if (rs.next()) {
				String currentValue = rs.getString(1);
				// A null column value would throw here, since it is trimmed before comparing.
				returnValue = currentValue.trim().equals(requiredValue);
			}
			
			rs.close();
			s.close();
			
		} catch(SQLException e) {
			throw new WfException(getClass().getName() + ": Could not select workflow value: " + e);
			
		} finally {
			if (con != null) {
				// The connection goes back to the context it came from, including when the query
				// throws.
				context.releaseConnection(con);
			}
		}

		
		return returnValue;
	}
}
