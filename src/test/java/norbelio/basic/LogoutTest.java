package norbelio.basic;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * Ending the session through HTTP (LogoutUIM, LoginDirector?op=logout): the login page comes
 * back and the menu then shows the timeout page. MenuStartServlet enters the menu of a logged-in
 * user.
 */
public class LogoutTest
{
	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
	}

	static void assertTimeoutPage(String page)
	{
		assertTrue(page, page.contains("<title>Session timed out</title>"));
	}

	@Test
	public void logoutUimEndsTheSession() throws Exception
	{
		Browser b = new Browser();
		String page = LoginTest.login(b);
		// The uimId of the menu instance this login created.
		String uimId = MainMenuTest.first(page, "uimId=(\\d+)");
		// The menu's own logout link (MainMenuUIM), then the logout menu option (LogoutUIM)
		LoginTest.assertLoginPage(b.get(MENU + "?uimId=" + uimId + "&logout=Y"));
		// After logout the same uimId no longer reaches a menu, only the timeout page.
		assertTimeoutPage(b.get(MENU + "?uimId=" + uimId));

		page = LoginTest.login(b);
		uimId = MainMenuTest.first(page, "uimId=(\\d+)");
		LoginTest.assertLoginPage(b.get(MENU + "?uimId=" + uimId + "&menuOption=logout"));
		// The menu without a uimId also times out once the session is gone.
		assertTimeoutPage(b.get(MENU));
	}

	@Test
	public void loginDirectorLogoutEndsTheSession() throws Exception
	{
		Browser b = new Browser();
		LoginTest.login(b);
		String page = b.get("/servlet/norbelio.basic.LoginDirector?op=logout");
		assertTrue(page, page.contains("You have logged out"));
		assertTimeoutPage(b.get(MENU));
	}

	@Test
	public void menuStartServletEntersTheMenu() throws Exception
	{
		Browser b = new Browser();
		// Before any login the servlet gives the timeout page.
		assertTimeoutPage(b.get("/servlet/norbelio.basic.MenuStartServlet"));
		LoginTest.login(b);
		String page = b.get("/servlet/norbelio.basic.MenuStartServlet");
		assertTrue(page, page.contains("<title>Main menu</title>"));
	}
}
