package norbelio.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;

/**
 * Signing in to the workbench (FsaMenuServlet, FsaTab) through HTTP: a wrong password is refused,
 * tabs open and close, signing out, and the tabs coming back from their cookies in a new session.
 */
public class WorkbenchSigninTest
{
	static final String MENU = WbBrowser.MENU;

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
	}

	@Test
	public void signInRefusesAWrongPassword() throws Exception
	{
		WbBrowser b = new WbBrowser();
		String page = b.get(MENU);
		assertEquals(200, b.getStatus());
		assertTrue(page, page.contains("name=\"developerId\""));

		// A wrong password shows the sign-in form again with the failure message.
		page = b.post(MENU, "op", "signin", "developerId", "developer", "password", "wrong");
		assertTrue(page, page.contains("Login failed"));
		assertTrue(page, page.contains("name=\"developerId\""));

		page = b.signIn();
		assertTrue(page, page.contains("<h2>Getting started</h2>"));
		// Signing in stores the developer id in a cookie.
		assertEquals("developer", b.cookie("NORBELIO-LOGINID"));
	}

	@Test
	public void tabsOpenAndCloseAndSignOut() throws Exception
	{
		WbBrowser b = new WbBrowser();
		b.signIn();
		String page = b.get(MENU + "?op=menuList");
		assertTrue(page, page.contains("<h2>Menus</h2>"));
		String menusTab = WbBrowser.tabId(page);
		page = b.get(MENU + "?op=uimList");
		assertTrue(page, page.contains("<h2>UI modules</h2>"));
		String uimTab = WbBrowser.tabId(page);
		// The UI modules page still lists the first tab under the same id.
		assertEquals(menusTab, WbBrowser.tabIdOf(page, "Menus"));

		// Back to the first tab, then close it: the menu tab is shown
		page = b.get("/servlet/norbelio.workbench.MenuListServlet?tabId=" + menusTab);
		assertTrue(page, page.contains("<h2>Menus</h2>"));
		// closeTab=Y closes that tab and shows Getting started. The UI modules tab stays, with its
		// id unchanged.
		page = b.get("/servlet/norbelio.workbench.MenuListServlet?tabId=" + menusTab + "&closeTab=Y");
		assertTrue(page, page.contains("<h2>Getting started</h2>"));
		assertFalse(page, page.contains(">Menus</a> <a class=\"wbClose\""));
		assertEquals(uimTab, WbBrowser.tabIdOf(page, "UiModules"));

		// An info page of the menu tab
		page = b.get(MENU + "?op=architecture");
		assertTrue(page, page.contains("<h2>Architecture</h2>"));

		// Sign out: the tabs are gone and the sign-in page shows
		page = b.get(MENU + "?op=signout");
		assertTrue(page, page.contains("name=\"developerId\""));
		assertFalse(page, page.contains("UiModules"));
		// After signing out, an old tab id leads only to the sign-in page.
		page = b.get("/servlet/norbelio.workbench.UimListServlet?tabId=" + uimTab);
		assertTrue(page, page.contains("name=\"developerId\""));
	}

	@Test
	public void aTabComesBackFromItsCookieInANewSession() throws Exception
	{
		WbBrowser b = new WbBrowser();
		b.signIn();
		String page = b.get(MENU + "?op=entityList&scopeType=D");
		String tabId = WbBrowser.tabId(page);
		page = b.post("/servlet/norbelio.workbench.EntityListServlet", "tabId", tabId, "filter", "co");
		assertTrue(page, page.contains("Tables [co]"));
		// The tab's state, including its filter, is kept in a cookie for each tab.
		assertNotNull(b.cookie("NORBELIO-TAB-0"));

		// The session ends; the cookies sign the developer in again and rebuild the tab
		b.dropSession();
		// The old tab id leads to a rebuilt tab with a new id, which is found by its title.
		page = b.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + tabId);
		assertTrue(page, page.contains("Developer <b>developer</b>"));
		String newTabId = WbBrowser.tabIdOf(page, "Tables [co]");
		page = b.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + newTabId);
		assertTrue(page, page.contains("<h2>Tables [co]</h2>"));
		assertTrue(page, page.contains("coCompany"));
		assertFalse(page, page.contains("fsaHistory"));
	}
}
