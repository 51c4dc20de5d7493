/*
 * Runs the command-line XPC client as a user would, with an XML request on standard input and the
 * account and password as arguments, then reads what it printed. call() is the success path: it
 * checks for exit status 0 and some output, then parses standard output as XData so that tests can
 * check replies by XPath. The failure tests call RunMain directly, because they need the exit
 * status 1, the empty standard output and the text on standard error. The database is initialised
 * once for the class, and every test reads or writes the same seeded sysUserMaster table, which is
 * why the written records use codes of their own (xpct...).
 */
package norbelio.command_line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;
import com.evnoria.xpc.Xpc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.w3c.dom.Element;
import org.junit.Test;

import norbelio.repository.NorbeLio;
import norbelio.test.RunMain;
import norbelio.test.TestDb;

/**
 * XpcCommandLineClient run as a user runs it: `XpcCommandLineClient adm demosystem &lt; request.xml`.
 */
public class XpcCommandLineClientTest {

	/**
	 * The fully qualified class name that RunMain runs with the request text as input and the
	 * remaining strings as arguments.
	 */
	static final String MAIN = "norbelio.command_line.XpcCommandLineClient";

	/**
	 * Runs once before any test, because every request below reads the seeded users
	 * (administrator, adm, temporaryCustomerLogin) or the sequence table.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		TestDb.init();
	}

	/**
	 * The request is written to the client's standard input and adm with its password follows as
	 * arguments, so on success the standard output holds the reply XML that is returned as XData.
	 */
	static XData call(String request) throws Exception {
		RunMain run = RunMain.run(MAIN, request, "adm", "demosystem");
		// run.toString() is the message of every assertion on a run, so a failure reports the run
		// as RunMain describes it rather than only the values compared.
		assertEquals(run.toString(), 0, run.exitCode);
		assertTrue(run.toString(), run.out.trim().length() > 0);
		return new XData(run.out);
	}

	/** The status attribute of the n-th select reply. */
	static String status(XData out, int n) throws Exception {
		// XPath positions start at 1 and count only the select replies, so status(out, 2) is the
		// second select even when done or notfound replies sit between the selects; getNode(...,
		// 0) takes the first match, and the cast is needed to read an attribute.
		return ((Element) out.getNode("/result/select[" + n + "]", 0)).getAttribute("status");
	}

	/** The root name of the n-th reply. */
	static String replyName(XData out, int n) throws Exception {
		// The wildcard counts every reply under result whatever its name, so replyName(out, 3)
		// names the reply to the third request, which lets a test check which kind of reply came
		// back at a given position.
		return out.getNode("/result/*[" + n + "]", 0).getNodeName();
	}

	/** Selects with op=, a where clause, ordering, paging and notfound, in one request. */
	@Test
	public void selects() throws Exception {
		// Two seconds before the call: the log file found below must have a last-modified time of
		// at least this value, and the margin leaves room for a file system that records that time
		// coarsely.
		long start = System.currentTimeMillis() - 2000;
		// The first two selects match adm% in descending order (administrator, then adm):
		// maxRecords=1 returns administrator and marks the reply truncated because more records
		// match, while firstRecord=1 skips one record, returns adm and marks the reply all because
		// nothing follows it.
		XData out = call("<xpc>\n"
				+ "  <phinza.D.sysUserMaster method=\"select\" maxRecords=\"1\">\n"
				+ "    <userCode op=\"like\">adm%</userCode>\n"
				+ "    <orderClause><userCode orderType=\"desc\"/></orderClause>\n"
				+ "  </phinza.D.sysUserMaster>\n"
				+ "  <phinza.D.sysUserMaster method=\"select\" maxRecords=\"1\" firstRecord=\"1\">\n"
				+ "    <userCode op=\"like\">adm%</userCode>\n"
				+ "    <orderClause><userCode orderType=\"desc\"/></orderClause>\n"
				+ "  </phinza.D.sysUserMaster>\n"
				+ "  <phinza.D.sysUserMaster method=\"select\">\n"
				+ "    <whereClause><expr op=\"eq\" returnType=\"char\">"
				+ "<operand>userType</operand><operand type=\"literal\">C</operand></expr></whereClause>\n"
				+ "  </phinza.D.sysUserMaster>\n"
				+ "  <phinza.D.sysUserMaster method=\"select\"><userCode>nobody</userCode></phinza.D.sysUserMaster>\n"
				+ "</xpc>");
		// Several entities: the replies are wrapped in <result>.
		assertEquals("result", out.getRootType());
		// A reply is truncated when maxRecords cut off matching records.
		assertEquals("truncated", status(out, 1));
		assertEquals("administrator", out.getText("/result/select[1]/sysUserMaster/userCode"));
		assertEquals(1, out.getNodes("/result/select[1]/sysUserMaster").getNumNodes());
		assertEquals("adm", out.getText("/result/select[2]/sysUserMaster/userCode"));
		assertEquals("all", status(out, 2));
		// The third select filters on userType = 'C' through an expression where clause instead of
		// an attribute element.
		assertEquals("temporaryCustomerLogin", out.getText("/result/select[3]/sysUserMaster/userCode"));
		// The fourth select, for user code nobody, answers with notfound rather than with a select
		// element, so only three select replies exist.
		assertEquals(1, out.getNodes("/result/notfound").getNumNodes());

		// The request and the result are logged in the top layer's xpc-log/.
		File logDir = new File(NorbeLio.getCurrentWebapp().getTopLayer().configDirectory(Xpc.XPC_LOG_DIRECTORY, false));
		// The loop keeps the last matching file in listFiles order; the expected name ends with
		// the user and then each request's entity and method, in request order, joined by hyphens.
		File log = null;
		for (File f : logDir.listFiles()) {
			if (f.lastModified() >= start && f.getName().endsWith("-adm-phinza.D.sysUserMaster-select"
					+ "-phinza.D.sysUserMaster-select-phinza.D.sysUserMaster-select-phinza.D.sysUserMaster-select.log")) {
				log = f;
			}
		}
		assertTrue("no log in " + logDir, log != null);
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The log starts with the request text under Input: and then has the reply under Result:,
		// beginning with Completed.
		assertTrue(text, text.startsWith("Input:\n") && text.contains("<userCode op=\"like\">adm%</userCode>"));
		assertTrue(text, text.contains("\nResult:\nCompleted"));
	}

	/** insert, update, put and delete on a table entity, then a select of what is left. */
	@Test
	public void writes() throws Exception {
		String e = "phinza.D.sysUserMaster";
		// Eight requests give eight replies: insert, the first update, both puts, the delete and
		// the coEmployee put answer done (six in all), the update of xpct-none answers notfound,
		// and the select answers select.
		XData out = call("<xpc>\n"
				+ "  <" + e + " method=\"insert\"><userCode>xpct1</userCode><fullname>Test One</fullname>"
				+ "<userType>E</userType><companyNo>1</companyNo></" + e + ">\n"
				+ "  <" + e + " method=\"update\"><userCode>xpct1</userCode><fullname>Test Uno</fullname></" + e + ">\n"
				+ "  <" + e + " method=\"update\"><userCode>xpct-none</userCode><fullname>X</fullname></" + e + ">\n"
				+ "  <" + e + " method=\"put\"><userCode>xpct1</userCode><notes>put existing</notes></" + e + ">\n"
				+ "  <" + e + " method=\"put\"><userCode>xpct2</userCode><fullname>Test Two</fullname></" + e + ">\n"
				+ "  <" + e + " method=\"delete\"><userCode>xpct2</userCode></" + e + ">\n"
				+ "  <" + e + " method=\"select\"><userCode op=\"like\">xpct%</userCode></" + e + ">\n"
				+ "  <phinza.D.coEmployee method=\"put\"><employeeId>XT1</employeeId><displayName>X T</displayName></phinza.D.coEmployee>\n"
				+ "</xpc>");
		// Six done replies here means every write except the update of the absent record
		// succeeded.
		assertEquals(6, out.getNodes("/result/done").getNumNodes());
		// update of a record that is not there
		assertEquals("notfound", replyName(out, 3));
		// Only xpct1 is left: xpct2 was created by put and then deleted, and xpct-none was never
		// inserted.
		assertEquals(1, out.getNodes("/result/select/sysUserMaster").getNumNodes());
		// put on an existing key changes only the attributes it sends: the notes are set while the
		// fullname stays as the earlier update left it.
		assertEquals("Test Uno", out.getText("/result/select/sysUserMaster/fullname"));
		assertEquals("put existing", out.getText("/result/select/sysUserMaster/notes"));
		// put without the key inserts, and reports the generated identity
		assertTrue(out.getXml(), out.getText("/result/done[6]/coEmployeeLink").matches("[0-9]+"));
	}

	/** A sequence, GenericSql query and nonquery, and a view select. */
	@Test
	public void sequenceSqlAndView() throws Exception {
		// The nonquery stores 41 for sequence xpcTest; each sequence select returns the current
		// value and then advances it, so the phinza and norbelio sequence entities both read the
		// same row and the SQL query afterwards sees 43.
		XData out = call("<xpc>\n"
				+ "  <phinza.V.GenericSql method=\"nonquery\"><sql>insert into sequence (name, sequence) values ('xpcTest', 41)</sql></phinza.V.GenericSql>\n"
				+ "  <phinza.sequence method=\"select\"><sequenceName>xpcTest</sequenceName></phinza.sequence>\n"
				+ "  <norbelio.sequence method=\"select\"><sequenceName>xpcTest</sequenceName></norbelio.sequence>\n"
				+ "  <phinza.V.GenericSql method=\"query\"><sql>select name, sequence from sequence where name = 'xpcTest'</sql></phinza.V.GenericSql>\n"
				+ "  <phinza.V.sysUserList method=\"select\"><userCode>adm</userCode></phinza.V.sysUserList>\n"
				+ "</xpc>");
		// A nonquery answers done, not select, so select[1] in the lines below is the
		// phinza.sequence reply.
		assertEquals("done", replyName(out, 1));
		assertEquals("41", out.getText("/result/select[1]/sequence/next"));
		assertEquals("42", out.getText("/result/select[2]/sequence/next"));
		// The GenericSql query reply puts each row in a record element named after nothing in
		// particular, with one child per selected column.
		assertEquals("43", out.getText("/result/select[3]/record/sequence"));
		assertEquals("Administrator", out.getText("/result/select[4]/sysUserList/fullname"));
	}

	/** A call that fails is reported: nothing on standard output, the error on standard error, exit status 1. */
	@Test
	public void failedCall() throws Exception {
		// An entity name that does not exist makes the whole call fail rather than produce a reply
		// for that request.
		RunMain run = RunMain.run(MAIN, "<xpc><no.such.object method=\"select\"/></xpc>", "adm", "demosystem");
		assertEquals(run.toString(), 1, run.exitCode);
		// Standard output stays empty on failure, so nothing partial can be taken for a reply.
		assertEquals(run.toString(), "", run.out.trim());
		assertTrue(run.toString(), run.err.contains("Xpc call failed"));

		// A where clause naming an unknown attribute, and SQL the database refuses, fail too.
		run = RunMain.run(MAIN, "<xpc><phinza.D.sysUserMaster method=\"select\"><whereClause><expr op=\"eq\" returnType=\"char\">"
				+ "<operand>noSuchAttribute</operand><operand type=\"literal\">C</operand></expr></whereClause>"
				+ "</phinza.D.sysUserMaster></xpc>", "adm", "demosystem");
		// The message quotes the unknown attribute name, which tells the user which operand of the
		// where clause is wrong.
		assertTrue(run.toString(), run.exitCode == 1 && run.err.contains("unknown attribute: 'noSuchAttribute'"));
		run = RunMain.run(MAIN, "<xpc><phinza.V.GenericSql method=\"query\"><sql>select nothing from nowhere</sql>"
				+ "</phinza.V.GenericSql></xpc>", "adm", "demosystem");
		// The check looks only at the text from Xpc call failed onward; if that text is absent,
		// indexOf gives -1 and substring throws, so the test fails either way.
		assertTrue(run.toString(), run.exitCode == 1 && run.err.substring(run.err.indexOf("Xpc call failed")).contains("nowhere"));
	}

	/** A bad password is refused: nothing is printed and the exit status is 1. */
	@Test
	public void badPassword() throws Exception {
		// The request itself is valid, so the refusal can only come from the wrong password.
		RunMain run = RunMain.run(MAIN, "<xpc><phinza.sequence method=\"select\"><sequenceName>x</sequenceName></phinza.sequence></xpc>",
				"adm", "wrong");
		assertEquals(run.toString(), 1, run.exitCode);
		assertEquals(run.toString(), "", run.out.trim());
		// The login refusal is reported through the same Xpc call failed path as other failures.
		assertTrue(run.toString(), run.err.contains("Xpc call failed") && run.err.contains("Login refused"));
	}
}
