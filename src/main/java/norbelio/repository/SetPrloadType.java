/*
 * Sets the preload type of every attribute that links to another entity, based on how many rows
 * that entity's table holds. The work runs in three passes: collect each linked entity with its
 * table name, count the rows of each table, then update the attributes. Each query logs in as the
 * admin user, takes its own connection from the resulting context and releases it in a finally
 * block. A failure in one query is printed and the run carries on, so entities that fail an
 * earlier pass are skipped in the later ones.
 */
package norbelio.repository;

import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import norbelio.misc.MiscInternal;
import norbelio.misc.NorbelioUtils;

public class SetPrloadType {
    
    
    
    void doIt() {
        
        DatabaseContext context = null;
        Connection con = null;
        // Both credentials come from the environment, with a built-in fallback applied through
        // nvl, and the same pair is reused for every login below.
        String loginUser = NorbelioUtils.nvl(System.getenv("XPC_ADMIN_USER"), "administrator");
        String loginPassword = NorbelioUtils.nvl(System.getenv("XPC_ADMIN_PASSWORD"), "administrator");
        
        // Get a hashtable of the entities with a link_entity attribute.
        Hashtable<String, String> entities = new Hashtable<String, String>();
        try{
            // Only attributes with a non-empty link_entity that are not unique keys are selected.
            String sql = "select link_entity, table_name from attribute, entity where link_entity != '' and entity.entity_name=attribute.link_entity and is_unique_key!='Y'";
            XpcSecurity securityDetails = XpcLogin.login("evnoria.admin", loginUser, loginPassword);
            context = MiscInternal.getContextFromSecurity(securityDetails);
            con = context.getConnection();
            Statement s = con.createStatement();
            System.out.println("sql="+sql);
            ResultSet rs = s.executeQuery(sql);
            while (rs.next()) {
                String entity = rs.getString(1);
                String table = rs.getString(2);
                // Entries are keyed by entity name, so several attributes linking to the same
                // entity collapse into one entry and one count.
                entities.put(entity,table);
            }
            rs.close();
            s.close();
        } catch(Exception e) {
            // If this query fails the map stays empty or partial, and the later passes then have
            // nothing to do for the missing entities.
            System.out.println("Could not select attribute records: "+e);
        } finally {
            // con stays null when the login or getConnection fails, and in that case nothing is
            // released.
            if (con != null) {
                try {
                    context.releaseConnection(con);
                } catch(Exception e) {
                    // Ignore
                }
            }
        }
        
        /*
         * Get record count for each of these entities.
         */
        Hashtable<String,Long> recordCnt = new Hashtable<String,Long>();
        for (Enumeration<String> keys = entities.keys(); keys.hasMoreElements(); ) {
            String entity = keys.nextElement();
            String table = entities.get(entity);
            
            try {
                // The table name is the one read from the entity row in the first pass.
                String sql = "select count(*) from "+table;
                XpcSecurity securityDetails = XpcLogin.login("evnoria.admin", loginUser, loginPassword);
                context = MiscInternal.getContextFromSecurity(securityDetails);
                con = context.getConnection();
                Statement s = con.createStatement();
                System.out.println("sql="+sql);
                ResultSet rs = s.executeQuery(sql);
                // If count(*) returns no row, the whole program exits with status 1 and no
                // attribute is updated.
                if (rs.next()) {
                    long num = rs.getLong(1);
                    recordCnt.put(entity, new Long(num));
                    System.out.println("There are "+num+" "+entity+" records");
                } else {
                    System.out.println("Could not get record count for "+entity);
                    System.exit(1);
                }
                rs.close();
                s.close();
            } catch(Exception e) {
                // An entity whose count fails is left out of recordCnt, so its attributes keep
                // their current preload type.
                System.out.println("Could not select attribute records: "+e);
            } finally {
                if (con != null) {
                    try {
                        context.releaseConnection(con);
                    } catch(Exception e) {
                        // Ignore
                    }
                }
            }
            
        }
        
        /*
         * Set the preload type for these attributes
         */
        for (Enumeration<String> keys = recordCnt.keys(); keys.hasMoreElements(); ) {
            String entity = keys.nextElement();
            Long num = recordCnt.get(entity);
            long no = num.longValue();
            String preloadType = "l";
            // The threshold is 20 rows: 21 or more gives "l", and 20 or fewer gives "L" (for
            // example 0 rows gives "L").
            if (no > 20) {
                preloadType = "l";
            } else {
                preloadType = "L";
            }
                
            // These are reset so that the finally block cannot release a connection left over from
            // an earlier iteration when this login fails.
            context = null;
            con = null;
            try {
                // One statement updates every non-unique-key attribute linking to this entity,
                // with both values bound as parameters.
                String sql = "update attribute set preload_type = ? where link_entity = ? and is_unique_key!='Y'";
                XpcSecurity securityDetails = XpcLogin.login("evnoria.admin", loginUser, loginPassword);
                context = MiscInternal.getContextFromSecurity(securityDetails);
                con = context.getConnection();
                System.out.println("sql="+sql);
                PreparedStatement s = con.prepareStatement(sql);
                s.setString(1, preloadType);
                s.setString(2, entity);
                s.executeUpdate();
                s.close();
            } catch(Exception e) {
                System.out.println("Could not update attribute records: "+e);
            } finally {
                if (con != null) {
                    try {
                        context.releaseConnection(con);
                    } catch(Exception e) {
                        // Ignore
                    }
                }
            }
        }
        
    }
    
    /**
     * Any command-line arguments are ignored.
     */
    public static void main(String[] args) {
        SetPrloadType obj = new SetPrloadType();
        obj.doIt();
    }

}
