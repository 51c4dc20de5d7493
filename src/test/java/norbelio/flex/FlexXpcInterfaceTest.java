/*
 * Drives both servlets of the Flex XPC interface over HTTP through the shared test web server,
 * which is started once before the tests. Each test uses its own Browser: it logs in through
 * flexLogin, which posts user adm and a password to the login servlet, and then sends further
 * objects. The checks read the XML replies, such as return codes, selected rows, or an error
 * element with a stack trace.
 */
package norbelio.flex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The HTTP XPC interface of the Flex client: FlexLoginXpcInterface logs in (xpcObject=sc.V.login)
 * and then takes other objects; FlexXpcInterface turns criteria_ fields into a select and writes
 * the reply, or the &lt;error&gt; XML, as text/xml. Both are web calls (no menu entry first).
 */
public class FlexXpcInterfaceTest
{
	static final String LOGIN = "/servlet/norbelio.flex.FlexLoginXpcInterface";
	static final String XPC = "/servlet/norbelio.flex.FlexXpcInterface";

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
	}

	static String flexLogin(Browser b, String password) throws Exception
	{
		// Returns the reply body, which carries the login return code.
		return b.post(LOGIN, "xpcObject", "sc.V.login", "xpcMethod", "login", "criteria_userCode", "adm",
				"criteria_password", password);
	}

	@Test
	public void loginThenOtherObjects() throws Exception
	{
		Browser b = new Browser();
		String page = flexLogin(b, "wrong");
		// A wrong password gives LOGIN_FAILED; the same Browser then logs in successfully on the
		// next call.
		assertTrue(page, page.contains("<returnCode>" + FlexReturnCodes.LOGIN_FAILED + "</returnCode>"));

		page = flexLogin(b, "demosystem");
		assertTrue(page, page.contains("<returnCode>" + FlexReturnCodes.LOGIN_OK + "</returnCode>"));

		// After login, the login servlet also answers a select on another object.
		page = b.post(LOGIN, "xpcObject", "phinza.D.sysUserMaster", "xpcMethod", "select", "criteria_userCode", "adm");
		assertTrue(page, page.contains("<userCode>adm</userCode>"));
		assertTrue(page, page.contains("<fullname>Administrator</fullname>"));
	}

	@Test
	public void selectWithCriteriaAndError() throws Exception
	{
		Browser b = new Browser();
		// Before login, this Browser gets no select reply.
		assertFalse(b.get(XPC + "?xpcObject=phinza.D.sysUserMaster&xpcMethod=select").contains("<select"));

		flexLogin(b, "demosystem");
		// %25 decodes to %, so the criterion is adm%; both adm and administrator come back, so the
		// empty fullname criterion does not limit the rows.
		String page = b.get(XPC + "?xpcObject=phinza.D.sysUserMaster&xpcMethod=select&criteria_userCode=adm%25"
				+ "&criteria_fullname=");
		assertTrue(page, page.startsWith("<select"));
		assertTrue(page, page.contains("<userCode>adm</userCode>"));
		assertTrue(page, page.contains("<userCode>administrator</userCode>"));

		// An entity the server does not know gives the error XML rather than a select.
		page = b.get(XPC + "?xpcObject=phinza.D.noSuchEntity&xpcMethod=select&criteria_x=1");
		assertTrue(page, page.startsWith("<error><returnCode>"));
		assertTrue(page, page.contains("<stackTrace>"));
	}
}
