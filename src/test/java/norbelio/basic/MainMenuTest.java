package norbelio.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The main menu (MainMenuUIM) through HTTP: the user's menu from the repository, switching tab
 * and menu, favourites, and entering a menu option's module and coming back.
 */
public class MainMenuTest
{
	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";

	Browser b;
	String page;
	String uimId;

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
	}

	@Before
	public void login() throws Exception
	{
		// Each test logs in with a new browser, so favourites and menu state start from a fresh
		// session.
		b = new Browser();
		page = LoginTest.login(b);
		uimId = first(page, "uimId=(\\d+)");
	}

	/** The first group 1 of a pattern in a page, URL-decoded. */
	static String first(String page, String regex) throws Exception
	{
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		// Values in links are URL-encoded; decoding gives the name as stored.
		return URLDecoder.decode(m.group(1), "UTF-8");
	}

	String menu(String query) throws Exception
	{
		return b.get(MENU + "?uimId=" + uimId + "&" + query);
	}

	@Test
	public void showsTheUsersMenu() throws Exception
	{
		assertTrue(page, page.contains("class=\"ttTabs\""));
		assertTrue(page, page.contains("Favourites"));
		assertTrue(page, page.contains("class=\"ttOption\""));
		assertTrue(page, page.contains("Log out"));
	}

	@Test
	public void switchesTabAndMenu() throws Exception
	{
		String fragment = menu("section=1&selectedTab=favorites");
		assertEquals(200, b.getStatus());
		assertTrue(fragment, fragment.contains("Edit favourites"));
		// With section=1 only that section's fragment is returned, not a whole page.
		assertFalse(fragment, fragment.contains("<html"));

		// Each tab of the menu; one of them holds a menu
		String subMenu = null;
		// Tabs are read from the full menu page; the loop stops at the first tab that holds a
		// menu.
		Matcher tabs = Pattern.compile("selectedTab=([^'&\"]*)").matcher(page);
		while (tabs.find() && subMenu == null) {
			String tab = URLDecoder.decode(tabs.group(1), "UTF-8");
			if (tab.equals("favorites")) {
				continue;
			}
			// The tab is sent still encoded, as it appeared in the link.
			fragment = menu("section=1&selectedTab=" + tabs.group(1));
			assertTrue(fragment, fragment.contains("<li class=\"ttSelected\"><a class=\"ttTab\" href=\"#\" onclick=\"return ttSetSectionUrl(1, '"));
			Matcher m = Pattern.compile("selectedMenu=([^'&\"]*)").matcher(fragment);
			if (m.find()) {
				subMenu = m.group(1);
				// A menu on a tab shows as a link; its list appears only once that menu is
				// selected.
				assertFalse(fragment, fragment.contains("<ul>"));
			}
		}
		assertNotNull("the user's menu has no menu on any tab:\n" + page, subMenu);
		fragment = menu("section=1&selectedMenu=" + subMenu);
		assertTrue(fragment, fragment.contains("<ul>"));
	}

	@Test
	public void addsAndRemovesAFavourite() throws Exception
	{
		// The closing quote must follow directly, so the match is a whole option name.
		String option = first(page, "menuOption=([^'&\"]*)\"");
		menu("op=addFavorite&menuOption=" + option);
		// Favourites are kept in files under the site's userFavorites directory.
		assertTrue(favouritesFiles(), favouritesFiles().contains("<menuOption>" + option + "</menuOption>"));
		String fragment = menu("section=1&selectedTab=favorites");
		assertTrue(fragment, fragment.contains("menuOption=" + option));

		// Favourites are removed in edit mode, which is switched on first.
		menu("op=toggleEditFavorites");
		fragment = menu("op=removeFavorite&menuOption=" + option);
		// The trailing quote keeps a longer option name with the same prefix from matching.
		assertFalse(fragment, fragment.contains("menuOption=" + option + "\""));
		assertFalse(favouritesFiles(), favouritesFiles().contains("<menuOption>" + option + "</menuOption>"));
	}

	/** The contents of the top layer's favourites files. */
	static String favouritesFiles() throws Exception
	{
		StringBuilder all = new StringBuilder();
		File[] files = new File("target/test-site/userFavorites").listFiles();
		if (files != null) {
			for (File f : files) {
				all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		}
		return all.toString();
	}

	@Test
	public void entersAMenuOptionAndComesBack() throws Exception
	{
		// Workflow maintenance (WorkflowMaintUIM), an option of the workflow menu
		String entered = menu("menuOption=workflowMaint");
		assertEquals(entered, 200, b.getStatus());
		assertTrue(entered, entered.contains("<title>Workflow maintenance</title>"));

		// Its cancel button exits back to the menu
		String back = b.get("/servlet/norbelio.workflow.WorkflowMaintUIM?cancel=");
		assertEquals(back, 200, b.getStatus());
		assertTrue(back, back.contains("<title>Main menu</title>"));

		// The menu is a new instance now; a page of the old one still reaches it
		String fragment = menu("section=1&selectedTab=favorites");
		assertTrue(fragment, fragment.contains("Edit favourites"));
	}
}
