package norbelio.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * Logging in through HTTP: LoginDirector shows the login page, LoginServlet shows it again
 * without an account, refuses a wrong password and lets the seeded user in to the main menu.
 */
public class LoginTest
{
	static final String LOGIN_SERVLET = "/servlet/norbelio.basic.LoginServlet";

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
	}

	/** Log a new browser in as the seeded user; returns the page after the login. */
	static String login(Browser b) throws Exception
	{
		// The same fields the login form sends; the screen size and time zone offset are fixed so
		// every test logs in alike.
		return b.post(LOGIN_SERVLET, "accountNo", "adm", "password", "demosystem", "screenWidth", "1280",
				"screenHeight", "1024", "device", "", "timeZoneOffset", "0");
	}

	static void assertLoginPage(String page)
	{
		assertTrue(page, page.contains("<title>Log in</title>"));
		assertTrue(page, page.contains("name=\"accountNo\""));
	}

	@Test
	public void loginDirectorShowsTheLoginPage() throws Exception
	{
		Browser b = new Browser();
		String page = b.get("/servlet/norbelio.basic.LoginDirector?op=login");
		assertEquals(200, b.getStatus());
		assertLoginPage(page);
	}

	@Test
	public void loginServletChecksTheAccount() throws Exception
	{
		Browser b = new Browser();
		// Empty account and password bring the login page back rather than a failure message.
		assertLoginPage(b.post(LOGIN_SERVLET, "accountNo", "", "password", ""));

		String page = b.post(LOGIN_SERVLET, "accountNo", "adm", "password", "wrong");
		assertTrue(page, page.contains("Login failed"));

		page = login(b);
		assertEquals(200, b.getStatus());
		assertTrue(page, page.contains("<title>Main menu</title>"));
		// The seeded user's full name shows on the menu.
		assertTrue(page, page.contains("Administrator"));
	}
}
