package norbelio.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;
import norbelio.test.WebServer;

/**
 * The repository's tools on the legacy tables of sql/translation.sql: GetAllTranslationServlet
 * (the translation file), SetPrloadType (a program); and MTUtility against the Systran stand-in
 * stubs/systran/SystranStub.java.
 */
public class RepositoryToolsTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		TestDb.init();
	}

	@Test
	public void getAllTranslationWritesTheTranslationFile() throws Exception
	{
		WebServer.start();
		// The servlet also writes this file in the working directory. The file is compared with
		// the response and removed even when an assertion fails.
		File file = new File("AllTranslation.txt");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(WebServer.url()
					+ "/servlet/norbelio.repository.GetAllTranslationServlet").openConnection();
			assertEquals(200, con.getResponseCode());
			assertEquals("attachment; filename=AllTranslation.txt", con.getHeaderField("Content-Disposition"));
			List<String> lines = new ArrayList<String>();
			// The response is UTF-16, like the file read at the end of the test.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-16"));
			for (String line; (line = in.readLine()) != null;) {
				lines.add(line);
			}
			in.close();
			// Sorted and unique; "Users" and "Saves" count as "User" and "Save", the primitive
			// entity and empty texts are left out, the first table read wins.
			assertEquals(Arrays.asList("Cancel=Abbrechen", "Companies=Firmen", "Company name=Firmenname",
					"Company number=Firmennummer", "Company=Firma", "Employee=Mitarbeiter", "Main menu=Hauptmenü",
					"Maintain the companies=Firmen pflegen", "My tasks=Meine Aufgaben", "Save=Speichern",
					"Tasks=Aufgaben", "User code=Benutzerkennung", "User=Benutzer"), lines);
			assertEquals(lines, Files.readAllLines(file.toPath(), StandardCharsets.UTF_16));
		} finally {
			file.delete();
		}
	}

	/**
	 * The developer's test servlet edits companyNo of coCompany into the top layer, saves it and
	 * lists the layers' versions through the workbench's EntityEditor. The saved file (in the
	 * tests' top layer) is removed afterwards.
	 */
	@Test
	public void philsTestServletRuns() throws Exception
	{
		WebServer.start();
		File saved = new File("target/test-site/entities/entity.phinza.D.coCompany.xml");
		try {
			WebServer.Browser b = new WebServer.Browser();
			String page = b.get("/servlet/norbelio.repository.PhilsTestServlet");
			assertEquals(page, 200, b.getStatus());
			assertTrue(page, page.startsWith("All is ok\nEntity in layer "));
			assertTrue(page, page.contains("Something to save"));
			assertTrue(page, page.contains("- companyNo  (Company no) -> core.attrib[D:phinza:coCompany:companyNo]"));
			assertTrue(page, page.contains("test-site.entity[D:phinza:coCompany], plugins, core.entity[D:phinza:coCompany]\n"
					+ "companyNo [5](*), , companyNo [10]"));
			assertTrue(saved.exists());
		} finally {
			saved.delete();
			// Saving also leaves a backup copy beside the file. Both are removed so neither
			// carries over to the next run.
			new File(saved.getParentFile(), "backup." + saved.getName()).delete();
		}
	}

	@Test
	public void setPrloadTypeSetsThePreloadTypeOfLinks() throws Exception
	{
		// The program runs in its own JVM so that its exit status and all its output can be
		// checked. On failure, the output goes into the assertion message.
		ProgramRun run = ProgramRun.run(SetPrloadType.class.getName());
		assertEquals(run.toString(), 0, run.status);
		// (?s) lets .* cross the line ends of the multi-line output.
		assertTrue(run.toString(), run.output.matches("(?s).*There are \\d+ coCompany records.*"));
		Connection con = TestDb.connect();
		try {
			ResultSet rs = con.createStatement().executeQuery(
					"select entity_name, attribute_name, preload_type from attribute order by entity_name, attribute_name");
			StringBuilder types = new StringBuilder();
			while (rs.next()) {
				types.append(rs.getString(1)).append('.').append(rs.getString(2)).append('=').append(rs.getString(3))
						.append(' ');
			}
			// Links to small tables (20 rows or fewer) get "L"; unique keys and non-links keep theirs.
			assertEquals("coCompany.companyName=- coCompany.companyNo=- coEmployee.employeeId=- coEmployee.userCode=L "
					+ "primitive.text=- sysUserMaster.companyNo=L sysUserMaster.userCode=- ", types.toString());
		} finally {
			con.close();
		}
	}

	/** One line: the tool waits about 10 s after each line (its delay between requests). */
	@Test
	public void mtUtilityTranslatesAStringsFileThroughTheStandIn() throws Exception
	{
		File dir = new File("target/mt-run");
		dir.mkdirs();
		// The colon inside the text is escaped with a backslash, and the output keeps it that way.
		// Unescaped colons separate the fields.
		Files.write(new File(dir, "strings.core.ja_JP.xml").toPath(),
				"Cancel\\: all:取消:workflow.jsp\n".getBytes(StandardCharsets.UTF_8));
		// A stale output file from an earlier run would otherwise satisfy the check at the end.
		new File(dir, "strings.core.MTOUT.xml").delete();
		// With port 0 the stub picks a free port and announces it on its first line. That line is
		// read before MTUtility starts.
		Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/systran/SystranStub.java", "0").redirectErrorStream(true).start();
		try {
			String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
			assertTrue(line, line != null && line.startsWith("SystranStub listening on port "));
			String port = line.substring("SystranStub listening on port ".length());
			ProgramRun run = ProgramRun.run(MTUtility.class.getName(), "-Dmt.dir=" + dir.getPath() + "/",
					"-Dmt.url=http://127.0.0.1:" + port + "/systran/box");
			assertEquals(run.toString(), 0, run.status);
		} finally {
			// Stopped even when the run fails, so no stub outlives the test.
			stub.destroy();
		}
		List<String> out = Files.readAllLines(new File(dir, "strings.core.MTOUT.xml").toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("Cancel\\: all:[en_zt] Cancel\\: all:workflow.jsp"), out);
	}
}
