/*
 * Drives the dashboard screens over HTTP through a test web server, with a Browser that logs in as
 * adm before each test. Every test opens a screen through the main menu's jumpToMenuOption,
 * scrapes the uimId from the page to address that screen instance, and then sends op= requests or
 * posts that open dashboard items, checking fragments of the returned HTML. Saves are checked in
 * the database through db() and in the menu XML files written under target/test-site/dataModel.
 * Class setup must copy the dashboardMaint menu there before any dashboard is saved. The tests
 * share the database and that menu, so each one creates dashboards under a title of its own.
 */
package norbelio.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.repository.NorbeLio;
import norbelio.test.TestDb;
import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * Dashboards through HTTP after logging in as adm: designing one with DashboardToolUIM (list,
 * add, place a report and an RSS feed, save; it becomes a menu option), showing it with
 * DashboardNewUIM and opening its items (SimpleReportUIM, RssFeedUIM; a chart, an Espress and a
 * Jasper report, each coming back to the dashboard, as does an RSS item), and an RSS section of
 * DashboardUIM. The feeds are the sample feed this application serves.
 */
public class DashboardScreensTest {

	/**
	 * Opening this servlet with jumpToMenuOption=name enters the named menu option; the returned
	 * page carries the uimId of the screen it opened.
	 */
	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";
	static final String TOOL = "/servlet/norbelio.dashboard.DashboardToolUIM";

	/**
	 * Replaced by login() before each test, and again within a test when it has to start over from
	 * the menu after leaving the dashboard.
	 */
	Browser b;

	@BeforeClass
	public static void start() throws Exception {
		// Started once for the class.
		WebServer.start();
		// DashboardToolUIM adds new dashboards to the menu dashboardMaint, saved in its layer: a
		// copy in the tests' top layer keeps those saves out of the source tree.
		File dataModel = new File("target/test-site/dataModel");
		dataModel.mkdirs();
		// REPLACE_EXISTING makes each run start from the core menu file, without the options saved
		// by an earlier run.
		Files.copy(new File("config/layers/core/dataModel/menu.dashboardMaint.xml").toPath(),
				new File(dataModel, "menu.dashboardMaint.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Clears NorbeLio's cache so that the menu is read again, now from the copy in the test
		// layer.
		NorbeLio.flushCache();
	}

	@Before
	public void login() throws Exception {
		b = new Browser();
		// Besides account and password the login form takes the screen size, a device (sent empty)
		// and the time zone offset, here 0.
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem", "screenWidth",
				"1280", "screenHeight", "1024", "device", "", "timeZoneOffset", "0");
		assertEquals(200, b.getStatus());
	}

	/**
	 * Returns group 1 of the first match; if nothing matches, the assertion fails and prints the
	 * page, so callers never get null.
	 */
	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	/**
	 * The digits after the first uimId= on the page; later requests must send them to reach the
	 * same screen instance.
	 */
	static String uimId(String page) {
		return first(page, "uimId=(\\d+)");
	}

	@Test
	public void designADashboardAndOpenItsItems() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardTool");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("<title>Dashboard design</title>"));
		// section=0 addresses the tool's first section; each step below appends its op and
		// parameters to this URL.
		String tool = TOOL + "?uimId=" + uimId(page) + "&section=0";

		// The list holds the seeded dashboard
		page = b.get(tool + "&op=listDboard");
		assertTrue(page, page.contains("<td>Overview</td>"));

		// Add one: saved, and a menu option on the menu dashboardMaint
		page = b.get(tool + "&op=addDboard");
		assertTrue(page, page.contains("name=\"title\""));
		// Saving a new dashboard inserts a sys_dashboard row and writes a menu option named after
		// the title in lower case (menuOption.testboard.xml).
		page = b.get(tool + "&op=saveDboard&title=TestBoard&numItemsAllowed=3");
		assertTrue(page, page.contains("id=\"saved\""));
		String link = db("select sys_dashboard_link from sys_dashboard where title='TestBoard'");
		String option = new String(Files.readAllBytes(new File("target/test-site/dataModel/menuOption.testboard.xml").toPath()), "UTF-8");
		assertTrue(option, option.contains("norbelio.dashboard.DashboardNewUIM"));
		// The option keeps its parameters as escaped XML text, so the dashboard link appears
		// between &lt;dashboardLink&gt; and &lt;/dashboardLink&gt; in the file.
		assertTrue(option, option.contains("&lt;dashboardLink&gt;" + link + "&lt;/dashboardLink&gt;"));
		String menu = new String(Files.readAllBytes(new File("target/test-site/dataModel/menu.dashboardMaint.xml").toPath()), "UTF-8");
		// The new option is also listed on the copied menu dashboardMaint.
		assertTrue(menu, menu.contains("<name>testboard</name>"));

		// Place a report and an RSS feed on it
		page = b.get(tool + "&op=listDboard");
		// The list now offers selectDboard with the new row's link, the value used by op=select.
		assertTrue(page, page.contains("selectDboard('" + link + "')"));
		page = b.get(tool + "&op=select&sysDashboardLink=" + link);
		assertTrue(page, page.contains("id=\"dboardTitle\">TestBoard<"));
		assertTrue(page, page.contains("<option value=\"1\" >Companies</option>"));
		// Each item is sent as vpN_ fields: l, t, w and h for position and size, it for the item
		// type (R for the report, X for the RSS feed here), si for the chosen source and sd for
		// its description; two items give two sys_dashboard_item rows.
		page = b.get(tool + "&op=saveDashboard&vp0_l=0&vp0_t=0&vp0_w=300&vp0_h=200&vp0_it=R&vp0_si=1&vp0_sd=Companies"
				+ "&vp1_l=310&vp1_t=0&vp1_w=300&vp1_h=200&vp1_it=X&vp1_si=2&vp1_sd=Company+notices");
		assertTrue(page, page.contains("id=\"saved\""));
		assertEquals("2", db("select count(*) from sys_dashboard_item where sys_dashboard_link=" + link));

		// Back to the menu; the new menu option shows the dashboard; its report item enters SimpleReportUIM
		page = b.get(tool.replace("&section=0", "&cancel="));
		assertTrue(page, page.contains("<title>Main menu</title>"));
		page = b.get(MENU + "?jumpToMenuOption=testboard");
		assertTrue(page, page.contains("id=\"dashboardHeading\">TestBoard<"));
		assertTrue(page, page.contains("<h3>Companies</h3>") && page.contains("<h3>Company notices</h3>"));
		String dashboard = "/servlet/norbelio.dashboard.DashboardNewUIM?uimId=" + uimId(page);
		// open_0 with section 0 opens the dashboard's first item, the Companies report, in
		// SimpleReportUIM.
		page = b.post(dashboard, "section", "0", "open_0", "Open");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("/servlet/norbelio.misc.SimpleReportUIM?uimId=") && page.contains("<title>Companies</title>"));

		// Its RSS item enters RssFeedUIM, which shows the feed's items
		login();
		page = b.get(MENU + "?jumpToMenuOption=testboard");
		// open_1 opens item 1, the RSS feed, in RssFeedUIM, which lists the feed's items.
		page = b.post("/servlet/norbelio.dashboard.DashboardNewUIM?uimId=" + uimId(page), "section", "1", "open_1", "Open");
		assertTrue(page, page.contains("id=\"feedTitle\">Company notices<"));
		assertTrue(page, page.contains(">Quarterly results</a>"));
	}

	@Test
	public void aTitleSavedAgainHasItsMenuOptionOpenTheNewDashboard() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardTool");
		String tool = TOOL + "?uimId=" + uimId(page) + "&section=0";
		b.get(tool + "&op=saveDboard&title=TwiceBoard&numItemsAllowed=2");
		b.get(tool + "&op=saveDboard&title=TwiceBoard&numItemsAllowed=4");
		String link = db("select sys_dashboard_link from sys_dashboard where title='TwiceBoard' and num_items_allowed=4");
		String option = new String(Files.readAllBytes(new File("target/test-site/dataModel/menuOption.twiceboard.xml").toPath()), "UTF-8");
		assertTrue(option, option.contains("&lt;dashboardLink&gt;" + link + "&lt;/dashboardLink&gt;"));
	}

	@Test
	public void chartEspressAndJasperItemsOpenAndComeBack() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardTool");
		String tool = TOOL + "?uimId=" + uimId(page) + "&section=0";
		b.get(tool + "&op=saveDboard&title=ThreeItems&numItemsAllowed=3");
		String link = db("select sys_dashboard_link from sys_dashboard where title='ThreeItems'");
		page = b.get(tool + "&op=select&sysDashboardLink=" + link);
		// The source lists for charts, Espress reports and Jasper reports each offer an entry that
		// the items below choose with si=1.
		assertTrue(page, page.contains(">Monthly sales</option>") && page.contains(">Sales summary</option>")
				&& page.contains(">Users</option>"));
		// Types C, E and J place a chart, an Espress report and a Jasper report side by side, at
		// left positions 0, 310 and 620.
		page = b.get(tool + "&op=saveDashboard&vp0_l=0&vp0_t=0&vp0_w=300&vp0_h=200&vp0_it=C&vp0_si=1&vp0_sd=Monthly+sales"
				+ "&vp1_l=310&vp1_t=0&vp1_w=300&vp1_h=200&vp1_it=E&vp1_si=1&vp1_sd=Sales+summary"
				+ "&vp2_l=620&vp2_t=0&vp2_w=300&vp2_h=200&vp2_it=J&vp2_si=1&vp2_sd=Users");
		assertTrue(page, page.contains("id=\"saved\""));

		// Each item shows its chart or report (the Jasper report filled from sys_user_master); Back returns
		b.get(tool.replace("&section=0", "&cancel="));
		page = b.get(MENU + "?jumpToMenuOption=threeitems");
		// The text each opened item must show, in item order; the Jasper report's line comes from
		// its data in sys_user_master.
		String[] shown = { "id=\"chartName\">Monthly sales<", "id=\"espressReport\">Sales summary<", "System administrator" };
		for (int i = 0; i < shown.length; i++) {
			// The uimId is taken from the current page, which after each Back is the dashboard
			// again.
			page = b.post("/servlet/norbelio.dashboard.DashboardNewUIM?uimId=" + uimId(page), "section", "" + i, "open_" + i, "Open");
			assertTrue(page, page.contains(shown[i]));
			// The Back link is the first href under /ttsvr that ends in cancel=; /ttsvr is dropped
			// because the browser's paths start at /servlet, and &amp; is unescaped before it is
			// requested.
			page = b.get(first(page, "href=\"/ttsvr(/servlet/[^\"]*cancel=)\"").replace("&amp;", "&"));
			assertTrue(page, page.contains("id=\"dashboardHeading\">ThreeItems<"));
		}
	}

	@Test
	public void savingTheLayoutKeepsTheItemsRowAndZoomCounts() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardTool");
		String tool = TOOL + "?uimId=" + uimId(page) + "&section=0";
		b.get(tool + "&op=saveDboard&title=CountsBoard&numItemsAllowed=2");
		String link = db("select sys_dashboard_link from sys_dashboard where title='CountsBoard'");
		b.get(tool + "&op=select&sysDashboardLink=" + link);
		b.get(tool + "&op=saveDashboard&vp0_l=0&vp0_t=0&vp0_w=300&vp0_h=200&vp0_it=R&vp0_si=1&vp0_sd=Companies");
		Connection con = TestDb.connect();
		try {
			// The counts are set straight in the database because the save request sends no count
			// fields; the test then checks that saving the layout again leaves them as they are.
			con.createStatement().executeUpdate("update sys_dashboard_item set num_records=7, num_zoom_records=25 where sys_dashboard_link=" + link);
		} finally {
			con.close();
		}

		// The user moves the report on the form and saves: its counts stay
		page = b.get(tool + "&op=select&sysDashboardLink=" + link);
		// The form shows the stored left position (0) for row 0 before it is moved.
		assertTrue(page, page.contains("id=\"row0_l\" name=\"row0_l\" size=\"5\" value=\"0\""));
		page = b.get(tool + "&op=saveDashboard&vp0_l=40&vp0_t=0&vp0_w=300&vp0_h=200&vp0_it=R&vp0_si=1&vp0_sd=Companies");
		assertTrue(page, page.contains("id=\"saved\""));
		assertEquals("40", db("select left_pos from sys_dashboard_item where sys_dashboard_link=" + link));
		// concat puts both counts in one string, so a single query checks 7 and 25.
		assertEquals("7 25", db("select concat(num_records, ' ', num_zoom_records) from sys_dashboard_item where sys_dashboard_link=" + link));
	}

	@Test
	public void anRssItemsBackReturnsToTheDashboardAndTheMenuOptionsToTheMenu() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardOverview");
		page = b.post("/servlet/norbelio.dashboard.DashboardNewUIM?uimId=" + uimId(page), "section", "1", "open_1", "Open");
		page = b.get(first(page, "href=\"/ttsvr(/servlet/[^\"]*linkToPreviousModule=Y)\"").replace("&amp;", "&"));
		assertTrue(page, page.contains("id=\"dashboardHeading\">Overview<"));

		login();
		// The same screen opened straight from the menu returns to the main menu instead.
		page = b.get(MENU + "?jumpToMenuOption=rssFeed");
		page = b.get(first(page, "href=\"/ttsvr(/servlet/[^\"]*linkToPreviousModule=Y)\"").replace("&amp;", "&"));
		assertTrue(page, page.contains("<title>Main menu</title>"));
	}

	@Test
	public void theSeededDashboardIsOnTheMenu() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardOverview");
		assertTrue(page, page.contains("id=\"dashboardHeading\">Overview<"));
		// The seeded dashboard shows its refresh interval.
		assertTrue(page, page.contains("Refreshed every 5 minutes"));
	}

	@Test
	public void dashboardUimShowsAnRssSection() throws Exception {
		String page = b.get(MENU + "?jumpToMenuOption=dashboardNews");
		assertTrue(page, page.contains("<title>News</title>"));
		// sectionType=rss with feedUrl and feedTitle makes section 0 show that feed, here the
		// sample feed served by this application.
		page = b.get("/servlet/norbelio.dashboard.DashboardUIM?uimId=" + uimId(page)
				+ "&section=0&sectionType=rss&feedUrl=/ttsvr/rss/sampleFeed.xml&feedTitle=Headlines");
		assertTrue(page, page.contains("class=\"feedTitle\">Headlines<"));
		assertTrue(page, page.contains(">New office opened</a>") && page.contains(">Quarterly results</a>"));
		// rssError would appear in the page if the feed could not be shown.
		assertFalse(page, page.contains("rssError"));
	}

	/**
	 * The first column of the first row as text, or null when the query returns no row; the
	 * connection is closed in every case.
	 */
	static String db(String sql) throws Exception {
		Connection con = TestDb.connect();
		try {
			ResultSet rs = con.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}
}
