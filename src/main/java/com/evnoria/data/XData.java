package com.evnoria.data;

import com.evnoria.misc.AltLang;
import com.norbelio.domXml.DomXml;
import com.norbelio.xdata.XD;
import com.norbelio.xdata.XDException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document, read and changed through XPath 1.0 paths.
 * <p>
 * Text given to the constructors is parsed the first time it is needed, so bad XML is
 * reported (as an XDataException) by the first read, not by the constructor. Relative paths
 * are taken from the root element: on {@code <page><section/></page>}, "section",
 * "./section" and "/page/section" match the same node. Reading the text of a missing node
 * gives "".
 */
public class XData {
	static Logger logger = LoggerFactory.getLogger(XData.class);

	/**
	 * An XPath object must not be used by two threads at once, so each thread keeps its own for
	 * select and getNodeList.
	 */
	private static final ThreadLocal<XPath> xpaths = new ThreadLocal<XPath>() {
		@Override
		protected XPath initialValue() {
			return XPathFactory.newInstance().newXPath();
		}
	};

	/**
	 * At most one of xml and document is non-null. Both are null for an empty document, including
	 * one given only whitespace.
	 */
	private String xml;			// Text not parsed yet (null once parsed)
	private Document document;	// The parsed document (null while empty or not parsed)

	/** An empty document: no root, toString gives "". */
	public XData() {
		xml = null;
	}

	/** A document from XML text, parsed when first used. */
	public XData(String xml) {
		this.xml = xml;
	}

	public XData(StringBuffer xml) {
		this(xml.toString());
	}

	/** The unicode flag has no effect on text that is already in memory. */
	public XData(StringBuffer xml, boolean unicode) {
		this(xml.toString());
	}

	/** A new document holding a deep copy of the node as its root. */
	public XData(Node node) throws XDataException {
		// A Document node cannot be imported into another document, so its root element is copied
		// instead.
		if (node instanceof Document) {
			node = ((Document) node).getDocumentElement();
		}
		// The deep copy belongs to the new document, so later changes here leave the source node
		// untouched.
		document = newBuilder().newDocument();
		document.appendChild(document.importNode(node, true));
	}

	/** A document read (and parsed) from a stream; the XML declaration names the encoding. */
	public XData(InputStream is) throws XDataException {
		this(is, false);
	}

	/**
	 * A document read (and parsed) from a stream. The parser takes the encoding from the XML
	 * declaration (UTF-8 when there is none), whatever the unicode flag says.
	 */
	public XData(InputStream is, boolean unicode) throws XDataException {
		try {
			document = newBuilder().parse(is);
		} catch (Exception e) {
			throw new XDataException("Cannot read XML: " + e.getMessage());
		}
	}

	/** A copy of an XD's document. */
	public XData(XD xd) throws XDException, XDataException {
		// The cast throws ClassCastException when the selector returns anything but a DomXml.
		this(((DomXml) xd.getSelector("xml-dom")).getDocument().getDocumentElement());
	}

	// ---------------------------------------------------------------------------------
	// Parsing and output
	// ---------------------------------------------------------------------------------

	private static DocumentBuilder newBuilder() {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones.
			builder.setErrorHandler(new DefaultHandler());	// errors are thrown, not printed
			return builder;
		} catch (Exception e) {
			throw new IllegalStateException("No XML parser: " + e);
		}
	}

	/** Parses the text given to the constructor, if not done yet. */
	public void checkParsed() throws XDataException {
		if (xml == null) {
			return;
		}
		// Whitespace-only text becomes an empty document rather than a parse error.
		if (xml.trim().equals("")) {
			xml = null;
			return;
		}
		try {
			// On failure xml is kept, so every later read parses again and throws again, and
			// getXml still returns the text as given.
			document = newBuilder().parse(new InputSource(new StringReader(xml)));
			xml = null;
		} catch (Exception e) {
			throw new XDataException("Bad XML: " + e.getMessage() + "\n" + xml);
		}
	}

	/** Parses the document now, so later changes go to the DOM. */
	public void useDOM() throws XDataException {
		checkParsed();
	}

	/** The document, parsed. Null for an empty XData. */
	public Document getDocument() throws XDataException {
		checkParsed();
		return document;
	}

	/** The root element, or null when the document is empty or bad. */
	public Element getRootElement() {
		try {
			checkParsed();
		} catch (XDataException e) {
			logger.error(e.getMessage());
			return null;
		}
		return document == null ? null : document.getDocumentElement();
	}

	/** The root element (null when empty); bad XML throws. */
	private Element root() throws XDataException {
		checkParsed();
		return document == null ? null : document.getDocumentElement();
	}

	/** The name of the root element ("" when empty). */
	public String getRootType() {
		Element root = getRootElement();
		return root == null ? "" : root.getNodeName();
	}

	/**
	 * Nothing to do: the text is always written from the DOM, so direct changes to its nodes
	 * are seen at once. Kept for the callers that change nodes directly.
	 */
	public void notifyDocumentChanged() {
	}

	/** The XML text, without an XML declaration. */
	public String getXml() {
		// Unparsed text is returned exactly as given, with any declaration or surrounding
		// whitespace it holds.
		if (xml != null) {
			return xml;
		}
		if (document == null) {
			return "";
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write XML: " + e);
		}
	}

	@Override
	public String toString() {
		return getXml();
	}

	// ---------------------------------------------------------------------------------
	// Reading
	// ---------------------------------------------------------------------------------

	/** The nodes matching a path, relative paths taken from the context node. */
	static List<Node> select(Node context, String xpath) throws XDataException {
		List<Node> rv = new ArrayList<Node>();
		// A null context, from an empty document or a cursor with no current node, gives an empty
		// list. A bad path is then not reported.
		if (context == null) {
			return rv;
		}
		try {
			NodeList list = (NodeList) xpaths.get().evaluate(xpath, context, XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				rv.add(list.item(i));
			}
			return rv;
		} catch (XPathExpressionException e) {
			throw new XDataException("Bad path '" + xpath + "': " + e.getMessage());
		}
	}

	/** The text of the first node matching a path from the context node; "" if none. */
	static String text(Node context, String xpath) throws XDataException {
		List<Node> nodes = select(context, xpath);
		// Only the first match counts; for an element that is all the text of its descendants
		// joined together.
		return nodes.isEmpty() ? "" : getText(nodes.get(0));
	}

	/** The text of the first node the path matches, or "" when nothing matches. */
	public String getText(String xpath) throws XDataException {
		return text(root(), xpath);
	}

	/**
	 * The text in the user's language: the sibling named with the suffix "AltLang" when the
	 * user uses the alternate language and it is not empty, else the path's own text.
	 */
	public String getText(AltLang lang, String xpath) throws XDataException {
		return altText(root(), lang, xpath);
	}

	static String altText(Node context, AltLang lang, String xpath) throws XDataException {
		if (lang != null && lang.useAlternateLanguage()) {
			// The suffix is appended to the whole path text, so "page/title" looks up
			// "page/titleAltLang". The path must end in an element name for this to name the
			// sibling.
			String alt = text(context, xpath + "AltLang");
			if (!alt.equals("")) {
				return alt;
			}
		}
		return text(context, xpath);
	}

	/** A cursor over the nodes the path matches. */
	public XNodes getNodes(String xpath) throws XDataException {
		return new XNodes(select(root(), xpath));
	}

	/** The nodes the path matches, as a DOM list. */
	public NodeList getNodeList(String xpath) throws XDataException {
		Element root = root();
		if (root == null) {
			// An empty list from a new document, so callers get a list rather than null.
			return newBuilder().newDocument().getChildNodes();
		}
		try {
			return (NodeList) xpaths.get().evaluate(xpath, root, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new XDataException("Bad path '" + xpath + "': " + e.getMessage());
		}
	}

	/** The index'th (from 0) node the path matches: the live node, not a copy. */
	public Node getNode(String xpath, int index) throws XDataNotFoundException, XDataException {
		return nth(select(root(), xpath), xpath, index);
	}

	static Node nth(List<Node> nodes, String xpath, int index) throws XDataNotFoundException {
		// A negative index is refused as well as one past the end.
		if (index < 0 || index >= nodes.size()) {
			throw new XDataNotFoundException("No node " + index + " for '" + xpath + "'");
		}
		return nodes.get(index);
	}

	// ---------------------------------------------------------------------------------
	// Changing
	// ---------------------------------------------------------------------------------

	/** Appends a copy of the node to the first node the destination path matches. */
	public void insert(String destXpath, Node node) throws XDataException {
		// getNode has parsed the document and found a node, so document is not null below.
		Node dest = getNode(destXpath, 0);
		dest.appendChild(document.importNode(node, true));
	}

	/**
	 * Appends copies of the nodes that srcXpath matches in src to the pos'th (from 0) node
	 * that destXpath matches here.
	 */
	public void insert(String destXpath, int pos, XData src, String srcXpath) throws XDataException {
		Node dest = getNode(destXpath, pos);
		// Bad XML in src throws here; a path matching nothing in src leaves dest unchanged.
		for (Node n : select(src.root(), srcXpath)) {
			dest.appendChild(document.importNode(n, true));
		}
	}

	/** Sets the text of the first node the path matches. */
	public void replace(String xpath, String value) throws XDataException {
		// setTextContent removes all the node's children, child elements included, before setting
		// the text.
		getNode(xpath, 0).setTextContent(value);
	}

	/** Sets the text of the parent's first child element with that name, adding it if missing. */
	public void replace(Node parent, String childName, String value) {
		// Only direct children are searched. A parent that is not an Element reaches the cast
		// below and throws ClassCastException.
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(childName)) {
				c.setTextContent(value);
				return;
			}
		}
		createChild((Element) parent, childName, value);
	}

	/**
	 * Sorts the nodes the path matches, in place: the sorted nodes take the places the
	 * matches held. keys are child element names separated by ";" (compared in turn); a name
	 * prefixed with "#" compares as a number (text that is not a number counts as 0).
	 */
	public void sortElements(String xpath, String keys, boolean ascending) throws XDataException {
		List<Node> nodes = select(root(), xpath);
		// Example: "#price;name" orders by the numeric price, then by the name text.
		final String[] keyList = keys.split(";");
		final int sign = ascending ? 1 : -1;
		List<Node> sorted = new ArrayList<Node>(nodes);
		Collections.sort(sorted, new Comparator<Node>() {
			public int compare(Node a, Node b) {
				for (String key : keyList) {
					int c;
					if (key.startsWith("#")) {
						// Reassigning key changes only the loop variable; keyList keeps the "#",
						// so each compare strips it again.
						key = key.substring(1);
						// Every matched node must be an Element, else the cast throws
						// ClassCastException.
						c = Double.compare(number(getChildValue((Element) a, key)),
								number(getChildValue((Element) b, key)));
					} else {
						// String.compareTo is case-sensitive and goes by UTF-16 code unit, so "B"
						// sorts before "a".
						c = getChildValue((Element) a, key).compareTo(getChildValue((Element) b, key));
					}
					if (c != 0) {
						// Collections.sort is stable, so nodes equal on every key keep their
						// document order.
						return sign * c;
					}
				}
				return 0;
			}
		});
		// Put a marker in each matched place, then the sorted nodes in place of the markers
		List<Node> markers = new ArrayList<Node>();
		// Matches may have different parents. Each match is swapped for a marker while all are
		// detached, then marker i takes sorted node i. Inserting a node still in the tree would
		// move it out of a place not yet filled.
		for (Node n : nodes) {
			Node marker = document.createComment("");
			n.getParentNode().replaceChild(marker, n);
			markers.add(marker);
		}
		for (int i = 0; i < markers.size(); i++) {
			Node marker = markers.get(i);
			marker.getParentNode().replaceChild(sorted.get(i), marker);
		}
	}

	private static double number(String s) {
		try {
			// "1e3" gives 1000 and "abc" gives 0. "NaN" parses, and Double.compare places NaN
			// above every number.
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------------------------
	// Node helpers
	// ---------------------------------------------------------------------------------

	/** The text of a node (all the text inside an element); "" for null. */
	public static String getText(Node node) {
		if (node == null) {
			return "";
		}
		// getTextContent gives null for a Document node.
		String s = node.getTextContent();
		return s == null ? "" : s;
	}

	/** Adds a child element holding the text (none when null), and returns it. */
	public static Element createChild(Element parent, String name, String text) {
		// The child belongs to the parent's document, whatever document the caller has in hand.
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		parent.appendChild(child);
		return child;
	}

	/** Adds a copy of the node (from any document) to the parent, and returns the copy. */
	public static Node createChild(Element parent, Node node) {
		Node copy = parent.getOwnerDocument().importNode(node, true);
		parent.appendChild(copy);
		return copy;
	}

	/** The text of the first child element with that name, or "" if there is none. */
	public static String getChildValue(Element parent, String name) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
				return getText(c);
			}
		}
		return "";
	}

	// ---------------------------------------------------------------------------------
	// Files and streams
	// ---------------------------------------------------------------------------------

	/**
	 * Reads an XML file. The parser takes the encoding from the XML declaration whatever the
	 * unicode flag says; when parse is set the file is parsed now, so bad XML fails here.
	 */
	public static XData loadXDataFromFile(String filename, boolean unicode, boolean parse)
			throws XDataException {
		byte[] bytes;
		try {
			FileInputStream is = new FileInputStream(new File(filename));
			try {
				bytes = readAll(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new XDataException("Cannot read " + filename + ": " + e.getMessage());
		}
		// Parsing the bytes lets the parser take the encoding from the declaration.
		try {
			return new XData(new ByteArrayInputStream(bytes));
		} catch (XDataException e) {
			// Empty or bad XML is kept as text, reported by the first read (or below)
		}
		// Empty or bad content is kept as UTF-8 text, whatever its declaration says. With parse
		// set, bad XML throws below, while an empty file gives an empty XData.
		XData rv = new XData(new String(bytes, StandardCharsets.UTF_8));
		if (parse) {
			rv.checkParsed();
		}
		return rv;
	}

	/** A writer onto the stream: UTF-8 when unicode, else ISO-8859-1. */
	public static Writer getOutputWriter(OutputStream os, boolean unicode) {
		// OutputStreamWriter writes '?' for characters that ISO-8859-1 cannot hold.
		return new OutputStreamWriter(os, unicode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	/** The whole stream as UTF-8 text. */
	public static String loadStringFromReader(InputStream is) throws IOException {
		// Bytes that are not valid UTF-8 become U+FFFD.
		return new String(readAll(is), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// The buffer is never empty, so read gives 0 only never; -1 ends the loop.
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------
	// Escaping
	// ---------------------------------------------------------------------------------

	/** The text with & < > " ' escaped for XML content and attributes; "" for null. */
	public static String xmlFmt(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// Each character is escaped once, so the order of the cases does not matter here.
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String xmlFmt(long v) { return Long.toString(v); }
	public static String xmlFmt(int v) { return Integer.toString(v); }
	public static String xmlFmt(short v) { return Short.toString(v); }
	public static String xmlFmt(double v) { return Double.toString(v); }
	public static String xmlFmt(float v) { return Float.toString(v); }
	public static String xmlFmt(boolean v) { return Boolean.toString(v); }
	public static String xmlFmt(char v) { return xmlFmt(String.valueOf(v)); }
	public static String xmlFmt(char[] v) { return v == null ? "" : xmlFmt(new String(v)); }
	public static String xmlFmt(Long v) { return v == null ? "" : v.toString(); }
	public static String xmlFmt(Integer v) { return v == null ? "" : v.toString(); }
	public static String xmlFmt(Short v) { return v == null ? "" : v.toString(); }
	public static String xmlFmt(Double v) { return v == null ? "" : v.toString(); }
	public static String xmlFmt(Float v) { return v == null ? "" : v.toString(); }

	/** The text escaped for HTML content: & < > " '; "" for null. */
	public static String htmlString(String s) {
		// &apos; is not defined in HTML 4, so the numeric reference is used instead.
		return s == null ? "" : xmlFmt(s).replace("&apos;", "&#39;");
	}

	/** The text escaped for a quoted HTML attribute value; "" for null. */
	public static String quotedString(String s) {
		return htmlString(s);
	}

	/** The text escaped for the body of a TEXTAREA: & < >; "" for null. */
	public static String textareaString(String s) {
		if (s == null) {
			return "";
		}
		// "&" must be replaced first, else the "&lt;" made from "<" would become "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
