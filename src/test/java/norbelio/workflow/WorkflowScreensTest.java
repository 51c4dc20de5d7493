/*
 * Logs in as adm before each test and drives the workflow runtime screens over HTTP. It checks
 * pages with regular expressions and the wf_ tables directly through JDBC. start() writes three
 * small workflow definitions and inserts instances 900001 to 900003 of them, which only
 * otherRunTimePages opens. The other tests start simpleApproval instances from its menu option.
 * They call login() again for a new browser before starting another instance or moving to another
 * screen. The helpers scrape ids and form actions from each page, so every request uses the ids
 * the server handed out.
 */
package norbelio.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;
import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The workflow screens through HTTP, after logging in as adm: starting the shipped workflow
 * simpleApproval from its menu option and working it (WorkflowTabUIM), the job list
 * (WorkflowListUIM), maintenance (WorkflowMaintUIM) and WorkflowTabServlet.
 */
public class WorkflowScreensTest {

	static final String MENU = "/servlet/norbelio.basic.MainMenuUIM";
	static final String SERVLETS = "/servlet/norbelio.workflow.";

	Browser b;

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
		// The definitions directory is created if needed before the files are written into it.
		File definitions = new File("target/test-site/conf-workflow");
		definitions.mkdirs();
		// A definition with no jsp element, used to show the missing-page error.
		Files.write(new File(definitions, "wfTestNoJsp.workflow").toPath(),
				"<workflow><name>wfTestNoJsp</name><label>No page</label><step><name>one</name></step></workflow>"
						.getBytes(StandardCharsets.UTF_8));
		// A checklist page definition with a single step named first.
		Files.write(new File(definitions, "wfTestPageChecklist.workflow").toPath(),
				("<workflow><name>wfTestPageChecklist</name><label>Checklist page</label>"
						+ "<jsp>workflow/workflowChecklist.jsp</jsp><autoConfig>checklist</autoConfig>"
						+ "<step><name>first</name><label>First</label></step></workflow>").getBytes(StandardCharsets.UTF_8));
		// An image page definition whose step sits at left 10, top 20 and has a Go button that
		// sets the status to started.
		Files.write(new File(definitions, "wfTestPageImage.workflow").toPath(),
				("<workflow><name>wfTestPageImage</name><label>Image page</label>"
						+ "<jsp>workflow/workflowShowImage.jsp</jsp><image>/ttsvr/images/workflow/plan.gif</image>"
						+ "<step><name>one</name><status>-</status><left>10</left><top>20</top>"
						+ "<control><name>go</name><type>button</type><label>Go</label>"
						+ "<action><type>setStatus</type><value>started</value></action></control></step></workflow>")
						.getBytes(StandardCharsets.UTF_8));
		Connection con = TestDb.connect();
		try {
			// One inactive instance per definition, with fixed ids and status "-", for
			// WorkflowTabServlet to open.
			con.createStatement().execute("insert into wf_workflow (workflow_id, type, value, status, active, description,"
					+ " parent_workflow_id) values (900001, 'wfTestNoJsp', '-', '-', 'N', '', 0),"
					+ " (900002, 'wfTestPageChecklist', '-', '-', 'N', '', 0), (900003, 'wfTestPageImage', '-', '-', 'N', '', 0)");
		} finally {
			con.close();
		}
	}

	@Before
	public void login() throws Exception {
		// Each call makes a new Browser and so a new session; tests call login() mid-way to start
		// over.
		b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem", "screenWidth",
				"1280", "screenHeight", "1024", "device", "", "timeZoneOffset", "0");
		assertEquals(200, b.getStatus());
	}

	/**
	 * Returns group 1 of the first match, and fails the test with the whole page when nothing
	 * matches.
	 */
	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	/**
	 * Collects group 1 of every match in page order; an empty list when there is none.
	 */
	static List<String> all(String page, String regex) {
		List<String> list = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(page);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	/**
	 * Runs a query with one string parameter and returns the first column of the first row, or
	 * null when there is no row. The connection closes either way.
	 */
	static String db(String sql, String id) throws Exception {
		Connection con = TestDb.connect();
		try {
			PreparedStatement s = con.prepareStatement(sql);
			s.setString(1, id);
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	/** Start a simpleApproval from the menu option; returns the page. */
	String startWorkflow() throws Exception {
		// Jumping to the workflowAdd-simpleApproval option creates a new instance and shows its
		// tab.
		String page = b.get(MENU + "?jumpToMenuOption=workflowAdd-simpleApproval");
		assertEquals(page, 200, b.getStatus());
		return page;
	}

	String press(String page, String step, String control) throws Exception {
		// The form action holds this tab's uimId; capturing from /servlet onward leaves out
		// whatever comes before it in the action. Every press posts value=done.
		String action = first(page, "action=\"[^\"]*(/servlet/norbelio\\.workflow\\.WorkflowTabUIM\\?uimId=\\d+)\"");
		return b.post(action, "step", step, "control", control, "value", "done");
	}

	@Test
	public void startAndWorkAWorkflowFromItsMenuOption() throws Exception {
		String page = startWorkflow();
		// The new instance's id comes from the heading and is used for all the database checks.
		String id = first(page, "<h2>Simple approval (\\d+)</h2>");
		assertEquals("-", first(page, "id=\"wfStatus\">([^<]*)<"));
		assertTrue(page, page.contains("id=\"step_request\"") && page.contains("id=\"step_closed\""));
		assertTrue(page, page.contains("name='control_request_next' value=\"Submit\""));
		assertFalse(page, page.contains("control_review_next"));

		// Submit: status and step value change in the database, with a history row
		page = press(page, "request", "next");
		assertEquals("review", first(page, "id=\"wfStatus\">([^<]*)<"));
		assertEquals("review", db("select status from wf_workflow where workflow_id=?", id));
		assertEquals("done", db("select value from wf_step_value where workflow_id=? and step_name='request'", id));
		// In the history, value1 holds the workflow id and value3 the new status; ordering by id
		// descending takes the newest row.
		assertEquals("review", db("select value3 from wf_status_history where value1=? order by id desc limit 1", id));
		assertTrue(page, page.contains("control_review_next") && page.contains("control_review_back"));
		assertFalse(page, page.contains("control_request_next"));

		// Approve: the monitor of step "approved" closes the workflow; the negated enabler hides Cancel
		page = press(page, "review", "next");
		assertEquals("closed", first(page, "id=\"wfStatus\">([^<]*)<"));
		assertEquals("closed", db("select status from wf_workflow where workflow_id=?", id));
		assertEquals("C", db("select active from wf_workflow where workflow_id=?", id));
		assertFalse(page, page.contains("control_request_cancel"));
		assertTrue(page, page.contains("control_request_details"));

		// Details: the status history, newest first
		page = press(page, "request", "details");
		// Three history rows by adm, newest first: closed, approved, review.
		assertEquals(all(page, "<tr><td>adm</td><td>[^<]*</td><td>([^<]*)</td>").toString(), "[closed, approved, review]");
		assertTrue(page, page.contains("<td>owner</td><td>sysUserMaster</td><td>adm</td>"));
		// The back link is taken without the context prefix and has &amp; turned back into &
		// before the GET.
		page = b.get(first(page, "id=\"wfBack\" href=\"" + WebServer.CONTEXT + "([^\"]*)\"").replace("&amp;", "&"));
		assertEquals("closed", first(page, "id=\"wfStatus\">([^<]*)<"));

		// A cancelled request is aborted; neither is in the job list any more
		login();
		page = startWorkflow();
		String cancelled = first(page, "<h2>Simple approval (\\d+)</h2>");
		press(page, "request", "cancel");
		// A cancelled request is left with active B.
		assertEquals("B", db("select active from wf_workflow where workflow_id=?", cancelled));
		login();
		page = b.get(MENU + "?jumpToMenuOption=workflowMyTasks");
		// The job list's section 0 search must show neither instance's select box.
		String jobs = b.get(SERVLETS + first(page, "(WorkflowListUIM\\?uimId=\\d+)") + "&section=0&op=search");
		assertFalse(jobs, jobs.contains("select_" + id + "\"") || jobs.contains("select_" + cancelled + "\""));
	}

	@Test
	public void jobListIsSortedAndOpensAJob() throws Exception {
		// Two instances are started, each in its own session, so the job list holds at least two.
		startWorkflow();
		login();
		startWorkflow();
		login();
		String page = b.get(MENU + "?jumpToMenuOption=workflowMyTasks");
		String list = SERVLETS + first(page, "(WorkflowListUIM\\?uimId=\\d+)");
		String fragment = b.get(list + "&section=0&op=search");
		List<String> ids = all(fragment, "name=\"select_(\\d+)\"");
		assertTrue(fragment, ids.size() >= 2);
		// Ids must rise strictly from each row to the next.
		for (int i = 1; i < ids.size(); i++) {
			assertTrue(ids.toString(), Long.parseLong(ids.get(i - 1)) < Long.parseLong(ids.get(i)));
		}
		// The same column again reverses the order
		List<String> reversed = all(b.get(list + "&section=0&op=sortByColumn&columnNo=0"), "name=\"select_(\\d+)\"");
		// Only the ends are compared: the smallest id from the rising list must come last after
		// the re-sort.
		assertEquals(ids.get(0), reversed.get(reversed.size() - 1));

		String last = ids.get(ids.size() - 1);
		// show=Y with the largest id opens that instance's tab.
		page = b.get(list + "&show=Y&workflowId=" + last);
		assertEquals(last, first(page, "<h2>Simple approval (\\d+)</h2>"));
	}

	@Test
	public void maintenanceFindsSelectsAndSavesADescription() throws Exception {
		String id = first(startWorkflow(), "<h2>Simple approval (\\d+)</h2>");
		login();
		String page = b.get(MENU + "?jumpToMenuOption=workflowMaint");
		String maint = SERVLETS + first(page, "(WorkflowMaintUIM\\?uimId=\\d+)");
		// Section 0 in search mode shows the search form; section 1 searches and lists the
		// results.
		assertTrue(b.get(maint + "&section=0&op=searchMode").contains("id=\"wfSearch\""));
		// With no criteria, the results include the new instance.
		assertTrue(all(b.get(maint + "&section=1&op=search"), "name=\"select_(\\d+)\"").contains(id));
		// With workflowId set and the other criteria empty, exactly that instance is found.
		String found = b.get(maint + "&section=1&op=search&workflowId=" + id + "&type=&description=");
		assertEquals(found, Collections.singletonList(id), all(found, "name=\"select_(\\d+)\""));

		String edit = b.get(maint + "&section=0&op=select&workflowId=" + id);
		assertEquals(id, first(edit, "id=\"wfEditId\">(\\d+)<"));
		// The + in Office+chairs decodes to a space, as both the form value and the stored
		// description show.
		edit = b.get(maint + "&section=0&op=save&workflowId=" + id + "&description=Office+chairs");
		assertTrue(edit, edit.contains("value=\"Office chairs\""));
		assertEquals("Office chairs", db("select description from wf_workflow where workflow_id=?", id));
	}

	@Test
	public void workflowTabServletEntersAWorkflow() throws Exception {
		String id = first(startWorkflow(), "<h2>Simple approval (\\d+)</h2>");
		// Opening by workflowId alone shows the same instance, still at status "-".
		String page = b.get(SERVLETS + "WorkflowTabServlet?workflowId=" + id);
		assertEquals(id, first(page, "<h2>Simple approval (\\d+)</h2>"));
		assertEquals("-", first(page, "id=\"wfStatus\">([^<]*)<"));
	}

	@Test
	public void otherRunTimePages() throws Exception {
		String page = b.get(SERVLETS + "WorkflowTabServlet?workflowId=900001");
		// The instance whose definition has no jsp shows this error instead of a page.
		assertEquals("Missing JSP definition", first(page, "id=\"wfError\">([^<]*)<"));

		page = b.get(SERVLETS + "WorkflowTabServlet?workflowId=900002");
		// The checklist page renders the first step with a hidden anchor and an image input, plus
		// a step_complete element.
		assertTrue(page, page.contains("<a name=\"hidden_step_first\"></a><INPUT type='image' name='control_first_"));
		assertTrue(page, page.contains("id=\"step_complete\""));

		page = b.get(SERVLETS + "WorkflowTabServlet?workflowId=900003");
		assertTrue(page, page.contains("<img src=\"/ttsvr/images/workflow/plan.gif\""));
		assertTrue(page, page.contains("style=\"position:absolute; left:10px; top:20px\""));
		// Go runs the definition's setStatus action, so the status becomes its value, started,
		// even though press posts value=done.
		page = press(page, "one", "go");
		assertEquals("started", first(page, "id=\"wfStatus\">([^<]*)<"));
	}
}
