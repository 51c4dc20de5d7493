/*
 * Requests the utility and ExportDb servlets through the test web server and checks the pages,
 * files and database changes they produce. The class setup builds table k_schema_util and writes
 * an entity for it that differs in three ways, so the schema servlet has one column to add, one to
 * widen and one to delete; teardown removes both. Other tests set a system property or write a
 * dataset file for the length of one test and undo it in a finally block. ExportDb responses are
 * split into lines and compared with the expected marker, header and data lines.
 */
package norbelio.util;

import static norbelio.workbench.ToolsSupport.attribute;
import static norbelio.workbench.ToolsSupport.query;
import static norbelio.workbench.ToolsSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.workbench.ToolsSupport;

/**
 * The servlets of norbelio.util and norbelio.exportDb, requested as a user does: the standalone
 * schema update (entity kSchemaUtil, written into the tests' top layer, whose table lacks a
 * column), the code and panel status reports, the entity documentation CSV files (setting
 * entityDocs.dir), and an ExportDb dataset of conf-exportDb.
 */
public class UtilServletsTest
{
	/**
	 * Kept from setUp so tearDown can remove the written entity.
	 */
	static File entity;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The server is started before the table and entity exist; the servlets are only requested
		// later, by the tests.
		WebServer.start();
		// The table has name as varchar(40) and a column obsolete; the entity declares name with
		// length 60 and adds note, so the servlet sees add note, widen name and delete obsolete.
		sql("drop table if exists k_schema_util",
				"create table k_schema_util (id int(11) not null auto_increment primary key, name varchar(40), obsolete int(11))");
		// The fourth argument is the length the schema servlet reports, as the expected
		// VARCHAR(60) and VARCHAR(80) show.
		entity = ToolsSupport.writeEntity("kSchemaUtil", "k_schema_util", attribute("id", 10, "IDENTITY", 0, true, null)
				+ attribute("name", 20, "VARCHAR", 60, false, null) + attribute("note", 30, "VARCHAR", 80, false, null));
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		// The entity is removed before the table is dropped.
		ToolsSupport.removeEntities(entity);
		sql("drop table if exists k_schema_util");
	}

	@Test
	public void updateSchemaServletShowsAndAltersTheTable() throws Exception
	{
		ToolsSupport.Client c = new ToolsSupport.Client();
		String page = c.get("/servlet/norbelio.util.UpdateSchemaServlet?selectEntity=Y");
		assertTrue(page, page.contains("<option value=\"kSchemaUtil\">"));

		// Each change is offered as a checkbox named by action prefix and table.column, such as
		// add_k_schema_util.note.
		page = c.get("/servlet/norbelio.util.UpdateSchemaServlet?entity=kSchemaUtil");
		assertTrue(page, page.contains("Changes for entity kSchemaUtil"));
		assertTrue(page, page.contains("name='add_k_schema_util.note'"));
		assertTrue(page, page.contains("Update name VARCHAR(40) ->  VARCHAR(60)"));
		assertTrue(page, page.contains("name='delete_k_schema_util.obsolete'"));
		// id is declared as an identity key and the table's id is an auto_increment primary key,
		// so no update checkbox is expected.
		assertFalse("the key column is as the entity wants it", page.contains("update_k_schema_util.id"));

		// Only the checked changes are done
		page = c.get("/servlet/norbelio.util.UpdateSchemaServlet?entity=kSchemaUtil&doUpdate=Y&add_k_schema_util.note=on&update_k_schema_util.name=on");
		assertTrue(page, page.contains("ALTER TABLE k_schema_util ADD note VARCHAR(80)"));
		// The delete checkbox was not sent, so that change is listed as skipped.
		assertTrue(page, page.contains("Delete obsolete INT(11) ... skipped"));
		assertTrue(page, page.contains("-- Update complete --"));
		String columns = "select group_concat(column_name, ' ', column_type order by ordinal_position) from information_schema.columns"
				+ " where table_schema = database() and table_name = 'k_schema_util'";
		// Columns are listed in ordinal order: note is appended last, name is now varchar(60) and
		// obsolete is still there.
		assertEquals("id int(11),name varchar(60),obsolete int(11),note varchar(80)", query(columns));
	}

	@Test
	public void codeAndPanelStatusReports() throws Exception
	{
		ToolsSupport.Client c = new ToolsSupport.Client();
		String page = c.get("/servlet/norbelio.util.CodeStatusReport");
		// The client keeps the status of the last request.
		assertEquals(200, c.status);
		assertTrue(page, page.contains("UiModule Development Status"));
		assertTrue(page, page.contains("norbelio.workflow.WorkflowListUIM"));
		page = c.get("/servlet/norbelio.util.PanelStatusReport");
		assertEquals(200, c.status);
		assertTrue(page, page.contains("Panel Development Status"));
	}

	@Test
	public void entityDocumentationCsvFiles() throws Exception
	{
		File dir = Files.createTempDirectory("entityDocs").toFile();
		// The property points the servlet's CSV output at the temporary directory; it is cleared
		// in finally so later tests see it unset.
		System.setProperty("entityDocs.dir", dir.getPath());
		try {
			ToolsSupport.Client c = new ToolsSupport.Client();
			String page = c.get("/servlet/norbelio.util.EntityDocsServlet");
			assertTrue(page, page.contains("Entity sysUserMaster<br/>"));
			// One CSV file per entity, named after it; the first line is the quoted header and the
			// second starts with the first attribute.
			List<String> lines = Files.readAllLines(new File(dir, "sysUserMaster.csv").toPath(), StandardCharsets.UTF_8);
			assertEquals("\"attribute\",\"label\",\"technical description\",\"user description\",\"note\"", lines.get(0));
			assertTrue(lines.toString(), lines.get(1).startsWith("\"userCode\","));

			page = c.get("/servlet/norbelio.util.EntityLinksCsvServlet");
			File links = new File(dir, "entityLinks.csv");
			// The page names the file it wrote, which must be entityLinks.csv in the same
			// directory.
			assertTrue(page, page.contains("Wrote to " + links.getPath()));
			assertTrue(links.exists());
		} finally {
			System.clearProperty("entityDocs.dir");
			ToolsSupport.deleteTree(dir);
		}
	}

	@Test
	public void exportDbDatasetAsText() throws Exception
	{
		ToolsSupport.Client c = new ToolsSupport.Client();
		// Credentials, dataset name and the userCode filter all go as request parameters.
		String text = c.get("/servlet/norbelio.exportDb.ExportDbServlet?username=adm&password=demosystem&dataset=users&userCode=adm");
		// The expected layout is start marker, table name, column names, column types, key column,
		// one line per record and end marker; splitting on \r?\n accepts either line ending.
		assertEquals(Arrays.asList("EXPORT_DB_FIRST_LINE", "sys_user_master", "user_code, fullname, administrator",
				"VARCHAR, VARCHAR, VARCHAR", "user_code", "\"adm\", \"Administrator\", \"Y\"", "EXPORT_DB_LAST_LINE"),
				Arrays.asList(text.trim().split("\r?\n")));
		// A quote in a value is doubled
		sql("update sys_user_master set fullname='The \"Boss\", 2' where user_code='adm'");
		try {
			text = c.get("/servlet/norbelio.exportDb.ExportDbServlet?username=adm&password=demosystem&dataset=users&userCode=adm");
			// The sixth line is the data row: the name The "Boss", 2 comes out quoted with each
			// inner quote doubled, and its comma stays inside the quotes.
			assertEquals("\"adm\", \"The \"\"Boss\"\", 2\", \"Y\"", text.trim().split("\r?\n")[5]);
		} finally {
			// Restores the name the first comparison expects, even when the assertion fails.
			sql("update sys_user_master set fullname='Administrator' where user_code='adm'");
		}

		// A wrong password gives an error line instead of data.
		text = c.get("/servlet/norbelio.exportDb.ExportDbServlet?username=adm&password=wrong&dataset=users&userCode=adm");
		assertTrue(text, text.startsWith("EXPORT_DB_ERROR_LINE"));
		// A dataset name containing .. also gives an error line.
		text = c.get("/servlet/norbelio.exportDb.ExportDbServlet?username=adm&password=demosystem&dataset=../conf/date");
		assertTrue(text, text.startsWith("EXPORT_DB_ERROR_LINE"));
	}

	@Test
	public void exportDbDatasetWithAFixedLikePattern() throws Exception
	{
		// Written into the top layer's conf-exportDb, so the request can name it as dataset
		// adminLike.
		File dataset = new File(ToolsSupport.TOP_LAYER, "conf-exportDb/adminLike.dataset");
		dataset.getParentFile().mkdirs();
		// The dataset fixes its own filter, a like on userCode with %ministrator, and maps only
		// user_code as the primary key.
		Files.write(dataset.toPath(), ("<dataset><username>*</username>"
				+ "<xpc><phinza.D.sysUserMaster method=\"select\"><userCode op=\"like\">%ministrator</userCode></phinza.D.sysUserMaster></xpc>"
				+ "<entity>sysUserMaster</entity><table>sys_user_master</table>"
				+ "<mapping><column>user_code</column><type>VARCHAR</type><key>primary</key><attribute>userCode</attribute></mapping>"
				+ "</dataset>").getBytes(StandardCharsets.UTF_8));
		try {
			String text = new ToolsSupport.Client().get("/servlet/norbelio.exportDb.ExportDbServlet?username=adm&password=demosystem&dataset=adminLike");
			// With one mapped column each header line holds just user_code, and the single data
			// row is the record matched by the fixed pattern.
			assertEquals(Arrays.asList("EXPORT_DB_FIRST_LINE", "sys_user_master", "user_code", "VARCHAR", "user_code",
					"\"administrator\"", "EXPORT_DB_LAST_LINE"), Arrays.asList(text.trim().split("\r?\n")));
		} finally {
			// The dataset file is removed whether or not the assertion passes.
			dataset.delete();
		}
	}
}
