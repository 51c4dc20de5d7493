package norbelio.hierarchy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import norbelio.test.WebServer;
import norbelio.test.WebServer.Browser;

/**
 * The demonstration tree of PhinzaHierarchyUIM through HTTP after logging in: the section shows
 * the root expanded; expanding a node loads and shows its children, collapsing hides them, and
 * selecting a node marks it.
 */
public class PhinzaHierarchyTest {

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
	}

	static String first(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue("no " + regex + " in:\n" + page, m.find());
		return m.group(1);
	}

	@Test
	public void expandCollapseAndSelectNodes() throws Exception {
		Browser b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem");
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=hierarchyDemo");
		assertEquals(page, 200, b.getStatus());
		assertTrue(page, page.contains("<title>Hierarchy</title>"));
		String section = "/servlet/norbelio.hierarchy.PhinzaHierarchyUIM?uimId=" + first(page, "uimId=(\\d+)") + "&section=0";

		// The root is expanded: its three children show, closed, and it is selected
		page = b.get(section);
		assertTrue(page, page.contains(">New Wally</a>") && page.contains(">New Wally.3</a>"));
		assertFalse(page, page.contains("New Wally.2.1"));
		assertEquals("New Wally", first(page, "selected\">([^<]*)<"));
		String second = first(page, "'selectNode', '([^']*)', '[^']*'\\);\">New Wally\\.2</a>");

		// Expand the second child: the answer is that node with its children
		page = b.get(section + "&op=expandNode&nodeId=" + second);
		assertTrue(page, page.contains(">New Wally.2.1</a>") && page.contains(">New Wally.2.3</a>"));
		assertTrue(page, page.contains("class=\"collapseNode\""));
		assertFalse(page, page.contains("New Wally.1<"));

		// Collapse it: the children are hidden again
		page = b.get(section + "&op=collapseNode&nodeId=" + second);
		assertTrue(page, page.contains(">New Wally.2</a>") && page.contains("class=\"expandNode\""));
		assertFalse(page, page.contains("New Wally.2.1"));

		// Select it: the section is drawn again with it selected
		page = b.get(section + "&op=selectNode&nodeId=" + second);
		assertEquals("New Wally.2", first(page, "selected\">([^<]*)<"));
		assertTrue(page, page.contains("class=\"fsaLabel selected\""));
	}

	@Test
	public void expandingAnUnknownNodeAnswersWithoutAServerError() throws Exception {
		Browser b = new Browser();
		b.post("/servlet/norbelio.basic.LoginServlet", "accountNo", "adm", "password", "demosystem");
		String page = b.get("/servlet/norbelio.basic.MainMenuUIM?jumpToMenuOption=hierarchyDemo");
		String section = "/servlet/norbelio.hierarchy.PhinzaHierarchyUIM?uimId=" + first(page, "uimId=(\\d+)") + "&section=0";
		b.get(section);

		// An unknown or missing node, like a deleted one, answers with nothing, not the error page
		page = b.get(section + "&op=expandNode&nodeId=noSuchNode");
		assertEquals(page, 200, b.getStatus());
		assertEquals("", page.trim());
		page = b.get(section + "&op=collapseNode");
		assertEquals(page, 200, b.getStatus());
		assertEquals("", page.trim());
	}
}
