/*
 * Runs the staffAndAssets batch end to end and checks each step's output spreadsheets and the
 * database rows the steps wrote. The @BeforeClass method copies the LDIF input, empties the batch
 * directory and runs one version on the unchanged samples. The first two tests only inspect that
 * shared run. The next two upload altered inputs as further versions of the same batch, and the
 * last two write their own batch definitions into the top layer. The helpers build a run with
 * uploaded inputs, read a step's output, list a column's values and fetch one query row as text
 * joined with "|".
 */
package norbelio.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import norbelio.misc.TtConfig;
import norbelio.test.TestDb;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the shipped sample batch transform/staffAndAssets.transform the way the workbench does
 * (TransformVersionsServlet ?new, the input uploads, TransformRunServlet ?run) on the sample
 * spreadsheets in config/layers/core/transform/samples, against the test database.
 */
public class TransformBatchRunTest {

	static final String BATCH = "staffAndAssets";
	static final File SAMPLES = new File("config/layers/core/transform/samples");

	/** The version run once on the unchanged sample input. */
	static TransformBatchRun sample;

	@BeforeClass
	public static void runSampleBatch() throws Exception {
		// The database is dropped, recreated and seeded at most once per JVM, before any step
		// reads or writes it.
		TestDb.init();

		// The ldif step reads local-data/people.ldif in the top layer.
		Files.copy(new File("config/layers/site/local-data/people.ldif").toPath(),
				new File(TtConfig.cfgLocalFilename("local-data", "people.ldif")).toPath(),
				StandardCopyOption.REPLACE_EXISTING);

		// Start from an empty batch directory.
		File dir = new File(TransformBatch.batchDir(BATCH));
		// Files left by earlier test runs would otherwise remain beside this run's files; delete()
		// leaves any non-empty subdirectory in place.
		for (File f : dir.listFiles()) {
			f.delete();
		}

		sample = newVersion(read("staff.xls"), read("assets.xls"));
		// In newVersion, readyToRun() was false before the uploads; writing both input files is
		// what the test expects to make the version ready.
		assertTrue(sample.readyToRun());
		sample.run();
	}

	/** As the workbench does: a new version, then its inputs uploaded. */
	static TransformBatchRun newVersion(TransformData staff, TransformData assets) throws Exception {
		// The version is one past what findLastBatchNo returns, for example 2 when it returns 1,
		// so each call makes a new version after the existing ones.
		String version = "" + (TransformBatch.findLastBatchNo(BATCH) + 1);
		TransformBatchRun run = new TransformBatchRun(BATCH, version);
		run.setStatus("new");
		assertFalse(run.readyToRun());
		// Inputs are numbered from 1: staff is written as input 1 and assets as input 2.
		Spreadsheet.writeSpreadsheet(null, staff, run.inputFilename(1));
		Spreadsheet.writeSpreadsheet(null, assets, run.inputFilename(2));
		return run;
	}

	static TransformData read(String sampleName) throws Exception {
		return Spreadsheet.readSpreadsheet(null, new File(SAMPLES, sampleName).getPath());
	}

	static TransformData stepOutput(TransformBatchRun run, int stepNo, int fileNo) throws Exception {
		String file = run.findStepDataFile(stepNo, "output", fileNo);
		// A missing file fails the test with the step and file number in the message, instead of a
		// null error later on.
		assertNotNull("step " + stepNo + " output " + fileNo, file);
		return Spreadsheet.readSpreadsheet(null, file);
	}

	/** The values of one column, in row order. */
	static List<String> column(TransformData data, String name) throws Exception {
		int col = data.getColumnNo(name);
		// getColumnNo gives -1 for an absent column, as the status check in the first test relies
		// on, so this assertion fails with the column's name.
		assertTrue("column " + name, col >= 0);
		List<String> values = new ArrayList<String>();
		for (int row = 0; row < data.getNumRows(); row++) {
			values.add(data.getString(row, col));
		}
		return values;
	}

	/**
	 * Returns an ArrayList, so assertEquals compares it element by element with the list from
	 * column().
	 */
	static List<String> list(String... values) {
		List<String> l = new ArrayList<String>();
		for (String v : values) {
			l.add(v);
		}
		return l;
	}

	@Test
	public void sampleBatchOutputsHoldWhatEachStepComputed() throws Exception {
		assertEquals("done", sample.findStatus());
		assertEquals(TransformBatchRun.DESCRIPTION_COMPLETE, sample.statusDescription());
		// All twelve steps of the sample batch are checked, not only the run's overall status.
		for (int step = 1; step <= 12; step++) {
			assertEquals("step " + step, "done", sample.findStepStatus(step));
		}

		// 2 literal
		TransformData departments = stepOutput(sample, 2, 1);
		assertEquals(list("FIN", "IT", "HR"), column(departments, "deptCode"));
		assertEquals("Information Technology", departments.getString(1, departments.getColumnNo("deptName")));

		// 3 transform: the staff who left are filtered out, then the status column deleted
		TransformData active = stepOutput(sample, 3, 1);
		// jsmith appears twice here; step 7 later reports the second one as a conflict.
		assertEquals(list("jsmith", "awong", "bchan", "jsmith"), column(active, "userCode"));
		assertEquals(-1, active.getColumnNo("status"));

		// 4 join, 5 sort
		TransformData sorted = stepOutput(sample, 5, 1);
		// deptName was filled in by the join of step 4, and the sort keeps all four rows of step
		// 4.
		assertEquals(list("Chan", "Smith", "Smythe", "Wong"), column(sorted, "lastName"));
		assertEquals(list("Human Resources", "Finance", "Finance", "Information Technology"), column(sorted, "deptName"));
		assertEquals(4, stepOutput(sample, 4, 1).getNumRows());

		// 6 copy: two identical outputs; the batch's first output is the second copy
		assertEquals(column(sorted, "userCode"), column(stepOutput(sample, 6, 1), "userCode"));
		// outputFilename(1) is the batch's first final output, which here is the copy step's
		// second output, described as forReport.
		TransformData report = Spreadsheet.readSpreadsheet(null, sample.outputFilename(1));
		assertEquals("forReport", report.getDescription());
		assertEquals(column(sorted, "employeeId"), column(report, "employeeId"));

		// 10 dbSelect, 11 itasmSelect
		assertEquals(list("ITM-100", "ITM-200"), column(stepOutput(sample, 10, 1), "item_number"));
		assertEquals(list("Data Centre 1", "Data Centre 2"), column(stepOutput(sample, 11, 1), "description"));

		// 12 ldif: the people under ou=people only
		TransformData people = stepOutput(sample, 12, 1);
		assertEquals(list("jsmith", "awong", "bchan"), column(people, "uid"));
		assertEquals(list("John Smith", "Alice Wong", "Bob Chan"), column(people, "cn"));
		assertEquals("alice.wong@example.com", people.getString(1, people.getColumnNo("mail")));

		// Every final output was copied
		for (int n = 1; n <= 8; n++) {
			// Only the existence of each of the eight final output files is checked.
			assertTrue("output " + n, new File(sample.outputFilename(n)).exists());
		}
	}

	@Test
	public void assetLoadAndEmployeeUpdateWriteThroughXpcAndReportPerRow() throws Exception {
		// 7 employeeUpdate: three people added, the second jsmith is a conflict
		TransformData changes = stepOutput(sample, 7, 1);
		// Three rows for four staff: the row whose user code was already taken goes to the second
		// output instead.
		assertEquals(list("bchan", "jsmith", "awong"), column(changes, "userCode"));
		assertTrue(column(changes, "result").get(1).startsWith("Added user 'jsmith'"));
		TransformData conflicts = stepOutput(sample, 7, 2);
		assertEquals(list("E105"), column(conflicts, "employeeId"));
		// The message names the employee that already holds the code, E101, not the rejected E105.
		assertEquals("Error: user code 'jsmith' is used by a employee 'E101'", column(conflicts, "result").get(0));

		// 9 assetLoad: two loaded, one with an unknown location rejected
		TransformData loaded = stepOutput(sample, 9, 1);
		assertEquals(list("A-1001", "A-1002"), column(loaded, "Asset Number"));
		assertEquals("Loaded asset 'A-1001'", column(loaded, "Result").get(0));
		TransformData rejected = stepOutput(sample, 9, 2);
		assertEquals(list("A-1003"), column(rejected, "Asset Number"));
		// The rejected asset must leave no database row behind, which the count for A-1003 below
		// checks.
		assertEquals("Error: unknown Location", column(rejected, "Result").get(0));

		Connection con = TestDb.connect();
		try {
			// one() joins the columns with "|", so "John Smith|E" is fullname followed by
			// user_type.
			assertEquals("John Smith|E", one(con, "select u.fullname, u.user_type from sys_user_master u"
					+ " join co_employee e on e.co_employee_link = u.user_link"
					+ " where u.user_code = ? and e.employee_id = ?", "jsmith", "E101"));
			assertEquals("alice.wong@example.com", one(con, "select c.work_email from co_contact_master c"
					+ " join co_employee e on c.owner_string_link = e.co_employee_link"
					+ " where c.contact_type = 'EM' and e.employee_id = ?", "E102"));
			// E105 only reached the conflict output, so no employee row may exist for it.
			assertEquals("0", one(con, "select count(*) from co_employee where employee_id = ?", "E105"));

			// The item's link ties the next checks together: the barcode, the network data, the
			// physical location and the attributes all refer to it.
			String link = one(con, "select sk_serialized_item_link from sk_serialized_item where asset_no = ?", "A-1001");
			assertEquals("SN-0001|Rack server", one(con, "select s.serial_no, m.description from sk_serialized_item s"
					+ " join sk_item_master m on m.sk_item_master_link = s.sk_item_master_link where s.asset_no = ?", "A-1001"));
			assertEquals(link, one(con, "select document_key from sys_barcode where barcode = ?", "BC-1001"));
			assertEquals("srv01|192.0.2.11", one(con, "select host_name, ip_address from sk_network_information"
					+ " where sk_serialized_item_link = ?", link));
			assertEquals("Data Centre 1|12", one(con, "select l.description, d.u_pos from co_physical_location_doc d"
					+ " join co_physical_location l on l.co_physical_location_link = d.co_physical_location_link"
					+ " where d.document_key = ?", link));
			// group_concat ordered by attr_name returns the values as one comma-separated string
			// that does not depend on row order.
			assertEquals("AIS-501,BANK-77", one(con, "select group_concat(attr_value order by attr_name) from co_attributes"
					+ " where item_key = ?", link));
			assertEquals("0", one(con, "select count(*) from sk_serialized_item where asset_no = ?", "A-1003"));
		} finally {
			con.close();
		}
	}

	/** The first row of a query, its columns joined with "|". */
	static String one(Connection con, String sql, String... params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			// A query with no rows fails the test with the SQL as the message; only the first row
			// is read.
			assertTrue(sql, rs.next());
			StringBuilder sb = new StringBuilder();
			for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
				// There is no separator before the first column; an SQL NULL is appended as the
				// text "null".
				sb.append(c > 1 ? "|" : "").append(rs.getString(c));
			}
			return sb.toString();
		} finally {
			ps.close();
		}
	}

	@Test
	public void joinWithUnknownKeyGivesPartialAndRetryFile() throws Exception {
		TransformData staff = read("staff.xls");
		int row = staff.getNumRows();
		// Eight values in the sample's column order; the department code XX matches no department,
		// so the join of step 4 rejects the row.
		String[] values = { "zlee", "zoe.lee@example.com", "E106", "Zoe", "Lee", "Zoe Lee", "XX", "A" };
		for (int col = 0; col < values.length; col++) {
			// row equals getNumRows(), so these values form a new row after the last one.
			staff.setValue(row, col, values[col]);
		}
		TransformBatchRun run = newVersion(staff, read("assets.xls"));
		run.run();

		// One rejected row makes step 4 and the whole run partial rather than failed; with
		// invalidKeyMode fail, a later test expects failed instead.
		assertEquals("partial", run.findStatus());
		assertEquals(TransformBatchRun.DESCRIPTION_PARTIAL, run.statusDescription());
		assertEquals("partial", run.findStepStatus(4));
		assertFalse(column(stepOutput(run, 4, 1), "userCode").contains("zlee"));

		// The rejected row waits in retry version <v>.1, as the restart input of step 4
		TransformBatchRun retry = new TransformBatchRun(BATCH, run.getVersion() + ".1");
		String file = retry.findStepDataFile(4, "restart", 1);
		assertNotNull(file);
		TransformData rejects = Spreadsheet.readSpreadsheet(null, file);
		assertEquals(list("zlee"), column(rejects, "userCode"));
		assertEquals(list("Unknown key"), column(rejects, "rejectionReason"));
		// The restart input was stored under step 4, and the retry is expected to resume there.
		assertEquals(4, retry.findRestartStep());

		boolean listed = false;
		Enumeration<TransformBatchRun> versions = TransformBatch.getVersions(BATCH);
		while (versions.hasMoreElements()) {
			// Once any version matches, listed stays true, while the loop still consumes every
			// version.
			listed |= versions.nextElement().getVersion().equals(retry.getVersion());
		}
		assertTrue(listed);
	}

	@Test
	public void checkColumnsWithMissingColumnFailsTheRun() throws Exception {
		TransformData staff = read("staff.xls");
		// Every column but workEmail
		TransformData noEmail = staff.slice(new int[] { 0, 2, 3, 4, 5, 6, 7 });
		TransformBatchRun run = newVersion(noEmail, read("assets.xls"));
		try {
			run.run();
			fail("the run should fail");
		} catch (TransformException e) {
			// The run is expected to stop before any step status or output is written, as the null
			// and false checks below confirm.
			assertTrue(e.getMessage(), e.getMessage().contains("missing column (workEmail"));
		}
		assertNull(run.findStepStatus(1));
		assertNull(run.findStepDataFile(2, "output", 1));
		assertFalse(run.hasRun());
	}

	/** A batch of the given definition in the top layer, its directory emptied, as version 1. */
	static TransformBatchRun definedBatch(String batch, String definition) throws Exception {
		// The definition is written as <batch>.transform under the top layer's transform folder,
		// and then the batch's directory is emptied so that version 1 starts without files.
		Files.write(new File(TtConfig.cfgLocalFilename("transform", batch + ".transform")).toPath(),
				definition.getBytes("UTF-8"));
		for (File f : new File(TransformBatch.batchDir(batch)).listFiles()) {
			f.delete();
		}
		return new TransformBatchRun(batch, "1");
	}

	@Test
	public void aFailedStepFailsTheRunThoughALaterStepIsDone() throws Exception {
		// Step 3 joins staff code XX against departments that hold only IT, with invalidKeyMode
		// fail; step 4 does not use its output.
		TransformBatchRun run = definedBatch("failedStep", "<transform>"
				+ "<step><name>depts</name><type>literal</type><output>depts</output>"
				+ "<row><deptCode>IT</deptCode><deptName>Information Technology</deptName></row></step>"
				+ "<step><name>staff</name><type>literal</type><output>staff</output>"
				+ "<row><userCode>zlee</userCode><deptCode>XX</deptCode></row></step>"
				+ "<step><name>staffDept</name><type>join</type><input>staff.staff</input><input>depts.depts</input>"
				+ "<output>staffDept</output><foreignKey>deptCode</foreignKey><key>deptCode</key>"
				+ "<join>deptName</join><invalidKeyMode>fail</invalidKeyMode></step>"
				+ "<step><name>after</name><type>literal</type><output>after</output><row><a>1</a></row></step>"
				+ "</transform>");
		run.run();

		assertEquals("failed", run.findStepStatus(3));
		// Step 4 is still done after step 3 failed, yet the run as a whole is reported as failed.
		assertEquals("done", run.findStepStatus(4));
		assertEquals("failed", run.findStatus());
		assertEquals(TransformBatchRun.DESCRIPTION_FAILED, run.statusDescription());
	}

	@Test
	public void ldifJoinsAFoldedLineDirectly() throws Exception {
		// In LDIF, a line that starts with a space continues the line before it, so the dn unfolds
		// to uid=zlee,ou=people,dc=example,dc=com and cn unfolds to Zoe Lee.
		Files.write(new File(TtConfig.cfgLocalFilename("local-data", "folded.ldif")).toPath(), ("version: 1\n\n"
				+ "dn: uid=zlee,ou=peo\n ple,dc=example,dc=com\n"
				+ "uid: zlee\n"
				+ "cn: Zoe L\n ee\n").getBytes("UTF-8"));
		TransformBatchRun run = definedBatch("foldedLdif", "<transform>"
				+ "<step><name>directory</name><type>ldif</type><output>directory</output><ldifFile>folded.ldif</ldifFile>"
				+ "<dn><uid>*</uid><ou>people</ou><dc>example</dc><dc>com</dc></dn><select>uid</select><select>cn</select></step>"
				+ "</transform>");
		run.run();

		TransformData people = stepOutput(run, 1, 1);
		assertEquals(list("zlee"), column(people, "uid"));
		assertEquals(list("Zoe Lee"), column(people, "cn"));
	}
}
