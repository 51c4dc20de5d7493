/*
 * Runs CreateNavpointsFromWidgets.main twice on a copy of the sample libraries under target/, with
 * settings that point its library and navpoint directories at that copy. The first run must exit
 * with status 0 and write navpoints.aiaHkProducts.xml, which is then checked by XPath for its id,
 * its groups and chosen page entries. The second run must also exit with status 0, but it reports
 * that the file exists and leaves it byte-for-byte unchanged.
 */
package norbelio.crawlAndImport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * CreateNavpointsFromWidgets.main on a copy of the sample widget library under target/.
 */
@SuppressWarnings("deprecation")
public class CreateNavpointsFromWidgetsTest {

	@Test
	public void writesNavpointsForTheLibraryAndRefusesToOverwrite() throws Exception {
		File work = new File("target/cai-test/navpoints");
		CaiTestSupport.copyTree(CaiTestSupport.SAMPLES, work);
		String[] settings = { "cai.libraryDir=" + new File(work, "libraries"),
				"cai.navpointDir=" + new File(work, "navpoints") };
		File file = new File(work, "navpoints/navpoints.aiaHkProducts.xml");

		CaiTestSupport.Run run = CaiTestSupport.runMain(CreateNavpointsFromWidgets.class, settings);
		// The program's output is the failure message, so a non-zero status shows what it printed.
		assertEquals(run.output, 0, run.status);
		assertTrue(run.output, run.output.contains("all finished ok"));
		Document doc = BusinessRoadmapPageProcessorTest.parse(file);
		assertEquals("aiaHkProducts", BusinessRoadmapPageProcessorTest.xpath(doc, "/navpoint/id"));
		// Only the top-level children typed group are counted here, not nested ones.
		assertEquals("13", BusinessRoadmapPageProcessorTest.xpath(doc, "count(/navpoint/navpoint[type='group'])"));
		assertEquals("aia-product-pages.p_5ygia", xpath(doc, "savings", "p_5ygia", "pageWidget"));
		assertEquals("Target Saver Plus", xpath(doc, "savings", "p_tsp", "label"));
		// The quotes are part of the label text.
		assertEquals("\"Treasure Master\"", xpath(doc, "investment", "treasuremaster", "label"));
		assertEquals("Health 100", xpath(doc, "medical", "p_health100", "label"));
		// Three Building navpoints sit under home, so an id may repeat among siblings.
		assertEquals("3", BusinessRoadmapPageProcessorTest.xpath(doc, "count(/navpoint/navpoint[id='home']/navpoint[id='Building'])"));
		// A widget missing from the program's table goes to "other"; a group's own page widget
		// and a directory without conf.xml are not listed
		assertEquals("aia-product-pages/p_newplan", xpath(doc, "other", "p_newplan", "label"));
		// The // axis counts page navpoints at every depth, not only under the groups.
		assertEquals("8", BusinessRoadmapPageProcessorTest.xpath(doc, "count(//navpoint[type='page'])"));
		assertEquals("0", BusinessRoadmapPageProcessorTest.xpath(doc, "count(//navpoint[id='p_draft' or (type='page' and id='4_1sav')])"));

		// The content is read before the second run so the later comparison proves nothing was
		// rewritten.
		String written = CaiTestSupport.read(file);
		run = CaiTestSupport.runMain(CreateNavpointsFromWidgets.class, settings);
		assertEquals(run.output, 0, run.status);
		assertTrue(run.output, run.output.contains("navpoint file already exists"));
		assertEquals(written, CaiTestSupport.read(file));
	}

	/**
	 * For example, ("savings", "p_tsp", "label") builds
	 * /navpoint/navpoint[id='savings']/navpoint[id='p_tsp']/label; the ids go in unescaped, so
	 * they must not contain a single quote.
	 */
	private static String xpath(Document doc, String group, String page, String field) throws Exception {
		return BusinessRoadmapPageProcessorTest.xpath(doc,
				"/navpoint/navpoint[id='" + group + "']/navpoint[id='" + page + "']/" + field);
	}
}
