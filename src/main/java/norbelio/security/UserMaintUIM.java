package norbelio.security;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;
import com.evnoria.ui.UimResult;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.basic.AuthConfigSingleton;
import norbelio.codeStatus.TtTestStatus;
import norbelio.misc.AjaxUIM;
import norbelio.misc.ButtonList;
import norbelio.misc.REntity;
import norbelio.misc.RPanel;
import norbelio.misc.RXpc;
import norbelio.misc.StringEncrypter;
import norbelio.misc.NorbelioUtils;
import norbelio.misc.UimRegister;
import norbelio.misc.XmlSectionDefinition;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.workflow.WfInstance;

@TtTestStatus("Test_UserLoginMaintenance")
public class UserMaintUIM extends AjaxUIM
{
	private static final long serialVersionUID = -8067951688334600047L;

	static Logger logger = LoggerFactory.getLogger(UserMaintUIM.class);


	/**
	 * The register is static, so all instances share it. The panels, entity and xpc objects below
	 * are added to it when the class loads.
	 */
	private static UimRegister register = new UimRegister();
	@Override
	public UimRegister getRegisteredItems() {
		return register;
	}
	
	//   Definitions of registered panels
	private static final RPanel SM_0_edit = register.panel("edit") ;
	private static final RPanel SM_0_add = register.panel("add") ;
	private static final RPanel SM_0_search = register.panel("search") ;
	private static final RPanel SM_1_list = register.panel("list") ;
	private static final RPanel SM_1_changePwd = register.panel("changePwd") ;
	private static final RPanel SM_1_blank = register.panel("blank") ;
	private static final RPanel SM_1_noData = register.panel("noData") ;
	
	//   Definitions of registered entities
	private static final REntity phinza_table_sysUserMaster = register.entity("phinza", EntityType.TABLE, "sysUserMaster");
	
	//   Definitions of registered xpcs
	private static final RXpc XPC_phinza_D_sysUserMaster = register.xpcObject("phinza.D.sysUserMaster") ;
	private static final RXpc XPC_phinza_D_coCustomerMaster = register.xpcObject("phinza.D.coCustomerMaster") ;
	private static final RXpc XPC_phinza_D_coEmployee = register.xpcObject("phinza.D.coEmployee") ;
	private static final RXpc XPC_phinza_D_coSupplierMaster = register.xpcObject("phinza.D.coSupplierMaster") ;

	public UserMaintUIM()
			throws UiModuleException
	{
		
	}


	/**
	 * Picks the first screen from how the module was reached, and builds the multi-part screen
	 * definition with its startup function. It then stores the search, list, edit, add and
	 * change-password field definitions for the handler to use.
	 */
	@Override
	public boolean init(UimHelper uh) throws EvnoriaException, ServletException, IOException
	{
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		AltLang lang = new AltLang(req, res, "phinza");
		XpcSecurity security = XpcSecurity.getSecurityFromSession(req, res, "phinza");
		
		String userCode = "";
		String initialPageMode;

		/*
		 * Find out what should be initialised when the page first loads.
		 */
		String key = WfInstance.documentLink_getKey(uh, "sysUserMaster");
		// A null key means the module was opened from the menu. An empty key means a workflow
		// needs a new user record. Any other value is the user code to open in edit mode.
		if (key == null) {
			/*
			 * We have been accessed from the menu.
			 */
			userCode = uh.getInput("//userCode");
			if (!userCode.equals("")) {
				// We have been provided a user code to display
				initialPageMode = "edit";
			} else {
				// Create the search screen
				initialPageMode = "search";
			}
			// fromWorkFlow records whether the module was reached through a workflow (Y) or from
			// the menu (N).
			uh.setValue("fromWorkFlow", "N");

		} else if (key.equals("")) {
			
			/*
			 * The workflow needs this table to create a user, so we are being called
			 * from the workflow. Go straight to the add screen.
			 */
			initialPageMode = "add";
			
			// Find the type of the parent workflow
			long workflowId = NorbelioUtils.parseLong(WfInstance.documentLink_getWorkflowId(uh));
			// The defaults come from the parent workflow's document keys, not from this
			// workflow's.
			long pId = WfInstance.getParentWorkflowId(security, workflowId);
			String workflowType = WfInstance.getWorkflowType(security, pId);
			// Defaults are only set for employee and customer parent workflows. For any other
			// type, defaultType stays unset and the add handler falls into its null branch.
			if (workflowType.startsWith("employee")) {
				// The workflow is an employee create/update
				String employeeLink = WfInstance.getKey(security, pId, "coEmployee");
				uh.setValue("defaultUserLink", employeeLink);
				uh.setValue("defaultType", "E");
			} else if (workflowType.startsWith("customer")) {
				// The workflow is a customer create/update
				String custLink = WfInstance.getKey(security, pId, "coCustomerMaster");
				uh.setValue("defaultUserLink", custLink);
				uh.setValue("defaultType", "C");
			}

			// Note that we are coming from the workflow module
			uh.setValue("fromWorkFlow", "Y");
			
			
		} else {
			
			/*
			 * This user code should be retrieved in edit mode
			 */
			userCode = key;
			initialPageMode = "edit";
			// Note that we are coming from the workflow module
			uh.setValue("fromWorkFlow", "Y");
		}
		
		// Define the function which should be run when the page first loads.
		StringBuffer initFunction = new StringBuffer();
		// The generated function is added to the page as initialisePage. It sets up callbacks
		// first and then opens the chosen start screen.
		initFunction.append("function initialisePage()\n");
		initFunction.append("{\n");
		initFunction.append(" appSetCallbacks(0);\n");	// Set up the button callbacks
		if (initialPageMode.equals("edit")) {
			// Escape the user code for use inside a single-quoted javascript string
			String jsUserCode = userCode.replace("\\", "\\\\").replace("'", "\\'");
			initFunction.append(" selectUserOnLoad('" + jsUserCode + "');\n");
		} else if (initialPageMode.equals("add")) {
			initFunction.append(" addButtonPressed();\n");
		} else {
			initFunction.append(" initialSearch();\n");
		}
		initFunction.append("}\n");
		
		// Define the screen
		startPageDefinition();
		appendPageDefinition("<multiPartScreen>\n");
		
		// Page Definition for section 0
		appendPageDefinition("  <section>\n");
		appendPageDefinition("\t   <mode>search</mode>\n");
		appendPageDefinition("    <mode>edit</mode>\n");
		appendPageDefinition("    <mode>add</mode>\n");
		appendPageDefinition("    <initialMode>search</initialMode>\n");
		appendPageDefinition("  </section>\n");
		
		// Page Definition for section 1
		appendPageDefinition("  <section>\n");
		appendPageDefinition("    <mode>list</mode>\n");	
		appendPageDefinition("    <mode>changePwd</mode>\n");	
		appendPageDefinition("    <mode>view</mode>\n");	
		appendPageDefinition("    <mode>blank</mode>\n");	
		appendPageDefinition("  </section>\n");
		
		/*
		 * Define the page initialisation function.
		 */
		appendPageDefinition("  <initFunction>\n");
		appendPageDefinition("    <name>initialisePage</name>\n");
		// The script is XML-escaped because it sits inside a javascript element of the page
		// definition.
		appendPageDefinition("    <javascript>" + XData.xmlFmt(initFunction.toString()) + "</javascript>\n");
		appendPageDefinition("  </initFunction>\n");
		
		appendPageDefinition("</multiPartScreen>\n");
		
		// This closes the definition started by startPageDefinition. All appendPageDefinition
		// calls must come between the two.
		endPageDefinition(uh, register);
		

		
		DDEntity entity = uh.findEntity(phinza_table_sysUserMaster);
		// The user code and password lengths come from the column lengths in the sysUserMaster
		// dictionary entry, so the page follows the table definition.
		DDAttribute attrib = entity.findAttribute("userCode");
		uh.setValue("userCodeLength",""+attrib.g_ColumnLength());
		
		attrib = entity.findAttribute("password");
		uh.setValue("pwdLength",""+attrib.g_ColumnLength());
				
		XmlSectionDefinition fd;
		/*
		 * Field definitions for SEARCH screen
		 */
		fd = new XmlSectionDefinition();
		fd.startField("companyNo", 1) ;
		fd.startField("userCode", 3) ;
		fd.startField("fullname", 3) ;

		fd.startField("userType", 1) ;
		fd.addFunction("activeMode", 103, 1, null);
		
		fd.startField("ttPseudoDelete", 6) ;
		fd.startField("searchButton", 1) ;
		fd.addFunction("searchForUsers", 101, 1, null);

		uh.setXml("section0_search_fieldDefinition", fd.getDefinition());
		
		/*
		 * Field definitions for LIST screen
		 */
		ButtonList buttons = new ButtonList();
		buttons.add(ButtonList.ROW_BUTTON, "selectButton", "selectUser");
		buttons.setLabel( lang.getString("Edit", null, this.getClass().getName()) );
		buttons.add(ButtonList.ROW_BUTTON, "deleteButton", "deleteUser");
		buttons.setLabel( lang.getString("Delete", null, this.getClass().getName()) );
		
		XData listDef = listFieldDefinition(req, res, entity, "", "userList_data", buttons, true);
		
		/*
		 * Tweak the finished XML to add a hidden ttPseudoDelete column.
		 */
		String column = "   <column>\n"
				+ "      <name>hiddenKey_ttPseudoDelete</name>\n"
				+ "      <type>hiddenKey</type>\n"
				+ "      <value>ttPseudoDelete</value>\n"
				+ "\t</column>\n"
				+ "</field>\n"
				+ "</definition>";    
		StringBuffer newDef = new StringBuffer();
		String[] strToken = listDef.toString().split("\\n");
		boolean insideColumnDef = false;
		for(int i = 0;i <strToken.length;i++) {
			// Expects listFieldDefinition to put one XML element per line. Lines containing "DOM"
			// are dropped. Every other line is copied up to the first "/field" line that follows a
			// line containing "table". Everything from that "/field" line onwards is discarded,
			// and the appended column text supplies the closing field and definition tags.
			if (strToken[i].indexOf("DOM")<=-1) {
				if (strToken[i].indexOf("table")>-1) {
					insideColumnDef = true;
				}
				if (insideColumnDef && (strToken[i].indexOf("/field")>-1)) {
					break;
				}
				newDef.append(strToken[i]+"\n");
			}
		}
		// This must come straight after the copied lines, because it re-closes the table field and
		// the whole definition that the loop cut off.
		newDef.append(column);
		listDef = new XData(newDef.toString());
		
		uh.setXml("section1_list_fieldDefinition", listDef);

		/*
		 * Field definitions for EDIT screen
		 */
		fd = new XmlSectionDefinition();
		String addToDefn = "<field>\n<type>section</type>\n<label>User Master Record</label>\n</field>\n" ;
		fd.appendSectionXml(addToDefn) ;
		fd.startField("companyNo", 1) ;
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("companyNo");

		fd.startField("userCode", 1) ;
		fd.saveAs("userCode");
		fd.startField("fullname", 1) ;
		fd.saveAs("fullname");

		fd.startField("userType", 5) ;
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("userType");
				
		fd.startField("userLink", 5) ;
		fd.addFunction("setName", 103, 1, null);
		fd.saveAs("userLink");
		
		fd.startField("password", 9);		
		fd.startField("hiddenUserLink", 9) ;
		
		fd.startField("notes", 3) ;
		fd.saveAs("notes");
				
		fd.startField("administrator", 6) ;
		fd.saveAs("administrator");
		fd.startField("system", 6) ;
		fd.saveAs("system");
		fd.startField("language", 1) ;
		fd.saveAs("language");
		fd.startField("appearance", 1) ;
		fd.saveAs("appearance");
		fd.startField("initialMenuOption", 1) ;
		fd.saveAs("initialMenuOption");
		fd.startField("initialMenu", 1) ;
		fd.saveAs("initialMenu");
		
		fd.startField("changePassword", 1) ;
		fd.addFunction("showChangePwdPage", 101, 1, null);

		uh.setXml("section0_edit_fieldDefinition", fd.getDefinition()) ;
		
		/*
		 * Field definitions for the ADD screen
		 */
		fd = new XmlSectionDefinition();
		addToDefn = "<field>\n<type>section</type>\n<label>User Master Record</label>\n</field>\n" ;
		fd.appendSectionXml(addToDefn) ;
		
		fd.startField("companyNo", 1) ;
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("companyNo");
		
		fd.startField("userCode", 1) ;
		fd.saveAs("userCode");
		fd.startField("fullname", 1) ;
		fd.saveAs("fullname");				
				
		fd.startField("userType", 5) ;
		fd.addFunction("loadUsers", 103, 1, null);
		fd.saveAs("userType");
				
		fd.startField("userLink", 5) ;
		fd.addFunction("setName", 103, 1, null);
		fd.saveAs("userLink");
		
		fd.startField("notes", 3) ;
		fd.saveAs("notes");
				
		fd.startField("uCodeLen", 9) ;
		fd.startField("pwdLen", 9) ;
		fd.startField("hiddenUserLink", 9) ;
						
		fd.startField("administrator", 6);
		fd.saveAs("administrator");
				
		fd.startField("system", 6) ;
		fd.saveAs("system");
		fd.startField("language", 1) ;
		fd.saveAs("language");
		fd.startField("appearance", 1) ;
		fd.saveAs("appearance");
		fd.startField("initialMenuOption", 1) ;
		fd.saveAs("initialMenuOption");
		fd.startField("initialMenu", 1) ;
		fd.saveAs("initialMenu");
		
		uh.setXml("section0_add_fieldDefinition", fd.getDefinition()) ;

		/*
		 * Field Definitions for CHANGE MY PASSWORD
		 */
		fd = new XmlSectionDefinition();
		addToDefn = "<field>\n<type>section</type>\n<label>User Master Record</label>\n</field>\n" ;
		fd.appendSectionXml(addToDefn) ;
		fd.startField("companyNo", 9) ;
		fd.saveAs("companyNo");
		fd.startField("userCode", 9) ;
		fd.saveAs("userCode");
						
		fd.startField("savePassword", 1) ;
		fd.addFunction("updatePwd", 101, 1, null);

		uh.setXml("section1_changePwd_fieldDefinition", fd.getDefinition()) ;
		
		// userCode is reset to empty after the start function has been built from it.
		uh.setValue("userCode", "");

		return true;
	}

	@Override
	public UimResult firstTimeHandler(UimHelper uh) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		return forwardToPage(req, res);
		
	}


	/**
	 * Section 0 handles select, add, save and searchMode. All other sections handle search,
	 * delete, searchResult, sortByColumn, changePwd, saveNewPwd and blank. Any other op throws.
	 */
	@Override
	public UimResult handler(UimHelper uh, int sectionNo, boolean loadingInitialData) throws ServletException, IOException, EvnoriaException {
		HttpServletRequest req = uh.getRequest();
		HttpServletResponse res = uh.getResponse();
		
		String section = "section" + sectionNo;
		
		
		if (sectionNo == 0) {
			String operation = req.getParameter("op");

			
				/*
				 * EDIT selected in the LIST screen
				 */
				if(operation.equals("select")) {
				
					// Get the user code that was supplied as a parameter
					String key = req.getParameter("userCode");
					// Select needs the user code request parameter. Without it, nothing is
					// fetched.
					if(key == null)
						throw new EvnoriaException("Expected parameter 'userCode'");
			
					// Fetch the sysUserMaster record
					xpcInput("<xpc>\n");
					xpcInput("  <" + XPC_phinza_D_sysUserMaster + " method=\"select\">\n");
					xpcInput("    <userCode>" + XData.xmlFmt(key) + "</userCode>\n");
					xpcInput("  </" + XPC_phinza_D_sysUserMaster + ">\n");
					xpcInput("</xpc>");
					XData output = xpc(req, res, "select;notfound", "user_data");
								
					// Get the user info of this system user.
					String userType = output.getText("/*/*/userType"); 
					String userLink = output.getText("/*/*/userLink");
					String password = output.getText("/*/*/password");

					//Decrypt if encrypted
					AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
					// If decryption fails, the exception is only logged at debug level. The stored
					// text is then kept unchanged as oldPwd.
					if(authconf.isEncryptPasswordsFlag()) {
						try {
							// Decrypt the password stored in the database
							StringEncrypter se = new StringEncrypter();
							password = se.decrypt(password);
						} catch(Exception ee) {
							logger.debug("Exception", ee);
						}
					} 
					uh.setValue("oldPwd", password);
										
					// Fetch the corresponding user master record (dependent on whether customer, employee, etc)
					if(userType.equals("C")) {
						// Fetch the corresponding Customer master record
						xpcInput("<xpc>\n");
						xpcInput("  <" + XPC_phinza_D_coCustomerMaster + " method=\"select\">\n");
						xpcInput("    <coCustomerMasterLink>" + XData.xmlFmt(userLink) + "</coCustomerMasterLink>\n");
						xpcInput("  </" +  XPC_phinza_D_coCustomerMaster + ">\n");
						xpcInput("</xpc>");
						// The linked record goes to userDetailsData, so the edit panel can show it
						// next to user_data.
						xpc(req, res, "select;notfound", "userDetailsData");
					} else if(userType.equals("E")) {    		    		
						// Fetch the corresponding Employee master record
						xpcInput("<xpc>\n");
						xpcInput("  <" + XPC_phinza_D_coEmployee + " method=\"select\">\n");
						xpcInput("    <coEmployeeLink>" + XData.xmlFmt(userLink) + "</coEmployeeLink>\n");
						xpcInput("  </" +  XPC_phinza_D_coEmployee + ">\n");
						xpcInput("</xpc>");
						xpc(req, res, "select;notfound", "userDetailsData");
					}    		    		
					return uh.forwardToPanel(section, SM_0_edit);
						
				/*
				 * ADD selected in the LIST screen
				 */
				} else if(operation.equals("add")) {	    	    		

					// Set up the default values for the Add screen
					String userType = uh.getString("defaultType");
					String key = uh.getString("defaultUserLink");
					// A null defaultType means no workflow default was recorded. Both data sets
					// are then reset to empty.
					if (userType == null) {
						uh.setXml("user_data", new XData());
						uh.setXml("userDetailsData", new XData());
					} else  if(userType.equals("E")) {
						// Fetch the corresponding Employee master record
						xpcInput("<xpc>\n");
						xpcInput("  <" + XPC_phinza_D_coEmployee + " method=\"select\">\n");
						xpcInput("    <coEmployeeLink>" + XData.xmlFmt(key) + "</coEmployeeLink>\n");
						xpcInput("  </" +  XPC_phinza_D_coEmployee + ">\n");
						xpcInput("</xpc>");
						// The fetched record is reshaped into a sysUserMaster select result, so
						// the add screen opens with company, type, link and name already filled
						// in.
						XData output = xpc(req, res, "select;notfound", "userDetailsData");
						
						/*
						 * Put the values in the user masters, which will be used as default values for the Add screen.
						 */
						String xml =
								"<select>\n"
								+ "   <sysUserMaster>\n"
								+ "\t   <companyNo>" + XData.xmlFmt(output.getText("//coEmployee/companyNo")) + "</companyNo>\n"
								+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
								+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
								+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coEmployee/displayName")) + "</fullname>\n"
								+ "   </sysUserMaster>\n"
								+ "</select>";
						uh.setXml("user_data", new XData(xml));

					} else  if(userType.equals("C")) {
						// Fetch the corresponding Customer master record
						xpcInput("<xpc>\n  <"+ XPC_phinza_D_coCustomerMaster + " method=\"select\">\n");
						xpcInput("    <coCustomerMasterLink>" + XData.xmlFmt(key) + "</coCustomerMasterLink>\n");
						xpcInput("  </"+ XPC_phinza_D_coCustomerMaster + ">\n");
						xpcInput("</xpc>");
						XData output = xpc(req, res, "select;notfound", "userDetailsData");
						/*
						 * Put the values in the user masters, which will be used as default values for the Add screen.
						 */    	    			
						String xml =
							"<select>\n"
							+ "   <sysUserMaster>\n"
							+ "\t   <companyNo>" + XData.xmlFmt(output.getText("//coCustomerMaster/companyNo")) + "</companyNo>\n"
							+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
							+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
							+ "\t   <customerNo>" + XData.xmlFmt(output.getText("//coCustomerMaster/customerNo")) + "</customerNo>\n"
							+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coCustomerMaster/customerName")) + "</fullname>\n"
							+ "   </sysUserMaster>\n"
							+ "</select>";
						uh.setXml("user_data", new XData(xml));
						
					} else  if(userType.equals("S")) {
						// Fetch the corresponding Supplier master record
						xpcInput("<xpc>\n  <"+ XPC_phinza_D_coSupplierMaster + " method=\"select\">\n");
						xpcInput("    <coSupplierMasterLink>" + XData.xmlFmt(key) + "</coSupplierMasterLink>\n");
						xpcInput("  </"+ XPC_phinza_D_coSupplierMaster + ">\n");
						xpcInput("</xpc>");
						XData output = xpc(req, res, "select;notfound", "userDetailsData");
						/*
						 * Put the values in the user masters, which will be used as default values for the Add screen.
						 */    	    			
						String xml =
							"<select>\n"
							+ "   <sysUserMaster>\n"
							+ "\t   <companyNo>" + XData.xmlFmt(output.getText("//coSupplierMaster/companyNo")) + "</companyNo>\n"
							+ "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n"
							+ "\t   <userLink>" + XData.xmlFmt(key) + "</userLink>\n"
							+ "\t   <supplierNo>" + XData.xmlFmt(output.getText("//coSupplierMaster/supplierNo")) + "</supplierNo>\n"
							+ "\t   <fullname>" + XData.xmlFmt(output.getText("//coSupplierMaster/supplierName")) + "</fullname>\n"
							+ "   </sysUserMaster>\n"
							+ "</select>";
						uh.setXml("user_data", new XData(xml));
						
					} else {
						uh.setXml("user_data", new XData());
						uh.setXml("userDetailsData", new XData());    	    			
					}
					
					// Display the Add screen
					return uh.forwardToPanel(section, SM_0_add);
										
				/*
				 * SAVE changes in ADD or EDIT screen
				 */
				} else if(operation.equals("save")) {
					
					// Get the entity definition for the sysUserMaster record
					DDEntity entity = uh.findEntity(phinza_table_sysUserMaster);
					if (entity == null)
						throw new UiModuleException("Unknown entity: sysUserMaster");
					
					// Get the XML with details of any changes (from the Edit or Add screen)
					String mode = req.getParameter("currentMode");
					XData def = null;
					String passwordString = "";
					// Any mode other than "edit" is handled as an add. Only the add path reads
					// pwd1 and adds a password element to the put.
					if (mode.equals("edit")) {
						def = uh.getXml("section0_edit_fieldDefinition", 2);
					} else {
						String password = uh.getRequestValue("pwd1");
						// oldPwd holds the value as typed, before encryption.
						uh.setValue("oldPwd", password);
						// Check for configuration setting for password encryption
						AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
						if(authconf.isEncryptPasswordsFlag()) {
							try {
								// Encrypt it before it is saved in the database
								StringEncrypter se = new StringEncrypter();
								password = se.encrypt(password);
							} catch(Exception ee) {
								// Unlike the decrypt on select, an encryption failure aborts the
								// save, so no unencrypted password reaches the put.
								throw new ServletException("Unable to encrypt password", ee);
							}
						}         	    	

						passwordString = "<password>" + XData.xmlFmt(password) + "</password>\n";
						def = uh.getXml("section0_add_fieldDefinition", 2);
					}
						

					// Update this record in the database
					String key = req.getParameter("userCode");
					String name = "phinza.D.sysUserMaster";
					// The put always writes ttPseudoDelete N. Saving a user code that was
					// pseudo-deleted therefore makes it active again.
					String xml = "<xpc>\n  <" + name +" method=\"put\">\n"
							+ uh.xmlUpdateFromReply(entity, def)
							+ passwordString
							+ "    <ttPseudoDelete>N</ttPseudoDelete>\n"
							+ "  </" + name + ">\n"
							+ "</xpc>";
					xpc(req, res, new XData(xml), "done", null);
					
					// Read the updated record back in again and show it in the VIEW screen
					xml = "<xpc>\n  <" + name + " method=\"select\">\n"
							+ "    <userCode>" + XData.xmlFmt(key) + "</userCode>\n"
							+ "    <ttPseudoDelete>N</ttPseudoDelete>\n"
							+ "  </" + name + ">\n"
							+ "</xpc>";
					// The read-back only finds the row with ttPseudoDelete N, matching what the
					// put just wrote.
					xpc(req, res, new XData(xml), "select;notfound", "user_data");
					
					/*
					 * If we have been invoked from a workflow process, we were passed the key
					 * of the document we wish to edit. We have just updated/inserted that row,
					 * so create a link to that row in the WF.
					 */
					if (WfInstance.documentLink_jumpedToThisModuleFromWorkflow(uh)) {
						// The same user code is passed as both arguments.
						WfInstance.documentLink_createLinkIfRequired(uh, "sysUserMaster", key, key);
					}
					
					return uh.forwardToPanel(section, SM_0_edit);
					
				/*
				 * Return to the SEARCH screen
				 */
				} else if(operation.equals("searchMode")) {
					return uh.forwardToPanel(section, SM_0_search);
					
				} else {
					throw new ServletException("Unknown operation '" + operation + "'");
				}
		} else {
			String operation = req.getParameter("op");

			if(operation.equals("search")) {
				// searchUserRecord chooses the panel, either the list or the no-data panel.
				return uh.forwardToPanel(section, searchUserRecord(req, res, uh));
			
				} else if(operation.equals("delete")) {    			
					String userCode = NorbelioUtils.nvl(uh.getRequestValue("userCodeDelete"));
					
					// An empty user code skips the delete, but the search is still rerun so the
					// list is refreshed.
					if(!userCode.equals(""))
						deleteUserCode(req,res,userCode);

					return uh.forwardToPanel(section, searchUserRecord(req, res, uh));
				
				} else if(operation.equals("searchResult")) {
					return uh.forwardToPanel(section, SM_1_list);
										
				} else if(operation.equals("sortByColumn")) {
					
					// Sort the requested column
					try {
						String columnNoStr= uh.getRequestValue("columnNo");
						// A missing or non-numeric column number leaves the list in its current
						// order.
						int columnNo = Integer.parseInt(columnNoStr);
						uh.sortXmlTable("section1", SM_1_list, "row", columnNo);
					} catch(NumberFormatException e) {
						// ignore it
					}				
					return uh.forwardToPanel(section, SM_1_list);
													
				} else if(operation.equals("changePwd")) {
					// show change password screen
					uh.setValue("companyNo", req.getParameter("companyNo"));
					uh.setValue("userCode", req.getParameter("userCode"));    	    		
					return uh.forwardToPanel(section, SM_1_changePwd);
					
				} else if(operation.equals("saveNewPwd")) {    	    		
					// Get the entity definition for the sysUserMaster record
					DDEntity entity = uh.findEntity(phinza_table_sysUserMaster);
					if (entity == null)
						throw new UiModuleException("Unknown entity: sysUserMaster");
					
					XData def = uh.getXml("section1_changePwd_fieldDefinition", 2);
					String password = uh.getRequestValue("pwd1");
					// As on the add path, oldPwd gets the typed value and only the stored copy is
					// encrypted.
					uh.setValue("oldPwd", password);
					// Check for configuration setting for password encryption
					AuthConfigSingleton authconf = AuthConfigSingleton.getInstance();
					if(authconf.isEncryptPasswordsFlag()) {
						try {
							// Encrypt it before it is saved in the database
							StringEncrypter se = new StringEncrypter();
							password = se.encrypt(password);
						} catch(Exception ee) {
							throw new ServletException("Unable to encrypt password", ee);
						}
					} 
 
					// Update this record in the database
					String name = "phinza.D.sysUserMaster";
					// Unlike the save operation, this put does not set ttPseudoDelete.
					String xml = "<xpc>\n  <" + name +" method=\"put\">\n"
							+ uh.xmlUpdateFromReply(entity, def)
							+ "   <password>" + XData.xmlFmt(password) + "</password>\n"
							+ "  </" + name + ">\n"
							+ "</xpc>";
					xpc(req, res, new XData(xml), "done", null);
					
					return uh.forwardToPanel(section, SM_1_blank);

				} else if(operation.equals("blank")) {
					// go back to the blank screen on the right hand side
					return uh.forwardToPanel(section, SM_1_blank);
					
				} else {
					// The section data is set to notfound before the exception is thrown.
					uh.setXml("section" + sectionNo + "_data", new XData("<notfound/>"));
					throw new ServletException("Unknown operation '" + operation + "'");
				}
		}
	}    
	
	// Search for all user codes matching the supplied field values
	private RPanel searchUserRecord(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException {
		
		// Get values from the search fields
		String userType = NorbelioUtils.nvl(uh.getRequestValue("userType"));
		String fullname = NorbelioUtils.nvl(uh.getRequestValue("fullname"));
		String userCode = NorbelioUtils.nvl(uh.getRequestValue("userCode"));
		String employeeStatus  = NorbelioUtils.nvl(uh.getRequestValue("employeeStatus"));
		String pseudoDelete = uh.getRequestValue("ttPseudoDelete");

		// Build wildcard search
		if(!userCode.equals("")) {
			// The wildcard is added on both sides before XML escaping. For example, "adm" becomes
			// "%adm%" and matches "sysadmin".
			userCode = "\t   <userCode op='like'>" + XData.xmlFmt("%" + userCode + "%") + "</userCode>\n";
		}
		
		// Build wildcard search
		if(!fullname.equals("")) {
			fullname = "\t   <fullname op='like'>" + XData.xmlFmt("%" + fullname + "%") + "</fullname>\n";
		}

		// If userType is Employee, then we should also get Employee Status
		if(userType.equalsIgnoreCase("E") && !employeeStatus.equals("")) 
		{
			employeeStatus = "\t   <employeeStatus>" + XData.xmlFmt(employeeStatus) + "</employeeStatus>\n";
		}
		else
		{
			employeeStatus = "";
		}
		
		// Get the user type
		if(!userType.equals("")) 
			userType = "\t   <userType>" + XData.xmlFmt(userType) + "</userType>\n";
		
		// Do the search
		String name = "phinza.V.userMaster";
		String xml = "<xpc>\n  <" + name + " method=\"fullDetails\" maxRecords='-1'>\n"
				+ userCode
				+ fullname
				+ userType	
				+ employeeStatus
				+ "  <whereClause>\n"				
				+ "      <expr op='or'>\n"
				+ "           <expr op='isnull'>\n"
				+ "\t             <operand>ttPseudoDelete</operand>\n"
				+ "           </expr>\n"
				+ "           <expr op='eq' returnType='char'>\n"
				+ "\t\t         <operand>ttPseudoDelete</operand>\n"
				+ "\t\t         <operand type='literal'>" + XData.xmlFmt(pseudoDelete) + "</operand>\n"
				+ "           </expr>\n"
				+ "           <expr op='eq' returnType='char'>\n"
				+ "\t\t         <operand>ttPseudoDelete</operand>\n"
				+ "\t\t         <operand type='literal'>N</operand>\n"
				+ "           </expr>\n"
				+ "      </expr>\n"
				+ "  </whereClause>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		
		XData output = xpc(req, res, new XData(xml), "select;notfound", null);
		
		// If we didn't get any records, display the no data screen
		if(output.getRootType().equals("notfound")) {
			// currentMode is set to list whether or not anything was found.
			uh.setValue("currentMode", "list");
			return SM_1_noData;			
		}
					
		// Found data. Now display the List Screen
		uh.setXml("userList_data", output);
		uh.setValue("currentMode", "list");
		// Results are sorted by userCode before the list panel is shown.
		uh.sortXmlTable("section1", SM_1_list, "row", "userCode");  //Sort by userCode
		return SM_1_list;		
	}
	
	
	//Delete user code record
	private void deleteUserCode(HttpServletRequest req, HttpServletResponse res, String userCode)
	throws EvnoriaException {
		
		/*
		 * Note: This doesn't actually remove the record, it sets the pseudo delete attribute.
		 */
		
		String name = "phinza.D.sysUserMaster";
		// This is an update, not a delete. The row stays and is hidden by the N/null filter used
		// in searches.
		String xml = "<xpc>\n  <" + name + " method=\"update\">\n"  
				+ "    <userCode>" + XData.xmlFmt(userCode) + "</userCode>\n"
				+ "    <ttPseudoDelete>Y</ttPseudoDelete>\n"
				+ "  </" + name + ">\n"
				+ "</xpc>";
		// Both done and notfound are accepted as replies, so a missing user code does not raise an
		// error here.
		XData output = xpc(req, res, new XData(xml), "done;notfound", null);
				
		// Group map and role rows are removed only when the pseudo-delete update reports done. On
		// notfound, nothing else is touched.
		if(output.getRootType().equalsIgnoreCase("done")) {
		
			// Quote the user code for use inside an SQL string literal
			String sqlUserCode = userCode.replace("'", "''");

			// Delete SYS_GROUP_MAP rows
			String sql ="delete from SYS_GROUP_MAP where USER_CODE = '" + sqlUserCode + "'";          
			name = "phinza.V.GenericSql";
			xml = "<xpc>\n  <" + name + " method=\"nonquery\">\n"
					+ "    <sql>" + XData.xmlFmt(sql.toLowerCase()) + "</sql>\n"
					+ "  </" + name + ">\n"
					+ "</xpc>";
			output = xpc(req, res, new XData(xml), "done;notfound", null);
			
			// Delete SYS_USER_ROLES rows
			sql ="delete from SYS_USER_ROLES where USER_CODE = '" + sqlUserCode + "'";          
			name = "phinza.V.GenericSql";
			xml = "<xpc>\n  <" + name + " method=\"nonquery\">\n"
					+ "    <sql>" + XData.xmlFmt(sql.toLowerCase()) + "</sql>\n"
					+ "  </" + name + ">\n"
					+ "</xpc>";
			output = xpc(req, res, new XData(xml), "done;notfound", null);
		}
		
	}
}
