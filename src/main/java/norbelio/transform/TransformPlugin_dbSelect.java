/*
 * Logs in, gets a database context, builds a select statement from the definition's table and
 * column nodes, and runs it over JDBC. Every result row is copied as strings into a new
 * TransformData placed in output slot 0, with column names taken from the result's metadata.
 */
package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XNodes;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import norbelio.misc.Context;
import norbelio.misc.MiscInternal;

/**
 * Select rows from a table within the database.
 */
public class TransformPlugin_dbSelect implements TransformPlugin {
           
    @Override
	public String transform(XNodes def, TransformParams files) throws TransformException {
        try {
 	        // Log-in and get a database context
            XpcSecurity securityDetails = XpcLogin.login("norbelio.admin", norbelio.misc.TtConfig.getInternalLoginName(), norbelio.misc.TtConfig.getInternalLoginPassword());
            // A null context stops the run before any SQL is built.
            Context conx = MiscInternal.getContextFromSecurity(securityDetails);
    		if (conx == null) {
    			throw new TransformException("Error: could not get database context");
    		}
        	// Get stuff from the database

            Connection connection = conx.getConnection();

            // Build the SQL
            String table = def.getText("./table");
            // Column nodes are joined with ", ", and "*" is used when there are none. Columns id
            // and name from table t give "select id, name from t where 1 = 1".
            String sql = "select ";
            String sep = "";
        	XNodes columnNames = def.getNodes("./column");
        	boolean haveColumn = false;
        	while(columnNames.next()) {
        		String column = columnNames.getText(".");
        		sql += sep + column;
        		haveColumn = true;
        		sep = ", ";
        	}
        	if (!haveColumn) {
        		sql += "*";
        	}
        	sql += " from " + table;
        	// This condition is always true, so every row of the table is returned.
        	sql += " where 1 = 1";
        	
        	// Execute the query
           	Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(sql);
            
            // We got the data - create column names
            ResultSetMetaData metaData = rs.getMetaData();
            // JDBC numbers columns from 1, hence num + 1. With "*", the names and their order come
            // from the database.
            int numColumns = metaData.getColumnCount();
            String[] columns = new String[numColumns];
            for(int num = 0; num < numColumns; num++) {
                String dbColumnName = metaData.getColumnName(num + 1);
                columns[num] = dbColumnName;
            }
            TransformData newData = new TransformData(columns);
            
            // And now the data
            int row = 0;
            while(rs.next()) {
                for(int col = 0; col < numColumns; col++) {
                	// By JDBC rules, an SQL NULL comes back here as a null String.
                	String value = rs.getString(col + 1);
                    newData.setValue(row, col, value);
                }
                row++;
            }
            rs.close();
            st.close();
            
            // Return the new data
            files.outputs[0] = newData;
            
	        // All done
        	return "done";
        }
        catch(EvnoriaException e) {
            // Login and SQL failures both end the run with the same "dbSelect error: " prefix.
            throw new TransformException("dbSelect error: " + e);
        } catch(SQLException e) {
            throw new TransformException("dbSelect error: " + e);
        }
	}
}
