/*
 * Exercises the workbench's menu and menu item lists and editors over HTTP. It checks the results
 * in the XML written under target/test-site/dataModel, and by logging in as a user inserted
 * straight into the database. Each step posts back the tabId read from the page just returned, so
 * the calls in a test must keep their order. The editing test puts one time stamp into every name
 * it creates, so the item, the menu and the user belong together and do not clash with earlier
 * runs.
 */
package norbelio.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;
import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * Menus and menu items in the workbench through HTTP: the lists with their filter, a new menu item
 * whose module is changed, a new menu whose items are added, moved and deleted, and a user whose
 * main menu is that menu seeing the change.
 */
public class WorkbenchMenuTest
{
	static final String MENU = WbBrowser.MENU;
	/**
	 * Directory where saved menus and menu items are written, one file each, named menu.<name>.xml
	 * or menuOption.<name>.xml.
	 */
	static final File DATA_MODEL = new File("target/test-site/dataModel");

	WbBrowser b;

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
	}

	@Before
	public void signIn() throws Exception
	{
		b = new WbBrowser();
		b.signIn();
	}

	@Test
	public void theListsShowMenusAndMenuItems() throws Exception
	{
		String page = b.get(MENU + "?op=menuList");
		assertTrue(page, page.contains(">mainMenu</a>"));
		assertTrue(page, page.contains(">workflow</a>"));
		// The filter "main" keeps mainMenu and hides workflow.
		page = b.post("/servlet/norbelio.workbench.MenuListServlet", "tabId", WbBrowser.tabId(page), "filter", "main");
		assertTrue(page, page.contains("Menus [main]"));
		assertFalse(page, page.contains(">workflow</a>"));
		// Selecting mainMenu opens it read from layer core, and its items appear as item cells.
		page = b.get("/servlet/norbelio.workbench.MenuListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&name=mainMenu");
		assertTrue(page, page.contains("<h2>Menu mainMenu (layer core)</h2>"));
		assertTrue(page, page.contains("<td class=\"item\">coCompany</td>"));

		page = b.get(MENU + "?op=menuOptionList");
		assertTrue(page, page.contains("<h2>Menu items</h2>"));
		assertTrue(page, page.contains(">coCompany</a>"));
		page = b.post("/servlet/norbelio.workbench.MenuItemListServlet", "tabId", WbBrowser.tabId(page), "filter", "logout");
		assertFalse(page, page.contains(">coCompany</a>"));
		page = b.get("/servlet/norbelio.workbench.MenuItemListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&name=logout");
		assertTrue(page, page.contains("<h2>Menu item logout (layer core)</h2>"));
	}

	@Test
	public void aMenuIsEditedAndTheUsersMainMenuShowsIt() throws Exception
	{
		// A single stamp ties the item, the menu and the user together.
		long stamp = System.currentTimeMillis();
		String option = "wbOption" + stamp;
		String menu = "wbMenu" + stamp;

		// A new menu item, then its module changed
		String page = b.get(MENU + "?op=menuOptionList");
		page = b.post("/servlet/norbelio.workbench.MenuItemListServlet", "tabId", WbBrowser.tabId(page), "newMenuItem", "New");
		assertTrue(page, page.contains("<h2>New menu item</h2>"));
		String tab = WbBrowser.tabId(page);
		// Create runs on the tab that New opened; the heading then places the item in layer
		// test-site.
		page = b.post("/servlet/norbelio.workbench.MenuItemEditServlet", "tabId", tab, "name", option, "create", "Create");
		assertTrue(page, page.contains("<h2>Menu item " + option + " (layer test-site)</h2>"));
		// Two saves with different modules; the file afterwards names the second module, so the
		// last save wins.
		page = saveOption(tab, "norbelio.misc.GenericTableEditUIM");
		page = saveOption(tab, "norbelio.misc.PagenoMaintenanceUIM");
		String xml = read(new File(DATA_MODEL, "menuOption." + option + ".xml"));
		assertTrue(xml, xml.contains("<uiModule>norbelio.misc.PagenoMaintenanceUIM</uiModule>"));
		assertTrue(xml, xml.contains("<label>Workbench option</label>"));

		// A new menu: add two items, move one, delete one, save
		page = b.get(MENU + "?op=menuList");
		page = b.post("/servlet/norbelio.workbench.MenuListServlet", "tabId", WbBrowser.tabId(page), "newMenu", "New");
		assertTrue(page, page.contains("<h2>New menu</h2>"));
		tab = WbBrowser.tabId(page);
		page = b.post("/servlet/norbelio.workbench.MenuEditServlet", "tabId", tab, "name", menu, "create", "Create");
		assertTrue(page, page.contains("<h2>Menu " + menu + " (layer test-site)</h2>"));
		// Three items are added in order, giving them indexes 0, 1 and 2.
		page = editMenu(tab, "addMenuOptionButton", "Add", "newMenuOption", "coCompany");
		page = editMenu(tab, "addMenuOptionButton", "Add", "newMenuOption", option);
		page = editMenu(tab, "addMenuOptionButton", "Add", "newMenuOption", "logout");
		assertItems(page, "coCompany", option, "logout");
		// Up at index 1 swaps items 1 and 0: coCompany, option, logout becomes option, coCompany,
		// logout.
		page = editMenu(tab, "moveUpButton", "Up", "index", "1");
		assertItems(page, option, "coCompany", "logout");
		// After the move, index 1 is coCompany, so Delete leaves option then logout.
		page = editMenu(tab, "deleteItemButton", "Delete", "index", "1");
		assertItems(page, option, "logout");
		page = editMenu(tab, "save", "Save", "tabName0", "Tests", "tabName1", "Tests");
		xml = read(new File(DATA_MODEL, "menu." + menu + ".xml"));
		assertTrue(xml, xml.contains("<label>Workbench menu</label>"));
		// Order is checked by position in the XML: the option's name must come before logout.
		assertTrue(xml, xml.indexOf(option) < xml.indexOf("logout"));
		assertFalse(xml, xml.contains("coCompany"));

		// A user whose main menu it is sees the new item
		Connection con = TestDb.connect();
		try {
			PreparedStatement ps = con.prepareStatement("INSERT INTO sys_user_master (company_no, user_code, fullname, user_type,"
					+ " password, administrator, system, language, initial_menu, temporary_login)"
					+ " VALUES (1, ?, 'Workbench test user', 'E', 'wbtest', 'N', 'N', 'EN', ?, 'N')");
			ps.setString(1, "wb" + stamp);
			ps.setString(2, menu);
			ps.executeUpdate();
			ps.close();
		} finally {
			con.close();
		}
		// A plain Browser, not WbBrowser, logs in as an application user through LoginServlet.
		Browser user = new Browser();
		page = user.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "wb" + stamp, "password", "wbtest",
				"screenWidth", "1280", "screenHeight", "1024", "device", "", "timeZoneOffset", "0");
		assertTrue(page, page.contains("<title>Main menu</title>"));
		assertTrue(page, page.contains("Workbench option"));
		assertFalse(page, page.contains("Companies"));
	}

	/**
	 * Posts the full item form with the given module and fixed values for the other fields. The
	 * module coming back as an input value shows the save kept it.
	 */
	private String saveOption(String tab, String module) throws Exception
	{
		String page = b.post("/servlet/norbelio.workbench.MenuItemEditServlet", "tabId", tab, "save", "Save",
				"label", "Workbench option", "description", "Made by the workbench test", "uiModule", module,
				"moduleInput", "in", "moduleData", "", "imageFile", "", "device", "", "disableFlags", "", "emphasis", "");
		assertTrue(page, page.contains("value=\"" + module + "\""));
		return page;
	}

	/**
	 * Each post to MenuEditServlet carries the whole form. The five common name/value pairs (ten
	 * strings) go first, then the button-specific pairs. The array size params.length + 10 must
	 * match common's length, so adding a common field means changing both.
	 */
	private String editMenu(String tab, String... params) throws Exception
	{
		String[] all = new String[params.length + 10];
		String[] common = { "tabId", tab, "label", "Workbench menu", "imageFile", "", "device", "", "menuType", "mainMenu" };
		System.arraycopy(common, 0, all, 0, common.length);
		System.arraycopy(params, 0, all, common.length, params.length);
		return b.post("/servlet/norbelio.workbench.MenuEditServlet", all);
	}

	/**
	 * Counts the item cells first, then checks each item at its zero-based row, so a missing,
	 * extra or misplaced item fails.
	 */
	private static void assertItems(String page, String... items) throws Exception
	{
		assertEquals(page, items.length, WbBrowser.count(page, "<td class=\"item\">"));
		for (int i = 0; i < items.length; i++) {
			assertTrue(page, page.contains("<tr><td>" + i + "</td><td class=\"item\">" + items[i] + "</td>"));
		}
	}

	private static String read(File file) throws Exception
	{
		// The saved XML is read as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
