/*
 * Drives the workbench's entity screens over HTTP as a signed-in developer and checks pages by
 * substring and the XML files the editor writes under target/test-site/entities. Each test opens a
 * list tab from the menu with op=entityList. It then passes the tabId read from each returned page
 * to the next list or editor request, so the calls must run in that order. The two editing tests
 * delete their entity file and flush the server cache in finally, so later tests see the shipped
 * definitions again.
 */
package norbelio.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.repository.DDAttribute;
import norbelio.repository.DDEntity;
import norbelio.test.WebServer;

/**
 * The entity list (filter, paging) and the entity editor through HTTP: an attribute of a shipped
 * entity changed and saved into the top layer, and a new entity with an attribute.
 */
public class WorkbenchEntityTest
{
	static final String MENU = WbBrowser.MENU;
	static final String LIST = "/servlet/norbelio.workbench.EntityListServlet";
	static final String EDITOR = "/servlet/norbelio.workbench.EntityServlet";
	/**
	 * Top-layer directory where the editor saves entity definitions; both editing tests build the
	 * file name as entity.<entity id>.xml inside it.
	 */
	static final File ENTITIES = new File("target/test-site/entities");

	WbBrowser b;

	@BeforeClass
	public static void start() throws Exception
	{
		// The server starts once per class, before any test signs in.
		WebServer.start();
	}

	@Before
	public void signIn() throws Exception
	{
		// A new browser for each test keeps cookies and open tabs from leaking between tests.
		b = new WbBrowser();
		b.signIn();
	}

	@Test
	public void theEntityListFiltersAndPages() throws Exception
	{
		String page = b.get(MENU + "?op=entityList&scopeType=D");
		assertTrue(page, page.contains("<h2>Tables</h2>"));
		// The page header gives the row count; more than 20 rows is what lets the pageNo=1 request
		// below reach a second page.
		int rows = Integer.parseInt(WbBrowser.first(page, "\\((\\d+) rows\\)"));
		assertTrue(page, rows > 20);
		assertTrue(page, page.contains(">coCompany</a>"));
		String tab = WbBrowser.tabId(page);
		// pageNo counts from zero: pageNo=1 shows "Page 2 of", and coCompany, listed on the first
		// page, is gone.
		page = b.get(LIST + "?tabId=" + tab + "&pageNo=1");
		assertTrue(page, page.contains("Page 2 of "));
		assertFalse(page, page.contains(">coCompany</a>"));

		// The filter is posted to the same tab; "network" leaves only skNetworkInformation, hence
		// one row.
		page = b.post(LIST, "tabId", tab, "filter", "network");
		assertTrue(page, page.contains("<h2>Tables [network]</h2>"));
		assertTrue(page, page.contains(">skNetworkInformation</a>"));
		assertTrue(page, page.contains("(1 rows)"));

		// The type entities are another list
		page = b.get(MENU + "?op=entityList&scopeType=V");
		assertTrue(page, page.contains("<h2>Views</h2>"));
		assertFalse(page, page.contains(">coCompany</a>"));
	}

	@Test
	public void anAttributeIsChangedAndSavedInTheTopLayer() throws Exception
	{
		File saved = new File(ENTITIES, "entity.phinza.D.skNetworkInformation.xml");
		// Deleting up front starts the test from the shipped definition even if an earlier run
		// left the file behind.
		saved.delete();
		try {
			String page = b.get(MENU + "?op=entityList&scopeType=D");
			page = b.get(LIST + "?tabId=" + WbBrowser.tabId(page) + "&select=Y&entityId=phinza.D.skNetworkInformation");
			assertTrue(page, page.contains("<h2>Entity phinza.D.skNetworkInformation</h2>"));
			assertTrue(page, page.contains("<th>test-site</th><th>plugins (none)</th><th>core</th>"));
			assertTrue(page, page.contains("sk_network_information"));
			String tab = WbBrowser.tabId(page);
			// The ipAddress link carries its row number, which both the attribute selection and
			// the save below need.
			String row = WbBrowser.first(page, "rowNo=(\\d+)\">ipAddress</a>");

			page = b.get(EDITOR + "?tabId=" + tab + "&selectAttribute=Y&rowNo=" + row);
			assertTrue(page, page.contains("<h3>Attribute ipAddress</h3>"));
			// Fields prefixed e_ belong to the entity and a_ to the selected attribute; blanks go
			// with the changed heading.
			page = b.post(EDITOR, "tabId", tab, "rowNo", row, "save", "Save",
					"e_" + DDEntity.PROPERTY_LONG_NAME, "",
					"a_" + DDAttribute.PROPERTY_HEADING, "IP address (v4 or v6)",
					"a_" + DDAttribute.PROPERTY_COLUMN_LENGTH, "");
			assertTrue(page, page.contains("Saved phinza.D.skNetworkInformation in layer test-site"));
			String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("<name>ipAddress</name>"));
			assertTrue(xml, xml.contains("<heading>IP address (v4 or v6)</heading>"));
			// The saved file must not contain macAddress, so it is not a full copy of the entity's
			// attributes.
			assertFalse(xml, xml.contains("macAddress"));
			assertTrue(page, page.contains("IP address (v4 or v6)"));
		} finally {
			saved.delete();
			// Flushing after the delete keeps the edited definition from being served to later
			// tests.
			flush();
		}
	}

	@Test
	public void aNewEntityIsAdded() throws Exception
	{
		// The time stamp gives each run its own entity name and file.
		String name = "wbNewEntity" + System.currentTimeMillis();
		File saved = new File(ENTITIES, "entity.phinza.D." + name + ".xml");
		try {
			String page = b.get(MENU + "?op=entityList&scopeType=D");
			page = b.post(LIST, "tabId", WbBrowser.tabId(page), "newEntity", "New entity");
			assertTrue(page, page.contains("<h2>New entity (phinza, type D)</h2>"));
			String tab = WbBrowser.tabId(page);

			// A name that already exists is refused before the real create on the same tab.
			page = b.post(EDITOR, "tabId", tab, "createEntity", "Create", "newName", "coCompany");
			assertTrue(page, page.contains("already exists"));
			page = b.post(EDITOR, "tabId", tab, "createEntity", "Create", "newName", name,
					"e_" + DDEntity.PROPERTY_TABLE_NAME, "wb_new_entity", "e_" + DDEntity.PROPERTY_HEADING, "New entity of the test");
			assertTrue(page, page.contains("Created phinza.D." + name + " in layer test-site"));
			assertTrue(page, page.contains("<h2>Entity phinza.D." + name + "</h2>"));
			assertTrue(saved.exists());

			page = b.post(EDITOR, "tabId", tab, "addAttribute", "Add attribute");
			// The new attribute's row number comes from the hidden rowNo field of the form that
			// Add attribute returns.
			String row = WbBrowser.first(page, "name=\"rowNo\" value=\"(\\d+)\"");
			page = b.post(EDITOR, "tabId", tab, "rowNo", row, "save", "Save",
					"a_" + DDAttribute.PROPERTY_NAME, "code", "a_" + DDAttribute.PROPERTY_COLUMN_TYPE, "VARCHAR",
					"a_" + DDAttribute.PROPERTY_COLUMN_LENGTH, "10");
			String xml = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			assertTrue(xml, xml.contains("<tableName>wb_new_entity</tableName>"));
			assertTrue(xml, xml.contains("<name>code</name>"));
			assertTrue(xml, xml.contains("<columnLength>10</columnLength>"));

			// The list shows it
			page = b.get(MENU + "?op=entityList&scopeType=D");
			// Filtering by the unique name finds the entity, showing the list picks up the new
			// file.
			page = b.post(LIST, "tabId", WbBrowser.tabId(page), "filter", name);
			assertTrue(page, page.contains("New entity of the test"));
		} finally {
			saved.delete();
			flush();
		}
	}

	/**
	 * Opens the cache info tab and posts its Flush button; both editing tests call it in finally,
	 * after deleting their files.
	 */
	private void flush() throws Exception
	{
		String page = b.get(MENU + "?op=cacheInfo");
		b.post("/servlet/norbelio.workbench.CacheInfoServlet", "tabId", WbBrowser.tabId(page), "flush", "Flush");
	}
}
