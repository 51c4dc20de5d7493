/*
 * Each test drives the workbench as one signed-in browser, carrying the tab id read from each
 * returned page into the next request, so the requests must run in the order shown. Before each
 * test the core-layer definition is copied into the test-site layer and the server cache is
 * flushed, so the servlets read and save that copy. After each test the copy and the saved test
 * settings are deleted and the cache is flushed again, so the next test starts from the shipped
 * definition. Saved results are checked by reading the files themselves, decoded with the encoding
 * the config-file helper reports.
 */
package norbelio.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.misc.NorbelioConfigFile;
import norbelio.test.WebServer;

/**
 * UI module definitions in the workbench through HTTP: the UIM list, the UIM editor changing a
 * page and a panel of a definition and saving it, and the tests tab running a test login into the
 * module, which then is one of the modules in memory. The definition edited is a copy of a
 * shipped one in the top layer, removed afterwards.
 */
public class WorkbenchUimTest
{
	static final String MENU = WbBrowser.MENU;
	static final String UIM = "/servlet/norbelio.workbench.UimServlet";
	static final String CLASS = "norbelio.misc.PagenoMaintenanceUIM";
	/**
	 * The copy in the test-site layer; editor saves are expected to land here, and the assertions
	 * read this file.
	 */
	static final File COPY = new File("target/test-site/dataModel/uim." + CLASS + ".xml");
	/**
	 * Written when the tests tab runs a test; deleted after each test.
	 */
	static final File TEST_CONFIG = new File("target/test-site/uimTests/uimTest." + CLASS + ".xml");

	WbBrowser b;

	@BeforeClass
	public static void start() throws Exception
	{
		// Started once for the class; every request in these tests goes to this server through
		// WbBrowser.
		WebServer.start();
	}

	@Before
	public void copyTheDefinitionToTheTopLayer() throws Exception
	{
		COPY.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a copy left behind by an aborted run be overwritten instead of
		// making the copy fail.
		Files.copy(new File("config/layers/core/dataModel/uim." + CLASS + ".xml").toPath(), COPY.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		b = new WbBrowser();
		b.signIn();
		// Flushing after the copy drops any definition cached by an earlier test, so the server
		// loads the fresh copy.
		flush();
	}

	@After
	public void removeTheCopy() throws Exception
	{
		COPY.delete();
		TEST_CONFIG.delete();
		// Flushing again keeps the edited definition from staying in the cache after its file is
		// gone.
		flush();
	}

	@Test
	public void aPageAndAPanelAreChangedAndSaved() throws Exception
	{
		String page = b.get(MENU + "?op=uimList");
		assertTrue(page, page.contains("<h2>UI modules</h2>"));
		// The filter must narrow the list: the Pageno class stays and an unrelated module drops
		// out.
		page = b.post("/servlet/norbelio.workbench.UimListServlet", "tabId", WbBrowser.tabId(page), "filter", "Pageno");
		assertTrue(page, page.contains(">" + CLASS + "</a>"));
		assertFalse(page, page.contains("WorkflowListUIM"));
		page = b.get("/servlet/norbelio.workbench.UimListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&className=" + CLASS);
		// The heading naming layer test-site shows that the editor opened the copy, not the core
		// file.
		assertTrue(page, page.contains("<h2>UI module " + CLASS + " (layer test-site)</h2>"));
		// Every editor request below reuses this tab id, so they all act on the same open
		// definition.
		String tab = WbBrowser.tabId(page);

		// The page
		page = b.get(UIM + "?tabId=" + tab + "&showPanelButton=Y&newPanel=page");
		assertTrue(page, page.contains(": page page</h2>"));
		assertTrue(page, page.contains("value=\"Page numbers\""));
		// The post sends every field of the page form, as a browser would; saveUim triggers the
		// save, after which both the reply and the copy hold the new heading.
		page = b.post(UIM, "tabId", tab, "currentTab", "mode", "currentPanel", "page", "currentlyEditingMode", "page",
				"changedPanelName", "page", "sectionType", "norbelio.repository.DDPanelType_page",
				"jspFile", "/norbelio/misc/multiPartPage.jsp", "heading", "Page numbers (edited)", "javascript", "",
				"saveButtonVisible", "Y", "saveButtonCallback", "", "numSectionsDefinedBySkin", "0", "saveUim", "Save");
		assertTrue(page, page.contains("value=\"Page numbers (edited)\""));
		String xml = read(COPY);
		assertTrue(xml, xml.contains("<heading>Page numbers (edited)</heading>"));
		assertTrue(xml, xml.contains("<saveButtonVisible>Y</saveButtonVisible>"));

		// A panel
		page = b.get(UIM + "?tabId=" + tab + "&showPanelButton=Y&newPanel=details");
		assertTrue(page, page.contains(": panel details</h2>"));
		page = b.post(UIM, "tabId", tab, "currentTab", "mode", "currentPanel", "details", "currentlyEditingMode", "details",
				"changedPanelName", "details", "sectionType", "norbelio.repository.DDSectionType_customJsp",
				"jspFile", "/norbelio/misc/pagenoMaintenance-details.jsp", "entityId", "", "dataVariable", "pagenoData",
				"recordXpath", "", "saveUim", "Save");
		xml = read(COPY);
		assertTrue(xml, xml.contains("<dataVariable>pagenoData</dataVariable>"));
		assertTrue(xml, xml.contains("<heading>Page numbers (edited)</heading>"));
		// The core file, read as UTF-16, must still hold the original heading, which shows that
		// saves went only to the top-layer copy.
		assertTrue(new String(Files.readAllBytes(new File("config/layers/core/dataModel/uim." + CLASS + ".xml").toPath()), "UTF-16")
				.contains("<heading>Page numbers</heading>"));

		// A new panel
		page = b.post(UIM, "tabId", tab, "addSectionMode_", "Add panel");
		assertTrue(page, page.contains(": panel panel1</h2>"));
		b.post(UIM, "tabId", tab, "currentTab", "mode", "currentPanel", "panel1", "currentlyEditingMode", "panel1",
				"changedPanelName", "panel1", "sectionType", "norbelio.repository.DDSectionType_customJsp",
				"jspFile", "/norbelio/misc/pagenoMaintenance-details.jsp", "entityId", "", "dataVariable", "",
				"recordXpath", "", "saveUim", "Save");
		assertTrue(read(COPY).contains("<name>panel1</name>"));

		// A panel whose fields come from a layout entity lists them
		page = b.get(UIM + "?tabId=" + tab + "&showPanelButton=Y&newPanel=search");
		// A panel backed by a layout entity offers a link to its attribute list, which the next
		// request opens.
		assertTrue(page, page.contains("attribList=Y"));
		page = b.get(UIM + "?tabId=" + tab + "&attribList=Y");
		assertTrue(page, page.contains("<h2>Layout attributes of " + CLASS + ", panel search</h2>"));
		assertTrue(page, page.contains("<th>main<br>"));
	}

	@Test
	public void theTestsTabRunsATestLoginIntoTheModule() throws Exception
	{
		String page = b.get(MENU + "?op=uimList");
		page = b.get("/servlet/norbelio.workbench.UimListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&className=" + CLASS);
		String tab = WbBrowser.tabId(page);
		page = b.get(UIM + "?tabId=" + tab + "&showTestsButton=Y");
		assertTrue(page, page.contains(": tests</h2>"));
		page = b.post(UIM, "tabId", tab, "currentTab", "tests", "currentPanel", "", "userType", "phinza", "username", "adm",
				"password", "demosystem", "inputType", "in", "inputData", "", "testButton", "Test");
		assertTrue(page, page.contains("Running the test"));
		String xml = read(TEST_CONFIG);
		assertTrue(xml, xml.contains("<username>adm</username>"));

		// The test saved above is run as the given user; the reply must succeed, show the module's
		// page and have no developerId input.
		page = b.get(UIM + "?tabId=" + tab + "&runTest=Y");
		assertTrue(page, b.getStatus() == 200);
		assertTrue(page, page.contains("Page numbers"));
		assertFalse(page, page.contains("name=\"developerId\""));

		// Running the test loaded the module, so it now appears among the modules in memory.
		page = b.get(MENU + "?op=uimsInMemory");
		assertTrue(page, page.contains("<h2>Modules in memory</h2>"));
		assertTrue(page, page.contains("<td>" + CLASS + "</td>"));
	}

	private void flush() throws Exception
	{
		// The cache page is fetched only for its tab id, which the flush post needs.
		String page = b.get(MENU + "?op=cacheInfo");
		b.post("/servlet/norbelio.workbench.CacheInfoServlet", "tabId", WbBrowser.tabId(page), "flush", "Flush");
	}

	private static String read(File file) throws Exception
	{
		// When getEncoding returns null, UTF-8 is assumed.
		String encoding = NorbelioConfigFile.getEncoding(file.getPath());
		return new String(Files.readAllBytes(file.toPath()), encoding == null ? "UTF-8" : encoding);
	}
}
