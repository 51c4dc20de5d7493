package norbelio.misc;

import static norbelio.misc.MiscTestSupport.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import norbelio.test.WebServer.Browser;

/**
 * ConfirmFileUploadUIM through HTTP, entered from its menu option in the Documents menu with the
 * details of the demo company's sample document: its page, the confirmation section, and OK
 * back to the menu.
 */
public class ConfirmFileUploadTest
{
	@Test
	public void confirmsTheUpload() throws Exception
	{
		Browser b = MiscTestSupport.login();
		// Later requests address the menu by the uimId its first page hands out.
		String menu = MiscTestSupport.MENU + "?uimId=" + first(b.get(MiscTestSupport.MENU), "uimId=(\\d+)");
		b.get(menu + "&section=1&selectedTab=Documents");
		String documents = b.get(menu + "&section=1&selectedMenu=documents");
		// The link is read from HTML, so &amp; is turned back into & before requesting it.
		String page = b.get(first(documents, "href=\"/ttsvr([^\"]*&amp;menuOption=confirmFileUpload)\">Confirm file upload</a>")
				.replace("&amp;", "&"));
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("The file was uploaded"));
		assertTrue(page, page.contains("ttLoad(0, 'op=view')"));
		// Sections load from the URL the page puts in servletUrl, taken without the /ttsvr prefix.
		String url = first(page, "var servletUrl = '/ttsvr([^']*)'");

		String section = b.get(url + "&section=0&op=view");
		assertTrue(section, section.contains("<td id=\"filePath\">documents/1_welcome.txt</td>"));
		assertTrue(section, section.contains("<td id=\"fileSize\">48</td>"));
		assertTrue(section, section.contains("<td id=\"fileType\">text/plain</td>"));

		// cancel with an empty value is the OK button, which returns to the main menu.
		page = b.get(url + "&cancel=");
		assertTrue(page, page.contains("<title>Main menu</title>"));
	}
}
