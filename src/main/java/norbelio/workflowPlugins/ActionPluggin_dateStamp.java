/*
 * Stamps the current date and time, and usually the signed-in employee's link, onto the business
 * document tied to a workflow when a step control fires. The constructor registers three
 * configuration elements. performAction picks the date and employee attribute names from the
 * configured action name and checks the document settings. It then hands everything to
 * UpdateDateDetails, which looks up the document key and sends a single update request through the
 * module.
 */
package norbelio.workflowPlugins;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.DateUtils;
import norbelio.misc.ServletUiModule;
import norbelio.workflow.WfAction;
import norbelio.workflow.WfControl;
import norbelio.workflow.WfDefinition;
import norbelio.workflow.WfException;
import norbelio.workflow.WfInstance;
import norbelio.workflow.WfNode;
import norbelio.workflow.WfStep;

public class ActionPluggin_dateStamp extends WfAction {
	static Logger logger=LoggerFactory.getLogger(ActionPluggin_dateStamp.class);
	
	public ActionPluggin_dateStamp(WfDefinition workflowDefinition,WfNode parent) {
		super(workflowDefinition,parent);
		
		// The name is mandatory and selects which attribute pair is stamped. documentType and
		// documentKey are optional at registration but are checked at run time in performAction.
		element_register("name", "Custom Action Name", "-mandatory");
		element_register("documentType", "Document Type", null);
		element_register("documentKey", "Document Key Name", null);
	}
	

	@Override
	public boolean performAction(UimHelper uh, WfInstance workflow, WfStep step, WfControl control, String actionType, String value) throws EvnoriaException, ServletException, IOException{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		ServletUiModule module = (ServletUiModule) uh.getUim();
		String strActionName,
			strKeyName, strEmployeeLink,
			strAtrbDate, strAtrbEmp,
			strDocumentType;
		boolean blnDateOnly;
		
		strActionName = getValue("name");

		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		// The employee link comes from the session's security object and is written into the
		// employee attribute unless only the date is stamped.
		strEmployeeLink = security.getString("coEmployeeLink");

		// Determine the date and employee attributes that will
		// be used based on the action name.
		blnDateOnly = false;
		strAtrbDate = "";
		strAtrbEmp = "";
		// Matching ignores case, so 'closedetails' also selects closedDate and closedBy.
		// AcceptDetails stamps only acceptedDate and sets blnDateOnly, so no employee element is
		// sent.
		if (strActionName.equalsIgnoreCase("CloseDetails"))
		{
			strAtrbDate = "closedDate";
			strAtrbEmp = "closedBy";
		}
		else if (strActionName.equalsIgnoreCase("ModifyDetails"))
		{
			strAtrbDate = "modifiedDate";
			strAtrbEmp = "modifiedBy";
		}
		else if (strActionName.equalsIgnoreCase("AcceptDetails"))
		{
			strAtrbDate = "acceptedDate";
			blnDateOnly = true;
		}	

		// Get the parameters
		strDocumentType = getValue("documentType");
		// A blank document type or key stops the action with a WfException naming the step, before
		// any database request is made.
		if (strDocumentType.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <ISCSAction> but does not define <documentType>.");
	
		strKeyName = getValue("documentKey");
		if (strKeyName.equals(""))
			throw new WfException("Step " + step.getInternalName() + " uses action <ISCSAction> but does not define <documentKey>.");
		
		// Now update the date of this details record
		UpdateDateDetails(req,res,module,
    		workflow,security, strDocumentType, strKeyName,
    		strEmployeeLink,strAtrbEmp,strAtrbDate,blnDateOnly);
		
		// Returns false once the update has been sent; failures surface only as exceptions from
		// the key lookup or the update.
		return false;

		
	}

	/**
	 * Update the date attribute for the current details record,
	 * and the employee attribute unless blnDateOnly is set.
	 */
	private boolean UpdateDateDetails(
		HttpServletRequest req,HttpServletResponse res,ServletUiModule module,
		WfInstance workflow,XpcSecurity securityDetails, String strDocumentType, String strKeyName,
		String strEmployeeLink,String strAtrbEmployee,String strAtrbDate,boolean blnDateOnly)
	throws EvnoriaException {
		
		// Find out the primary key of this workflow document
		String strKeyValue = WfInstance.getKey(securityDetails,
				workflow.getId(), strDocumentType);
		
		// Get the date
		String strDateToday = DateUtils.dateToString(DateUtils.today(), "yyyy-MM-dd HH:mm:ss");

		// Now update the modified Date attribute
		String strEntityName = "phinza.D." + strDocumentType;
		// With documentType 'order', documentKey 'orderId' and ModifyDetails, this builds an
		// update on phinza.D.order containing orderId, modifiedBy and modifiedDate. Values are
		// escaped with xmlFmt, but the tag names are taken as configured.
		String xml = "<xpc>\n"
			+ "  <" + strEntityName	+ " method=\"update\">\n"
			+ "    <" + strKeyName + ">" + XData.xmlFmt(strKeyValue) + "</" + strKeyName + ">\n"
			+ (blnDateOnly ? "" : "<" + strAtrbEmployee + ">" + XData.xmlFmt(strEmployeeLink) + "</" + strAtrbEmployee + ">\n")
			+ "    <" + strAtrbDate + ">" + XData.xmlFmt(strDateToday) + "</" + strAtrbDate + ">\n"
			+ "  </" + strEntityName + ">\n"
			+ "</xpc>\n";

		module.xpc(req, res, new XData(xml), "done", null);
		

		return true;
	}

}
