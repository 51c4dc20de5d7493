/*
 * Walks each security screen as a browser would. The @Before method logs in as adm with the fields
 * the login form sends. open enters a screen through its menu option and records the page's
 * servletUrl, and section posts a numbered section request to that URL, so open must run before
 * section. Class setup inserts the users, groups, role and user-to-role link that the mapping
 * tests use. db reads a single value from the test database to confirm what the screens stored.
 * canLogIn tries a login in a separate Browser to check passwords without touching the adm
 * session.
 */
package norbelio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;
import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The security screens (norbelio.security) through HTTP, after logging in as adm and entering
 * each from its menu option: the page, then its sections as the page's script loads them.
 */
public class SecurityScreensTest {

	/**
	 * Set by login before each test; servlet is set by open and read by section.
	 */
	Browser b;
	String servlet;

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
		// Users, a group and a role of the map tests' own
		Connection con = TestDb.connect();
		try {
			con.createStatement().execute("insert into sys_user_master (company_no, user_code, fullname, user_type,"
					+ " password, initial_menu) values (1, 'mapuser1', 'Map user one', 'E', 'pw1', 'mainMenu'),"
					+ " (1, 'mapuser2', 'Map user two', 'E', 'pw2', 'mainMenu'),"
					+ " (1, 'roleuser', 'Role user', 'E', 'pw3', 'mainMenu')");
			con.createStatement().execute("insert into sys_user_group (company_no, group_code, name) values"
					+ " (1, 'mapgroup', 'Map group'), (1, 'mapgroup2', 'Second map group')");
			con.createStatement().execute("insert into sys_roles (company_no, role_code, name) values (1, 'maprole', 'Map role')");
			con.createStatement().execute("insert into sys_user_roles (user_code, role_code) values ('roleuser', 'maprole')");
		} finally {
			con.close();
		}
	}

	@Before
	public void login() throws Exception {
		b = new Browser();
		// Screen size, device and time zone offset are sent as the login form sends them.
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem", "screenWidth",
				"1280", "screenHeight", "1024", "device", "", "timeZoneOffset", "0");
		assertEquals(200, b.getStatus());
	}

	/** Enter a screen from its menu option; returns the page. */
	String open(String menuOption) throws Exception {
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=" + menuOption);
		assertEquals(page, 200, b.getStatus());
		// The page's script variable gives the servlet URL with its query string, minus the
		// context path, for the requests section sends.
		servlet = first(page, "var servletUrl = '" + WebServer.CONTEXT + "([^']*)'");
		return page;
	}

	/** A section request (name, value, ...); returns the fragment. */
	String section(int sectionNo, String... params) throws Exception {
		// Builds the section name and number, then the given pairs. For example, section(1, "op",
		// "search") posts section=1 and op=search.
		String[] all = new String[params.length + 2];
		all[0] = "section";
		all[1] = "" + sectionNo;
		System.arraycopy(params, 0, all, 2, params.length);
		String page = b.post(servlet, all);
		assertEquals(page, 200, b.getStatus());
		return page;
	}

	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	/**
	 * Binds each argument as a string in order and returns the first column of the first row, or
	 * null when no row matches.
	 */
	static String db(String sql, String... args) throws Exception {
		Connection con = TestDb.connect();
		try {
			PreparedStatement s = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				s.setString(i + 1, args[i]);
			}
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	static boolean canLogIn(String user, String password) throws Exception {
		// A new Browser keeps the test's adm session logged in; only a page titled Main menu
		// counts as a successful login.
		String page = new Browser().post("/servlet/norbelio.basic.LoginServlet", "accountNo", user, "password",
				password, "screenWidth", "1280", "screenHeight", "1024", "device", "", "timeZoneOffset", "0");
		return page.contains("<title>Main menu</title>");
	}

	@Test
	public void theSecurityMenuReachesEachScreen() throws Exception {
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM");
		// Menu requests reuse the menu's uimId. Section 1 with a tab lists that tab's menus, and
		// with a menu lists that menu's items.
		String menu = "/servlet/norbelio.basic.MainMenuUIM?uimId=" + first(page, "uimId=(\\d+)");
		assertTrue(page, page.contains("selectedTab=Security"));
		assertTrue(b.get(menu + "&section=1&selectedTab=Security").contains("selectedMenu=security"));
		String fragment = b.get(menu + "&section=1&selectedMenu=security");
		String[][] screens = { { "userMaint", "Users" }, { "groupMasterMaint", "User groups" },
				{ "userGroupMap", "Users in groups" }, { "userRoleMap", "Roles of users" },
				{ "groupRoleMap", "Roles of groups" }, { "roleMenuMap", "Menu items of roles" } };
		for (String[] screen : screens) {
			assertTrue(fragment, fragment.contains("&amp;menuOption=" + screen[0] + "\">" + screen[1] + "</a>"));
			page = b.get(menu + "&menuOption=" + screen[0]);
			assertTrue(page, page.contains("<title>" + screen[1] + "</title>"));
			// The screen's back link returns to the main menu; the &amp; in the href is undone
			// before the request.
			page = b.get(first(page, "<a id=\"back\" href=\"" + WebServer.CONTEXT + "([^\"]*)\"").replace("&amp;", "&"));
			assertTrue(page, page.contains("<title>Main menu</title>"));
		}
	}

	@Test
	public void userMaintSearchesOpensAddsChangesPasswordAndDeletes() throws Exception {
		String page = open("userMaint");
		assertTrue(page, page.contains("initialSearch();"));
		// Section 0 holds the search form, and section 1 the list it fills.
		assertTrue(section(0, "op", "searchMode").contains("id=\"userSearch\""));

		// Search and open a user
		page = section(1, "op", "search", "userCode", "adm", "fullname", "", "userType", "");
		assertTrue(page, page.contains("<td>adm</td>") && page.contains("<td>administrator</td>"));
		assertTrue(page, page.contains("onclick=\"return selectUser('adm');\""));
		// Sorting on column 0 puts the administrator row ahead of adm in the list.
		page = section(1, "op", "sortByColumn", "columnNo", "0");
		assertTrue(page, page.indexOf("<td>administrator</td>") < page.indexOf("<td>adm</td>"));
		page = section(0, "op", "select", "userCode", "adm");
		assertTrue(page, page.contains("User adm") && page.contains("value=\"Administrator\""));

		// Add a user: it can log in with the password given
		page = section(0, "op", "add");
		assertTrue(page, page.contains("New user") && page.contains("name=\"pwd1\""));
		// Every field of the add form is posted, blank ones included; currentMode=add makes save
		// insert a new user.
		page = section(0, "op", "save", "currentMode", "add", "companyNo", "1", "userCode", "tester1", "fullname",
				"Test user", "userType", "E", "userLink", "", "pwd1", "first-pw", "notes", "", "language", "EN",
				"appearance", "", "initialMenuOption", "", "initialMenu", "mainMenu");
		assertTrue(page, page.contains("User tester1") && page.contains("value=\"Test user\""));
		// The password column holds the value as it was entered.
		assertEquals("first-pw", db("select password from sys_user_master where user_code=?", "tester1"));
		assertTrue(canLogIn("tester1", "first-pw"));

		// Change the password
		page = section(1, "op", "changePwd", "companyNo", "1", "userCode", "tester1");
		assertTrue(page, page.contains("Change the password of tester1"));
		// After this save only the new password logs in.
		section(1, "op", "saveNewPwd", "companyNo", "1", "userCode", "tester1", "pwd1", "second-pw");
		assertTrue(canLogIn("tester1", "second-pw"));
		assertTrue(!canLogIn("tester1", "first-pw"));

		// Delete: the row stays, marked deleted; the user leaves the list and can no longer log in
		page = section(1, "op", "delete", "userCodeDelete", "tester1", "userCode", "tester", "userType", "");
		assertEquals("Y", db("select tt_pseudo_delete from sys_user_master where user_code=?", "tester1"));
		assertTrue(page, page.contains("No records found"));
		assertTrue(!canLogIn("tester1", "second-pw"));
		// ttPseudoDelete=Y brings the marked rows back, shown with the listDeleted class.
		page = section(1, "op", "search", "userCode", "tester", "userType", "", "ttPseudoDelete", "Y");
		assertTrue(page, page.contains("class=\"listDeleted\"") && page.contains("<td>tester1</td>"));
	}

	@Test
	public void groupMasterMaintSearchesAddsSavesListsUsersAndDeletes() throws Exception {
		open("groupMasterMaint");
		assertTrue(section(0, "op", "searchMode").contains("id=\"groupSearch\""));
		// Search values work as SQL-style patterns here: %adm% matches admins.
		String page = section(1, "op", "search", "groupCode", "%adm%", "name", "%%");
		assertTrue(page, page.contains("<td>admins</td>") && page.contains("<td>Administrators</td>"));

		// Add and save a group, then change it
		page = section(0, "op", "add");
		assertTrue(page, page.contains("New user group"));
		page = section(0, "op", "save", "groupCode", "testers", "name", "Testers", "description", "People who test",
				"administrator", "N", "system", "N", "emailAddress", "test@example.org");
		assertTrue(page, page.contains("User group testers") && page.contains("value=\"People who test\""));
		// Saving again with the same groupCode changes the stored name rather than adding a second
		// group.
		page = section(0, "op", "save", "groupCode", "testers", "name", "Test team", "description", "People who test",
				"administrator", "N", "system", "N", "emailAddress", "test@example.org");
		assertEquals("Test team", db("select name from sys_user_group where group_code=?", "testers"));
		page = section(0, "op", "select", "groupCode", "testers");
		assertTrue(page, page.contains("value=\"Test team\""));

		// The users of a group
		page = section(1, "op", "userList", "groupCode", "admins");
		assertTrue(page, page.contains("<td>adm</td>"));
		// A group without members answers No records found.
		assertTrue(section(1, "op", "userList", "groupCode", "testers").contains("No records found"));

		// Delete
		page = section(1, "op", "delete", "groupCodeDelete", "testers", "groupCode", "%test%", "name", "%%");
		assertTrue(page, page.contains("No records found"));
		// Unlike a user, a deleted group leaves no row behind.
		assertEquals(null, db("select name from sys_user_group where group_code=?", "testers"));
	}

	static String checked(String page, String item) {
		// Gives Y when the item's checkbox input ends in checked, and N otherwise; the regex fails
		// the test if the checkbox is absent. For example, name="item_mapgroup" value="mapgroup"
		// checked> gives Y.
		return " checked".equals(first(page, "name=\"item_" + item + "\" value=\"" + item + "\"( checked)?>")) ? "Y" : "N";
	}

	@Test
	public void userGroupMapShowsChangesAndSavesTheGroupsOfAUser() throws Exception {
		String page = open("userGroupMap");
		assertTrue(page, page.contains("initialSearch();"));
		assertTrue(section(0, "op", "search").contains("id=\"userSearch\""));
		page = section(1, "op", "search", "userCode", "mapuser", "fullname", "");
		assertTrue(page, page.contains("<td>mapuser1</td>") && page.contains("onclick=\"return selectUser('mapuser1');\""));
		assertTrue(section(0, "op", "select", "userCode", "mapuser1").contains("User mapuser1: Map user one"));
		page = section(1, "op", "showMap", "userCode", "mapuser1");
		assertEquals("N", checked(page, "mapgroup"));

		// numUserGroup tells how many groupN fields follow. Each save replaces the user's whole
		// set, so the next save, with one group, drops mapgroup.
		page = section(1, "op", "saveMap", "userCode", "mapuser1", "numUserGroup", "2", "group1", "mapgroup",
				"group2", "mapgroup2");
		assertEquals("Y", checked(page, "mapgroup"));
		assertEquals("Y", checked(page, "mapgroup2"));
		page = section(1, "op", "saveMap", "userCode", "mapuser1", "numUserGroup", "1", "group1", "mapgroup2");
		assertEquals("N", checked(page, "mapgroup"));
		assertEquals("Y", checked(section(1, "op", "showMap", "userCode", "mapuser1"), "mapgroup2"));
		// Only one row remains in sys_group_map after the second save.
		assertEquals("1", db("select count(*) from sys_group_map where user_code=?", "mapuser1"));
		assertEquals("mapgroup2", db("select group_code from sys_group_map where user_code=?", "mapuser1"));
	}

	@Test
	public void userRoleMapShowsChangesAndSavesTheRolesOfAUserAndViewsRoles() throws Exception {
		String page = open("userRoleMap");
		assertTrue(page, page.contains("initialSearch();"));
		page = section(1, "op", "search", "userCode", "mapuser2", "fullname", "");
		assertTrue(page, page.contains("<td>mapuser2</td>"));
		page = section(0, "op", "select", "userCode", "mapuser2");
		assertTrue(page, page.contains("User mapuser2: Map user two") && page.contains("viewRole('mapuser2')"));
		page = section(1, "op", "showMap", "userCode", "mapuser2");
		assertEquals("N", checked(page, "viewer"));

		// Roles are posted the same way, with numUserRoles and roleN; admin, which is not posted,
		// stays unticked.
		page = section(1, "op", "saveMap", "userCode", "mapuser2", "numUserRoles", "2", "role1", "viewer", "role2", "maprole");
		assertEquals("Y", checked(page, "viewer"));
		assertEquals("Y", checked(page, "maprole"));
		assertEquals("N", checked(page, "admin"));
		page = section(1, "op", "saveMap", "userCode", "mapuser2", "numUserRoles", "1", "role1", "viewer");
		assertEquals("N", checked(section(1, "op", "showMap", "userCode", "mapuser2"), "maprole"));
		// group_concat shows viewer as the only role left.
		assertEquals("viewer", db("select group_concat(role_code) from sys_user_roles where user_code=?", "mapuser2"));

		// View role: the role menu screen, and back to this user
		page = b.get(servlet + "&section=0&op=viewRole&userCode=mapuser2");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("<title>Menu items of roles</title>"));
		page = b.get(first(page, "id=\"back\" href=\"" + WebServer.CONTEXT + "([^\"]*)\"").replace("&amp;", "&"));
		assertTrue(page, page.contains("<title>Roles of users</title>"));
		// Coming back from the role menus, the page selects mapuser2 again on load.
		assertTrue(page, page.contains("selectUserOnLoad('mapuser2');"));
	}

	@Test
	public void groupRoleMapShowsChangesAndSavesTheRolesOfAGroup() throws Exception {
		open("groupRoleMap");
		assertTrue(section(0, "op", "search").contains("id=\"groupSearch\""));
		String page = section(1, "op", "search", "groupCode", "mapgroup", "name", "");
		assertTrue(page, page.contains("<td>mapgroup</td>") && page.contains("<td>mapgroup2</td>"));
		assertTrue(section(0, "op", "select", "groupCode", "mapgroup").contains("User group mapgroup: Map group"));
		page = section(1, "op", "showMap", "groupCode", "mapgroup");
		assertEquals("N", checked(page, "admin"));

		// numGroupRoles counts the roleN fields; the second save below keeps only viewer.
		page = section(1, "op", "saveMap", "groupCode", "mapgroup", "numGroupRoles", "2", "role1", "admin", "role2", "viewer");
		assertEquals("Y", checked(page, "admin"));
		assertEquals("Y", checked(page, "viewer"));
		section(1, "op", "saveMap", "groupCode", "mapgroup", "numGroupRoles", "1", "role1", "viewer");
		page = section(1, "op", "showMap", "groupCode", "mapgroup");
		assertEquals("N", checked(page, "admin"));
		assertEquals("Y", checked(page, "viewer"));
		assertEquals("viewer", db("select group_concat(role_code) from sys_group_roles where group_code=?", "mapgroup"));
	}

	@Test
	public void roleMenuMapGivesTheRolesUsersTheMenuItemsChosen() throws Exception {
		open("roleMenuMap");
		assertTrue(section(0, "op", "search").contains("id=\"roleSearch\""));
		String page = section(1, "op", "search", "roleCode", "maprole", "name", "");
		assertTrue(page, page.contains("<td>maprole</td>") && page.contains("selectRole('maprole')"));
		assertTrue(section(0, "op", "select", "roleCode", "maprole").contains("Role maprole: Map role"));

		// The menu groups, and the items of one
		page = section(1, "op", "showMenuGroups", "roleCode", "maprole");
		assertTrue(page, page.contains("<td>Security</td>") && page.contains("selectMenuGroup('security')"));
		// Section 2 lists one menu group's items, each with an isSelected_ checkbox.
		page = section(2, "op", "showMenuItems", "menuName", "security");
		assertTrue(page, page.contains("<td>Users</td>") && page.contains("name=\"isSelected_userMaint\">"));

		// Tick the first two items (Users, User groups), keep, save
		page = section(1, "op", "saveMenuItems", "menuName", "security", "isSelected", "Y", "isSelected", "Y",
				"isSelected", "N", "isSelected", "N", "isSelected", "N", "isSelected", "N");
		// Whitespace is dropped before matching the group's row: the name, 6 items and 2 chosen.
		assertTrue(page, page.replaceAll("\\s", "").contains("<td>Security</td><td>6</td><td>2</td>"));
		section(0, "op", "confirmSave");
		// Saving again stores no second row
		section(0, "op", "confirmSave");
		assertEquals("groupMasterMaint,userMaint",
				db("select group_concat(menu_item order by menu_item) from sys_role_menus where role_code=?", "maprole"));

		// The role's user gets those menu items when logging in
		XpcSecurity security = XpcLogin.login("phinza", "roleuser", "pw3");
		String items = security.getXml(XpcSecurity.VARIABLE_USERS_MENU_ITEMS_LIST, 2).toString();
		assertTrue(items, items.contains("<menuItem>userMaint</menuItem>") && items.contains("<menuItem>groupMasterMaint</menuItem>"));
		assertTrue(canLogIn("roleuser", "pw3"));
	}
}
