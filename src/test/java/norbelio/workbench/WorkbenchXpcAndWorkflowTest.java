/*
 * Covers the XPC list and test screen and the workflow designer over HTTP, as a signed-in
 * developer. The XPC test finds an object, opens its test tab and runs a request with a wrong and
 * then a right password. The designer test drives WorkflowServlet through designer(); each step
 * uses node ids scraped from the page before it. It then reads the .workflow file written under
 * target/test-site/conf-workflow as UTF-16 text with all whitespace removed. Finally it reopens
 * the saved workflow in a new tab and checks that a non-numeric position is refused.
 */
package norbelio.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;

/**
 * The XPC list and the XPC test (a request run and its reply), the workflow list opening the
 * workflow designer's tab, and designing a new workflow in it, through HTTP.
 */
public class WorkbenchXpcAndWorkflowTest
{
	static final String MENU = WbBrowser.MENU;
	/**
	 * The XPC test form, which runs a request and shows its reply.
	 */
	static final String TEST = "/servlet/norbelio.workbench.XpcTestServlet";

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
	public void anXpcRequestRunsFromTheList() throws Exception
	{
		String page = b.get(MENU + "?op=xpcList");
		assertTrue(page, page.contains("<h2>XPC objects</h2>"));
		// The filter "sequence" keeps phinza.sequence and drops norbelio.echo.
		page = b.post("/servlet/norbelio.workbench.XpcListServlet", "tabId", WbBrowser.tabId(page), "filter", "sequence");
		assertTrue(page, page.contains(">phinza.sequence</a>"));
		assertFalse(page, page.contains(">norbelio.echo</a>"));
		page = b.get("/servlet/norbelio.workbench.XpcListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&xpcObject=phinza.sequence");
		assertTrue(page, page.contains("<h2>XPC test</h2>"));
		// The request box is HTML-escaped, hence &lt; and &quot;; selecting an object fills it
		// with a select on that object.
		assertTrue(page, page.contains("&lt;phinza.sequence method=&quot;select&quot;/&gt;"));
		String tab = WbBrowser.tabId(page);

		// With a wrong password the page shows an error and no reply block; the same request with
		// the right password returns the company data.
		page = b.post(TEST, "tabId", tab, "userType", "phinza", "username", "adm", "password", "wrong",
				"request", "<xpc><phinza.D.coCompany method=\"select\"/></xpc>", "run", "Run");
		assertTrue(page, page.contains("class=\"error\""));
		assertFalse(page, page.contains("id=\"reply\""));

		page = b.post(TEST, "tabId", tab, "userType", "phinza", "username", "adm", "password", "demosystem",
				"request", "<xpc><phinza.D.coCompany method=\"select\"/></xpc>", "run", "Run");
		assertTrue(page, page.contains("id=\"reply\""));
		assertTrue(page, page.contains("Demo company"));
	}

	@Test
	public void theWorkflowListOpensTheDesigner() throws Exception
	{
		String page = b.get(MENU + "?op=workflowList");
		assertTrue(page, page.contains("<h2>Processes</h2>"));
		assertTrue(page, page.contains(">simpleApproval</a>"));
		page = b.get("/servlet/norbelio.workbench.WorkflowListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&name=simpleApproval");
		assertFalse(page, page.contains("<h2>Error</h2>"));
		// The designer opens as its own tab, titled Process [simpleApproval]; the menu page below
		// must link to WorkflowServlet with that tab's id.
		String designer = WbBrowser.tabIdOf(page, "Process [simpleApproval]");
		assertTrue(page, page.contains("<title>norbeLio workbench - Process [simpleApproval]</title>"));
		assertTrue(page, page.contains("step <b>request</b>") && page.contains("step <b>review</b>"));
		page = b.get(MENU);
		assertTrue(page, page.contains("WorkflowServlet?tabId=" + designer + "\">"));
	}

	/** Send the designer's form (WorkflowServlet, GET) of tab with these fields. */
	String designer(String tab, String... fields) throws Exception
	{
		StringBuilder url = new StringBuilder("/servlet/norbelio.workbench.WorkflowServlet?tabId=" + tab);
		// Fields are read as name/value pairs; the i + 1 bound drops a trailing name that has no
		// value. Only values are URL-encoded, so names must already be URL-safe.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			url.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		String page = b.get(url.toString());
		// Every designer response is checked for the error heading, so each step fails at the
		// request that went wrong.
		assertFalse(page, page.contains("<h2>Error</h2>"));
		return page;
	}

	@Test
	public void aNewWorkflowIsDesignedSavedAndReopened() throws Exception
	{
		String page = b.get(MENU + "?op=workflowList");
		page = b.get("/servlet/norbelio.workbench.WorkflowListServlet?tabId=" + WbBrowser.tabId(page) + "&newWorkflow=Create");
		assertTrue(page, page.contains("name=\"node1_wfName\""));
		String tab = WbBrowser.tabId(page);
		// The node1 fields carry the workflow's name, label and display; after saving, the tab
		// title takes the new name.
		page = designer(tab, "modeType", "saveConfig", "node1_wfName", "wfDesigned", "node1_label", "Designed",
				"node1_display", "isGenerated");
		assertTrue(page, page.contains("Process [wfDesigned]"));
		page = designer(tab, "modeType", "addStep", "nodeId", "1");
		// Each new node's id is taken from the quoted number in its link, just before "step",
		// "control", "action" or "enabled" and its name.
		String s = WbBrowser.first(page, "'(\\d+)'\\)\">step <b>newStep");
		designer(tab, "modeType", "select", "nodeId", s);
		page = designer(tab, "modeType", "addControl", "nodeId", s, "controlType_" + s, "button", "node" + s + "_name", "first",
				"node" + s + "_status", "-", "node" + s + "_extraXML", "");
		String c = WbBrowser.first(page, "'(\\d+)'\\)\">control <b>control");
		page = designer(tab, "modeType", "addAction", "nodeId", c, "actionType_" + c, "next", "node" + c + "_name", "go",
				"node" + c + "_label", "Go", "node" + c + "_extraXML", "");
		String a = WbBrowser.first(page, "'(\\d+)'\\)\">action <b>next");
		// The enabler is added to control c, and the same request sets action a's step field to
		// first; the saved XML shows that as the action's target step.
		page = designer(tab, "modeType", "addEnabled", "nodeId", c, "enabledType_" + c, "documentLinkedToWorkflow",
				"node" + a + "_step", "first");
		String e = WbBrowser.first(page, "'(\\d+)'\\)\">enabled <b>documentLinkedToWorkflow");
		// negate=on is saved as the enabler type !documentLinkedToWorkflow.
		designer(tab, "modeType", "saveConfig", "node" + e + "_documentType", "invoice", "node" + e + "_negate", "on",
				"node" + e + "_extraXML", "");
		// Removing all whitespace lets one exact string check the element order regardless of
		// indentation.
		String file = new String(Files.readAllBytes(new File("target/test-site/conf-workflow/wfDesigned.workflow").toPath()),
				StandardCharsets.UTF_16).replaceAll("\\s+", "");
		assertTrue(file, file.contains("<label>Designed</label><jsp>workflow/workflowZZZZ.jsp</jsp><step><name>first</name>"
				+ "<status>-</status><control><name>go</name><type>button</type><label>Go</label><action><type>next</type>"
				+ "<step>first</step></action><enabled><type>!documentLinkedToWorkflow</type><documentType>invoice</documentType>"));

		page = b.get(MENU + "?op=workflowList");
		page = b.get("/servlet/norbelio.workbench.WorkflowListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&name=wfDesigned");
		tab = WbBrowser.tabId(page);
		// The step id is scraped again from the reopened tab instead of reusing the earlier one.
		s = WbBrowser.first(page, "'(\\d+)'\\)\">step <b>first");
		page = designer(tab, "modeType", "select", "nodeId", s);
		assertTrue(page, page.contains("name=\"node" + s + "_status\" value=\"-\""));
		// left must be numeric; "abc" brings the error on the same page.
		page = designer(tab, "modeType", "saveConfig", "node" + s + "_left", "abc", "node" + s + "_extraXML", "");
		assertTrue(page, page.contains("<p class=\"error\">Invalid value for left"));
	}
}
