package norbelio.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.TestDb;
import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The audit trail through HTTP after logging in: saving a changed RSS feed (entity sysRssFeeds,
 * auditEnabled) in its maintenance screen (GenericTableEditUIM, menu option rssFeeds) writes the
 * changed field to sys_audit; leaving the screen enters AuditNotesEntryUIM, which saves the
 * reason the user gives against that change.
 */
public class AuditNotesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
		Connection con = TestDb.connect();
		try {
			// Feed 90 is seeded once for the class; the first test changes its title from this
			// value.
			con.createStatement().execute("insert into sys_rss_feeds (rss_feed_link, feed_url, feed_title)"
					+ " values (90, '/ttsvr/rss/sampleFeed.xml', 'Audit news')");
		} finally {
			con.close();
		}
	}

	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	static String db(String sql) throws Exception {
		Connection con = TestDb.connect();
		try {
			ResultSet rs = con.createStatement().executeQuery(sql);
			// Gives the first column of the first row, or null when no row matches.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	@Test
	public void anAuditedUpdateAsksForTheReasonAndSavesIt() throws Exception {
		Browser b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem");
		b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=rssFeeds");

		// Save the feed with a new title: the screen ends and the audit notes screen asks why
		String page = b.post("/servlet/norbelio.misc.GenericTableEditUIM", "formMode", "save", "previousMode", "editMode",
				"section0_rssFeedLink", "90", "section0_feedTitle", "Audited news", "section0_feedUrl", "/ttsvr/rss/sampleFeed.xml");
		// The record is saved before the audit notes screen appears.
		assertEquals("Audited news", db("select feed_title from sys_rss_feeds where rss_feed_link=90"));
		assertTrue(page, page.contains("<title>Reason for change</title>"));
		// Only the title changed, so its trail number must hold exactly one Edit row.
		String trail = db("select record_audit_trail_no from sys_audit where document_type='sysRssFeeds'"
				+ " and document_link='90' and document_field='feedTitle' and operation='Edit'"
				+ " and original_value='Audit news' and new_value='Audited news'");
		assertTrue(trail != null);
		assertEquals("1", db("select count(*) from sys_audit where record_audit_trail_no='" + trail + "'"));

		String notes = "/servlet/norbelio.audit.AuditNotesEntryUIM?uimId=" + first(page, "uimId=(\\d+)");
		page = b.get(notes + "&section=0&op=acknowledgeChanges");
		assertTrue(page, page.contains("name=\"reasonForChange\""));
		// The reason is saved as an extra row with operation 'Reason' under the same trail number,
		// its text in new_value.
		page = b.post(notes + "&section=0", "reasonForChange", "Spelling", "saveAuditTrail", "Save");
		assertTrue(page, page.contains("<title>Main menu</title>"));
		assertEquals("Spelling", db("select new_value from sys_audit where record_audit_trail_no='" + trail
				+ "' and operation='Reason'"));
	}

	@Test
	public void anAuditedUpdateAdvancesOnlyItsOwnSequenceRow() throws Exception {
		// The audit trail's numbers come from the sysAudit row of company 0, building 0; another
		// building's row of the same type keeps its own counter
		Connection con = TestDb.connect();
		try {
			con.createStatement().execute("insert into sys_rss_feeds (rss_feed_link, feed_url, feed_title)"
					+ " values (91, '/ttsvr/rss/sampleFeed.xml', 'Branch news')");
			// A sysAudit row for building 7 starting at 500; if the audit took its number from
			// this row, next_page_no would move.
			con.createStatement().execute("insert into co_page_numbers (company_no, building_no, department_no,"
					+ " page_control_type, page_prefix, next_page_no, page_no_length) values (0, 7, 0, 'sysAudit', 'B', 500, 0)");
		} finally {
			con.close();
		}
		Browser b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem");
		b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=rssFeeds");
		b.post("/servlet/norbelio.misc.GenericTableEditUIM", "formMode", "save", "previousMode", "editMode",
				"section0_rssFeedLink", "91", "section0_feedTitle", "Branch notices", "section0_feedUrl", "/ttsvr/rss/sampleFeed.xml");
		assertTrue(db("select record_audit_trail_no from sys_audit where document_type='sysRssFeeds'"
				+ " and document_link='91' and new_value='Branch notices'") != null);
		// Still 500: the trail number came from the company 0, building 0 row.
		assertEquals("500", db("select next_page_no from co_page_numbers where building_no=7 and page_control_type='sysAudit'"));
	}
}
