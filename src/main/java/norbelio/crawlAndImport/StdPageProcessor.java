/*
 * Base for a crawl-and-import processor that subclasses tailor through abstract hooks. The
 * constructor creates the root navpoint page for "index.html" and then lets the subclass define
 * initial pages, images and links to follow. Each fetched page tree is passed through a fixed
 * chain of filters. After the crawl, loadPagesAndGenerateWidgetsAndNavpoints writes the navpoint
 * hierarchy as XML, walking down from the root. Image replacements and ignored links are kept in
 * two lookup tables that filters and hooks can consult.
 */
package norbelio.crawlAndImport;

import com.evnoria.data.XData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class StdPageProcessor extends PageProcessor {

	/**
	 * The node code generators shown here only test for DEBUG, printing instead of producing
	 * output; any other mode produces output nodes.
	 */
	public enum GenerateMode {
		DEBUG, SHOW_HTML, WBDIMPORT };
	
	/** This hash table contains entries for each image which we want
	 * replaced by some other content. It is usually text.
	 */
	private Hashtable<String,String> imageReplacement = new Hashtable<String,String>();
	
	/**
	 * URLs for which ignoreLink reports true; matching is by exact string.
	 */
	private HashSet<String> ignoredLinks = new HashSet<String>();
	
	/**
	 * Created in the constructor; it is where writeNavpoint starts its recursion.
	 */
	private Page rootNavpoint;
	
	public  StdPageProcessor(int maxPages, String domain) {
		super(domain, maxPages);
		
		Crawler crawler = getCrawler();
		String navpointHierarchyName = getNavpointHierarchyName();
		
		
		//*** CREATE THE ROOT NAVPOINT
		rootNavpoint = crawler.definePageLink(
				null,				// fromPage - none
				navpointHierarchyName,	// navpoint hierarchy
				"",					// link name (from nav, not used)
		 		"index.html");			// url
		
		// These hooks run inside this constructor, so a subclass's own field initializers have not
		// run yet; this class's tables are ready, so the hooks can call setReplacedImage and
		// setIgnoredLink.
		setInitialPages(crawler,rootNavpoint);		// define inital pages to get
		setImageInstructions(crawler);		// define which images to get
		setLinkInstructions(crawler);		// define which links we will follow
	}

	/**
	 * Each filter walks the whole tree once, in the listed order, so later filters work on the
	 * tree as the earlier ones left it.
	 */
	@Override
	public void runFilters(Page page, RootNode root) {
		new StdFilter_ignoreJavascript().filterHierarchy(this, page, root);
		new StdFilter_b_i_u().filterHierarchy(this, page, root);		
		new StdFilter_img().filterHierarchy(this, page, root);
		new StdFilter_a().filterHierarchy(this, page, root);
		new StdFilter_string().filterHierarchy(this, page, root);
		new StdFilter_br().filterHierarchy(this, page, root);
		new StdFilter_compressStrings().filterHierarchy(this, page, root);
		
		new StdFilter_tr().filterHierarchy(this, page, root);
		new StdFilter_title().filterHierarchy(this, page, root);
	}
	
	public abstract void setImageInstructions(Crawler crawler);
	public abstract void setLinkInstructions(Crawler crawler);
	
	
	public abstract String getTemplate(Page page);
	public abstract void setInitialPages(Crawler crawler, Page rootPage);
	
	
	
	public void setReplacedImage(String url, String replacementText) {
		// A later call for the same URL replaces the earlier text; Hashtable throws
		// NullPointerException for a null URL or text.
		imageReplacement.put(url, replacementText);
	}

	public String findImageReplacement(String url) {
		// Null means no replacement was registered for this URL.
		return imageReplacement.get(url);
	}
	
	
	public void setIgnoredLink(String url) {
		ignoredLinks.add(url);
	}
	
	public boolean ignoreLink(String url) {
		if (ignoredLinks.contains(url)) {
			return true;
		}
		
		return false;
	}
	
	// ---------------------------------------------------------------------------------------------
	//		Nav Points
	// ---------------------------------------------------------------------------------------------
	
	public void generateNavpoints() throws IOException {
		String hierarchyName = getNavpointHierarchyName();
		String dir = getNavpointDir();
		
		// For example, dir "/out" and hierarchy "main" give "/out/navpoints.main_new.xml"; an
		// existing file is overwritten.
		String path = dir + "/navpoints." + hierarchyName + "_new.xml";
		
		//*** OPEN THE OUTPUT FILE
		File target = new File(path);
		FileOutputStream os = new FileOutputStream(target);
		Writer outputWriter = XData.getOutputWriter(os, true);
		PrintWriter writer = new PrintWriter(outputWriter);
		
		//*** WRITE THE HIERARCHY
		writeNavpoint(writer,"", rootNavpoint);
		
		//*** CLOSE THE OUTPUT FILE
		writer.close();
	}
	
	/**
	 * Writes one navpoint element, then recurses into its child pages, indenting each level four
	 * more spaces.
	 */
	private void writeNavpoint(PrintWriter writer, String indent, Page page) {
		
		String url = page.getUrl();
		String id = url;
		// For example, "about/team.html" becomes id "about-team" of type static, while
		// "docs/file.pdf" becomes "docs-file", type external, with its url made absolute on the
		// crawler's domain.
		id = id.replace("/", "-");
		String type = "static";
		if (id.endsWith(".html")) {
			id = id.substring(0,id.length()-5);
		} else {
			// A URL with no '.' makes lastIndexOf return -1, and the id is then kept whole.
			int pos = id.lastIndexOf(".");
			if (pos >= 0) {
				id = id.substring(0,pos);
			}
			type = "external";
			if (!url.startsWith("http")) {
				url = "http://" + getCrawler().getDomain() + "/" + url;
			}
		}
		int newId = page.getId();
		String label = page.getTitle();
		
		// Joins the last two path segments with a dot: "/w/lib/page" becomes "/w/lib.page" and
		// then "lib.page".
		String pageWidget = getWbdWidgetDir(page).getAbsolutePath();
		int pos = pageWidget.lastIndexOf("/");
		pageWidget = pageWidget.substring(0,pos) + "." + pageWidget.substring(pos + 1);
		pos = pageWidget.lastIndexOf("/");
		pageWidget = pageWidget.substring(pos + 1);
		
		
		writer.println(indent + "    <navpoint>");
		writer.println(indent + "      <id>" +XData.xmlFmt(id) + "</id>");
		writer.println(indent + "      <newId>" +newId + "</newId>");
		writer.println(indent + "      <type>" +type + "</type>");
		writer.println(indent + "      <url>" +XData.xmlFmt(url) + "</url>");
		writer.println(indent + "      <label>" +XData.xmlFmt(label) + "</label>");
		// The page title serves as label, page title, description and keywords alike.
		writer.println(indent + "      <useSSL>N</useSSL>");
		writer.println(indent + "      <pageWidget>" +XData.xmlFmt(pageWidget) + "</pageWidget>");
		writer.println(indent + "      <pageTitle>" +XData.xmlFmt(label) + "</pageTitle>");
		writer.println(indent + "      <descriptionMetatag>" +XData.xmlFmt(label) + "</descriptionMetatag>");
		writer.println(indent + "      <keywordMetatag>" +XData.xmlFmt(label) + "</keywordMetatag>");
		
		// Write child nav points
		Iterator<Page> it = page.getLinks().iterator();
		while (it.hasNext()) {
			Page link = it.next();
			Page parent = link.getNavpointParent();
			// A link is nested only under the page recorded as its navpoint parent, so a page
			// reached from many pages is written beneath that one page alone.
			if (parent == page) {
				writeNavpoint(writer,indent + "    " ,link);
			}
		}
		
		writer.println(indent + "    </navpoint>");
	}

	public abstract String getNavpointDir();

	public abstract String getNavpointHierarchyName();

	
	
	
	// ======================================================================
	//
	//		Some methods which control the widget creation
	//
	// ======================================================================
	
	public abstract String getWidgetName(Page page);
	public abstract String getWidgetLibrary(Page page);
	public abstract String getWidgetLibrariesDir(Page page);
	public abstract File getWbdWidgetDir(Page page);


	public Page getPageForNavpointRoot() {
		return rootNavpoint;
	}
	
	/**
	 * Load and process all the pages with the crawler, then write out
	 * the navpoint hierarchy.
	 * 
	 * @throws IOException 
	 */
	public void loadPagesAndGenerateWidgetsAndNavpoints() throws CaiException, IOException {
		// The crawl must finish first, since generateNavpoints reads each page's title, id and
		// links.
		getCrawler().loadAndProcessAllPages(this);
		
		// Create the tree of Navpoints
		generateNavpoints();
	}
	
	protected void showImageHTML() {
		getCrawler().showImageHTML();
	}
	protected void showImages() {
		getCrawler().showImages();
	}
	protected void showPages(boolean showUnloaded) {
		getCrawler().showPages(showUnloaded);
	}
	
	protected void showNavpoints() {
		// Debug output starts at the root with a null argument.
		getPageForNavpointRoot().navpointDebug(null);
	}
}
