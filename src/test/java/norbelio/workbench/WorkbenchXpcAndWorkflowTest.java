package norbelio.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;

/**
 * The XPC list and the XPC test (a request run and its reply), and the workflow list opening the
 * workflow designer's tab, through HTTP.
 */
public class WorkbenchXpcAndWorkflowTest
{
	static final String MENU = WbBrowser.MENU;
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
		page = b.post("/servlet/norbelio.workbench.XpcListServlet", "tabId", WbBrowser.tabId(page), "filter", "sequence");
		assertTrue(page, page.contains(">phinza.sequence</a>"));
		assertFalse(page, page.contains(">norbelio.echo</a>"));
		page = b.get("/servlet/norbelio.workbench.XpcListServlet?tabId=" + WbBrowser.tabId(page) + "&select=Y&xpcObject=phinza.sequence");
		assertTrue(page, page.contains("<h2>XPC test</h2>"));
		assertTrue(page, page.contains("&lt;phinza.sequence method=&quot;select&quot;/&gt;"));
		String tab = WbBrowser.tabId(page);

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
		String designer = WbBrowser.tabIdOf(page, "Process [simpleApproval]");
		assertTrue(page, page.contains("<title>norbeLio workbench - Process [simpleApproval]</title>"));
		assertTrue(page, page.contains("step <b>request</b>") && page.contains("step <b>review</b>"));
		page = b.get(MENU);
		assertTrue(page, page.contains("WorkflowServlet?tabId=" + designer + "\">"));
	}
}
