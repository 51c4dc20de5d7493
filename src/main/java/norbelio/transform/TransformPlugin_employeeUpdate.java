/*
 * Reconciles employee, user and contact records on a server reached through XPC, one input row at
 * a time. Each row's employeeId and userCode are looked up. Records that are missing are created,
 * fields that differ are written back, and a user code and employee that point at different people
 * produce error text. Each row's result text goes to an updates table or an errors table; both
 * hold the input's six fields plus a result column. Every XPC request is an XML string built with
 * XData.xmlFmt values, and its outcome is judged by the reply's root type ("done", "select" or
 * "notfound").
 */
package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import norbelio.misc.TtConfig;

/**
 * Has no fields, so each transform call works only on its own locals and the single XPC handle it
 * opens.
 */
public class TransformPlugin_employeeUpdate implements TransformPlugin {

	/**
	 * Checks that all six input columns exist, logs in once, processes every input row in order,
	 * then clears any output that received no rows. A missing column or a failed login throws
	 * before any row is touched.
	 */
	@Override
	public String transform(XNodes def, TransformParams files) throws TransformException {

		// Only the first input table is read.
		TransformData data = files.inputs[0]; //  (Input file)

		/*
		 *  Initialise the output TransformData objects, and tell the Transform Engine
		 *  that these will be our outputs 'files.outputs[0]' (updates) and 'files.outputs[1]' (errors)
		 */
		String[] header = { "userCode", "workEmail", "employeeId", "firstName", "lastName", "displayName", "result" };
		// Both outputs share one header, so the result text is always the seventh column (index
		// 6).
		TransformData updates = new TransformData(header);
		TransformData errors = new TransformData(header);
		// The outputs are registered before the loop; they are replaced with null afterwards if
		// they stay empty.
		files.outputs[0] = updates;
		files.outputs[1] = errors;

		/*
		 *  Identify the columns that we need.
		 */
		int errorCnt = 0;
		// Each counter is also the next free row index in its own output, so rows are packed
		// densely. For example, if input rows 0, 1 and 2 give error, update, error, then errors
		// gets rows 0 and 1 and updates gets row 0.
		int updateCnt = 0;
		// A negative column number means the column is absent. All six checks run before login, so
		// a malformed file fails without opening an XPC connection.
		int userCodeCol = data.getColumnNo("userCode");
		if (userCodeCol < 0)
			throw new TransformException("missing input column userCode");
		int workEmailCol = data.getColumnNo("workEmail");
		if (workEmailCol < 0)
			throw new TransformException("missing input column workEmail");
		int employeeIdCol = data.getColumnNo("employeeId");
		if (employeeIdCol < 0)
			throw new TransformException("missing input column employeeId");
		int firstNameCol = data.getColumnNo("firstName");
		if (firstNameCol < 0)
			throw new TransformException("missing input column firstName");
		int lastNameCol = data.getColumnNo("lastName");
		if (lastNameCol < 0)
			throw new TransformException("missing input column lastName");
		int displayNameCol = data.getColumnNo("displayName");
		if (displayNameCol < 0)
			throw new TransformException("missing input column displayName");
		
		/*
		 *  Get a handle to the XPC 
		 */
		Xpc xpc = null;
		try {
			// The Xpc built from these login details is reused for every row.
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin",
					TtConfig.getInternalLoginName(), TtConfig.getInternalLoginPassword());
			xpc = new Xpc(securityDetails);
		} catch (EvnoriaException e1) {
			// The EvnoriaException's string form is kept in the message.
			throw new TransformException("Could not get security details and XPC handle: " + e1);
		}
		
		//  Step through each of the input records
		for (int row = 0; row < data.getNumRows(); row++) {
			
			//  Get the required columns from this record
			String userCode = data.getString(row, userCodeCol);
			String workEmail = data.getString(row, workEmailCol);
			String employeeId = data.getString(row, employeeIdCol);
			String firstName = data.getString(row, firstNameCol);
			String lastName = data.getString(row, lastNameCol);
			String displayName = data.getString(row, displayNameCol);
			// Echoes each row to standard output, prefixed with "->".
			System.out.println("->" + userCode + ", " + workEmail + ", " + employeeId + ", " + firstName + ", " + lastName + ", " + displayName);
			
			//  Check coEmployee, sysUserMaster and coContactMaster for this user
			String result = checkEmployeeUserAndContact(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName);
			// Update messages end in "\n", so only trailing newlines are removed; for example
			// "Updated user (fullname)\n" becomes "Updated user (fullname)". Newlines between
			// joined messages stay.
			while (result.endsWith("\n"))
				result = result.substring(0, result.length() - 1);
			
			//  Add the results to the appropriate output file
			if (result.startsWith("Error:")) {
				int col = 0;
				errors.setValue(errorCnt, col++, userCode);
				errors.setValue(errorCnt, col++, workEmail);
				errors.setValue(errorCnt, col++, employeeId);
				errors.setValue(errorCnt, col++, firstName);
				errors.setValue(errorCnt, col++, lastName);
				errors.setValue(errorCnt, col++, displayName);
				errors.setValue(errorCnt, col++, result);
				errorCnt++;
			} else if (!result.trim().equals("")) {
				int col = 0;
				updates.setValue(updateCnt, col++, userCode);
				updates.setValue(updateCnt, col++, workEmail);
				updates.setValue(updateCnt, col++, employeeId);
				updates.setValue(updateCnt, col++, firstName);
				updates.setValue(updateCnt, col++, lastName);
				updates.setValue(updateCnt, col++, displayName);
				updates.setValue(updateCnt, col++, result);
				updateCnt++;
			}
		}
		
		/*
		 *  If there were no updates or error, set the output to null.
		 */
		if (updateCnt == 0)
			files.outputs[0] = null;
		// An output with no rows is handed back as null rather than as an empty table.
		if (errorCnt == 0)
			files.outputs[1] = null;
		// Returns "done" whatever the counts were.
		return "done";
	}

	/**
	 * Chooses one of five outcomes. If both records exist and link to each other, any differing
	 * fields are updated. If both exist but are not linked, an error is returned. If only the
	 * employee exists, a user is created unless the employee already has a different user. If only
	 * the user exists, an error is returned. If neither exists, the employee, user and contact are
	 * all created.
	 */
	private String checkEmployeeUserAndContact(Xpc xpc, String userCode, String employeeId, String workEmail, String firstName, String lastName,
			String displayName) throws TransformException {
		
		try {
			//  See if the employee exists
			XData employeeDetails = loadEmployee(xpc, employeeId);
			
			//  See if the user exists
			XData userDetails = loadUser(xpc, userCode);
			
			
			//  Now if both the user and the employee exist, update them as necessary 
			if (employeeDetails != null) {
				if (userDetails != null) {
					//  Both user and employee exist...
					String coEmployeeLink = employeeDetails.getText("/*/*/coEmployeeLink");
					String userLink = userDetails.getText("/*/*/userLink");
					if (coEmployeeLink.equals(userLink)) {
						//  Same employee and user (we may still have to update some details)
						String message = "";
						// Each update returns either "" or a message, so unchanged parts add
						// nothing. For example, if only the first name and work email differ, the
						// result is "Updated employee (first name)\nUpdated contact details (work
						// email)\n".
						message += updateEmployee(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName, employeeDetails);
						message += updateUser(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName, userDetails);
						message += updateContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName, userDetails);
						return message;
					}
					
					//  The specified user code belongs to a different employee.
					//  Not sure correct way to fix this, so return an error
					String otherEmployeeId = getEmployeeId(xpc, userLink);
					String error = "Error: user code '" + userCode + "' is used by employee '" + otherEmployeeId + "'";
					// Also reports when this employee is linked to some other user. The two errors
					// are joined by "\n", which survives because only trailing newlines are
					// removed.
					String otherUserCode = employeeMapsOntoAnotherUser(xpc, coEmployeeLink, userCode);
					if (otherUserCode != null) {
						error += "\nError: employee '" + employeeId + "' uses user code '" + otherUserCode + "'";
					}
					return error;
				}
				
				
				//  The employee exists, but the user code isn't mapped to it.
				//  Return an error if the employee already maps onto a different user,
				//  otherwise create a user for this employee.
				String coEmployeeLink = employeeDetails.getText("/*/*/coEmployeeLink");
				// Returns null when no type-E user links to this employee, or when the linked user
				// has this same code.
				String otherUserCode = employeeMapsOntoAnotherUser(xpc, coEmployeeLink, userCode);
				if (otherUserCode != null) {
					//  This employee maps onto a different user.
					return "Error: employee '" + employeeId + "' has a different user code (" + otherUserCode + ")";
				}
				
				//  We can use this coEmployee and create a user to match.
				String message = "";
				// The new user's userLink is the existing employee's link, so afterwards the
				// employee and user match the both-exist case.
				createUser(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
				message += "Added user '" + userCode + "'\n";
				message += updateEmployee(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName, employeeDetails);
				message += updateContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName, employeeDetails);
				return message;
			}
			
			//  There's no employee...
			if (userDetails != null) {
				//  user exists, but this employee doesn't exist
				String coEmployeeLink = userDetails.getText("/*/*/userLink");
				// A user's userLink holds the coEmployeeLink of its employee, so it is used here
				// to find that employee's id.
				String otherEmployeeId = getEmployeeId(xpc, coEmployeeLink);
				return "Error: user code '" + userCode + "' is used by a employee '" + otherEmployeeId + "'";
			}
			
			//  Neither the employee or the user exist, create both
			String coEmployeeLink = createEmployee(xpc, userCode, employeeId, workEmail, firstName, lastName, displayName);
			createUser(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
			createContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
			return "Added user '" + userCode + "'\nAdded employee '" + employeeId + "'\nAdded contact details";
			
		} catch (EvnoriaException e) {
			// Covers the getText calls made directly here; TransformExceptions thrown by the
			// helpers are not caught by this clause.
			throw new TransformException("Error updating details: " + e);
		}
	}

	private String createEmployee(Xpc xpc, String userCode, String employeeId, String workEmail, String firstName, String lastName,
			String displayName) throws TransformException {
		
		//  Describes the resource to be called.
		String entityName = "phinza.D.coEmployee";
			
		/*
		 *  Create the XML block which describes the request
		 */
		String xml = "<xpc>\n" +
				     "  <" + entityName + " method=\"put\">\n" +
				     "    <companyNo>1</companyNo>\n" +
				     "    <employeeId>" + XData.xmlFmt(employeeId) + "</employeeId>\n" +
				     "    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n" +
				     "    <firstName>" + XData.xmlFmt(firstName) + "</firstName>\n" +
				     "    <lastName>" + XData.xmlFmt(lastName) + "</lastName>\n" +
				     "    <notifyBy>5</notifyBy>\n" +
				     "  </" + entityName + ">\n" +
				     "</xpc>";
		// Used when the reply's root type is anything other than "done".
		String text = "Could not create coEmployee record";
		try {
			XData result = xpc.op(new XData(xml));
			if (result.getRootType().equals("done")) {
				String coEmployeeLink = result.getText("/*/coEmployeeLink");
				// A "done" reply without a link would leave the user and contact unlinked, so it
				// is treated as a failure. Throwing EvnoriaException here sends it through the same
				// wrapping catch.
				if (coEmployeeLink.equals("")) {
					throw new EvnoriaException("Internal Error: could not find new coEmployeeLink");
				}
				return coEmployeeLink;
			}
			throw new TransformException(text);
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update coEmployee: " + e);
		}
	}

	/**
	 * Puts an EM-type contact owned by the employee link. Both contactName and displayName are set
	 * from displayName; the first name, last name and employee id are not sent.
	 */
	private void createContact(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName,
			String lastName, String displayName) throws TransformException {

		//  Describes the resource to be called.
		String entityName = "phinza.D.coContactMaster";
			
		/*
		 *  Create the XML block which describes the request
		 */
		String xml = "<xpc>\n" +
				     "  <" + entityName + " method=\"put\">\n" +
				     "    <contactType>EM</contactType>\n" +
				     "    <ownerStringLink>" + XData.xmlFmt(coEmployeeLink) + "</ownerStringLink>\n" +
				     "    <priority>N</priority>\n" +
				     "    <contactName>" + XData.xmlFmt(displayName) + "</contactName>\n" +
				     "    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n" +
				     "    <workEmail>" + XData.xmlFmt(workEmail) + "</workEmail>\n" +
				     "  </" + entityName + ">\n" +
				     "</xpc>";
		String text = "Could not create coContactMaster record";
		try {
			XData result = xpc.op(new XData(xml));
			if (result.getRootType().equals("done")) {
				return;
			}
			throw new TransformException(text);
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update coEmployee: " + e);
		}

	}

	/**
	 * Sets userType E and userLink to the employee link. The lookups in loadUser and
	 * employeeMapsOntoAnotherUser filter on userType E, so users created here can be found by
	 * them.
	 */
	private void createUser(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName,
			String lastName, String displayName) throws TransformException {

		//  Describes the resource to be called.
		String entityName = "phinza.D.sysUserMaster";
			
		/*
		 *  Create the XML block which describes the request
		 */
		String xml = "<xpc>\n" +
				     "  <" + entityName + " method=\"put\">\n" +
				     "    <companyNo>1</companyNo>\n" +
				     "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n" +
				     "    <fullname>" + XData.xmlFmt(displayName) + "</fullname>\n" +
				     "    <userType>E</userType>\n" +
				     "    <userLink>" + XData.xmlFmt(coEmployeeLink) + "</userLink>\n" +
				     "    <administrator>N</administrator>\n" +
				     "    <system>N</system>\n" +
				     "    <language>EN</language>\n" +
					 "    <appearance>itcBlue</appearance>\n" +
				     "  </" + entityName + ">\n" +
				     "</xpc>";
		String text = "Could not create sysUserMaster record";
		try {
			XData result = xpc.op(new XData(xml));
			if (result.getRootType().equals("done")) {
				return;
			}
			throw new TransformException(text);
		} catch (EvnoriaException e) {
			throw new TransformException("Could not update sysUserMaster: " + e);
		}
	}

	/**
	 * Compares four stored fields with the input and puts only the ones that differ, keyed by
	 * coEmployeeLink. For example, if only employeeId and lastName differ, it returns "Updated
	 * employee (employeeId, last name)\n". The work email is never compared here.
	 */
	private String updateEmployee(Xpc xpc, String userCode, String employeeId, String workEmail, String firstName, String lastName,
			String displayName, XData employeeDetails) throws TransformException {
		
		try {
			String coEmployeeLink = employeeDetails.getText("/*/*/coEmployeeLink");
			String currentEmployeeId = employeeDetails.getText("/*/*/employeeId");
			String currentFirstName = employeeDetails.getText("/*/*/firstName");
			String currentLastName = employeeDetails.getText("/*/*/lastName");
			String currentDisplayName = employeeDetails.getText("/*/*/displayName");
			
			// sep starts empty, so the first changed field has no leading comma.
			boolean changed = false;
			String message = "Updated employee (";
			String sep = "";

			//  Create the XML block which describes the request
			String entityName = "phinza.D.coEmployee";
			// The request is built before it is known whether anything changed; it is discarded at
			// the !changed check.
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"put\">\n" +
					     "    <companyNo>1</companyNo>\n" +
					     "    <coEmployeeLink>" + XData.xmlFmt(coEmployeeLink) + "</coEmployeeLink>\n";
			if (!currentEmployeeId.equals(employeeId)) {
				xml += "    <employeeId>" + XData.xmlFmt(employeeId) + "</employeeId>\n";
				changed = true;
				message += sep + "employeeId";
				sep = ", ";
			}
			if (!currentDisplayName.equals(displayName)) {
				xml += "    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n";
				changed = true;
				message += sep + "displayName";
				sep = ", ";
			}
			if (!currentFirstName.equals(firstName)) {
				xml += "    <firstName>" + XData.xmlFmt(firstName) + "</firstName>\n";
				changed = true;
				message += sep + "first name";
				sep = ", ";
			}
			if (!currentLastName.equals(lastName)) {
				xml += "    <lastName>" + XData.xmlFmt(lastName) + "</lastName>\n";
				changed = true;
				message += sep + "last name";
				sep = ", ";
			}
			xml += "  </" + entityName + ">\n" +
				   "</xpc>";
			// Returning "" without calling XPC keeps unchanged rows out of both outputs.
			if (!changed)
				return "";
			
			String text = "Could not update coEmployee record";
			XData result = xpc.op(new XData(xml));
			if (result.getRootType().equals("done")) {
				message += ")\n";
				return message;
			}
			throw new TransformException(text);
			
		} catch (EvnoriaException e3) {
			throw new TransformException("Could not update coEmployee: " + e3);
		}
	}
	
	/**
	 * Selects the employee's EM contact. If the root type is "notfound", it creates the contact
	 * and returns a message with no trailing newline. Otherwise it puts any differing fields,
	 * keyed by the contact's own coContactMasterLink.
	 */
	private String updateContact(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName, String lastName,
			String displayName, XData employeeDetails) throws TransformException {
		

		try {
			String entityName = "phinza.D.coContactMaster";
				
			/*
			 *  Create the XML block which describes the request
			 */
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"select\">\n" +
					     "    <contactType>EM</contactType>\n" +
					     "    <ownerStringLink>" + XData.xmlFmt(coEmployeeLink) + "</ownerStringLink>\n" +
					     "  </" + entityName + ">\n" +
					     "</xpc>";
			XData contactDetails = xpc.op(new XData(xml));

			// Only the "notfound" root type leads to a create; any other reply goes on to read the
			// contact fields.
			if (contactDetails.getRootType().equals("notfound")) {
				createContact(xpc, coEmployeeLink, userCode, employeeId, workEmail, firstName, lastName, displayName);
				return "Added contact details";
			}

			//  Contact exists, so update the fields that need it.
			String coContactMasterLink = contactDetails.getText("/*/*/coContactMasterLink");
			String currentContactName = contactDetails.getText("/*/*/contactName");
			String currentDisplayName = contactDetails.getText("/*/*/displayName");
			String currentWorkEmail = contactDetails.getText("/*/*/workEmail");
			
			String message = "Updated contact details (";
			String sep = "";
			boolean changed = false;
			entityName = "phinza.D.coContactMaster";
			xml = "<xpc>\n" +
			     "  <" + entityName + " method=\"put\">\n" +
			     "    <coContactMasterLink>" + XData.xmlFmt(coContactMasterLink) + "</coContactMasterLink>\n";
			// contactName is compared with the input displayName, because createContact sets both
			// names from that one value.
			if (!currentContactName.equals(displayName)) {
				xml += "    <contactName>" + XData.xmlFmt(displayName) + "</contactName>\n";
				changed = true;
				message += sep + "contact name";
				sep = ", ";
			}
			if (!currentDisplayName.equals(displayName)) {
				xml += "    <displayName>" + XData.xmlFmt(displayName) + "</displayName>\n";
				changed = true;
				message += sep + "display name";
				sep = ", ";
			}
			if (!currentWorkEmail.equals(workEmail)) {
				xml += "    <workEmail>" + XData.xmlFmt(workEmail) + "</workEmail>\n";
				changed = true;
				message += sep + "work email";
				sep = ", ";
			}
			xml += "  </" + entityName + ">\n" +
			     "</xpc>";
			if (!changed)
				return "";
			
			String text = "Could not update coContactMaster record";
			XData result = xpc.op(new XData(xml));
			if (result.getRootType().equals("done")) {
				message += ")\n";
				return message;
			}
			throw new TransformException(text);
		} catch (EvnoriaException e1) {
			throw new TransformException("Could not update coEmployee: " + e1);
		}
	}
		


	/**
	 * Only the fullname is compared, against the input displayName. The put is keyed by companyNo
	 * 1 and userCode rather than by a link.
	 */
	private String updateUser(Xpc xpc, String coEmployeeLink, String userCode, String employeeId, String workEmail, String firstName,
			String lastName, String displayName, XData userDetails) throws TransformException {

		try {
			//  Determine which fields need to be updated.
			String currentDisplayName = userDetails.getText("/*/*/fullname");
			
			String message = "Updated user (";
			String sep = "";
			boolean changed = false;
			String entityName = "phinza.D.sysUserMaster";
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"put\">\n" +
					     "    <companyNo>1</companyNo>\n" +
					     "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n";
			if (!currentDisplayName.equals(displayName)) {
				changed = true;
				message += sep + "fullname";
				sep = ", ";
				xml += "    <fullname>" + XData.xmlFmt(displayName) + "</fullname>\n";
			}

			/*
			 *  Update the record if there are any details to update
			 */
			xml += "  </" + entityName + ">\n" +
			     "</xpc>";
			if (!changed)
				return "";

			String text = "Could not update sysUserMaster record";
			XData result = xpc.op(new XData(xml));
			if (result.getRootType().equals("done")) {
				message += ")\n";
				return message;
			}
			throw new TransformException(text);
		} catch (EvnoriaException e2) {
			throw new TransformException("Could not update sysUserMaster: " + e2);
		}
	}




	/**
	 * Selects the employee by its link and returns its employeeId. Returns null when the reply's
	 * root type is not "select".
	 */
	private String getEmployeeId(Xpc xpc, String coEmployeeLink) throws TransformException {
		
		try {
			//  Describes the resource to be called.
			String entityName = "phinza.D.coEmployee";
				
			/*
			 *  Create the XML block which describes the request
			 */
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"select\">\n" +
					     "    <coEmployeeLink>" + XData.xmlFmt(coEmployeeLink) + "</coEmployeeLink>\n" +
					     "  </" + entityName + ">\n" +
					     "</xpc>";
			XData employeeDetails = xpc.op(new XData(xml));
			if (!employeeDetails.getRootType().equals("select")) {
				return null;
			}
	
			return employeeDetails.getText("/*/*/employeeId");
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select sysUserMaster: " + e);
		}
	}


	private XData loadEmployee(Xpc xpc, String employeeId) throws TransformException {
		
		try {
			//  Describes the resource to be called.
			String entityName = "phinza.D.coEmployee";
				
			/*
			 *  Create the XML block which describes the request
			 */
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"select\">\n" +
					     "    <companyNo>1</companyNo>\n" +
					     "    <employeeId>" + XData.xmlFmt(employeeId) + "</employeeId>\n" +
					     "  </" + entityName + ">\n" +
					     "</xpc>";
			XData employeeDetails = xpc.op(new XData(xml));
			if (!employeeDetails.getRootType().equals("select"))
				return null;
	
			return employeeDetails;
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select coEmployee: " + e);
		}
	}
	

	/**
	 * Finds the type-E user whose userLink is this employee. For example, if that user is "JS01",
	 * asking with "JS02" returns "JS01", while asking with "JS01" returns null.
	 */
	private String employeeMapsOntoAnotherUser(Xpc xpc, String coEmployeeLink, String userCode) throws TransformException {
		
		try {
			//  Describes the resource to be called.
			String entityName = "phinza.D.sysUserMaster";
				
			/*
			 *  Create the XML block which describes the request
			 */
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"select\">\n" +
					     "    <companyNo>1</companyNo>\n" +
					     "    <userType>E</userType>\n" +
					     "    <userLink>" + XData.xmlFmt(coEmployeeLink) + "</userLink>\n" +
					     "  </" + entityName + ">\n" +
					     "</xpc>";
			XData userDetails = xpc.op(new XData(xml));
			boolean found = userDetails.getRootType().equals("select");
			if (!found) {
				return null;
			}
	
			String tmpUserCode = userDetails.getText("/select/sysUserMaster/userCode");
			if (tmpUserCode.equals(userCode)) {
				return null;
			}
			return tmpUserCode;
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select sysUserMaster: " + e);
		}
	}


	/**
	 * Matches only type-E users in companyNo 1. A user with the same code but another type gives
	 * null, which the caller treats as no user.
	 */
	private XData loadUser(Xpc xpc, String userCode) throws TransformException {
		
		try {
			//  Describes the resource to be called.
			String entityName = "phinza.D.sysUserMaster";
				
			/*
			 *  Create the XML block which describes the request
			 */
			String xml = "<xpc>\n" +
					     "  <" + entityName + " method=\"select\">\n" +
					     "    <companyNo>1</companyNo>\n" +
					     "    <userType>E</userType>\n" +
					     "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n" +
					     "  </" + entityName + ">\n" +
					     "</xpc>";
			XData userDetails = xpc.op(new XData(xml));
			if (!userDetails.getRootType().equals("select"))
				return null;
	
			return userDetails;
		} catch (EvnoriaException e) {
			throw new TransformException("Could not select sysUserMaster: " + e);
		}
	}
	

}
