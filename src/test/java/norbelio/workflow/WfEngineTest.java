/*
 * Runs the workflow engine in-process against the test database, with no web server. setUp runs
 * once for the class: it sets a default NORBELIO_HOME, initialises the database, writes four small
 * definitions into the top layer and logs in, and every test shares that login. Each test creates
 * a fresh instance with newInstance and drives it with press, which runs a control's action
 * through a UimHelper built on a proxy request. Results are checked in the engine objects or read
 * straight from the wf_ tables through dbValue.
 */
package norbelio.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.Xpc;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;
import norbelio.workflowPlugins.ControlPluggin_checkbox;
import norbelio.workflowPlugins.M_Action_next;
import norbelio.workflowPlugins.M_Control_button;
import norbelio.workflowPlugins.M_Enabled_always;
import norbelio.workflowPlugins.M_Enabled_workflowStatus;
import norbelio.workflowPlugins.M_Layout_checkbox1;

/**
 * The engine's rules, run on the shipped definition simpleApproval and on small definitions the
 * tests write into the top layer (target/test-site/conf-workflow): plugin registration, running
 * controls, enablers, monitors, auto-configurations, the status checker and the workflow views.
 */
public class WfEngineTest {

	/**
	 * setUp writes one .workflow file per test definition here.
	 */
	private static final File TEST_DEFINITIONS = new File("target/test-site/conf-workflow");
	/**
	 * Set once in setUp and used by every test; the proxy session in request also returns it.
	 */
	private static XpcSecurity sec;

	@BeforeClass
	public static void setUp() throws Exception {
		// The default applies only when no value is given, so a value passed to the JVM takes
		// precedence.
		if (System.getProperty("NORBELIO_HOME") == null) {
			System.setProperty("NORBELIO_HOME", "src/test/norbelio-home");
		}
		TestDb.init();
		TEST_DEFINITIONS.mkdirs();
		// Three independent steps a, b and c, plus an end step that depends on all three and has
		// one multipleDependency monitor per mode; monitorModes checks each mode's verdict as
		// dependencies are marked done.
		write("wfTestMonitors", "<workflow><name>wfTestMonitors</name><label>Monitors</label>"
				+ "<jsp>workflow/workflowChecklist.jsp</jsp>"
				+ "<step><name>a</name><status>a</status></step>"
				+ "<step><name>b</name><status>b</status></step>"
				+ "<step><name>c</name><status>c</status></step>"
				+ "<step><name>end</name><dependency>a</dependency><dependency>b</dependency><dependency>c</dependency>"
				+ monitor("all", "<mode>all</mode>") + monitor("any", "<mode>any</mode>")
				+ monitor("notAll", "<mode>notAll</mode>") + monitor("none", "<mode>none</mode>")
				+ monitor("most", "<mode>most</mode>") + monitor("gte2", "<mode>gte</mode><num>2</num>")
				+ monitor("eq1", "<mode>eq</mode><num>1</num>") + monitor("lt2", "<mode>lt</mode><num>2</num>")
				+ "</step></workflow>");
		// Only two steps are declared; the checklist auto-configuration is expected to add the
		// checkbox layout, a checkbox control per step and a step named complete.
		write("wfTestChecklist", "<workflow><name>wfTestChecklist</name><label>Checklist</label>"
				+ "<jsp>workflow/workflowChecklist.jsp</jsp><autoConfig>checklist</autoConfig>"
				+ "<step><name>first</name></step><step><name>second</name></step></workflow>");
		// Declares its own action type goOn, a control of an unknown type that should produce an
		// error node instead of a control, and a nested-workflow action that carries inputData.
		write("wfTestInline", "<workflow><name>wfTestInline</name><label>Inline plugin</label>"
				+ "<jsp>workflow/workflowChecklist.jsp</jsp>"
				+ "<actionPluggin><type>goOn</type><class>norbelio.workflowPlugins.M_Action_next</class></actionPluggin>"
				+ "<step><name>one</name><status>-</status>"
				+ "<control><name>go</name><type>button</type><action><type>goOn</type><step>two</step></action></control>"
				+ "<control><name>odd</name><type>noSuchControl</type></control>"
				+ "<control><name>child</name><type>button</type><action><type>nestedWorkflow</type>"
				+ "<workflowType>simpleApproval</workflowType><inputData><owner>adm</owner></inputData></action></control></step>"
				+ "<step><name>two</name><status>two</status></step></workflow>");
		// A single control that the ifActiveRole enabler ties to the approver role.
		write("wfTestRole", "<workflow><name>wfTestRole</name><label>Role</label><jsp>workflow/workflowChecklist.jsp</jsp>"
				+ "<step><name>one</name><status>-</status><control><name>approve</name><type>button</type>"
				+ "<enabled><type>ifActiveRole</type><role>approver</role></enabled></control></step></workflow>");
		sec = XpcLogin.login("phinza", "adm", "demosystem");
	}

	/**
	 * Each monitor's setValue action writes the monitor's own name, so every mode is a separate
	 * node that findMonitor can look up by that name.
	 */
	private static String monitor(String name, String mode) {
		return "<monitor><name>" + name + "</name><type>multipleDependency</type>" + mode
				+ "<action><type>setValue</type><value>" + name + "</value></action></monitor>";
	}

	private static void write(String name, String xml) throws Exception {
		Files.write(new File(TEST_DEFINITIONS, name + ".workflow").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The id comes back as a string and is parsed to load the new instance under the shared login.
	 */
	private static WfInstance newInstance(String type) throws Exception {
		String id = WfInstance.addWorkflowToDatabase_USERCODE_OWNER(sec, type, null, null, "0", "", null, "engine test");
		return new WfInstance(sec, Long.parseLong(id));
	}

	/**
	 * The value done is passed to the action; controlsRunTheirActionsAndMonitorAdvances later
	 * finds it stored as the step's value.
	 */
	private static void press(WfInstance wf, String step, String control) throws Exception {
		WfControl c = wf.getWorkflow().findStep(step).findControl(control);
		c.performAction(new UimHelper(request(), null, null, null, sec), wf, "done");
	}

	/** A request whose session holds the login (setActive reads it from there). */
	private static HttpServletRequest request() {
		ClassLoader cl = WfEngineTest.class.getClassLoader();
		// Every session method returns null except getAttribute, which returns the shared login
		// whatever attribute name is asked for.
		Object session = Proxy.newProxyInstance(cl, new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? sec : null);
		// Likewise, only getSession answers on the request; every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getSession") ? session : null);
	}

	private static boolean enabled(WfInstance wf, String step, String control) throws Exception {
		// Evaluated for the shared login.
		return wf.getWorkflow().findStep(step).findControl(control).isEnabled(sec, wf);
	}

	private static String dbValue(String sql, long id) throws Exception {
		// Opens a new connection on each call and closes it in finally; the id binds the single
		// parameter, and the result is the first column of the first row, or null when there is no
		// row.
		Connection con = TestDb.connect();
		try {
			PreparedStatement s = con.prepareStatement(sql);
			s.setLong(1, id);
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	@Test
	public void definitionLoadsWithTheRegisteredPlugins() throws Exception {
		WfDefinition def = new WfDefinition(sec, "simpleApproval");
		assertEquals("Simple approval", def.getValue("label"));
		// simpleApproval declares four steps.
		assertEquals(4, def.numChildren(WfStep.class));
		assertEquals("norbelio.workflowPlugins.M_Action_next", def.getActionPlugin("next").getClassName());
		assertEquals("norbelio.workflowPlugins.M_Enabled_always", def.getEnabledPlugin("always").getClassName());

		WfControl cancel = def.findStep("request").findControl("cancel");
		assertTrue(cancel instanceof M_Control_button);
		// Counts the negated workflowStatus enablers under cancel; simpleApproval has two of them.
		int negated = 0;
		for (Enumeration<WfNode> e = cancel.getChildren(); e.hasMoreElements();) {
			WfNode node = e.nextElement();
			if (node instanceof M_Enabled_workflowStatus && ((WfEnabled) node).negateResult()) {
				negated++;
			}
		}
		assertEquals(2, negated);
		assertTrue(def.findStep("request").findControl("details").getChildren().nextElement() instanceof M_Enabled_always);
		// The whole definition, children included, loads without errors.
		assertEquals(WfNode.ERROR_LEVEL_OK, def.getInheritedErrorLevel());
	}

	@Test
	public void inlineActionPluginsAndUnknownTypes() throws Exception {
		WfInstance wf = newInstance("wfTestInline");
		WfStep one = wf.getWorkflow().findStep("one");
		assertTrue(one.findControl("go").getChildren().nextElement() instanceof M_Action_next);
		// An unknown control type is not built as a control; instead the step records exactly one
		// WfError.
		assertNull(one.findControl("odd"));
		assertEquals(1, one.numChildren(WfError.class));
		// An action keeps its <inputData> for the module it jumps to
		WfAction nested = (WfAction) one.findControl("child").getChildren().nextElement();
		// Even with null arguments, the created input holds the owner taken from the definition's
		// inputData.
		assertEquals("adm", nested.createInputForAction(null, null, null, wf, one, null).getText("/inputData/owner"));

		press(wf, "one", "go");
		// goOn is backed by M_Action_next, which moves the workflow to the status of step two.
		assertEquals("two", wf.getStatus());
	}

	@Test
	public void controlsRunTheirActionsAndMonitorAdvances() throws Exception {
		WfInstance wf = newInstance("simpleApproval");
		long id = wf.getId();
		// A new instance starts with status -.
		assertEquals("-", wf.getStatus());

		press(wf, "request", "next");
		assertEquals("review", dbValue("select status from wf_workflow where workflow_id=?", id));
		assertEquals("done", dbValue("select value from wf_step_value where workflow_id=? and step_name='request'", id));
		// The newest history row records the new status in value3.
		assertEquals("review", dbValue("select value3 from wf_status_history where value1=? order by id desc limit 1", id));
		assertEquals("A", dbValue("select active from wf_workflow where workflow_id=?", id));

		press(wf, "review", "back");
		// Going back restores status - and clears the request step's value to an empty string.
		assertEquals("-", dbValue("select status from wf_workflow where workflow_id=?", id));
		assertEquals("", dbValue("select value from wf_step_value where workflow_id=? and step_name='request'", id));

		// Approving moves to "approved"; the monitor of that step then closes the workflow
		press(wf, "request", "next");
		press(wf, "review", "next");
		assertEquals("closed", dbValue("select status from wf_workflow where workflow_id=?", id));
		assertEquals("done", wf.getStepValue("approved"));
		// limit 1,1 skips the newest history row, written when the workflow closed, and reads the
		// one before it, which holds approved.
		assertEquals("approved", dbValue("select value3 from wf_status_history where value1=? order by id desc limit 1,1", id));
	}

	@Test
	public void enablersShowAndHideControls() throws Exception {
		WfInstance wf = newInstance("simpleApproval");
		assertTrue(enabled(wf, "request", "next"));
		assertTrue(enabled(wf, "request", "cancel"));
		// At the start only request can move forward; review's next stays disabled.
		assertFalse(enabled(wf, "review", "next"));

		press(wf, "request", "next");
		assertFalse(enabled(wf, "request", "next"));
		assertTrue(enabled(wf, "review", "next"));
		assertTrue(enabled(wf, "request", "cancel"));

		// Negated workflowStatus enablers hide "cancel" once cancelled; "always" keeps "details"
		press(wf, "request", "cancel");
		assertEquals("cancelled", wf.getStatus());
		assertFalse(enabled(wf, "request", "cancel"));
		assertFalse(enabled(wf, "review", "next"));
		assertTrue(enabled(wf, "request", "details"));

		// ifActiveRole enables only the user who holds the role
		wf = newInstance("wfTestRole");
		// Assigning the role to another user leaves the control disabled for adm; it is enabled
		// only once adm holds the role.
		WfInstance.assign(sec, "" + wf.getId(), "approver", "user", "administrator", "A", null, null);
		assertFalse(enabled(wf, "one", "approve"));
		WfInstance.assign(sec, "" + wf.getId(), "approver", "user", "adm", "A", null, null);
		assertTrue(enabled(wf, "one", "approve"));
	}

	@Test
	public void monitorModes() throws Exception {
		WfInstance wf = newInstance("wfTestMonitors");
		WfStep end = wf.getWorkflow().findStep("end");
		// The order of the modes matches the columns of expected.
		String[] modes = { "all", "any", "notAll", "none", "most", "gte2", "eq1", "lt2" };
		// Expected results with 0, 1, 2 and 3 of the three dependencies done
		boolean[][] expected = {
				{ false, false, true, true, false, false, false, true },
				{ false, true, true, false, false, false, true, true },
				{ false, true, true, false, true, true, false, false },
				{ true, true, false, false, true, true, false, false } };
		String[] steps = { "a", "b", "c" };
		// Each pass marks one more dependency done before checking. For example, with one of three
		// done, any, notAll, eq1 and lt2 hold, while all, none, most and gte2 do not.
		for (int done = 0; done <= 3; done++) {
			if (done > 0) {
				// done - 1 picks a, then b, then c.
				wf.setStepValue(sec, steps[done - 1], "done");
			}
			for (int m = 0; m < modes.length; m++) {
				// On failure, the message names the count of done steps and the mode.
				assertEquals(done + " done, mode " + modes[m], expected[done][m], end.findMonitor(modes[m]).check(wf, end));
			}
		}
	}

	@Test
	public void checklistAutoConfigUsesItsLayoutHelper() throws Exception {
		WfInstance wf = newInstance("wfTestChecklist");
		WfDefinition def = wf.getWorkflow();
		// The auto-configuration added one checkbox layout and one checkbox control to each
		// declared step.
		assertEquals(1, def.numChildren(M_Layout_checkbox1.class));
		assertEquals(1, def.findStep("first").numChildren(ControlPluggin_checkbox.class));
		assertEquals(1, def.findStep("second").numChildren(ControlPluggin_checkbox.class));
		// complete is not in the written definition; it comes from the auto-configuration.
		WfStep complete = def.findStep("complete");
		assertNotNull(complete);

		// When every step has a value, the monitors of "complete" mark it and the workflow done
		wf.setStepValue(sec, "first", "done");
		wf.setStepValue(sec, "second", "done");
		// Monitors are checked explicitly here, after both values are set, with a helper that has
		// no request.
		def.checkMonitors(new UimHelper(null, null, null, null, sec), wf);
		assertEquals("done", wf.getStepValue("complete"));
		assertEquals("done", wf.getValue());
	}

	@Test
	public void statusChangesAreSentToTheBluetoothRecipient() throws Exception {
		WfInstance wf = newInstance("simpleApproval");
		press(wf, "request", "next");
		File log = new File("target/test-site/bluetooth/sent.log");
		String expected = "Workflow " + wf.getId() + " changed status";
		// The message may arrive later, so the log is polled every 100 ms, up to 50 times (about 5
		// s), until it holds the text.
		for (int i = 0; i < 50 && !(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(expected)); i++) {
			Thread.sleep(100);
		}
		// If the log never appears, reading it throws and the test fails.
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(expected));
	}

	@Test
	public void workflowViews() throws Exception {
		WfInstance wf = newInstance("simpleApproval");
		// Next and then back leave two history entries: review, then -.
		press(wf, "request", "next");
		press(wf, "review", "back");
		Xpc xpc = new Xpc(sec);

		XData jobs = xpc.op(new XData("<xpc><norbelio.V.jobList method=\"select\"><userName>adm</userName>"
				+ "</norbelio.V.jobList></xpc>"), "select");
		// The job list for adm must hold this workflow exactly once with the role owner.
		assertTrue(jobs.getNodes("/*/wfWorkflow[workflowId='" + wf.getId() + "' and role='owner']").getNumNodes() == 1);

		XData history = xpc.op(new XData("<xpc><norbelio.V.workflowStatusHistory method=\"select\"><workflowId>"
				+ wf.getId() + "</workflowId><recentFirst/></norbelio.V.workflowStatusHistory></xpc>"), "select");
		// recentFirst puts the latest status, -, first and the earlier review second.
		assertEquals("-", history.getText("/*/statusHistory[1]/status"));
		assertEquals("review", history.getText("/*/statusHistory[2]/status"));

		WfInstance.assign(sec, "" + wf.getId(), "assignee", "user", "administrator", "E", null, null);
		assertEquals("administrator", wf.getAssignee(sec, "assignee"));
		XData roles = xpc.op(new XData("<xpc><norbelio.V.assigneeDtls method=\"select\"><workflowId>" + wf.getId()
				+ "</workflowId><role>assignee</role></norbelio.V.assigneeDtls></xpc>"), "select");
		// The assignee's display name comes back resolved from the user administrator.
		assertEquals("System administrator", roles.getText("/*/*/displayName"));
	}
}
