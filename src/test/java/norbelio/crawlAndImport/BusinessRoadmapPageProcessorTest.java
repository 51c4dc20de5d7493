/*
 * Runs BusinessRoadmap_PageProcessor twice, each time in a new JVM, against stubs/crawl-site
 * served on 127.0.0.1. The library and navpoint directories are fresh copies of the samples. The
 * test checks each page's conf.xml, the navpoints file and what the second run prints. Helpers
 * parse the generated XML with the JDK DOM parser and read it with XPath.
 */
package norbelio.crawlAndImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The crawler's main, run against the stand-in site (stubs/crawl-site) with a copy of the sample
 * library and navpoint directories under target/.
 */
public class BusinessRoadmapPageProcessorTest {

	/**
	 * Each of these pages must produce a conf.xml; news.html is missing from the site and is
	 * checked separately.
	 */
	private static final String[] PAGES = { "index", "services", "training", "tools", "contact",
			"welcome", "about", "consulting", "courses" };

	@Test
	public void crawlsTheSiteIntoWidgetsAndNavpoints() throws Exception {
		File work = new File("target/cai-test/crawl");
		// copyTree deletes the work directory first, so every run starts from the samples.
		CaiTestSupport.copyTree(CaiTestSupport.SAMPLES, work);
		File brm = new File(work, "libraries/brm");
		String host;
		CaiTestSupport.Run run;
		CaiTestSupport.Run rerun;
		// The server stays up for both runs and is closed afterwards; host includes the free port
		// it was given.
		try (CaiTestSupport.Site site = new CaiTestSupport.Site(CaiTestSupport.SITE)) {
			host = site.host();
			// runMain passes each setting as a -D system property.
			String[] settings = { "cai.host=" + host, "cai.libraryDir=" + new File(work, "libraries"),
					"cai.navpointDir=" + new File(work, "navpoints") };
			run = CaiTestSupport.runMain(BusinessRoadmap_PageProcessor.class, settings);
			// The second run writes into the same directories, so it sees the first run's output.
			rerun = CaiTestSupport.runMain(BusinessRoadmap_PageProcessor.class, settings);
		}
		String out = run.output;
		assertEquals(out, 0, run.status);
		assertFalse(out, out.contains("Error"));
		// The missing page is reported and the crawl goes on
		assertTrue(out, Pattern.compile("=========> news.html\\s+1. Load the page.\\s+Method failed: \\S+ 404")
				.matcher(out).find());
		for (String page : PAGES) {
			assertTrue(page + "\n" + out, new File(brm, page + "/conf.xml").isFile());
			// No conf.xml.tmp may be left next to any page's conf.xml.
			assertFalse(page, new File(brm, page + "/conf.xml.tmp").exists());
		}

		// Text, links, images and tables
		Document index = parse(new File(brm, "index/conf.xml"));
		String text = texts(index);
		// Inline markup such as b, i and u stays in the widget text.
		assertTrue(text, text.contains("<b>Welcome</b> to the <i>Business Roadmap</i> site.<br> We help small firms plan, <u>build</u>"));
		// Relative links are made absolute with the crawled host.
		assertTrue(text, text.contains("<a href=\"http://" + host + "/about.html\">About us</a>"));
		assertTrue(text, text.contains("<a href=\"http://" + host + "/training.html\">Training courses</a>"));
		assertFalse("script ignored", text.contains("showMenu"));
		assertFalse("title kept out of the body", text.contains("Business Roadmap - Home"));
		// evaluate returns the string value of the first matching node.
		assertEquals("http://" + host + "/images/logo.svg", xpath(index, "//widget[widgetClass='norbelio.wbd.ImageWidget']/imageFile[contains(.,'logo')]"));
		// A count comes back as the string "2".
		assertEquals("2", xpath(index, "count(//widget[widgetClass='norbelio.wbd.ImageWidget']/imageFile[contains(.,'bullet')])"));
		// The widget with idWithinRootWidget 2 is matched by its text with the tags stripped.
		assertEquals("the template's own widget", "Business Roadmap", textOf(index, "//widget[idWithinRootWidget='2']/text"));
		Document services = parse(new File(brm, "services/conf.xml"));
		text = texts(services);
		assertTrue(text, text.contains("Business plan review USD 500"));
		assertTrue(text, text.contains("<a href=\"http://" + host + "/brochure.pdf\">brochure (PDF)</a>"));
		assertTrue(texts(parse(new File(brm, "courses/conf.xml"))).contains("<a href=\"http://" + host + "/tools.html\">tools</a>"));

		// The navpoint tree
		Document navpoints = parse(new File(work, "navpoints/navpoints.brm_new.xml"));
		// The root navpoint is the index page, and nested navpoints follow the site's sections.
		assertEquals("index", xpath(navpoints, "/navpoint/id"));
		assertEquals("Home", xpath(navpoints, "/navpoint/label"));
		assertEquals("brm.consulting", xpath(navpoints, "/navpoint/navpoint[id='services']/navpoint[id='services-consulting']/pageWidget"));
		assertEquals("course list", xpath(navpoints, "//navpoint[id='training-courses']/label"));
		assertEquals("Secret Pages", xpath(navpoints, "/navpoint/navpoint[id='SECRET-PATH-PLACEHOLDER-welcome']/label"));
		assertEquals("external", xpath(navpoints, "//navpoint[id='brochure']/type"));

		// A second run installs nothing new
		assertEquals(rerun.output, 0, rerun.status);
		// Since nothing changed, the rerun reports each widget as not changed instead of
		// installing it.
		assertFalse(rerun.output, rerun.output.contains("installed widget"));
		assertTrue(rerun.output, rerun.output.contains("widget not changed: brm-pages.index"));
	}

	static Document parse(File file) throws Exception {
		// The factory is used with its defaults, so the parse is not namespace-aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	static String xpath(Document doc, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	/** The text of the node the expression selects, HTML unescaped by the XML parser. */
	private static String textOf(Document doc, String expression) throws Exception {
		// Stripping tags leaves only the text of any markup inside.
		return xpath(doc, expression).replaceAll("<[^>]*>", "");
	}

	/** The texts of all rich-text widgets, joined. */
	private static String texts(Document doc) throws Exception {
		XPath xp = XPathFactory.newInstance().newXPath();
		// The NODESET result gives each text element; getTextContent returns its text with
		// entities already decoded by the parser.
		NodeList list = (NodeList) xp.evaluate("//widget[widgetClass='norbelio.wbd.RichTextWidget']/text", doc, XPathConstants.NODESET);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < list.getLength(); i++) {
			buf.append(list.item(i).getTextContent()).append('\n');
		}
		return buf.toString();
	}
}
