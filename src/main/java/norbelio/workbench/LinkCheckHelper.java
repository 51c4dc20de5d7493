package norbelio.workbench;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;
import norbelio.misc.ServletUiModule;
import norbelio.misc.TtConfig;
import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Spawn a thread to validate all the links between one entity and another.
 */
public class LinkCheckHelper extends Thread
{
    public final static String REPORT_DIRECTORY = "linkCheck";
    /**
     * Empty string selects all entities.
     */
    private String entityName = ""; // Name of entity to check, otherwise all entities
    private boolean cancel = false;	// Set to true if you wish to cancel the checking
    private String status = "";		// The status message shown to the user
	
    
	/**
	 * Constructor.
	 * 
	 * @param entityName	The name of the entity to be checked.
	 * 						For all entities, this should be the empty string.
	 */
	public LinkCheckHelper(String entityName) {
		super();
		
        this.entityName = entityName;
        setStatus(entityName);
    }

	
	/**
	 * Perform the checks. This runs in a separate thread.
	 */
	public void run()
    {
        super.run();
        Context context;
        try {
			
			// Get security details, including database details.
			XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", TtConfig.getInternalLoginName(), TtConfig.getInternalLoginPassword());
			context = MiscInternal.getContextFromSecurity(securityDetails);
			// With no context there is no database connection to check against. The error stays
			// visible in the status for about a second before the thread ends.
			if (context == null) {
				setStatus("Error: could not database context");
				delay();
				return;
			}
            Connection connection = context.getConnection();

            if (entityName.equals("")) {
                // Validate all entities.
                // (this could take a long time)
                Enumeration<DDEntity> enum2 = NorbeLio.getEntitiesInAlphabeticOrder();
                while (enum2.hasMoreElements()) {
                    DDEntity entity = enum2.nextElement();
                    // Only entities with scope type "D" are checked.
                    if (!entity.getScopeType().equals("D"))
                        continue;
                    String entityName = entity.getName();
                    setStatus("Checking " + entityName);
                    checkEntity(connection, entity);
                    
                    // If the users has requested the checking to be stopped, do it now.
                    if (cancel)
                        return;
                }

            } else {
                // Validate one entity
                setStatus("Checking " + entityName);
                // With a single name, the entity is looked up under scope "D"; an unknown name
                // does nothing.
                DDEntity entity = NorbeLio.findEntity("D", "phinza", entityName);
                if (entity != null) {
                    checkEntity(connection, entity);
                }
            }

        } catch (Exception e) {
            // The error is shown through getStatus, and delay keeps the thread alive for up to a
            // second so findChecker can still return it while it is reported.
            setStatus("Error: " + e.toString());
            delay();
        }

    }

    
    /**
     * Validate (ie check) the links for a particular entity.
     *
     * A report of the issues is written to the entity's report file,
     * which is removed again if no problems were found.
     *
     * @param connection
     * @param entity
     * @throws RepositoryException
     * @throws IOException
     */
    private void checkEntity(Connection connection, DDEntity entity) throws RepositoryException, IOException
    {
        // The report file is opened and overwritten on each check, so only the latest run's report
        // remains.
        String filename = entityReportFilename(entity.getName());
        OutputStream os = new FileOutputStream(filename);
        PrintWriter writer = new PrintWriter(os);
        
        /*
         * Start off the HTML report
         */
        writer.println("<HTML>");

        writer.println("<HEAD>");
        writer.println("<TITLE>Bad Links in " + entity.getName() + "</TITLE>");

        // Styles for the report.
        writer.println("<STYLE type=\"text/css\">");
        writer.println("<!--");
        writer.println(".content {");
        writer.println("color: #000000;");
        writer.println("FONT: 8pt tahoma, sans-serif, arial;");
        writer.println("}");
        writer.println(".frame {");
        writer.println("font: 8pt tahoma, sans-serif, arial;");
        writer.println("color: #ffffff;");
        writer.println("line-height: 120%;");
        writer.println("background-color:#777777;"); 
        writer.println("}");
        writer.println("-->");
        writer.println("</STYLE>");

        writer.println("</HEAD>");
        writer.println("  <BODY class=content>");
        writer.println("  <B>Link Check for " + entity.getName() + "</b><br>");

        int problemCnt = 0;
        try {
	        Enumeration<DDAttribute> enum2 = entity.getAttributes();
	        while (enum2.hasMoreElements()) {
	            // Cancellation is checked before each attribute; the HTML is closed off so the
	            // partial report still renders, and the status is marked "cancelled".
	            if (cancel) {
	                writer.println("  </BODY>");
	                writer.println("</HTML>");
	                updateEntityStatus(entity, false, "cancelled");
	                writer.close();
	                os.close();
	                return;
	            }
	          
	            DDAttribute attribute = enum2.nextElement();
	            // Only attributes that link to another entity are checked; all others are passed
	            // over.
	            DDEntity linkedEntity = attribute.findLinkedEntity(true);
	            if (linkedEntity != null) {
	                setStatus(entity.getName() + "." + attribute.getName());
	                updateEntityStatus(entity, true, "Checking " + attribute.getName());
	                
                    problemCnt += checkAttribute(writer, connection, attribute);
                }
            }
        } catch (Exception e) {
            writer.println("<PRE>");
            writer.println("Excepton: " + e.toString());
            e.printStackTrace(writer);
            writer.println("</PRE>");
            writer.println("  </BODY>");
            writer.println("</HTML>");
            problemCnt++;
            updateEntityStatus(entity, false, "exception");
            writer.close();
            os.close();
            return;
            
        }
        writer.println();
        writer.println();
        writer.println("-- Checks complete --");
        writer.println("  </BODY>");
        writer.println("</HTML>");

        // The summary shows the count of bad links, for example "3 bad links", or "ok" when none
        // were found.
        if (problemCnt > 0) {
            updateEntityStatus(entity, false, "" + problemCnt + " bad links");
        } else {
            updateEntityStatus(entity, false, "ok");
        }
        
        writer.close();
        os.close();
        
        // When no problems were found the report file is removed, so its presence means the last
        // check found problems or failed.
        if (problemCnt == 0) {
            // Remove the report.
            File file = new File(filename);
            file.delete();
        }
    }
    
    /**
     * Validate (ie check) the links for a particular attribute.
     *
     * @param writer
     * @param connection
     * @param attribute
     * @return the number of invalid references found
     * @throws RepositoryException
     * @throws SQLException
     */
    private int checkAttribute(PrintWriter writer, Connection connection, DDAttribute attribute)
            throws RepositoryException, SQLException
    {
        DDEntity entity = attribute.getEntity();
        DDEntity linkEntity = attribute.findLinkedEntity(true);
        String sql = "select " + linkEntity.findUniqueKey().g_DatabaseColumn() + " from " + linkEntity.getTableName();

        Statement s = connection.createStatement();
        try {

        // Get a list of all the records we could link to.
        ResultSet rs = s.executeQuery(sql);
        // Every unique key of the linked entity's table is loaded into memory once, so each
        // referencing row is then checked with a hash lookup instead of a query per row. The
        // initial capacity of 10000 only sizes the table; larger key sets still fit.
        Hashtable<String,String> hashTable = new Hashtable<String,String>(10000);
        while (rs.next()) {
            String key = rs.getString(1);
            hashTable.put(key, "Y");
        }
        rs.close();

        // Get a count of all the records we have to check. We don't care what index column
        // they come from - just get the count and tell user we are checking xxx records.
        int numRecs = 999;
        sql = "select count(*) from " + entity.getTableName();
        rs = s.executeQuery(sql);
        if (rs.next()) {
        	numRecs = rs.getInt(1);
        }
         
        // Get each linked attribute value, and check that it exists.
        sql = "select " + entity.findUniqueKey().g_DatabaseColumn() + ", " + attribute.g_DatabaseColumn() + " from " + entity.getTableName();
        rs = s.executeQuery(sql);

        // Check each one
    	writer.flush();
        int problemCnt = 0;
        int cnt = 1;
        while (rs.next()) {
            // Status reads like "Order.customer(12 of 340)"; cnt starts at 1 so the first row
            // shows as 1, and rows with no link are still counted.
            setStatus(entity.getName() + "." + attribute.getName() + "(" + (cnt) + " of " + numRecs + ")");
            
            String key = rs.getString(1);
            String value = rs.getString(2);
            // A null link value means no link was set, so the row is skipped rather than reported
            // as bad.
            if (value == null) {
                // No link specified.
                cnt++;
                continue;
            }

            // Check that the link is valid.
            if (value == null || (hashTable.get(value) == null)) {
                // Nope, we can't find a matching record
                if (value == null) {
                    value = "(null)";
                }
                
                // Print the header info for this column
                if (problemCnt++ == 0) {
                	writer.println("<BR>");
                	writer.println("<TABLE cellpadding=0 cellspacing=0>");
                    writer.println("  <TR>");
                    writer.println("    <TD class=content nowrap></TD>");
                    writer.println("    <TD class=content nowrap colspan=6>");
                    writer.println("Invalid references in " + entity.getName() + "." + attribute.getName());
                    writer.println("    </TD>");
                    writer.println("    <TD class=content nowrap></TD>");
                    writer.println("  </TR>");
                    writer.println("  <TR>");
                    writer.println("    <TD class=content width=20></TD>");
                    writer.println("    <TD class=frame nowrap width=1></TD>");
                    writer.println("    <TD class=frame nowrap width=5></TD>");
                    writer.println("    <TD class=frame nowrap width=100>" + ServletUiModule.htmlString(entity.findUniqueKey().getName()) + "</TD>");
                    writer.println("    <TD class=frame nowrap width=5></TD>");
                    writer.println("    <TD class=frame nowrap>" + ServletUiModule.htmlString(attribute.getName()) + "</TD>");
                    writer.println("    <TD class=frame nowrap width=5></TD>");
                    writer.println("    <TD class=frame nowrap width=1></TD>");
                    writer.println("  </TR>");
                }
                
                writer.println("  <TR>");
                writer.println("    <TD class=content nowrap></TD>");
                writer.println("    <TD class=frame nowrap></TD>");
                writer.println("    <TD class=content nowrap></TD>");
                writer.println("    <TD class=content nowrap>" + ServletUiModule.htmlString(key) + "</TD>");
                writer.println("    <TD class=content nowrap></TD>");
                writer.println("    <TD class=content nowrap>" + ServletUiModule.htmlString(value) + "</TD>");
                writer.println("    <TD class=content nowrap></TD>");
                writer.println("    <TD class=frame nowrap></TD>");
                writer.println("  </TR>");
             	// Flushed per bad row so the partly written report already holds the rows found so
             	// far.
             	writer.flush();
            }
            
            // Did the user request that the checking be cancelled.           
            if (cancel) {
                break;
            }
            
            cnt++;
        }
        
        // Did we print anything?
        if (problemCnt > 0) {
            writer.println("  <TR>");
            writer.println("    <TD class=content></TD>");
            writer.println("    <TD class=frame colspan=7 height=1></TD>");
            writer.println("  </TR>");
            writer.println("</TABLE>");
        	writer.println("<BR>");
        }
            
        // The record count is written only when the table was shown or the check stopped early; a
        // clean, completed attribute leaves no text behind.
        if (cancel || problemCnt > 0) {
           writer.println("Checked " + numRecs + " records.<BR>");
        }
        
        if (cancel) {
            writer.println("<BR>*** CHECKING CANCELLED ***<BR>");
        }
    	writer.flush();

        rs.close();
        return problemCnt;
        } finally {
            s.close();
        }
    }

    /**
     * Pause for up to one second, returning early if the check is cancelled.
     *
     * @return true if the check was cancelled during the pause
     */
    private boolean delay()
    {
        long start = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            long duration = now - start;
            if (duration > 1000) {
                return false;
            }
            // Yields roughly every 10 ms of the wait so the loop gives other threads a turn while
            // it polls the cancel flag.
            if ((duration % 10) == 0) {
                yield();
            }
            if (cancel) {
                return true;
            }
        }
    }

    /**
     * Scan the current thread list to see if we are already busy
     * checking links.
     *
     * @return the running checker, or null if there is none
     */
    public static LinkCheckHelper findChecker()
    {
        // Only threads in the caller's thread group are scanned, and at most 1024 of them are
        // examined.
        Thread array[] = new Thread[1024];
        int num = enumerate(array);
        for (int i = 0; i < num; i++) {
            if (array[i] instanceof LinkCheckHelper) {
                LinkCheckHelper checker = (LinkCheckHelper) array[i];
                // A cancelled checker that is still winding down is ignored, so a new check can
                // start while the old thread finishes.
                if (!checker.cancel) {
                    return checker;
                }
            }
        }
        return null;
    }

    private void setStatus(String message)
    {
        this.status = message;
    }

    public String getStatus()
    {
        return status;
    }

    /**
     * Get the name of file where we put the summary for a link checking (ie
     * one entity).
     *
     * @param entity
     * @return the summary file name
     * @throws RepositoryException
     */
    public static String entitySummaryFilename(DDEntity entity) throws RepositoryException
    {
        // The summary file is keyed on the entity's id, while the report file is keyed on its
        // name.
        String filename = TtConfig.cfgLocalFilename(REPORT_DIRECTORY, "status-" + entity.getNewId());
        return filename;
    }

    /**
     * Get the name of the file containing the link checking report for an
     * entity.
     *
     * @param entityName
     * @return the report file name
     * @throws RepositoryException
     */
    public static String entityReportFilename(String entityName) throws RepositoryException
    {
        // Make sure the directory exists
        TtConfig.cfgLocalDirectory(REPORT_DIRECTORY);

        // Get the full name of the file
        String filename = TtConfig.cfgLocalFilename(REPORT_DIRECTORY, "report-" + entityName + ".html");
        return filename;
    }

    /**
     * Update the status file, so the entity list can display the status.
     *
     * The status is saved as a series of{td} elements, without any rows.
     *
     * @param entity
     * @param inProgress
     * @param message
     * @throws IOException
     * @throws RepositoryException
     */
    private void updateEntityStatus(DDEntity entity, boolean inProgress, String message) throws IOException, RepositoryException
    {
        // While in progress the first cell says "in progress"; when finished it holds the finish
        // time, for example "2010-03-05 14:07".
        String status = "in progress";
        if (!inProgress) {
            Date today = Calendar.getInstance().getTime();
            DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            status = dateFormatter.format(today);
        }
        String filename = entitySummaryFilename(entity);
        // The file is overwritten each time, so it only ever holds the latest status.
        OutputStream os = new FileOutputStream(filename);
        PrintWriter pw = new PrintWriter(os);
        // Three cells and no tr element; the entity list page wraps them into its own row.
        pw.println("<td nowrap>" + status + "</td>");
        pw.println("<td nowrap></td>");
        pw.println("<td nowrap>" + XData.htmlString(message) + "</td>");
        pw.close();
        os.close();
    }

    public void cancelCheck()
    {
        cancel = true;
    }
}
