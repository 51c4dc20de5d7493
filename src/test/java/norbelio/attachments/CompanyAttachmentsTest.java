/*
 * Drives the demo company's attachments module through the test web server, as a browser that has
 * logged in. It uploads a text file with a multipart request built by hand, then finds the file in
 * the list next to the seeded welcome.txt, downloads it and removes it. Finally it checks that the
 * file is gone from the list and from the documents directory. The steps must run in order,
 * because each page supplies the uimId, form action or link ids that the next request needs.
 * upload joins the Browser's session by copying its cookie.
 */
package norbelio.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The files of the demo company (CompanyAttachmentsUIM, from its menu option) through HTTP after
 * logging in: upload a file, list it, download it and remove it.
 */
public class CompanyAttachmentsTest {

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
	}

	/**
	 * Returns group 1 of the first match. If nothing matches, the assertion fails and prints the
	 * whole page.
	 */
	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	@Test
	public void uploadListDownloadAndRemoveAFile() throws Exception {
		Browser b = new Browser();
		// The login sets the session cookie that every later request, the upload included, depends
		// on.
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem");
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=companyAttachments");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("id=\"pageHeading\">Documents of Demo company<"));
		// The uimId names this module instance; the list, entry and remove requests below all
		// target it.
		String module = "/servlet/norbelio.attachments.CompanyAttachmentsUIM?uimId=" + first(page, "uimId=(\\d+)");

		// The upload form, then the upload (a multipart post to its action)
		page = b.get(module + "&section=1&op=attachmentEntry");
		// The pattern starts after WebServer.CONTEXT, so the action has the same form as the other
		// paths. The &amp; escapes of the HTML attribute are turned back into &.
		String action = first(page, "action=\"" + WebServer.CONTEXT + "([^\"]*uploadFiles=Y)\"").replace("&amp;", "&");
		page = upload(b, action, "file1", "meeting_notes.txt", "Minutes of the meeting.");
		assertTrue(page, page.contains("id=\"pageHeading\">Documents of Demo company<"));

		// The list has it by its own name (and the seeded file), with a download link
		page = b.get(module + "&section=0&op=list");
		assertTrue(page, page.contains("welcome.txt"));
		assertTrue(page, page.contains("meeting_notes.txt</td>"));
		// The file is stored under its own name with a prefix of 1_ and digits added.
		String download = first(page, "class=\"download\" href=\"" + WebServer.CONTEXT + "([^\"]*1_\\d+_meeting_notes.txt)\"").replace("&amp;", "&");
		// The trailing newline comes from the body that upload builds.
		assertEquals("Minutes of the meeting.\n", b.get(download));

		// Remove it: gone from the list and from the disk
		Matcher remove = Pattern.compile("removeFile\\('(\\d+)', '([^']*(1_\\d+_meeting_notes.txt))'\\)").matcher(page);
		assertTrue(page, remove.find());
		page = b.get(module + "&section=0&op=removeFile&smServiceAttachmentsLink=" + remove.group(1)
				+ "&documentPath=" + URLEncoder.encode(remove.group(2), "UTF-8"));
		assertFalse(page, page.contains("notes.txt"));
		assertTrue(page, page.contains("welcome.txt"));
		assertFalse(new File("target/test-site/local-data/documents/" + remove.group(3)).exists());
	}

	/** Post a file (multipart/form-data) with the browser's session; returns the page. */
	static String upload(Browser b, String path, String field, String fileName, String text) throws Exception {
		// Browser keeps its session cookie in a private field; reflection reads it so this request
		// joins the same session.
		Field cookie = Browser.class.getDeclaredField("cookie");
		cookie.setAccessible(true);
		HttpURLConnection con = (HttpURLConnection) new URL(WebServer.url() + path).openConnection();
		con.setRequestProperty("Cookie", (String) cookie.get(b));
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		String boundary = "----ttsvrTestBoundary";
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// A single part with CRLF line ends, closed by the boundary followed by "--". The "\n"
		// added after text becomes part of the file's content.
		String body = "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + text + "\n\r\n"
				+ "--" + boundary + "--\r\n";
		// Closing the stream completes the request body before the response code is read.
		OutputStream out = con.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals(200, con.getResponseCode());
		InputStream in = con.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			page.write(buf, 0, n);
		}
		in.close();
		return new String(page.toByteArray(), StandardCharsets.UTF_8);
	}
}
