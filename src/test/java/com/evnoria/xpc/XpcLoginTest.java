/*
 * Logs in through XpcLogin against the test database and checks what the returned XpcSecurity
 * holds: names, company, menu, roles and the temporary-login flag. It also checks that a wrong
 * password, an unknown user and a pseudo-deleted user throw XpcSecurityException, and that an
 * unknown user type throws XpcConfigException.
 */
package com.evnoria.xpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;

/**
 * The login check of norbelio.xpc.SysUserSecurityPluggin and what it leaves on the credentials.
 */
public class XpcLoginTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// The database is set up before the extra row is inserted. That row has tt_pseudo_delete
		// 'Y', so its correct password must still be refused.
		TestDb.init();
		Connection con = TestDb.connect();
		try {
			con.createStatement().execute("insert into sys_user_master (user_code, password, tt_pseudo_delete)"
					+ " values ('xpcgone', 'gone', 'Y')");
		} finally {
			con.close();
		}
	}

	@Test
	public void credentials() throws Exception {
		// The first argument is the user type, as getUserType shows.
		XpcSecurity sec = XpcLogin.login("phinza", "adm", "demosystem");
		assertEquals("adm", sec.getUserName());
		assertEquals("phinza", sec.getUserType());
		assertEquals("1", sec.getString("companyNo"));
		assertEquals("Demo company", sec.getString("companyName"));
		assertEquals("E", sec.getString("userType"));
		assertEquals("mainMenu", sec.getString("userMenu"));
		assertEquals("", sec.getString("temporaryLogin"));
		assertTrue(sec.hasRole("admin"));
		assertFalse(sec.hasRole("clerk"));
		assertEquals("admin", sec.getXml(XpcSecurity.VARIABLE_USERS_ROLE_LIST, XpcSecurity.NOTFOUND_OK)
				.getText("/*/role"));

		// Only this temporary customer login sets temporaryLogin to "Y"; the normal login above
		// leaves it "".
		sec = XpcLogin.login("phinza", "temporaryCustomerLogin", "temporaryCustomerLogin");
		assertEquals("Y", sec.getString("temporaryLogin"));
	}

	@Test
	public void refusals() throws Exception {
		String[][] bad = { { "adm", "wrong" }, { "nobody", "x" }, { "xpcgone", "gone" } };
		for (String[] b : bad) {
			try {
				// Each pair must throw XpcSecurityException. fail throws an AssertionError, which
				// this catch does not swallow.
				XpcLogin.login("norbelio.admin", b[0], b[1]);
				fail("login accepted: " + b[0]);
			} catch (XpcSecurityException e) {
			}
		}
		try {
			XpcLogin.login("no.such.type", "adm", "demosystem");
			fail("unknown user type accepted");
		} catch (XpcConfigException e) {
		}
	}
}
