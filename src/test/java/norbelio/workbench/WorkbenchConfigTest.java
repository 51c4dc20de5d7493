package norbelio.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;

/**
 * The workbench's configuration tabs through HTTP: the control panel and Edit config (a file
 * changed and saved into the top layer, then read again), the config file list with its filter
 * and paging, and the cache flush that makes a changed file be read again.
 */
public class WorkbenchConfigTest
{
	static final String MENU = WbBrowser.MENU;
	static final File TOP_LAYER = new File("target/test-site");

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
	public void controlPanelEditsAConfigFileIntoTheTopLayer() throws Exception
	{
		File saved = new File(TOP_LAYER, "conf/date.conf");
		saved.delete();
		try {
			String page = b.get(MENU + "?op=controlPanel");
			assertTrue(page, page.contains("<h2>Control panel</h2>"));
			page = b.post("/servlet/norbelio.workbench.ControlPanelServlet", "tabId", WbBrowser.tabId(page), "dateFormat", "Date formats");
			assertTrue(page, page.contains("Edit config: conf/date.conf (layer core)"));
			assertTrue(page, page.contains("&lt;dateformat&gt;dd/MM/yyyy&lt;/dateformat&gt;"));
			String tab = WbBrowser.tabId(page);

			page = b.post("/servlet/norbelio.workbench.EditConfigServlet", "tabId", tab, "layer", "core", "relativePath", "conf/date.conf", "editFile", "Edit");
			assertTrue(page, page.contains("<textarea class=\"wbFile\" name=\"fileContents\""));
			String content = new String(Files.readAllBytes(new File("config/layers/core/conf/date.conf").toPath()), StandardCharsets.UTF_8);
			String changed = content.replace("<dates>", "<!-- changed in the workbench -->\n<dates>");
			page = b.post("/servlet/norbelio.workbench.EditConfigServlet", "tabId", tab, "layer", "core", "relativePath", "conf/date.conf",
					"fileContents", changed, "saveFile", "Save");
			assertTrue(saved.exists());
			assertEquals(changed, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

			// Read again: the top layer's copy is the one found now
			page = b.post("/servlet/norbelio.workbench.EditConfigServlet", "tabId", tab, "layer", "", "relativePath", "conf/date.conf", "getFile", "Show");
			assertTrue(page, page.contains("(layer test-site)"));
			assertTrue(page, page.contains("&lt;!-- changed in the workbench --&gt;"));

			// A path out of the layers is refused
			page = b.post("/servlet/norbelio.workbench.EditConfigServlet", "tabId", tab, "relativePath", "conf/../../x.conf", "getFile", "Show");
			assertTrue(page, page.contains("File conf/../../x.conf not found."));
		} finally {
			saved.delete();
		}
	}

	@Test
	public void configListFiltersAndPages() throws Exception
	{
		String page = b.get(MENU + "?op=configList");
		assertTrue(page, page.contains("<h2>Config files in conf</h2>"));
		assertTrue(page, page.contains(">date.conf</a>"));
		String tab = WbBrowser.tabId(page);
		String list = "/servlet/norbelio.workbench.ConfigListServlet?tabId=" + tab;

		page = b.get(list + "&selectConfigDir=Y&configDir=conf-workflow");
		assertTrue(page, page.contains("<h2>Config files in conf-workflow</h2>"));
		assertTrue(page, page.contains("Page 1 of "));
		assertEquals(20, WbBrowser.count(page, "<tr><td><a href="));
		assertTrue(page, page.contains(">after.enabler</a>"));
		page = b.get(list + "&pageNo=1");
		assertTrue(page, page.contains("Page 2 of "));
		assertFalse(page, page.contains(">after.enabler</a>"));

		page = b.post("/servlet/norbelio.workbench.ConfigListServlet", "tabId", tab, "filter", "action");
		assertTrue(page, page.contains(">next.action</a>"));
		assertFalse(page, page.contains(">next.control</a>"));
		assertTrue(page, page.contains("Config files [action]"));

		page = b.get(list + "&select=Y&path=conf-workflow/next.action");
		assertTrue(page, page.contains("Edit config: conf-workflow/next.action"));
	}

	@Test
	public void aFlushReadsAChangedFileAgain() throws Exception
	{
		String name = "wbCacheTest" + System.currentTimeMillis();
		File file = new File(TOP_LAYER, "entities/entity.phinza.D." + name + ".xml");
		file.getParentFile().mkdirs();
		try {
			write(file, "Cached heading one");
			String page = b.get(MENU + "?op=cacheInfo");
			assertTrue(page, page.contains("<h2>Cache</h2>"));
			page = b.post("/servlet/norbelio.workbench.CacheInfoServlet", "tabId", WbBrowser.tabId(page), "flush", "Flush");
			assertTrue(page, page.contains("The caches have been flushed"));

			page = b.get(MENU + "?op=entityList&scopeType=D");
			String entities = WbBrowser.tabId(page);
			page = b.post("/servlet/norbelio.workbench.EntityListServlet", "tabId", entities, "filter", name);
			assertTrue(page, page.contains("Cached heading one"));

			write(file, "Cached heading two");
			page = b.get(MENU + "?op=cacheInfo");
			b.post("/servlet/norbelio.workbench.CacheInfoServlet", "tabId", WbBrowser.tabId(page), "flush", "Flush");
			page = b.get("/servlet/norbelio.workbench.EntityListServlet?tabId=" + entities);
			assertTrue(page, page.contains("Cached heading two"));
		} finally {
			file.delete();
			String page = b.get(MENU + "?op=cacheInfo");
			b.post("/servlet/norbelio.workbench.CacheInfoServlet", "tabId", WbBrowser.tabId(page), "flush", "Flush");
		}
	}

	private static void write(File file, String heading) throws Exception
	{
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<entity>\n\t<tableName>wb_cache_test</tableName>\n\t<heading>" + heading
				+ "</heading>\n\t<attribute><name>id</name><sequence>1</sequence></attribute>\n</entity>\n").getBytes(StandardCharsets.UTF_8));
	}
}
