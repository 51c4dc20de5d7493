package norbelio.workbench;

import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.NorbeLio;

public class IdentitySetServlet extends HttpServlet {

	/**
	 * Identity Set servlet, which caters to displaying, editing, saving and dumping
	 * of MySQL and Oracle Identity columns.
	 */
	private static final long serialVersionUID = 4277094473246152631L;
	private static final String JSP_NAME = "/norbelio/workbench/identitySet.jsp";
	
	/*
	 * Constants.
	 */
	public static final String TAB_LABEL = "Identity Values";
	public static final String MODE_DEFAULT = "identityset";
	public static final String MODE_SAVE = "identitysetsave";
	public static final String IDENTITYITEMLIST = "identityitemlist";
	public static final String SQLDUMP        = "identitysqldump";
	
	
	/**
	 * Called from the browser.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        doPost(req, res);
    }
	
	/**
	 * Called from another page.
	 */
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
    	// The identity items are computed, and a SAVE applied, before the JSP renders the results
    	// stored on the tab.
    	FsaTab tab = FsaTab.getTabForServlet(req, res);
    	if(tab == null)
    		return;
    	GetIdentityItems(req, res);
		
		// pass control to the identitySet.jsp page
		RequestDispatcher dispatcher = req.getRequestDispatcher(IdentitySetServlet.JSP_NAME);
		dispatcher.forward(req, res);
    }

    
    /**
     * Create a new tab.
     * @param req
     * @param res
     * @param pckName
     * @throws ServletException
     * @throws IOException
     */
    protected static void newTab(HttpServletRequest req, HttpServletResponse res, String pckName)
			throws ServletException, IOException
	{
    	String label = IdentitySetServlet.TAB_LABEL;
    	FsaTab tab = FsaTab.getTabForServlet(req, res, IdentitySetServlet.class.getName(), label);
    	if(tab == null) {
    		tab = new FsaTab(req, res, IdentitySetServlet.class.getName(), label, "workbench2/utility1.gif", "workbench2/utility2.gif");
    	}
		FsaTab.setCurrentTab(req, res, tab.getId());

		// Get the list of identity items
        IdentitySetServlet.GetIdentityItems(req, res, tab);
		
		// checkSignedin returning true means the sign-in handling has taken over the response, so
		// the JSP must not be forwarded to.
		if(FsaTab.checkSignedin(req, res, tab.getId()))
			return;
		
		// pass control to the identitySet.jsp page
		RequestDispatcher dispatcher = req.getRequestDispatcher(JSP_NAME);
		dispatcher.forward(req, res);
	}
    
    /**
     * Get the list of identity items and the action that needs to be done on them.
     * @param req
     * @param res
     * @throws ServletException
     * @throws IOException
     */
    private void GetIdentityItems(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
	{
    	FsaTab tab = FsaTab.getTabForServlet(req, res);
    	IdentitySetServlet.GetIdentityItems(req, res, tab);
	}
    protected static void GetIdentityItems(HttpServletRequest req, HttpServletResponse res, FsaTab tab)
			throws ServletException, IOException
	{
    	
    	String strSQLDump = "";
    	String strTableName = "";
    	String strColumnName = "";
    	int intOrigCount = 0;
    	int intNewCount = 0;

	    // Any error left from the previous request is cleared before this one is processed.
	    tab.removeValue("error");

	    // Now set up the new items
	    Vector<IdentityItem> identityItemList = new Vector<IdentityItem>();
    	PrintWriter writer = res.getWriter();
		
		try {
			String userid = "workbench.admin";
			String groups = norbelio.misc.TtConfig.getInternalLoginName();
			String password = norbelio.misc.TtConfig.getInternalLoginPassword();
	    	// A fixed workbench administrator login supplies the security details from which the
	    	// database context is derived.
	    	XpcSecurity securityDetails = XpcLogin.login(userid, groups, password);
			Context context = MiscInternal.getContextFromSecurity(securityDetails);
			if (context == null) {
				writer.println("Error: could not get database context");
	            return;
			}
			
			Connection connection = context.getConnection();
			int dbType = context.getDbType();
			Enumeration<?> enumEntities = NorbeLio.getEntitiesInAlphabeticOrder();
			while(enumEntities.hasMoreElements()) {
				// The enumeration may return an entity ID rather than the entity itself
				Object obj = enumEntities.nextElement();
				DDEntity entity;
				// The enumeration is untyped and may yield either an ID string or a DDEntity, so
				// both cases must be handled.
				if (obj instanceof String) {
					String id = (String)obj;
					String scopeType = DDEntity.getScopeTypeFromId(id);
					String scope = DDEntity.getScopeFromId(id);
					String name = DDEntity.getNameFromId(id);
					
					// Find the entity
					entity = NorbeLio.findEntity(scopeType, scope, name);
						
				} else {
					entity = (DDEntity) obj;
				}
				if(!entity.getScopeType().equals("D"))
					continue;
	    		Enumeration<DDAttribute> enumAttributes = entity.getAttributes();
				while(enumAttributes.hasMoreElements()) {
					DDAttribute attrib = enumAttributes.nextElement();
					String type = attrib.g_ColumnType();	// getLiteralFieldType() is not implemented (always throws)
					
					if (type.toUpperCase().equals("IDENTITY")) {
                        
						// intOrigCount is reset for each identity column so a failed query does
						// not inherit the previous column's value.
						intOrigCount = 0;
						strTableName = entity.getTableName();
						strColumnName = attrib.g_DatabaseColumn();
						
						// Build up our next identity value.
						String strSQL = "Select max(" + strColumnName + ")+1 from " + entity.getTableName();
						try (Statement objQuery = connection.createStatement();
							ResultSet objResult = objQuery.executeQuery(strSQL)) {
							if (objResult.next()) {
                                
                                // An empty table gives null, so start at 1
                                Object objValue = objResult.getObject(1);
                                if (objValue != null) {
                                    intOrigCount = objResult.getInt(1);
                                }
                                else {
                                    intOrigCount = 1;
                                }
                                
							}
						
						} catch (Exception ex) {
							// -1 marks a column whose next value could not be read. The error is
							// reported on the tab and the column is skipped.
							intOrigCount = -1;
							tab.setValue("error", ex.getMessage());
							continue;
						}
						
						intNewCount = intOrigCount;
						
						// --------------------------------------------
						//	Now - if we have an ActionType then we have a command.
						// --------------------------------------------
						if (UimHelper.getRequestValue(req, "actionType") != null) {
							
							// Read the Count Form Field Value
							String strNewCount = UimHelper.getRequestValue(req, strTableName + "|" + strColumnName).toString();
	
							// If the new value is not numeric, keep the original value
							try {
								intNewCount = Integer.parseInt(strNewCount);
							} catch (Exception ex) {
								intNewCount = intOrigCount;
							}
							
							if (UimHelper.getRequestValue(req, "actionType").equals("SAVE")) {
							
								// ---------------------------------------
								//	If this is a SAVE, then we need to update the DB itself.
								// ---------------------------------------
								if (intNewCount != intOrigCount) {
									
									strSQL = "";
									
									// dbType 1 is MySQL and 2 is Oracle. Any other type only
									// prints a notice and runs no statement.
									if (dbType == 1) {
										// MySQL
										strSQL = "Alter Table " + strTableName + " AUTO_INCREMENT = " + intNewCount;
										
									} else if (dbType == 2) {
										// Oracle
										Statement objDropCmd = connection.createStatement();
										objDropCmd.execute("DROP SEQUENCE " + strTableName.toUpperCase() + "_SEQ");
										objDropCmd.close();
										strSQL = "CREATE SEQUENCE " + strTableName.toUpperCase() + "_SEQ START WITH " + intNewCount + " CACHE 20";
	                                    
									} else {
										
										writer.println("dbType : " + dbType + " not yet supported <br>");
									}
									
									//	Do we have a SQL statement to execute at this point ? if yes then execute it
									if (!strSQL.equals("")) {
										Statement objAlterCmd = connection.createStatement();
										objAlterCmd.execute(strSQL);
									}
								}
							
							} else if (UimHelper.getRequestValue(req, "actionType").equals("DUMPORACLE")) {
								
								// ---------------------------------------
								//	If this is a DUMPORACLE, then we just need to create the Dump, and put it in the strSQLDUMP variable
								// ---------------------------------------
								if (intNewCount != intOrigCount) {
									strSQLDump +=
										"DROP SEQUENCE " + strTableName.toUpperCase() + "_SEQ;<br>" + 
										"CREATE SEQUENCE " + strTableName.toUpperCase() + "_SEQ START WITH " + intNewCount + " CACHE 20;<br>";
								}					
									
							} else if (UimHelper.getRequestValue(req, "actionType").equals("DUMPMYSQL")) {
								
								// ---------------------------------------
								//	If this is a DUMPMYSQL, then we just need to create the Dump, and put it in the strSQLDUMP variable
								// ---------------------------------------
								if (intNewCount != intOrigCount) {
									strSQLDump +=
										"Alter Table " + strTableName + " AUTO_INCREMENT = " + intNewCount + ";<br>";
								}
							}
						}
						
						// Alright - we now have the details of the attribute, and the table stuff, now we
						//	just add the attribute if it's unique
						IdentityItem objItem = new IdentityItem(strTableName, strColumnName, intOrigCount, intNewCount);
						
						//	Only add it if it's unique
						if (IsUnique(objItem, identityItemList)) {
							identityItemList.add(objItem);
						}
						
					} // Type of IDENTITY
					
				}	// Each Attribute
				
			} // Each Entity
			
		}
		catch (Exception ex) {
			writer.println("<TR><TD class='label' align='left'>Error : " + ex.getMessage() + "</TD></TR>");
	    }
		finally
		{
            // This runs even after an error, so the JSP always receives the list and dump built so
            // far.
            tab.setValue(IDENTITYITEMLIST, identityItemList);
    		tab.setValue(SQLDUMP, strSQLDump);
		}
	}
	

    
	/**
	 * Check whether the list already holds an item with the same table and column.
	 * @param objItemInQuestion
	 * @param identityItemList
	 * @return true if no such item is in the list
	 */
	private static boolean IsUnique(IdentityItem objItemInQuestion, Vector<IdentityItem> identityItemList)
    {
		Enumeration<IdentityItem> enumIdentityList = identityItemList.elements();
		
		while(enumIdentityList.hasMoreElements()) {
				
			IdentityItem objItem = enumIdentityList.nextElement();
			
			// Items are duplicates only when both the column and table names match exactly.
			// Matching is case sensitive.
			if (objItemInQuestion.strColumnName.equals(objItem.strColumnName)) {
				if (objItemInQuestion.strTableName.equals(objItem.strTableName)) {
					return false;
				}
			}
		}
		return true;
    }
}
