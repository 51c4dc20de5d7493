package norbelio.misc;

import static norbelio.misc.MiscTestSupport.count;
import static norbelio.misc.MiscTestSupport.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import norbelio.test.WebServer.Browser;

/**
 * SimpleReportUIM through HTTP, zoomed from its dashboard (menu option companyReport, report
 * row 901 of sys_report): the list, sorting and paging it with NorbelioTableUIM, and selecting a
 * row, which opens the companies' screen headed by the chosen company.
 */
public class SimpleReportTest
{
	static final String TABLE = "/servlet/norbelio.misc.NorbelioTableUIM?module=norbelio.misc.SimpleReportUIM"
			+ "&definitionName=section0_list_fieldDefinition";

	@Test
	public void listSortPageAndSelect() throws Exception
	{
		Browser b = MiscTestSupport.login();
		MiscTestSupport.dbUpdate("replace into co_company (company_no, company_name, dflt_language) values (?, ?, ?), (?, ?, ?)",
				711, "AAA report first", "EN", 712, "ZZZ report last", "EN");
		String page = b.get(MiscTestSupport.MENU + "?menuOption=companyReport");
		assertEquals(page, 200, b.getStatus());

		// Zoom into the dashboard's report
		page = b.get("/servlet/norbelio.dashboard.DashboardNewUIM?section=0");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("<title>Company report</title>"));
		int rows = count(page, "class=\"ttRow\"");
		assertTrue(page, rows >= 3);
		assertTrue(page, page.contains("<td>Demo company</td>"));
		assertTrue(page, page.contains("selectItem('1;Demo company')"));

		// Sorted on the first column; the name's heading sorts by name, then the other way
		String table = b.get(TABLE + "&sortColumn=companyName&sortDirection=A");
		assertEquals(table, "AAA report first", first(table, "<tr class=\"ttRow\">\\s*<td>[^<]*</td>\\s*<td>([^<]*)</td>"));
		table = b.get(TABLE + "&sortColumn=companyName&sortDirection=D");
		assertEquals(table, "ZZZ report last", first(table, "<tr class=\"ttRow\">\\s*<td>[^<]*</td>\\s*<td>([^<]*)</td>"));

		// Two rows a page: the second page
		table = b.get(TABLE + "&numRecPerPage=2&currentTablePage=2");
		assertEquals(table, Math.min(2, rows - 2), count(table, "class=\"ttRow\""));
		assertTrue(table, table.contains("Page 2 of " + ((rows + 1) / 2)));

		// Select a row: the companies' screen headed by the chosen company
		String report = first(page, "window.location = '/ttsvr([^'&]*)");
		page = b.get(report + "&select=Y&reportLink=901&params=" + URLEncoder.encode("1;Demo company", "UTF-8"));
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("Demo company - Search"));
	}

	/** A checkbox column: sorting keeps the ticks, and a ticked box marks its own row only. */
	@Test
	public void checkboxColumnTicksTheRowsTicked() throws Exception
	{
		Browser b = MiscTestSupport.login();
		String definition = MiscTestSupport.db("select definition from sys_report where sys_report_link=?", 901);
		MiscTestSupport.dbUpdate("update sys_report set definition=? where sys_report_link=901",
				definition.replace("</in>", "<column><name>dfltLanguage</name><type>checkbox</type></column></in>"));
		try {
			MiscTestSupport.dbUpdate("replace into co_company (company_no, company_name, dflt_language) values (?, ?, ?), (?, ?, ?)",
					711, "AAA report first", "EN", 712, "ZZZ report last", "EN");
			b.get(MiscTestSupport.MENU + "?menuOption=companyReport");
			b.get("/servlet/norbelio.dashboard.DashboardNewUIM?section=0");
			String table = b.get(TABLE + "&sortColumn=companyName&sortDirection=A");
			assertEquals(table, 200, b.getStatus());
			assertEquals(table, 0, count(table, " checked>"));
			table = b.get(TABLE + "&numRecPerPage=2&currentPage=1&currentTablePage=1&dfltLanguage=1");
			assertEquals(table, 1, count(table, " checked>"));
			assertTrue(table, table.contains("value=\"1\" checked>"));
		} finally {
			MiscTestSupport.dbUpdate("update sys_report set definition=? where sys_report_link=901", definition);
		}
	}
}
