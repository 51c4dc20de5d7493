/*
 * Drives the misc services over HTTP with a logged-in Browser for each test, building request URLs
 * and comparing the plain-text, option-list or raw-byte answers. Query values go through enc so
 * filters and dates survive as parameters, and sampleDate writes dates in day/month/year order.
 * Text answers come from the Browser. Binary answers come from bytes and image, which open their
 * own HttpURLConnection so bodies and error statuses can be checked byte for byte; image then
 * decodes them with ImageIO.
 */
package norbelio.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The AJAX and file services of norbelio.misc through HTTP after logging in: DateUtilityServlet,
 * SearchRecordServlet, SelectOptionsServlet (entity and view modes), SelectViewOptionsServlet,
 * DownloadFileServlet and ShowImageUIM (also as norbelio.util.ShowImageServlet; scaled, and a blank
 * image for a missing file).
 */
public class ServicesTest
{
	Browser b;

	@Before
	public void login() throws Exception
	{
		b = MiscTestSupport.login();
	}

	static String enc(String s) throws Exception
	{
		// With UTF-8 form encoding, '/' in a date becomes %2F and '<' in a filter becomes %3C, so
		// neither breaks the query string.
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void dateUtility() throws Exception
	{
		String url = "/servlet/norbelio.misc.DateUtilityServlet?command=";
		// sampleDate(2024, 1, 31) gives 31/01/2024, which the servlet accepts for dateType=date.
		String d1 = b.get(url + "validate&dateType=date&date1=" + enc(sampleDate(2024, 1, 31)));
		assertEquals("true", d1);
		assertEquals("false", b.get(url + "validate&dateType=date&date1=notadate"));
		// compare answers -1 when date1 is earlier, 0 when the dates are equal, and -exception-
		// when either date cannot be parsed.
		assertEquals("-1", b.get(url + "compare&dateType=date&date1=" + enc(sampleDate(2024, 1, 31)) + "&date2="
				+ enc(sampleDate(2024, 2, 1))));
		assertEquals("0", b.get(url + "compare&dateType=date&date1=" + enc(sampleDate(2024, 3, 5)) + "&date2="
				+ enc(sampleDate(2024, 3, 5))));
		assertEquals("-exception-", b.get(url + "compare&dateType=date&date1=bad&date2=" + enc(sampleDate(2024, 3, 5))));
	}

	/** A date as the logged-in user writes it (conf/date.conf: dd/MM/yyyy). */
	String sampleDate(int y, int m, int d)
	{
		return String.format(DATE_FORMAT, y, m, d);
	}

	/**
	 * The argument indexes reorder y, m, d into day/month/year with zero padding: (2024, 3, 5)
	 * becomes 05/03/2024.
	 */
	static final String DATE_FORMAT = "%3$02d/%2$02d/%1$04d";

	@Test
	public void searchRecord() throws Exception
	{
		String url = "/servlet/norbelio.misc.SearchRecordServlet?entityName=coCompany&filter=";
		// returnEntity names fields separated by ';', and the answer joins their values the same
		// way: here the name, then the language, of company 1.
		assertEquals("Demo company;EN", b.get(url + enc("<filter><companyNo>1</companyNo></filter>")
				+ "&returnEntity=" + enc("companyName;dfltLanguage")));
		// A filter that matches nothing answers -empty- for fields but 0 for the @count
		// pseudo-field.
		assertEquals("-empty-", b.get(url + enc("<filter><companyNo>999999</companyNo></filter>")
				+ "&returnEntity=companyName"));
		assertEquals("0", b.get(url + enc("<filter><companyNo>999999</companyNo></filter>") + "&returnEntity=@count"));
	}

	@Test
	public void selectOptions() throws Exception
	{
		// Entity mode stores the select's state in the module of the session: enter one first
		b.get(MiscTestSupport.MENU + "?menuOption=coCompany");
		// The expected form is three optional signed numbers separated by ';', then the
		// __DEF_PAGEINFO_ marker, then options joined by /& with key and text split by /=. The
		// first option has an empty key.
		String page = b.get("/servlet/norbelio.misc.SelectOptionsServlet?entityName=coCompany&ttOptionsFieldName=section0_x");
		assertTrue(page, page.matches("-?\\d*;-?\\d*;-?\\d*__DEF_PAGEINFO_/=\\(Please select one\\)/&.*"));
		// Company 1 appears as key 1 with its name, after the first option.
		assertTrue(page, page.contains("/&1/=Demo company"));

		// View mode: a filter, key and description fields
		page = b.get("/servlet/norbelio.misc.SelectOptionsServlet?scopeType=V&entityName=sysUserList&keyField=userCode"
				+ "&keyDesc=fullname&filter=" + enc("<filter><userCode>adm</userCode></filter>"));
		// View mode builds the options from keyField and keyDesc of the rows the filter keeps.
		assertTrue(page, page.contains("adm"));
		assertTrue(page, page.contains("Administrator"));
	}

	@Test
	public void selectViewOptions() throws Exception
	{
		String page = b.get("/servlet/norbelio.misc.SelectViewOptionsServlet?viewName=sysUserList&valueField=userCode"
				+ "&descField=fullname&filter=" + enc("<userCode>adm</userCode>"));
		// Here options are joined by & and split by =, with the empty choice first; trim drops the
		// whitespace around the answer.
		assertEquals("=(Please select one)&adm=Administrator", page.trim());
	}

	/** The bytes of an answer, and its status. */
	static byte[] bytes(String path, int[] status) throws Exception
	{
		// Uses its own connection rather than the Browser, so the raw bytes and the status of any
		// answer can be read.
		HttpURLConnection con = (HttpURLConnection) new URL(WebServer.url() + path).openConnection();
		status[0] = con.getResponseCode();
		// Statuses of 400 and above carry their body on the error stream; the loop's null check
		// turns a missing error stream into an empty array.
		InputStream in = status[0] >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void downloadFileAndShowImage() throws Exception
	{
		// A file of every byte value, stored under local-data of the top layer (where uploads go)
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) {
			all[i] = (byte) i;
		}
		// cfgFilenameForWriting puts the file under local-data of the top layer, where
		// documentPath is resolved from.
		File file = new File(TtConfig.cfgFilenameForWriting("local-data", "documents/allBytes.bin"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), all);
		int[] status = new int[1];
		// The file holds each of the 256 byte values, so any byte changed by a text conversion
		// breaks the equality.
		assertArrayEquals(all, bytes("/servlet/norbelio.misc.DownloadFileServlet?documentPath=documents%2FallBytes.bin", status));
		assertEquals(200, status[0]);
		// A documentPath that climbs out through .. is answered with status 500 instead of the
		// file.
		bytes("/servlet/norbelio.misc.DownloadFileServlet?documentPath=..%2Fconf-xpc%2Fcore.xpc", status);
		assertEquals(500, status[0]);

		byte[] pic = Files.readAllBytes(new File("config/layers/core/local-data/workflow-pics/sample.png").toPath());
		// Without resizing, both image servlets return the stored PNG unchanged.
		assertArrayEquals(pic, bytes("/servlet/norbelio.misc.ShowImageUIM?imagePath=workflow-pics/sample.png", status));
		assertArrayEquals(pic, bytes("/servlet/norbelio.util.ShowImageServlet?imagePath=workflow-pics/sample.png", status));
		byte[] gif = Files.readAllBytes(new File("src/main/webapp/images/calendar/cal.gif").toPath());
		// A path starting with the context /ttsvr is read from the web application's own files
		// rather than from local-data.
		assertArrayEquals(gif, bytes("/servlet/norbelio.misc.ShowImageUIM?imagePath=/ttsvr/images/calendar/cal.gif", status));
		// A path that climbs out of the image folder is not served; the answer is an image one
		// pixel wide.
		assertEquals(1, image("/servlet/norbelio.misc.ShowImageUIM?imagePath=../conf/date.conf").getWidth());

		// Scaled: a JPEG of the size asked for; a missing file: a blank image of that size
		BufferedImage scaled = image("/servlet/norbelio.misc.ShowImageUIM?imagePath=workflow-pics/sample.png&resize=Y&imageWidth=4&imageHeight=4");
		assertEquals(4, scaled.getWidth());
		assertEquals(4, scaled.getHeight());
		// A missing file still answers with an image of the asked size.
		BufferedImage blank = image("/servlet/norbelio.util.ShowImageServlet?imagePath=workflow-pics/none.png&resize=Y&imageWidth=20&imageHeight=15");
		assertEquals(20, blank.getWidth());
		assertEquals(15, blank.getHeight());
	}

	/** The image a URL answers with. */
	static BufferedImage image(String path) throws Exception
	{
		// ImageIO.read returns null for bytes it cannot decode, so the caller's getWidth would
		// then throw.
		return ImageIO.read(new ByteArrayInputStream(bytes(path, new int[1])));
	}
}
