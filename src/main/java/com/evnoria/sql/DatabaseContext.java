package com.evnoria.sql;

import com.evnoria.xpc.XpcException;

import java.sql.Connection;

/**
 * How a plugin reaches its database.
 */
public interface DatabaseContext {

	/** A connection; hand it back with releaseConnection. */
	public Connection getConnection() throws XpcException;

	/**
	 * UpdatePluggin calls this in a finally block, once for each connection obtained.
	 */
	public boolean releaseConnection(Connection con) throws XpcException;

	/** The SQL dialect: 1 mysql, 2 oracle, 3 db2, 4 sqlSvr, 5 informix, 6 ingres. */
	public int getDbType();
}
