/*
 * Checks how XData and XNodes read XPath-style paths, escape text, insert and replace nodes, sort
 * elements, move a cursor and load a file. Each test builds its own XData from a string or a file,
 * so the tests share no state. The PAGE constant has two sections that the path and cursor tests
 * count and index into: 'one' with n=10 and a table field, and 'two' with n=9 and a text field.
 */
package com.evnoria.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules of XData and XNodes the jobs rest on.
 */
public class XDataTest {

	/**
	 * The two sections differ in the kind attribute, name, n and field type, so a predicate on an
	 * attribute or on a child element selects just one of them.
	 */
	private static final String PAGE =
			"<page><title>T</title>"
			+ "<section kind='a'><name>one</name><n>10</n><field><type>table</type><col>c1</col></field></section>"
			+ "<section kind='b'><name>two</name><n>9</n><field><type>text</type><col>c2</col></field></section>"
			+ "</page>";

	@Test
	public void readsPaths() throws Exception {
		XData d = new XData(PAGE);
		assertEquals("page", d.getRootType());
		assertEquals("T", d.getText("/page/title"));
		assertEquals("T", d.getText("/*/title"));
		assertEquals("T", d.getText("title"));				// relative: from the root element
		assertEquals("T", d.getText("./title"));
		assertEquals("one", d.getText("section/name"));
		// //name matches both names, and getText returns the first in document order, "one".
		assertEquals("one", d.getText("//name"));
		assertEquals("two", d.getText("/*/section[@kind='b']/name"));
		assertEquals("c1", d.getText("/*/section/field[type='table']/col"));
		assertEquals(2, d.getNodes("./section").getNumNodes());
		// Only the two section elements carry a kind attribute, so the count is 2.
		assertEquals(2, d.getNodeList("//*[@kind]").getLength());
		// The index is zero-based: 1 selects the second match, "two".
		assertEquals("two", XData.getText(d.getNode("/*/section/name", 1)));
	}

	@Test
	public void missingNodesGiveEmptyText() throws Exception {
		XData d = new XData(PAGE);
		// A path that matches nothing gives "" rather than an exception. A cursor that has not
		// been advanced gives "" too.
		assertEquals("", d.getText("/*/nothing"));
		assertEquals("", d.getNodes("/*/section").getText("nothing"));
		assertEquals("", new XData().getText("/*/x"));
		assertEquals("", new XData().toString());
		try {
			// Only two sections exist, so index 2 is out of range; unlike getText, getNode throws
			// XDataNotFoundException.
			d.getNode("/*/section", 2);
			fail();
		} catch (XDataNotFoundException e) {
		}
		try {
			// The unclosed element can fail either in the constructor or in getText, since both
			// are inside the try.
			new XData("<a>").getText("/*");
			fail();
		} catch (XDataException e) {
		}
	}

	@Test
	public void escapes() throws Exception {
		// All five XML special characters are escaped, null becomes "" and a long is written as
		// its digits.
		assertEquals("a&amp;b&lt;c&gt;d&quot;e&apos;f", XData.xmlFmt("a&b<c>d\"e'f"));
		assertEquals("", XData.xmlFmt((String) null));
		assertEquals("42", XData.xmlFmt(42L));
		assertEquals("&lt;x&gt;", XData.textareaString("<x>"));
		XData d = new XData("<r><v>" + XData.xmlFmt("<&'\">") + "</v></r>");
		assertEquals("<&'\">", d.getText("/r/v"));
	}

	@Test
	public void insertsAndReplaces() throws Exception {
		XData d = new XData("<select/>");
		// The node taken from another document is added as a child of /select.
		d.insert("/select", new XData(PAGE).getNode("/*/section", 1));
		assertEquals("two", d.getText("/select/section/name"));

		XData dest = new XData("<in><inputData/><inputData/></in>");
		dest.insert("/*/inputData", 1, new XData(PAGE), "/*/section");
		assertEquals(0, dest.getNodes("/*/inputData[1]/section").getNumNodes());
		assertEquals(2, dest.getNodes("/*/inputData[2]/section").getNumNodes());

		d.replace("/select/section/name", "deux");
		assertEquals("deux", d.getText("/select/section/name"));
		XNodes rows = d.getNodes("/*/section");
		// next moves the cursor to the first section; the two replace calls below work relative to
		// that current node.
		rows.next();
		d.replace(rows.getCurrentNode(), "n", "99");
		// The node has no added child, so replace creates it.
		d.replace(rows.getCurrentNode(), "added", "x");
		assertEquals("99", d.getText("/*/section/n"));
		assertTrue(d.toString().contains("<added>x</added>"));
	}

	@Test
	public void sortsElements() throws Exception {
		XData d = new XData("<r><head/><i><k>b</k><n>10</n></i><i><k>a</k><n>9</n></i><i><k>a</k><n>2</n></i><tail/></r>");
		// Keys are separated by ';' and '#' makes a key numeric. Sorting (b,10),(a,9),(a,2) by k,
		// then by n as a number, gives a2, a9, b10.
		d.sortElements("/*/i", "k;#n", true);
		assertEquals("a2a9b10", keys(d));
		// With n as a number, descending order is 10, 9, 2, so b10 a9 a2.
		d.sortElements("/*/i", "#n", false);
		assertEquals("b10a9a2", keys(d));
		d.sortElements("/*/i", "n", true);					// as text: "10" < "2" < "9"
		assertEquals("b10a2a9", keys(d));
		// Only the matched i elements are reordered; head and tail stay first and last.
		assertEquals("head", d.getRootElement().getFirstChild().getNodeName());
		assertEquals("tail", d.getRootElement().getLastChild().getNodeName());
	}

	private static String keys(XData d) throws XDataException {
		StringBuilder sb = new StringBuilder();
		XNodes n = d.getNodes("/*/i");
		while (n.next()) {
			sb.append(n.getText("k")).append(n.getText("n"));
		}
		return sb.toString();
	}

	@Test
	public void movesCursor() throws Exception {
		XNodes s = new XData(PAGE).getNodes("/*/section");
		// A new cursor starts at -1, before the first node, so next must be called before reading.
		assertEquals(-1, s.getPos());
		assertEquals("", s.getText("name"));				// before the first node
		assertTrue(s.next());
		assertEquals("one", s.getText("name"));
		assertEquals("section", s.getCurrentNodeTag());
		XNodes f = s.getNodes("field");						// nested, from the current node
		assertTrue(f.next());
		assertEquals("c1", f.getText("col"));
		assertFalse(f.next());
		assertTrue(s.next());
		assertEquals("two", s.getText("./name"));
		assertEquals(1, s.getPos());
		// next returns false once it passes the last node.
		assertFalse(s.next());
		// first resets the cursor to before the first node, so a next is needed again.
		s.first();
		assertTrue(s.next());
		assertEquals("one", s.getText("name"));
		assertTrue(s.setPos(1));
		assertEquals("two", s.getText("name"));
		// setPos returns false for an index beyond the two nodes.
		assertFalse(s.setPos(5));
		// After setPos(-1), next lands on position 0.
		s.setPos(-1);
		assertTrue(s.next());
		assertEquals(0, s.getPos());
		assertEquals("one", XData.getText(s.getNode("name", 0)));
	}

	@Test
	public void loadsAFileInTheEncodingItsDeclarationNames() throws Exception {
		// The é is written as a single Latin-1 byte that is not valid UTF-8 by itself, so the read
		// value is right only if the loader decodes with the encoding named in the declaration.
		File file = new File("target/latin1.xml");
		Files.write(file.toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r><v>Caf\u00e9</v></r>"
				.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("Caf\u00e9", XData.loadXDataFromFile(file.getPath(), false, true).getText("/r/v"));
	}
}
