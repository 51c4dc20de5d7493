/*
 * Supplies JDBC connections for the current webapp, either from a JNDI DataSource or through
 * DriverManager using the configured driver, URL and credentials. When dbType is 2 it also sets
 * Oracle session options before returning the connection. It can also total elapsed time and call
 * counts per operation, but showDbTimes is false and this class never changes it, so startClock
 * returns 0 and endClock and printTimes return at once. getConnection and getConnection2 take the
 * same steps and differ only in their error texts. releaseConnection closes a connection that a
 * caller has finished with.
 */
package norbelio.misc;

import com.evnoria.sql.DatabaseContext;
import com.evnoria.xpc.XpcException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.TWebapp;
import norbelio.repository.NorbeLio;

public class Context implements DatabaseContext {

	/**
	 * The logger is named after the DatabaseContext interface, not after this class.
	 */
	static Logger logger = LoggerFactory.getLogger(DatabaseContext.class);

	/**
	 * Total elapsed milliseconds per operation name. countList holds the matching number of calls
	 * under the same keys.
	 */
	private Hashtable<String, Long> timeList = new Hashtable<String, Long>();
	private boolean showDbTimes = false;
	private Hashtable<String, Long> countList = new Hashtable<String, Long>();
	
	public Context() throws XpcException {
	}

	/**
	 * Example: startClock returns 1000 and endClock runs at 1250 for "select", giving a total of
	 * 250 and a count of 1. A later 40 ms call gives a total of 290 and a count of 2.
	 */
	public void endClock(long startTime, String operation)
	{
		if (!showDbTimes)
			return;
		long endTime = System.currentTimeMillis();
		Long total = timeList.get(operation);
		Long count = countList.get(operation);
		// A missing total means this is the first call for the operation, so both maps start
		// fresh.
		if (total == null) {
			total = new Long(endTime - startTime);
			count = new Long(1);
		} else {
			total =  new Long(total.longValue() + (endTime - startTime));
			count = new Long(count.longValue() + 1);
		}
		timeList.put(operation, total);
		countList.put(operation, count);
	}


	public Connection getConnection() throws XpcException
	{
		// The settings are read from the current webapp on every call, so a change to them applies
		// to the next connection.
		TWebapp project = NorbeLio.getCurrentWebapp();
		int dbType = project.getDbType();
		boolean useDatasource = project.getUseDataSource();
		String dataSource = project.getDataSource();
		
		String jdbcDriver = project.getJdbcDriver();
		String dbUrl = project.getDbUrl();
		boolean verbose = project.getVerbose();
		String userId  = project.getUsername();
		String passwd =project.getPassword();
		
		
		Connection con;
		if (useDatasource) {

			try {
				InitialContext ctx = new InitialContext();
				// The JNDI name comes from the webapp settings. A failed lookup, a failed cast or
				// a failed connection is wrapped in XpcException.
				DataSource ds = (DataSource) ctx.lookup(dataSource);
				con = ds.getConnection();

			} catch (Exception e) {
				throw new XpcException("Could not connect to NorbeLio database: " + e);
			}

		} else {
        	// The driver and URL are checked only on this path, because the DataSource path does
        	// not use them.
        	if (jdbcDriver == null || jdbcDriver.equals("")) {
        		throw new XpcException("Property 'jdbcDriver' not defined");
        	}
        	if (dbUrl == null || dbUrl.equals("")) {
        		throw new XpcException("Property 'dbUrl' not defined");
        	}
			if (verbose) {
	        	logger.info("Connecting to database " + dbUrl);
	        }
	
	        // Make sure that the JDBC driver has been loaded.
			try {
		        // Loading the driver class lets a JDBC driver register itself with DriverManager
		        // before getConnection is called below.
		        Class.forName(jdbcDriver).newInstance();
			} catch (Exception e) {
				throw new XpcException("Error getting the database driver: " + jdbcDriver + ": " + e);
			}
	
	        // Connect to the database.
			try {
				con = DriverManager.getConnection(dbUrl, userId, passwd);
	
			} catch (Exception e) {
				throw new XpcException("Could not connect to NorbeLio database:\n\n(" + dbUrl + ")\n\n" + e);
			}
		}
        
        // For an Oracle database, set the session date format, ANSI comparison
        // and case-insensitive binary sorting.
        if (dbType == 2) {
        	// A failure here is only printed. The connection is still returned, keeping its
        	// default session settings.
        	try {
				Statement stmt = con.createStatement();
				stmt.execute("alter session set NLS_DATE_FORMAT='yyyy-mm-dd hh24:mi:ss'");
				stmt.execute("alter session set NLS_COMP=ANSI");
				stmt.execute("alter session set NLS_SORT=BINARY_CI");
				stmt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        
		return con;   
	}


	/**
	 * Same steps as getConnection, with different wording in the error messages.
	 */
	public Connection getConnection2() throws XpcException
	{
		TWebapp project = NorbeLio.getCurrentWebapp();
		int dbType = project.getDbType();
		boolean useDatasource = project.getUseDataSource();
		String dataSource = project.getDataSource();
		
		String jdbcDriver = project.getJdbcDriver();
		String dbUrl = project.getDbUrl();
		boolean verbose = project.getVerbose();
		String userId  = project.getUsername();
		String passwd =project.getPassword();
		
		
		Connection con;
		if (useDatasource) {

			try {
				InitialContext ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(dataSource);
				con = ds.getConnection();

			} catch (Exception e) {
				throw new XpcException("Could not connect to PHINZA database: " + e);
			}

		} else {
        	if (jdbcDriver == null || jdbcDriver.equals("")) {
        		throw new XpcException("Property 'jdbcDriver' not defined");
        	}
        	if (dbUrl == null || dbUrl.equals("")) {
        		throw new XpcException("Property 'dbUrl' not defined");
        	}
			if (verbose) {
	        	logger.info("Connecting to database " + dbUrl);
	        }
	
	        // Make sure that the JDBC driver has been loaded.
			try {
		        Class.forName(jdbcDriver).newInstance();
			} catch (Exception e) {
				throw new XpcException("Error getting the DB2 driver: " + e);
			}
	
	        // Connect to the database.
			try {
				con = DriverManager.getConnection(dbUrl, userId, passwd);
	
			} catch (Exception e) {
				throw new XpcException("Could not connect to Evnoria database: " + e);
			}
		}
        
        // For an Oracle database, set the session date format, ANSI comparison
        // and case-insensitive binary sorting.
        if (dbType == 2) {
        	try {
				Statement stmt = con.createStatement();
				stmt.execute("alter session set NLS_DATE_FORMAT='yyyy-mm-dd hh24:mi:ss'");
				stmt.execute("alter session set NLS_COMP=ANSI");
				stmt.execute("alter session set NLS_SORT=BINARY_CI");
				stmt.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        
		return con;   
	}

	public boolean getSetTransactionIsolationLevel()
	{
		// Always false, regardless of the database type.
		return false;
	}
	

	
	public void printTimes() {
		
		if (!showDbTimes)
			return;
		// Hashtable gives no ordering, so operations print in no fixed order. Each line shows the
		// total milliseconds, the call count and the operation name.
		Enumeration<String> e = timeList.keys();
		logger.info("Times");
		logger.info("-------------------------------------------------");
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Long time  = timeList.get(key);
			Long count  = countList.get(key);
			logger.info(time + "\t" + count + "\t" + key);
		}
		logger.info("-------------------------------------------------");
	}
	
	public boolean releaseConnection(Connection con) throws XpcException {
		try {
			// Returns true only when close succeeds. Otherwise the SQLException and its SQLState
			// are wrapped in XpcException.
			con.close();
			return true;

		} catch (SQLException sqe) {
			throw new XpcException("Could release connection to the Evnoria database:" + sqe
										+ " (SQLState=" + sqe.getSQLState() + ")");
		}
	}
	
	public long startClock() {
		// A value of 0 is harmless, because endClock also returns early while timing is off.
		if (!showDbTimes)
			return 0;
		return System.currentTimeMillis();
	}

	public int getDbType()
	{
		TWebapp project = NorbeLio.getCurrentWebapp();
		return project.getDbType();
	}
}
