/*
 * Exercises three search paths over HTTP, each with a new admin login: a field's popup search, a
 * test servlet that queries a Lucene index, and the main menu's search screen. The tests write the
 * index themselves with SearchHelper.recreateIndex, document and closeIndex, so the second and
 * third tests each replace the index. The third test first empties the index folder to get the
 * no-index message. Module instance ids are taken from each page with first and reused in the
 * later requests to the same screen.
 */
package norbelio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * Searching through HTTP: a field's search popup (PopupServlet, SearchPopupUIM) on the page of
 * DashboardUIM lists the RSS feeds that match and hands the chosen one back; SearchTestServlet
 * finds items in a Lucene index that SearchHelper built from sample records (under the
 * tests' top layer, target/test-site/local-data); the main menu's search (phinza.search.SearchUIM)
 * lists the documents found there and enters the module a hit names.
 */
public class SearchTest {

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
	}

	/**
	 * Returns group 1 of the first match. When nothing matches, the test fails with the regex and
	 * the whole page in the message.
	 */
	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	static Browser login() throws Exception {
		Browser b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem");
		return b;
	}

	@Test
	public void aFieldsSearchPopupListsMatchesAndReturnsTheChosenOne() throws Exception {
		Browser b = login();
		// The page with the field (rssFeedLink, linked to the RSS feeds)
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=dashboardNews");
		assertTrue(page, page.contains("name='rssFeedLink'") && page.contains("jspPopupSearch("));

		// The popup is opened for one field of one module, and its page names the field it will
		// fill.
		page = b.get("/servlet/norbelio.search.PopupServlet?fieldName=rssFeedLink&module=norbelio.dashboard.DashboardUIM");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("<title>Search</title>") && page.contains("var fieldName = 'rssFeedLink'"));
		// The popup's uimId keys the later section requests to the same module instance.
		String popup = "/servlet/norbelio.search.SearchPopupUIM?uimId=" + first(page, "uimId=(\\d+)");

		page = b.get(popup + "&section=0&op=searchMode");
		assertTrue(page, page.contains("name=\"feedTitle\"") && page.contains("name=\"feedUrl\""));

		// Filters match part of a value: notices finds Company notices but not Sample news.
		page = b.get(popup + "&section=1&op=search&feedTitle=notices&feedUrl=");
		assertTrue(page, page.contains("<td>Company notices</td>"));
		assertFalse(page, page.contains("Sample news"));
		// The chosen row is handed back as its key and an HTML-escaped array of the feed's title
		// and URL.
		assertTrue(page, page.contains("selectItem('2', [&#39;Company notices&#39;, &#39;/ttsvr/rss/sampleFeed.xml&#39;])"));

		// An empty filter field is ignored, and sample matches the URL of both feeds.
		page = b.get(popup + "&section=1&op=search&feedTitle=&feedUrl=sample");
		assertTrue(page, page.contains("<td>Company notices</td>") && page.contains("<td>Sample news</td>"));
	}

	@Test
	public void searchTestServletFindsIndexedRecords() throws Exception {
		// Sample item records, indexed by their item numbers, and an employee with one of them
		IndexWriter writer = SearchHelper.recreateIndex();
		for (String itemNumber : new String[] { "PUMP01", "VALVE02", "PIPE03" }) {
			writer.addDocument(document(itemNumber, "skItemMaster"));
		}
		// A second document has the same key under another entity; the servlet still reports only
		// one hit for PUMP01 below.
		writer.addDocument(document("PUMP01", "coEmployee"));
		// Closing the writer commits the documents, so the servlet's searches see them only after
		// this call.
		SearchHelper.closeIndex(writer);

		Browser b = login();
		String page = b.get("/servlet/norbelio.search.SearchTestServlet");
		assertTrue(page, page.contains("<FORM ACTION='/ttsvr/servlet/norbelio.search.SearchTestServlet'"));
		page = b.get("/servlet/norbelio.search.SearchTestServlet?search=PUMP01");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("No. of hits =1<BR>"));
		assertTrue(page, page.contains("key=PUMP01   entity=skItemMaster"));

		// The lower-case query still finds VALVE02.
		page = b.get("/servlet/norbelio.search.SearchTestServlet?search=valve02");
		assertTrue(page, page.contains("key=VALVE02   entity=skItemMaster"));
		assertTrue(b.get("/servlet/norbelio.search.SearchTestServlet?search=GEAR09").contains("No. of hits =0<BR>"));
	}

	@Test
	public void theMainMenusSearchListsHitsAndEntersTheirModule() throws Exception {
		File index = new File(SearchHelper.indexFile());
		// Emptying the index folder, when it exists, produces the no-index message below.
		for (File f : index.exists() ? index.listFiles() : new File[0]) {
			f.delete();
		}
		Browser b = login();
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM?searchInputBox=cooling");
		assertTrue(page, page.contains("<title>Search</title>"));
		String search = "/servlet/phinza.search.SearchUIM?uimId=" + first(page, "uimId=(\\d+)");
		assertTrue(b.get(search + "&section=0&op=search").contains("There is no search index."));
		// Cancelling the search screen returns to the main menu.
		assertTrue(b.get(search + "&cancel=").contains("<title>Main menu</title>"));

		// An item whose document names a module, and one that names none
		IndexWriter writer = SearchHelper.recreateIndex();
		Document doc = document("PUMP01", "skItemMaster");
		// The content is indexed but not stored, so cooling finds this document without the text
		// coming back.
		doc.add(new Field(SearchHelper.TAG_CONTENT, "Pump for the cooling water", Field.Store.NO, Field.Index.ANALYZED));
		// Stored and not analyzed, the module name stays one exact value and is returned with the
		// hit to build its link.
		doc.add(new Field(SearchHelper.TAG_UIM, "norbelio.hierarchy.PhinzaHierarchyUIM", Field.Store.YES, Field.Index.NOT_ANALYZED));
		writer.addDocument(doc);
		writer.addDocument(document("VALVE02", "skItemMaster"));
		SearchHelper.closeIndex(writer);

		page = b.get("/servlet/norbelio.basic.MainMenuUIM?op=jumpToSearch&searchString=cooling");
		search = "/servlet/phinza.search.SearchUIM?uimId=" + first(page, "uimId=(\\d+)");
		page = b.get(search + "&section=0&op=search");
		assertTrue(page, page.contains(">PUMP01</a></td><td>skItemMaster</td>"));
		// VALVE02 has no content field, so cooling does not find it.
		assertFalse(page, page.contains("VALVE02"));
		// Follows the hit's link, undoing the &amp; escaping, to enter the module the document
		// named.
		page = b.get("/servlet/" + first(page, "href=\"/ttsvr/servlet/([^\"]*)\"").replace("&amp;", "&"));
		assertTrue(page, page.contains("<title>Hierarchy</title>"));
	}

	static Document document(String key, String entity) {
		// Key and entity are both stored and analyzed, so they can be matched and also shown with
		// a hit.
		Document doc = new Document();
		doc.add(new Field(SearchHelper.TAG_KEY, key, Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field(SearchHelper.TAG_ENTITY_NAME, entity, Field.Store.YES, Field.Index.ANALYZED));
		return doc;
	}
}
