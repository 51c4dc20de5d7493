package norbelio.util;

import static org.junit.Assert.assertEquals;

import com.evnoria.data.XData;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.RunMain;
import norbelio.test.TestDb;

/**
 * XpcCLI run as a user runs it: `XpcCLI &lt; request.xml` (it logs in as adm).
 */
public class XpcCLITest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
	}

	@Test
	public void echoAndLoginObject() throws Exception {
		RunMain run = RunMain.run("norbelio.util.XpcCLI", "<xpc>\n"
				+ "  <norbelio.echo method=\"loopback\"><value>Hello</value></norbelio.echo>\n"
				+ "  <sc.V.login method=\"login\"><userCode op='like'>adm</userCode></sc.V.login>\n"
				+ "</xpc>");
		assertEquals(run.toString(), 0, run.exitCode);
		XData out = new XData(run.out);
		assertEquals(run.toString(), "Hello", out.getText("/result/norbelio.echo/value"));
		assertEquals(run.toString(), "Administrator", out.getText("/result/select/login/fullname"));
	}

	@Test
	public void errorsPrintedAsXml() throws Exception {
		RunMain run = RunMain.run("norbelio.util.XpcCLI", "<xpc><no.such.object method=\"select\"/></xpc>");
		assertEquals(run.toString(), "error", new XData(run.out).getRootType());
	}
}
