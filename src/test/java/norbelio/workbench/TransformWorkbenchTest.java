package norbelio.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import norbelio.misc.TtConfig;
import norbelio.test.WebServer;
import norbelio.transform.Spreadsheet;
import norbelio.transform.TransformData;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A transform batch run from the workbench, through HTTP: Transforms menu, the batch list, the
 * versions tab (a new version), the run tab (inputs uploaded, run, each step's status, an output
 * downloaded). The step rules themselves are in norbelio.transform.TransformBatchRunTest.
 */
public class TransformWorkbenchTest
{
	static final String LIST = "/servlet/norbelio.workbench.TransformListServlet";
	static final String VERSIONS = "/servlet/norbelio.workbench.TransformVersionsServlet";
	static final String RUN = "/servlet/norbelio.workbench.TransformRunServlet";
	static final String BATCH = "staffAndAssets";
	static final File SAMPLES = new File("config/layers/core/transform/samples");

	@BeforeClass
	public static void start() throws Exception
	{
		WebServer.start();
		// The ldif step reads local-data/people.ldif in the top layer.
		Files.copy(new File("config/layers/site/local-data/people.ldif").toPath(),
				new File(TtConfig.cfgLocalFilename("local-data", "people.ldif")).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * A sample sheet with its keys prefixed, so the rows this run writes to the database do not
	 * meet those of TransformBatchRunTest in the same database.
	 */
	static byte[] sample(String name, String... keyColumns) throws Exception
	{
		TransformData data = Spreadsheet.readSpreadsheet(null, new File(SAMPLES, name).getPath());
		for (String column : keyColumns) {
			int col = data.getColumnNo(column);
			for (int row = 0; row < data.getNumRows(); row++) {
				data.setValue(row, col, "w" + data.getString(row, col));
			}
		}
		return xls(data);
	}

	static byte[] xls(TransformData data) throws Exception
	{
		File file = File.createTempFile("wbtransform", ".xls");
		file.deleteOnExit();
		Spreadsheet.writeSpreadsheet(null, data, file.getPath());
		return Files.readAllBytes(file.toPath());
	}

	static TransformData data(byte[] xls) throws Exception
	{
		File file = File.createTempFile("wbtransform", ".xls");
		file.deleteOnExit();
		Files.write(file.toPath(), xls);
		return Spreadsheet.readSpreadsheet(null, file.getPath());
	}

	@Test
	public void aBatchRunsFromTheTransformsMenu() throws Exception
	{
		WbBrowser b = new WbBrowser();
		String page = b.signIn();
		page = b.get(WbBrowser.MENU + "?op=xpcList");
		assertTrue(page, page.contains("href=\"/ttsvr" + LIST + "\">Transforms</a>"));

		// The batch list, then the batch's versions
		page = b.get(LIST);
		assertTrue(page, page.contains("<h2>Transform batches</h2>"));
		page = b.get(LIST + "?tabId=" + WbBrowser.tabId(page) + "&select=Y&batchName=" + BATCH);
		assertTrue(page, page.contains("<h2>Transform batch " + BATCH + "</h2>"));
		String versionsTab = WbBrowser.tabIdOf(page, "Transform [" + BATCH + "]");

		// A new version opens its run tab
		page = b.get(VERSIONS + "?tabId=" + versionsTab + "&new=Y");
		String version = WbBrowser.first(page, "<h2>Transform batch " + BATCH + ", version (\\d+)</h2>");
		String runTab = WbBrowser.tabIdOf(page, "Data [" + BATCH + "-" + version + "]");
		assertTrue(page, page.contains(">Waiting for Files</b>"));

		// Upload the two inputs
		String[][] inputs = { { "staff.xls", "userCode", "employeeId", "workEmail" },
				{ "assets.xls", "Asset Number", "Serial Number", "Barcode" } };
		for (int fileNo = 1; fileNo <= 2; fileNo++) {
			String[] in = inputs[fileNo - 1];
			page = b.get(RUN + "?tabId=" + runTab + "&upload=batchInput&fileNo=" + fileNo);
			assertTrue(page, page.contains("enctype=\"multipart/form-data\""));
			page = b.postFile(RUN, in[0], sample(in[0], in[1], in[2], in[3]), "batchName", BATCH, "version", version);
			assertTrue(page, page.contains("download=batchInput&amp;fileNo=" + fileNo + "&"));
		}
		assertTrue(page, page.contains(">Ready to Run</b>"));

		// Run: every step's status on the page
		page = b.get(RUN + "?tabId=" + runTab + "&run=Y");
		assertTrue(page, page.contains(">Complete</b>"));
		assertEquals(page, 12, WbBrowser.count(page, "<td>done</td>"));

		// Download the first output (the report copy of the sorted staff)
		String link = WbBrowser.first(page, "href=\"([^\"]*download=batchOutput&amp;fileNo=1&amp;[^\"]*)\"");
		byte[] xls = b.getBytes(link.replace("&amp;", "&").substring("/ttsvr".length()));
		assertEquals(200, b.getStatus());
		File file = File.createTempFile("wbtransform", ".xls");
		file.deleteOnExit();
		Files.write(file.toPath(), xls);
		TransformData report = Spreadsheet.readSpreadsheet(null, file.getPath());
		List<String> users = new ArrayList<String>();
		for (int row = 0; row < report.getNumRows(); row++) {
			users.add(report.getString(row, report.getColumnNo("userCode")));
		}
		assertEquals("[wbchan, wjsmith, wjsmith, wawong]", users.toString());
	}

	@Test
	public void aPartialRunRunsOnFromItsRestartStepWithTheCorrectedFile() throws Exception
	{
		WbBrowser b = new WbBrowser();
		b.signIn();
		String page = b.get(LIST);
		page = b.get(LIST + "?tabId=" + WbBrowser.tabId(page) + "&select=Y&batchName=" + BATCH);
		String versionsTab = WbBrowser.tabIdOf(page, "Transform [" + BATCH + "]");
		page = b.get(VERSIONS + "?tabId=" + versionsTab + "&new=Y");
		String version = WbBrowser.first(page, "<h2>Transform batch " + BATCH + ", version (\\d+)</h2>");
		String runTab = WbBrowser.tabIdOf(page, "Data [" + BATCH + "-" + version + "]");

		// The staff with one more person, of an unknown department
		TransformData staff = data(sample("staff.xls", "userCode", "employeeId", "workEmail"));
		String[] zoe = { "wzlee", "zoe.lee@example.com", "wE106", "Zoe", "Lee", "Zoe Lee", "XX", "A" };
		int row = staff.getNumRows();
		for (int col = 0; col < zoe.length; col++) {
			staff.setValue(row, col, zoe[col]);
		}
		b.get(RUN + "?tabId=" + runTab + "&upload=batchInput&fileNo=1");
		b.postFile(RUN, "staff.xls", xls(staff), "batchName", BATCH, "version", version);
		b.get(RUN + "?tabId=" + runTab + "&upload=batchInput&fileNo=2");
		b.postFile(RUN, "assets.xls", sample("assets.xls", "Asset Number", "Serial Number", "Barcode"), "batchName", BATCH, "version", version);
		page = b.get(RUN + "?tabId=" + runTab + "&run=Y");
		assertTrue(page, page.contains(">Partially completed</b>"));

		// The retry version: its restart file downloaded, corrected, uploaded and run
		String retry = version + ".1";
		page = b.get(VERSIONS + "?tabId=" + versionsTab + "&select=Y&batchName=" + BATCH + "&version=" + retry);
		String retryTab = WbBrowser.tabIdOf(page, "Data [" + BATCH + "-" + retry + "]");
		String link = WbBrowser.first(page, "href=\"([^\"]*version=" + retry.replace(".", "\\.") + "&amp;download=input&amp;stepNo=4&amp;fileNo=1&amp;[^\"]*)\"");
		TransformData rejects = data(b.getBytes(link.replace("&amp;", "&").substring("/ttsvr".length())));
		rejects.setValue(0, rejects.getColumnNo("deptCode"), "IT");
		page = b.get(RUN + "?tabId=" + retryTab + "&upload=retry&stepNo=4&fileNo=1");
		page = b.postFile(RUN, "restart.xls", xls(rejects), "batchName", BATCH, "version", retry);
		assertTrue(page, page.contains(">Ready to Run</b>"));
		page = b.get(RUN + "?tabId=" + retryTab + "&run=Y");
		assertTrue(page, page.contains(">Complete</b>"));
		assertEquals(page, 9, WbBrowser.count(page, "<td>done</td>"));

		// The corrected person went on through the steps after the restart step
		link = WbBrowser.first(page, "href=\"([^\"]*download=batchOutput&amp;fileNo=2&amp;[^\"]*)\"");
		TransformData changes = data(b.getBytes(link.replace("&amp;", "&").substring("/ttsvr".length())));
		assertEquals(1, changes.getNumRows());
		assertEquals("wzlee", changes.getString(0, changes.getColumnNo("userCode")));
		assertTrue(changes.getString(0, changes.getColumnNo("result")).startsWith("Added user 'wzlee'"));
	}
}
