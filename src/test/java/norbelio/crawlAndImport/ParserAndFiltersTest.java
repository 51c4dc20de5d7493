package norbelio.crawlAndImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Parser's tree and the standard filters (StdPageProcessor.runFilters), then the widget
 * definition generated from the filtered tree.
 */
public class ParserAndFiltersTest {

	@Test
	public void parserNestsElementsClosesUnclosedTagsAndSkipsComments() throws Exception {
		RootNode root = Parser.parse("<!DOCTYPE html>\n<!-- a comment -->\n<html><body>"
				+ "<table><tr><td>a<b>bold <i>both</i></b><td>b</tr><tr><td>c</table>"
				+ "<p>one<p>two</body></html></span>"
				+ "<div>x<br>y<img src=a.gif>z<hr/>w</div>end");
		// The DOCTYPE is a parse error node and adds no text. The second td and p are not closed
		// by their siblings: they nest, and the enclosing end tag closes them all. An end tag with
		// nothing to close (</span>) is dropped. Text after the last tag is a token too.
		assertEquals("error,html(body(table(tr(td(\"a\",b(\"bold \",i(\"both\")),td(\"b\"))),tr(td(\"c\"))),"
				+ "p(\"one\",p(\"two\")))),div(\"x\",br,\"y\",img,\"z\",hr,\"w\"),\"end\"", children(root));
	}

	@Test
	public void filtersIgnoreScriptsResolveLinksAndGenerateTheWidget() throws Exception {
		BusinessRoadmap_PageProcessor proc = new BusinessRoadmap_PageProcessor(10, "www.example.test");
		Crawler crawler = proc.getCrawler();
		Page page = crawler.addPageIfNotFound_internal("training/courses.html");
		RootNode root = Parser.parse("<html><head><title>Course   list</title>"
				+ "<script>var x = \"<b>not text</b>\"; document.write(x);</script></head>\n"
				+ "<body><table><tr><td><b>Courses</b>   for\n  <i>everyone</i></td></tr>\n"
				+ "<tr><td><img src=\"../images/bullet.gif\" width=\"10\"></td>"
				+ "<td><a href=\"schedule.html\">Course \n schedule</a></td></tr></table>\n"
				+ "<a href=\"../contact.html\">Contact</a> <a href=\"/about.html#team\">About</a>"
				+ " <a href=\"mailto:x@example.test\">Mail</a> <a href=\"../../up.html\">Up</a>"
				+ "<img src=\"/zzz\"><br></body></html>");

		proc.runFilters(page, root);

		ElementNode head = (ElementNode) ((ElementNode) root.getChild(0)).getChild(0);
		ElementNode script = (ElementNode) head.getChild(1);
		assertEquals("script", script.getTag());
		assertTrue(script.getIgnoreNode());
		assertNull("no filter looks inside a script", script.getChild(1).getNodeCodeGenerator(null));

		// Links are resolved against the page and defined with the crawler
		Page schedule = crawler.findPage("training/schedule.html");
		assertNotNull(schedule);
		assertEquals("Course schedule", schedule.getTitle());
		assertTrue(schedule.getNavpointParent() == page);
		assertNotNull(crawler.findPage("about.html"));
		assertNull("above the site root", crawler.findPage("up.html"));
		assertFalse("an ignored link is not followed", contains(page.getLinks(), crawler.findPage("contact.html")));
		// The image replaced by "ignore" is dropped
		assertTrue(findElement(root, "img", 1).getIgnoreNode());

		OutputProcessor_wbdImport op = new OutputProcessor_wbdImport(proc, page);
		op.generateChildren(root);
		String widget = op.outputStack.get(0).getWidgetDefinition(op);

		assertEquals("Course list", op.getTitle());
		assertFalse(widget, widget.contains("Course list"));
		assertFalse(widget, widget.contains("not text"));
		assertFalse(widget, widget.contains("document.write"));
		assertTrue(widget, widget.contains("&lt;b&gt;Courses&lt;/b&gt; for &lt;i&gt;everyone&lt;/i&gt;"));
		assertTrue(widget, widget.contains("&lt;a href=&quot;http://www.example.test/training/schedule.html&quot;&gt;Course schedule&lt;/a&gt;"));
		assertTrue(widget, widget.contains("&lt;a href=&quot;http://www.example.test/contact.html&quot;&gt;Contact"));
		assertTrue(widget, widget.contains("&lt;a href=&quot;mailto:x@example.test&quot;&gt;Mail"));
		assertTrue(widget, widget.contains("<imageFile>http://www.example.test/images/bullet.gif</imageFile>"));
		assertTrue(widget, widget.contains("Up&lt;br&gt;"));
		// The bullet row becomes a table: a grid of its own inside the page's grid
		assertEquals(widget, 3, widget.split("norbelio.wbd.GridWidget", -1).length - 1);
	}

	/** The tree below an element, as tag(children) with "strings", comma-separated. */
	private static String children(ElementNode element) {
		StringBuilder buf = new StringBuilder();
		for (Node child : element.getChildren()) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			if (child instanceof DefaultStringNode) {
				buf.append('"').append(((DefaultStringNode) child).getValue()).append('"');
			} else if (child instanceof ElementNode) {
				ElementNode e = (ElementNode) child;
				buf.append(e.getTag());
				if (e.numChildren() > 0) {
					buf.append('(').append(children(e)).append(')');
				}
			} else {
				buf.append("error");
			}
		}
		return buf.toString();
	}

	/** The n-th (from 0) element with the tag, in document order. */
	private static ElementNode findElement(ElementNode element, String tag, int n) {
		int[] count = { n };
		return find(element, tag, count);
	}

	private static ElementNode find(ElementNode element, String tag, int[] count) {
		for (Node child : element.getChildren()) {
			if (child instanceof ElementNode) {
				ElementNode e = (ElementNode) child;
				if (tag.equals(e.getTag()) && count[0]-- == 0) {
					return e;
				}
				ElementNode found = find(e, tag, count);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean contains(Iterable<Page> pages, Page page) {
		for (Page p : pages) {
			if (p == page) {
				return true;
			}
		}
		return false;
	}
}
