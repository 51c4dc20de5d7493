package norbelio.misc;

import static norbelio.misc.MiscTestSupport.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import norbelio.repository.NorbeLio;
import norbelio.test.WebServer.Browser;

/**
 * ConfirmFileUploadUIM through HTTP, entered from a menu option of the test layer with the
 * details of an uploaded file: its page, the confirmation section, and OK back to the menu.
 */
public class ConfirmFileUploadTest
{
	@Test
	public void confirmsTheUpload() throws Exception
	{
		File dir = new File("target/test-site/dataModel");
		dir.mkdirs();
		String input = "<in><message>The file was uploaded</message><filePath>documents/sample.png</filePath>"
				+ "<fileSize>74</fileSize><fileType>image/png</fileType></in>";
		Files.write(new File(dir, "menuOption.testConfirmFileUpload.xml").toPath(), ("<menuOption><label>Upload</label>"
				+ "<uiModule>norbelio.misc.ConfirmFileUploadUIM</uiModule><moduleInput>in</moduleInput><moduleData>"
				+ input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</moduleData></menuOption>")
				.getBytes(StandardCharsets.UTF_8));
		NorbeLio.flushCache();

		Browser b = MiscTestSupport.login();
		String page = b.get(MiscTestSupport.MENU + "?menuOption=testConfirmFileUpload");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("The file was uploaded"));
		assertTrue(page, page.contains("ttLoad(0, 'op=view')"));
		String url = first(page, "var servletUrl = '/ttsvr([^']*)'");

		String section = b.get(url + "&section=0&op=view");
		assertTrue(section, section.contains("<td id=\"filePath\">documents/sample.png</td>"));
		assertTrue(section, section.contains("<td id=\"fileSize\">74</td>"));
		assertTrue(section, section.contains("<td id=\"fileType\">image/png</td>"));

		page = b.get(url + "&cancel=");
		assertTrue(page, page.contains("<title>Main menu</title>"));
	}
}
