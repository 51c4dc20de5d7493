package norbelio.misc;

import static norbelio.misc.MiscTestSupport.count;
import static norbelio.misc.MiscTestSupport.db;
import static norbelio.misc.MiscTestSupport.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import norbelio.test.WebServer.Browser;

/**
 * PagenoMaintenanceUIM through HTTP from its menu option: the page (multiPartPage.jsp), the
 * search section, the details of a company's page numbers, saving them (insert, then update) and
 * reset.
 */
public class PagenoMaintenanceTest
{
	@Test
	public void searchDetailsSaveAndReset() throws Exception
	{
		Browser b = MiscTestSupport.login();
		// Clears company 1's page numbers so that the first save below inserts rows.
		MiscTestSupport.dbUpdate("delete from co_page_numbers where company_no=?", 1);
		String page = b.get(MiscTestSupport.MENU + "?menuOption=pagenoMaintenance");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("<title>Page numbers</title>"));
		assertTrue(page, page.contains("ttLoad(0, 'op=searchMode')"));
		assertTrue(page, page.contains("function initialisePage()"));
		assertTrue(page, page.contains("javascript/norbelio.misc.PagenoMaintenanceUIM.js"));
		String url = first(page, "var servletUrl = '/ttsvr([^']*)'");

		// Search section: the user's company and the search button
		String section = b.get(url + "&section=0&op=searchMode");
		assertTrue(section, section.contains("name='companyNo' value=\"1\""));
		assertTrue(section, section.contains("onclick=\"return listPageNumbers();\""));

		// Details: one row per page control type, none stored yet
		section = b.get(url + "&section=1&op=search&companyNo=1");
		assertEquals(section, 3, count(section, "class=\"ttRow\""));
		// Rows not yet stored carry link f1 = 0, once for each of the three types.
		assertEquals(section, 3, count(section, "name=\"f1\" value=\"0\""));

		// Save inserts the rows; saving again updates them
		String save = url + "&section=1&op=savePageNumbers";
		// The types are read off the page, so the test follows whichever types it shows.
		Matcher types = Pattern.compile("name=\"f2\" value=\"([^\"]*)\"").matcher(section);
		String query = "";
		while (types.find()) {
			// For each row: link 0 (not stored), the type, a prefix of its first two letters in
			// upper case, and length 6. For example, invoice gives prefix IN.
			query += "&f1=0&f2=" + types.group(1) + "&f3=" + types.group(1).substring(0, 2).toUpperCase() + "&f4=6";
		}
		section = b.get(save + query);
		assertEquals("IN", db("select page_prefix from co_page_numbers where company_no=1 and page_control_type=?", "invoice"));
		assertEquals("3", db("select count(*) from co_page_numbers where company_no=?", 1));
		// After the insert, the invoice row's link is its stored key and is no longer 0.
		String link = first(section, "name=\"f1\" value=\"(\\d+)\"><input type=\"hidden\" name=\"f2\" value=\"invoice\"");
		assertFalse(link.equals("0"));
		// Posting a nonzero link updates that row: the count stays 3 and the length goes from 6 to
		// 8.
		section = b.get(save + "&f1=" + link + "&f2=invoice&f3=INV&f4=8");
		assertTrue(section, section.contains("value=\"INV\""));
		assertEquals("8", db("select page_no_length from co_page_numbers where co_page_numbers_link=?", link));
		assertEquals("3", db("select count(*) from co_page_numbers where company_no=?", 1));

		// Reset empties the section
		section = b.get(url + "&section=1&op=reset");
		assertEquals(200, b.getStatus());
		assertFalse(section, section.contains("ttRow"));
		assertTrue(section, section.contains("section1/reset"));
	}
}
