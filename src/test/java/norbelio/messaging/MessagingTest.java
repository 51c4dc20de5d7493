/*
 * Builds mail content from configuration files without sending anything, after the test database
 * is set up once. One test reads the email template taskAssigned.xml, adds a to address, an empty
 * cc and the subject and message parameters, then checks the resulting addresses, subject and HTML
 * body. The other builds an HTML body from the messageBody definition chosen by an XPath in
 * messageBody.xml and an XData message, then checks text, table cells, a link and the start and
 * end of the page.
 */
package norbelio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.InternetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcSecurity;

import norbelio.test.TestDb;

/**
 * The mail-building library calls (nothing sends mail): EmailTemplate reads the configuration's
 * email-templates/taskAssigned.xml and its HTML body; MessageBodyBuilder builds an HTML body from
 * conf/messageBody.xml and message data.
 */
public class MessagingTest
{
	/**
	 * Both tests use this one language object, built with a null security.
	 */
	static final AltLang DEFAULT_LANGUAGE = new AltLang((XpcSecurity) null);

	@BeforeClass
	public static void setUp() throws Exception
	{
		TestDb.init();
	}

	@Test
	public void emailTemplateGivesAddressesSubjectAndBody() throws Exception
	{
		EmailTemplate mail = new EmailTemplate("taskAssigned.xml", DEFAULT_LANGUAGE);
		mail.setToAddress("jane@localhost");
		// An empty cc string adds no address: the cc list below has length 0.
		mail.setCcAddress("");
		mail.setSubjectParameters(new String[] { "PO-17" });
		mail.setMessageParameters(new String[] { "Jane <Doe>", "PO-17" });

		assertEquals("workflow@localhost", mail.getFromAddress());
		InternetAddress[] to = mail.getToAddresses();
		// The template's own to address comes first, then the one set above.
		assertEquals(2, to.length);
		assertEquals("approvals@localhost", to[0].getAddress());
		assertEquals("jane@localhost", to[1].getAddress());
		assertEquals(0, mail.getCcAddresses().length);
		assertEquals("audit@localhost", mail.getBccAddresses()[0].getAddress());
		assertEquals("Task PO-17 is waiting for you", mail.getSubject());
		String body = mail.getMessageBody();
		// The parameter goes into the body as given, so the angle brackets in Jane <Doe> are not
		// escaped.
		assertTrue(body, body.contains("<p>Dear Jane <Doe>,</p>"));
		assertTrue(body, body.contains("The task <b>PO-17</b> is waiting"));
	}

	@Test
	public void messageBodyFromDefinitionAndData() throws Exception
	{
		// The XML entity &amp; gives the data value Jane & Co, which the HTML output shows as Jane
		// &amp; Co.
		XData data = new XData("<message><assignee>Jane &amp; Co</assignee><sender>The approvals team</sender>"
				+ "<task><id>17</id><name>Purchase order 17</name><due>2026-12-24</due>"
				+ "<item><name>Printer paper</name><qty>5</qty></item><item><name>Toner</name><qty>2</qty></item>"
				+ "</task></message>");
		// The XPath picks the messageBody element named taskAssigned under the root of
		// messageBody.xml.
		MessageBodyBuilder builder = new MessageBodyBuilder("messageBody.xml",
				"/*/messageBody[@name='taskAssigned']", data, DEFAULT_LANGUAGE);
		String html = builder.getMessageBody();

		assertTrue(html, html.startsWith("<html>\n<head>\n\t<title>Task assigned</title>"));
		assertTrue(html, html.contains("Dear&nbsp;<b>Jane &amp; Co</b>:"));
		assertTrue(html, html.contains("<b>A task is waiting for your approval:</b>"));
		assertTrue(html, html.contains(">Task</td>\n\t<td align=\"left\">\nPurchase order 17</td>"));
		assertTrue(html, html.contains("<b>Quantity</b>"));
		// Spaces inside an item name become &nbsp; in its nowrap cell.
		assertTrue(html, html.contains("nowrap>Printer&nbsp;paper</td>"));
		assertTrue(html, html.contains("nowrap>2</td>"));
		// The link carries the task id 17 from the data.
		assertTrue(html, html.contains("WorkflowListUIM?task=17\">Open my tasks</a>"));
		assertTrue(html, html.contains("Regards,\n\t</td>\n</tr>\n<tr>\n\t<td height=\"15px\" width=\"100%\" nowrap>\n\t\t<b>The approvals team</b>"));
		assertTrue(html, html.contains("Sent by the workflow of ttsvr"));
		assertTrue(html, html.endsWith("</body>\n</html>"));
	}
}
