package norbelio.workbench;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norbelio.test.WebServer;

/**
 * A browser for the workbench tests: keeps every cookie it is given (the session, the
 * developer's NORBELIO-LOGINID and the NORBELIO-TAB-n cookies of the open tabs), and helpers to
 * sign in and to find the tab ids in a page.
 */
public class WbBrowser
{
	static final String MENU = "/servlet/norbelio.workbench.FsaMenuServlet";

	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private int status;

	public int getStatus()
	{
		return status;
	}

	public String cookie(String name)
	{
		return cookies.get(name);
	}

	/** Forget the session (as after a timeout), keeping the other cookies. */
	public void dropSession()
	{
		cookies.remove("JSESSIONID");
	}

	public String get(String path) throws IOException
	{
		return request(path, null);
	}

	/** POST name, value, name, value... */
	public String post(String path, String... params) throws IOException
	{
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return request(path, body.toString());
	}

	/** GET a download: the bytes of the reply. */
	public byte[] getBytes(String path) throws IOException
	{
		return send(path, null, null);
	}

	/** POST a multipart form: fields name, value, name, value..., then the file of field "file". */
	public String postFile(String path, String fileName, byte[] file, String... fields) throws IOException
	{
		String boundary = "----wb" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return new String(send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray()), StandardCharsets.UTF_8);
	}

	private String request(String path, String body) throws IOException
	{
		byte[] page = send(path, "application/x-www-form-urlencoded; charset=UTF-8",
				body == null ? null : body.getBytes(StandardCharsets.UTF_8));
		return new String(page, StandardCharsets.UTF_8);
	}

	private byte[] send(String path, String contentType, byte[] body) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(WebServer.url() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if (!cookies.isEmpty()) {
			StringBuilder c = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				if (c.length() > 0) {
					c.append("; ");
				}
				c.append(e.getKey()).append('=').append(e.getValue());
			}
			con.setRequestProperty("Cookie", c.toString());
		}
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		status = con.getResponseCode();
		List<String> setCookies = con.getHeaderFields().get("Set-Cookie");
		if (setCookies != null) {
			for (String sc : setCookies) {
				String pair = sc.split(";", 2)[0];
				int pos = pair.indexOf('=');
				String name = pair.substring(0, pos).trim();
				String value = pair.substring(pos + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
					value = value.substring(1, value.length() - 1);
				}
				if (sc.toLowerCase().contains("max-age=0")) {
					cookies.remove(name);
				} else {
					cookies.put(name, value);
				}
			}
		}
		InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				page.write(buf, 0, n);
			}
			in.close();
		}
		return page.toByteArray();
	}

	/** Sign in as the workbench user of norbelio.xml; returns the page after signing in. */
	public String signIn() throws IOException
	{
		String page = post(MENU, "op", "signin", "developerId", "developer", "password", "developer");
		assertTrue(page, page.contains("Developer <b>developer</b>"));
		return page;
	}

	/** The tab id of the page's tab form (the current tab). */
	static String tabId(String page) throws Exception
	{
		return first(page, "name=\"tabId\" value=\"(tab\\d+)\"");
	}

	/** The id of the tab with this label in a page's tab bar. */
	static String tabIdOf(String page, String label) throws Exception
	{
		return first(page, "tabId=(tab\\d+)\">" + Pattern.quote(label) + "</a>");
	}

	/** The first group 1 of a pattern in a page, URL-decoded. */
	static String first(String page, String regex) throws Exception
	{
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return URLDecoder.decode(m.group(1), "UTF-8");
	}

	static int count(String page, String text)
	{
		int n = 0;
		for (int pos = page.indexOf(text); pos >= 0; pos = page.indexOf(text, pos + 1)) {
			n++;
		}
		return n;
	}
}
