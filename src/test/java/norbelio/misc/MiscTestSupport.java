package norbelio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norbelio.test.TestDb;
import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * Shared by the tests of norbelio.misc: logging in, reading pages and the database.
 */
class MiscTestSupport
{
	/**
	 * Paths here leave out the /ttsvr context.
	 */
	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";

	/** A new browser logged in as adm. */
	static Browser login() throws Exception
	{
		// Every login starts WebServer first, so each test class can run alone or in any order.
		WebServer.start();
		Browser b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem", "screenWidth",
				"1280", "screenHeight", "1024", "device", "", "timeZoneOffset", "0");
		assertEquals(200, b.getStatus());
		return b;
	}

	/** Group 1 of the first match of a pattern in a page. */
	static String first(String page, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(page);
		// The failure message carries the whole page that was searched.
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	/** The number of matches of a pattern in a page. */
	static int count(String page, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(page);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	/** The first column of the first row of a query with one parameter, or null. */
	static String db(String sql, Object parameter) throws Exception
	{
		// A new connection per call, closed even when the statement fails.
		Connection con = TestDb.connect();
		try {
			PreparedStatement s = con.prepareStatement(sql);
			s.setObject(1, parameter);
			ResultSet rs = s.executeQuery();
			// Only the first row counts. No row gives null, which tests use to check that a row is
			// gone.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/** Run an update statement with parameters. */
	static void dbUpdate(String sql, Object... parameters) throws Exception
	{
		// Parameters bind in order to ? placeholders 1, 2 and so on.
		Connection con = TestDb.connect();
		try {
			PreparedStatement s = con.prepareStatement(sql);
			for (int i = 0; i < parameters.length; i++) {
				s.setObject(i + 1, parameters[i]);
			}
			s.executeUpdate();
		} finally {
			con.close();
		}
	}
}
