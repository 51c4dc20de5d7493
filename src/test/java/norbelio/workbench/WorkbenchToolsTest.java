/*
 * Drives the workbench tools through the workbench menu and their own servlets with one developer
 * session shared by all tests, checking pages, downloads, files and database state. Class setup
 * creates three tables with known rows and writes entities for them: kSchemaTest has one column
 * more than its table, and kLinkChild.parent refers to kLinkParent while one child row points at a
 * missing parent. Most tests open a tool from the menu, pull the tab id from the page and send it
 * with every later request of that tool. Files, directories and system properties a test creates
 * are removed in its finally block; class teardown removes the entities and tables.
 */
package norbelio.workbench;

import static norbelio.workbench.ToolsSupport.attribute;
import static norbelio.workbench.ToolsSupport.first;
import static norbelio.workbench.ToolsSupport.query;
import static norbelio.workbench.ToolsSupport.sql;
import static norbelio.workbench.ToolsSupport.tabId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.repository.NorbeLio;
import norbelio.test.WebServer;

/**
 * The workbench's tools, each driven from the workbench menu (FsaMenuServlet op values) by a
 * signed-in developer: schema update, XMI export, link check, imported PARCs, exporting a
 * project, identity values, jar list; and the direct pages Check unicode and Preload JSPs.
 * Entities kSchemaTest, kLinkParent and kLinkChild are written into the tests' top layer for
 * tables this test creates.
 */
public class WorkbenchToolsTest
{
	/**
	 * Signed in once in setUp; every test except the second session of the PARC test goes through
	 * this client.
	 */
	static ToolsSupport.Client client;
	static File[] entities;

	@BeforeClass
	public static void setUp() throws Exception
	{
		WebServer.start();
		// Children are dropped before the parent. Of the three child rows, parent 1 exists, 99
		// does not and null refers to nothing; the link check expects exactly one bad link from
		// these.
		sql("drop table if exists k_schema_test", "drop table if exists k_link_child", "drop table if exists k_link_parent",
				"create table k_schema_test (id int(11) not null auto_increment primary key, name varchar(40))",
				"create table k_link_parent (id int(11) not null auto_increment primary key, name varchar(40))",
				"create table k_link_child (id int(11) not null auto_increment primary key, parent int(11))",
				"insert into k_link_parent (id, name) values (1, 'one')",
				"insert into k_link_child (parent) values (1), (99), (null)");
		// kSchemaTest declares note, which its table lacks; kLinkChild's parent attribute names
		// kLinkParent as its target in the last argument.
		entities = new File[] {
			ToolsSupport.writeEntity("kSchemaTest", "k_schema_test", attribute("id", 10, "IDENTITY", 0, true, null)
					+ attribute("name", 20, "VARCHAR", 40, false, null) + attribute("note", 30, "VARCHAR", 80, false, null)),
			ToolsSupport.writeEntity("kLinkParent", "k_link_parent", attribute("id", 10, "IDENTITY", 0, true, null)
					+ attribute("name", 20, "VARCHAR", 40, false, null)),
			ToolsSupport.writeEntity("kLinkChild", "k_link_child", attribute("id", 10, "IDENTITY", 0, true, null)
					+ attribute("parent", 20, "INTEGER", 0, false, "kLinkParent")),
		};
		client = new ToolsSupport.Client();
		String page = client.signIn();
		// The signed-in page must mention developer.
		assertTrue(page, page.contains("developer"));
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		ToolsSupport.removeEntities(entities);
		sql("drop table if exists k_schema_test", "drop table if exists k_link_child", "drop table if exists k_link_parent");
	}

	@Test
	public void updateSchemaShowsDownloadsAndDoesTheChange() throws Exception
	{
		// The entity id is given as D:phinza: followed by the entity name.
		String page = client.get(ToolsSupport.MENU + "?op=updateSchema&entityId=D:phinza:kSchemaTest");
		assertTrue(page, page.contains("Changes for entity kSchemaTest"));
		assertTrue(page, page.contains("name='add_k_schema_test.note'"));
		assertTrue(page, page.contains("Add note  VARCHAR(80)"));
		// The tab id comes from the element with class updateSchema and ties the later posts to
		// this tool's state.
		String tab = tabId(page, "class=\"updateSchema\"");

		// The script of the checked change
		client.post("/servlet/norbelio.workbench.UpdateSchemaServlet", "tabId", tab, "add_k_schema_test.note", "on",
				"flagShowSchema", "on", "doUpdate", "Update database");
		// With flagShowSchema on, the response is a download of the script rather than a page.
		assertEquals(200, client.status);
		assertTrue(client.header("Content-Disposition"), client.header("Content-Disposition").contains("updates.sql"));
		String script = new String(client.body, StandardCharsets.UTF_8);
		assertTrue(script, script.contains("ALTER TABLE k_schema_test ADD note VARCHAR(80);"));
		// The column is still missing, so showing the script did not run it.
		assertEquals(null, query("select column_name from information_schema.columns where table_schema = database()"
				+ " and table_name = 'k_schema_test' and column_name = 'note'"));

		// Doing it
		page = client.post("/servlet/norbelio.workbench.UpdateSchemaServlet", "tabId", tab, "add_k_schema_test.note", "on",
				"doUpdate", "Update database");
		// The same post without flagShowSchema runs the change and reports it done.
		assertTrue(page, page.contains("Add note  VARCHAR(80)... done"));
		assertEquals("varchar(80)", query("select column_type from information_schema.columns where table_schema = database()"
				+ " and table_name = 'k_schema_test' and column_name = 'note'"));

		// Re-reading the changes for the entity now finds none.
		page = client.get("/servlet/norbelio.workbench.UpdateSchemaServlet?tabId=" + tab + "&showChanges=Y&entityId=D:phinza:kSchemaTest");
		assertTrue(page, page.contains("No changes are needed."));
	}

	@Test
	public void exportXmiDownloadsTheTableEntities() throws Exception
	{
		String xmi = client.get(ToolsSupport.MENU + "?op=exportXMI");
		assertEquals(200, client.status);
		// The XMI comes as a download named dataModel.xml.
		assertTrue(client.header("Content-Disposition"), client.header("Content-Disposition").contains("dataModel.xml"));
		assertTrue(xmi, xmi.contains("<XMI xmi.version = \"1.1\""));
		assertTrue(xmi, xmi.contains("name=\"sysUserMaster\""));
		assertTrue(xmi, xmi.contains("name=\"kLinkChild\""));
		// sysUserMaster and kLinkChild are expected while sysUserList is not.
		assertFalse("views are not table entities", xmi.contains("name=\"sysUserList\""));
		assertTrue(xmi, xmi.contains("<UML:DataType xmi.id=\"UMLType.10\" name=\"Integer\""));
		assertTrue(xmi.trim().endsWith("</XMI>"));
	}

	@Test
	public void linkCheckRunsAndReportsTheBadLink() throws Exception
	{
		// The tab id comes from the element with class linkCheck.
		String page = client.get(ToolsSupport.MENU + "?op=linkCheck");
		String tab = tabId(page, "class=\"linkCheck\"");
		// Starts the check for kLinkChild only; the results are then fetched with refresh posts.
		client.post("/servlet/norbelio.workbench.LinkCheckServlet", "tabId", tab, "entityName", "kLinkChild", "startCheck", "Start check");
		String row = null;
		// Polls up to 100 times with 100 ms pauses, about ten seconds, until the row shows a
		// bad-link count and the status says not running.
		for (int i = 0; i < 100; i++) {
			page = client.post("/servlet/norbelio.workbench.LinkCheckServlet", "tabId", tab, "refreshButton", "Refresh");
			// DOTALL lets the row span lines; the lazy group stops at the first </tr> after the
			// kLinkChild cell.
			Matcher m = Pattern.compile("<td>kLinkChild</td>(.*?)</tr>", Pattern.DOTALL).matcher(page);
			assertTrue(page, m.find());
			row = m.group(1);
			if (row.contains("bad links") && page.contains("Status: not running")) {
				break;
			}
			Thread.sleep(100);
		}
		// Only the row with parent 99 counts; the null parent is not reported.
		assertTrue(row, row.contains("1 bad links"));
		assertTrue(row, row.contains("showReportButton=Y"));

		// The report link names the tab and the entity and lists the invalid values.
		page = client.get("/servlet/norbelio.workbench.LinkCheckServlet?tabId=" + tab + "&showReportButton=Y&entityName=kLinkChild");
		assertEquals(200, client.status);
		assertTrue(page, page.contains("Invalid references in kLinkChild.parent"));
		assertTrue(page, page.contains("nowrap>99</TD>"));
	}

	@Test
	public void importedParcsUploadVerifyInstallDelete() throws Exception
	{
		// These are the places an installed PARC puts its files; the finally block deletes them
		// whatever the outcome.
		String pluginDir = NorbeLio.getPluginConfigDir();
		File installedConf = new File(pluginDir, "conf/demoPlugin.conf");
		File installedDataset = new File(pluginDir, "conf-exportDb/demoUsers.dataset");
		File installedWeb = new File(NorbeLio.getWebappsDir(), "phinza/custom/demoPlugin.html");
		File archive = new File(pluginDir, "plugins/demoPlugin.parc");
		try {
			String page = client.get(ToolsSupport.MENU + "?op=pluginList");
			String tab = tabId(page, "class=\"pluginList\"");
			String servlet = "/servlet/norbelio.workbench.PluginListServlet?tabId=" + tab;

			// The upload stores the archive in the plugins directory and lists it.
			page = client.upload("/servlet/norbelio.workbench.PluginListServlet", "archive", new File("samples/workbench/demoPlugin.parc"));
			assertTrue(page, page.contains("<td>demoPlugin.parc</td>"));
			assertTrue(archive.exists());

			// Verifying marks the archive ok; selecting it shows its content, including the
			// configuration file.
			page = client.get(servlet + "&verify=Y&archive=demoPlugin.parc");
			assertTrue(page, Pattern.compile("<td>demoPlugin.parc</td>\\s*<td>ok</td>").matcher(page).find());
			page = client.get(servlet + "&select=Y&archive=demoPlugin.parc");
			assertTrue(page, page.contains("Configuration file"));

			// A new session lists the uploaded archive and installs it; the installed dataset is read
			ToolsSupport.Client other = new ToolsSupport.Client();
			// A second signed-in session, with its own tab, still lists the uploaded archive.
			other.signIn();
			page = other.get(ToolsSupport.MENU + "?op=pluginList");
			assertTrue(page, page.contains("<td>demoPlugin.parc</td>"));
			String otherServlet = "/servlet/norbelio.workbench.PluginListServlet?tabId=" + tabId(page, "class=\"pluginList\"");
			// Installing is two steps: the first page asks for confirmation with an
			// installConfirmed link, the second installs.
			page = other.get(otherServlet + "&installPlugins=Y");
			assertTrue(page, page.contains("installConfirmed=Y"));
			page = other.get(otherServlet + "&installConfirmed=Y");
			assertTrue(page, page.contains("Plugin installation complete"));
			// Three files are installed: the conf file, the dataset and the HTML page, and
			// customFsaPlugins.jar is built as well.
			assertTrue(page, page.contains("3 files installed"));
			assertTrue(installedConf.exists());
			assertTrue(installedDataset.exists());
			assertTrue(installedWeb.exists());
			assertTrue(new File(NorbeLio.getWebappsDir(), "phinza/WEB-INF/lib/customFsaPlugins.jar").exists());
			// The installed dataset takes a prefix parameter, and adm's row is expected in its
			// output.
			page = other.get("/servlet/norbelio.exportDb.ExportDbServlet?username=adm&password=demosystem&dataset=demoUsers&prefix=adm");
			assertTrue(page, page.contains("\"adm\", \"Administrator\""));

			// Deleting is also two steps, confirmed by deleteConfirmed, and goes through the first
			// session's tab.
			page = client.get(servlet + "&delete=Y&archive=demoPlugin.parc");
			assertTrue(page, page.contains("deleteConfirmed=Y"));
			page = client.get(servlet + "&deleteConfirmed=Y&archive=demoPlugin.parc");
			assertTrue(page, page.contains("Removed plugin archive demoPlugin.parc"));
			assertFalse(archive.exists());
			assertFalse(page, page.contains("<td>demoPlugin.parc</td>"));
		} finally {
			archive.delete();
			installedConf.delete();
			installedDataset.delete();
			ToolsSupport.deleteTree(new File(NorbeLio.getWebappsDir(), "phinza/custom"));
			new File(NorbeLio.getWebappsDir(), "phinza/WEB-INF/lib/customFsaPlugins.jar").delete();
			// Removes the listed subdirectories of the plugin configuration directory; File.delete
			// leaves any that still hold files.
			for (String d : new String[] { "plugins", "conf", "conf-xpc", "conf-local", "conf-exportDb", "dataModel", "conf-workflow" }) {
				new File(pluginDir, d).delete(); // only when empty
			}
		}
	}

	@Test
	public void anArchiveUploadedAgainIsListedOnce() throws Exception
	{
		// Deleted in finally in case the test stops before the servlet removes it.
		File archive = new File(NorbeLio.getPluginConfigDir(), "plugins/demoPlugin.parc");
		try {
			String page = client.get(ToolsSupport.MENU + "?op=pluginList");
			String servlet = "/servlet/norbelio.workbench.PluginListServlet?tabId=" + tabId(page, "class=\"pluginList\"");
			client.upload("/servlet/norbelio.workbench.PluginListServlet", "archive", new File("samples/workbench/demoPlugin.parc"));
			// The second upload of the same file must not add a second row.
			page = client.upload("/servlet/norbelio.workbench.PluginListServlet", "archive", new File("samples/workbench/demoPlugin.parc"));
			assertEquals(page, 1, WbBrowser.count(page, "<td>demoPlugin.parc</td>"));
			// Removes the archive through the servlet so the plugin list is left as it was.
			client.get(servlet + "&delete=Y&archive=demoPlugin.parc");
			client.get(servlet + "&deleteConfirmed=Y&archive=demoPlugin.parc");
		} finally {
			archive.delete();
		}
	}

	@Test
	public void importedParcsNameGimpFiles() throws Exception
	{
		// Builds a PARC in a temporary directory with a README and a .xcf image, one byte each.
		File parc = new File(Files.createTempDirectory("parc").toFile(), "gimp.parc");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(parc));
		for (String name : new String[] { "README.txt", "images/logo.xcf" }) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write('x');
		}
		// Closed before upload so the zip's central directory is written.
		zip.close();
		try {
			String page = client.get(ToolsSupport.MENU + "?op=pluginList");
			String servlet = "/servlet/norbelio.workbench.PluginListServlet?tabId=" + tabId(page, "class=\"pluginList\"");
			client.upload("/servlet/norbelio.workbench.PluginListServlet", "archive", parc);
			// showIgnoredFiles comes before verify and select, so the selected archive's listing
			// includes the .xcf file, described as Gimp file.
			client.get(servlet + "&showIgnoredFiles=Y");
			client.get(servlet + "&verify=Y&archive=gimp.parc");
			page = client.get(servlet + "&select=Y&archive=gimp.parc");
			assertTrue(page, Pattern.compile("<td>logo.xcf</td>\\s*<td>Gimp file</td>").matcher(page).find());
		} finally {
			// Both the uploaded copy and the temporary directory are removed.
			new File(NorbeLio.getPluginConfigDir(), "plugins/gimp.parc").delete();
			ToolsSupport.deleteTree(parc.getParentFile());
		}
	}

	@Test
	public void exportingAProjectAsParcAndExport() throws Exception
	{
		// The current project is the development directory's directory named after the webapp
		File project = new File(NorbeLio.getDevelDir(), NorbeLio.getCurrentParcProject());
		// The project must not exist yet, because the finally block deletes the whole directory.
		assertFalse(project + " exists already", project.exists());
		// The sample project is copied to the place the workbench looks for the current project.
		copyTree(new File("samples/workbench/develProject"), project);
		try {
			String page = client.get(ToolsSupport.MENU + "?op=parcProjects");
			assertTrue(page, page.contains("config/conf/demoPlugin.conf"));
			String tab = tabId(page, "class=\"parcProjects\"");
			List<String> form = new ArrayList<String>();
			form.add("tabId");
			form.add(tab);
			// Collects every checkbox named pc or ec plus digits that is shown ticked, either by
			// checked or by value on, and sends it as on; name="pc3" checked becomes pc3=on.
			Matcher m = Pattern.compile("name=\"([pe]c\\d+)\"( checked|\" value=\"on\")").matcher(page);
			while (m.find()) {
				form.add(m.group(1));
				form.add("on");
			}
			// Each action gets its own copy of the shared form fields plus its button.
			List<String> parc = new ArrayList<String>(form);
			parc.add("exportParc");
			parc.add("Export");
			client.post("/servlet/norbelio.workbench.ParcProjectServlet", parc);
			assertTrue(client.header("Content-Disposition"), client.header("Content-Disposition").contains(project.getName() + ".parc"));
			// The PARC holds the README, the web page and the config files, but not the local-data
			// document.
			assertEquals(set("README.txt", "WebContent/custom/demoPlugin.html", "config/conf-exportDb/demoUsers.dataset",
					"config/conf/demoPlugin.conf"), entries(client.body));

			List<String> export = new ArrayList<String>(form);
			export.add("exportConfig");
			export.add("Export");
			client.post("/servlet/norbelio.workbench.ParcProjectServlet", export);
			assertTrue(client.header("Content-Disposition"), client.header("Content-Disposition").contains(project.getName() + ".export"));
			// The export holds only the local-data document.
			assertEquals(set("config/local-data/documents/siteNotes.txt"), entries(client.body));
		} finally {
			ToolsSupport.deleteTree(project);
		}
	}

	@Test
	public void identityValuesShowSaveAndDump() throws Exception
	{
		String page = client.get(ToolsSupport.MENU + "?op=identitySet");
		// k_link_parent has one row, id 1, so its next identity value is shown as 2.
		assertTrue(page, Pattern.compile("<td>k_link_parent</td>\\s*<td>id</td>\\s*<td>2</td>").matcher(page).find());
		String tab = first(page, "name=\"tabId\" value=\"(tab\\d+)\"");

		// Every identity input goes back as shown, but ours with a new value
		List<String> form = new ArrayList<String>();
		// Collects every numeric identity input; names are taken from HTML, so &amp; is turned
		// back into &.
		Matcher m = Pattern.compile("<input type=\"text\" name=\"([^\"]+)\" value=\"(-?\\d+)\">").matcher(page);
		while (m.find()) {
			form.add(m.group(1).replace("&amp;", "&"));
			// Only the input named k_link_parent|id gets a new value, 500; every other one is sent
			// back unchanged.
			form.add(m.group(1).equals("k_link_parent|id") ? "500" : m.group(2));
		}
		form.add("tabId");
		form.add(tab);
		List<String> save = new ArrayList<String>(form);
		save.add("actionType");
		save.add("SAVE");
		client.post("/servlet/norbelio.workbench.IdentitySetServlet", save);
		assertEquals(200, client.status);
		// The next insert takes id 500, so the saved value took effect.
		sql("insert into k_link_parent (name) values ('next')");
		assertEquals("500", query("select max(id) from k_link_parent"));

		List<String> dump = new ArrayList<String>(form);
		dump.add("actionType");
		dump.add("DUMPMYSQL");
		page = client.post("/servlet/norbelio.workbench.IdentitySetServlet", dump);
		// The next value is now 501, the form asked for 500
		assertTrue(page, page.contains("Alter Table k_link_parent AUTO_INCREMENT = 500;"));
		assertTrue(page, Pattern.compile("<td>k_link_parent</td>\\s*<td>id</td>\\s*<td>501</td>").matcher(page).find());
	}

	@Test
	public void jarListListsTheJarsAndTheSelectedOnesEntries() throws Exception
	{
		File dir = Files.createTempDirectory("jarList").toFile();
		// A temporary directory with one jar holding a five-byte entry and one non-jar file.
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "demo.jar")));
		jar.putNextEntry(new JarEntry("demo/Hello.txt"));
		jar.write("hello".getBytes(StandardCharsets.UTF_8));
		jar.close();
		new File(dir, "notes.txt").createNewFile();
		// The property makes the jar list read this directory; it is cleared in finally.
		System.setProperty("jarList.directory", dir.getPath());
		try {
			String page = client.get(ToolsSupport.MENU + "?op=jarList");
			assertTrue(page, page.contains(">demo.jar</a>"));
			// Only .jar files are listed.
			assertFalse(page, page.contains("notes.txt"));
			String tab = tabId(page, "class=\"jarList\"");
			page = client.get("/servlet/norbelio.workbench.JarListServlet?tabId=" + tab + "&select=Y&jar=demo.jar");
			// The entry is shown with its size, five bytes for hello.
			assertTrue(page, page.contains("<td>demo/Hello.txt</td><td>5</td>"));
			// A filter matching no jar name gives the empty message.
			page = client.post("/servlet/norbelio.workbench.JarListServlet", "tabId", tab, "search", "Search", "filter", "other");
			assertTrue(page, page.contains("No jars found."));
		} finally {
			System.clearProperty("jarList.directory");
			ToolsSupport.deleteTree(dir);
		}
	}

	@Test
	public void checkUnicodeRewritesBigEndianFilesAsLittleEndian() throws Exception
	{
		// The file is written under dataModel of the top layer, where the servlet finds it.
		File dir = new File(ToolsSupport.TOP_LAYER, "dataModel");
		dir.mkdirs();
		File file = new File(dir, "validator.kUnicodeTest.xml");
		File backup = new File(dir, "validator.kUnicodeTest.xml.bigEndian");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n<validator><name>\u00e9t\u00e9</name></validator>\n";
		Files.write(file.toPath(), xml.getBytes("UTF-16")); // Java writes a big-endian mark (FE FF)
		try {
			String page = client.get("/servlet/norbelio.workbench.CheckUnicodeServlet");
			assertTrue(page, page.contains("converting validator.kUnicodeTest.xml"));
			assertTrue(page, page.contains("Conversion process complete."));
			byte[] bytes = Files.readAllBytes(file.toPath());
			// Afterwards the file starts with FF FE, the little-endian byte order mark.
			assertEquals((byte) 0xFF, bytes[0]);
			assertEquals((byte) 0xFE, bytes[1]);
			assertEquals("\uFEFF" + xml, new String(bytes, "UTF-16LE"));
			// The servlet keeps the old file with the .bigEndian suffix; both are deleted in
			// finally.
			assertTrue(backup.exists());
		} finally {
			file.delete();
			backup.delete();
		}
	}

	@Test
	public void preloadJspsFetchesThePagesOfTheRunningServer() throws Exception
	{
		// timeout=240 is passed to the servlet, whose page must report each JSP loaded and a count
		// of preloaded files.
		String page = client.get("/servlet/norbelio.workbench.PreloadJspServlet?timeout=240");
		assertEquals(200, client.status);
		assertTrue(page, page.contains("norbelio/basic/login.jsp...loaded"));
		assertTrue(page, Pattern.compile("preloaded \\d+ files").matcher(page).find());
	}

	/**
	 * A mutable set of the given names, for comparing with entries.
	 */
	private static Set<String> set(String... names)
	{
		Set<String> s = new HashSet<String>();
		for (String n : names) {
			s.add(n);
		}
		return s;
	}

	/**
	 * Returns the name of every entry in the zip bytes, directory entries included.
	 */
	private static Set<String> entries(byte[] zip) throws Exception
	{
		Set<String> s = new HashSet<String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			s.add(e.getName());
		}
		in.close();
		return s;
	}

	/**
	 * Copies a file or a directory tree recursively, creating directories and overwriting existing
	 * files.
	 */
	private static void copyTree(File from, File to) throws Exception
	{
		if (from.isDirectory()) {
			to.mkdirs();
			for (File c : from.listFiles()) {
				copyTree(c, new File(to, c.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
