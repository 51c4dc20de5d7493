package norbelio.crawlAndImport;

import java.io.File;

/**
 * This class is a specialisation of the StdPageProcessor,
 * and is used to locate the standard templates, and generate
 * the output file names.
 */
public class BusinessRoadmap_PageProcessor extends StdPageProcessor {
	
	private static final boolean SHOW_NAVPOINTS = true;
	private static final boolean SHOW_PAGES = true;
	private static final boolean SHOW_UNLOADED_PAGES = false;
	private static final boolean SHOW_IMAGES = false;
	private static final boolean SHOW_IMAGE_HTML = false;
	
	/**
	 * The widget library and navpoint locations (system properties cai.libraryDir and
	 * cai.navpointDir, by default these absolute paths); the output goes under these directories.
	 */
	public static final String LIBRARY_DIR = System.getProperty("cai.libraryDir", "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/libraries");
	public static final String NAVPOINT_DIR = System.getProperty("cai.navpointDir", "/norbelio/norbelio_mactel_core_m1.0/devel/aia/config/navpoints");
	public static final String NAVPOINT_HIERARCHY = "brm";
	
	
	/**
	 * This is a control switch to set the maximum number of pages to be
	 * processed. This is useful for development/debugging. A negative
	 * number unlimits the number of pages processed.
	 */
	private static int ONLY_LOAD_X_PAGES = 1;

	
	/**
	 * Constructor
	 * 
	 * @param maxPages
	 * @param domain
	 */
	public BusinessRoadmap_PageProcessor(int maxPages, String domain) {
		super(maxPages, domain);

	}
	
	/**
     * This routine needs to run a set of filter patterns against the
     * body in order to identify the widgets within the page.
     * <p>At this stage of the process, you want to respond to the patterns,
     * adding the replacement code into the page node.
     * The actual output of the body will occur in the {@link #processPage processPage} method.
     * 
     * @param page
     * @param root
     */
	@Override
	public void runFilters(Page page, RootNode root) {
		super.runFilters(page, root);
	}

    /**
     * This is where we process the body.
     * 
     * @param page
     * @param root
	 * @throws CaiException 
     */
    @Override
	public void processPage(Page page, RootNode root) throws CaiException {
		
		// Generate the standard WBD widget instructions.
		// Create the template processor that does the work
		OutputProcessor op = new OutputProcessor_wbdImport(this, page);
		// All children must be generated before finishUp runs.
		op.generateChildren(root);
		op.finishUp(this);
	}


    /**
     * Return a string which corresponds to the widgets libraries directory.
     * 
     * @param page
     * @return String - widget libraries directory
     */
    @Override
    public String getWidgetLibrariesDir(Page page) {
    	return LIBRARY_DIR;
	}

	/**
     * Return the name of the widget library the widget should be added to.
     * 
     * @param page
     * @return String - widget library
     */
    @Override
    public String getWidgetLibrary(Page page) {
		
    	String relativeUrl = page.getUrl();
    	// The first path segment of the page URL picks the library, e.g. "tools/a.html" gives
    	// "brm-tools" and "index.html" gives "brm-pages".
    	int pos = relativeUrl.indexOf("/");
    	String lib = NAVPOINT_HIERARCHY;		// "brm";
    	if (pos < 0) {
    		lib += "-pages";
    	} else {
    		lib += "-" + relativeUrl.substring(0, pos);
    	}
		return lib;
	}
    
    /**
     * Generate the widget name.
     * 
     * @param page
     * @return String - widget name
     */
    @Override
    public String getWidgetName(Page page) {
		String relativeUrl = page.getUrl();
		int pos = relativeUrl.indexOf("/");
		String name;
		if (pos < 0) {
			name = relativeUrl;
		} else {
			// Only text after the first slash is kept, then the last extension is dropped, e.g.
			// "tools/sub/a.html" gives "sub/a".
			name = relativeUrl.substring(pos+1);
		}
		pos = name.lastIndexOf(".");
		// pos > 0 keeps names that begin with a dot, such as ".htaccess", unchanged.
		if (pos > 0) {
			name = name.substring(0, pos);
		}
		return name;
	}


    /**
     * Override the template method to give a custom location for the Standard
     * Template.
     * <p>
     * Returns a string with the location of the template file.
     * 
     * @param page
     * @return String - template
     */
    @Override
    public String getTemplate(Page page) {
    	return LIBRARY_DIR + "/" + NAVPOINT_HIERARCHY + "/codegen_template/conf.xml";
    }
    

    /**
     * @param fullUrl
     * @return boolean True if the url should be ignored, false to load it.
     */
	@Override
	public boolean ignoreUrl(String fullUrl) {
		// You should return true for any large multimedia files we don't want to download.
		return false;
	}
     
	@Override
	public String getNavpointDir() {
		return NAVPOINT_DIR;
	}

	@Override
	public String getNavpointHierarchyName() {
		return NAVPOINT_HIERARCHY;
	}

	/**
	 * The pages you add here will appear on your site navigation as the
	 * main headings.
	 */
	@Override
	public void setInitialPages(Crawler crawler, Page rootNavpointPage) {

	// index.html becomes the root page, and the other top-level pages hang under it as main
	// headings.
	Page p = crawler.definePageLink(rootNavpointPage, "Home", "", "index.html");
		p.setIsRoot();
	crawler.definePageLink(p, "Service", "", "services.html");
	crawler.definePageLink(p, "Training", "", "training.html");
	crawler.definePageLink(p, "Tools", "", "tools.html");
	crawler.definePageLink(p, "Contact", "", "contact.html");
	// A page link whose title is given here will have that title, overriding any title found while
	// crawling.
	crawler.definePageLink(p, "Secret Pages", "", "SECRET-PATH-PLACEHOLDER/welcome.html");

	}

	
	/**
	 * Specify the images to be skipped or replaced.
	 * @param crawler
	 */
	@Override
	public void setImageInstructions(Crawler crawler) {
		setReplacedImage("zzz", "ignore");
		setReplacedImage("zzz", "ignore");
	}
	
	
	/**
	 * Specify the links to be skipped or replaced.
	 * @param crawler
	 */
	@Override
	public void setLinkInstructions(Crawler crawler) {
		// These top-level pages are also ignored as links, so links to them found inside pages are
		// skipped.
		setIgnoredLink("services.html");
		setIgnoredLink("training.html");
		setIgnoredLink("tools.html");
		setIgnoredLink("contact.html");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
		setIgnoredLink("xxxx");
	}

    /**
     * Return the directory of the widget generated for a page.
     * 
	 * @param page
	 * @return widget directory
	 */
    @Override
    public File getWbdWidgetDir(Page page) {
    	String relativeUrl = page.getUrl();
    	int pos = relativeUrl.indexOf("/");
    	// The directory always uses the plain hierarchy name, unlike getWidgetLibrary which adds a
    	// suffix, e.g. "tools/a.html" gives LIBRARY_DIR/brm/a.
    	String lib =  NAVPOINT_HIERARCHY;		// "brm";
		String name;
		if (pos < 0) {
			name = relativeUrl;
		} else {
			name = relativeUrl.substring(pos+1);
		}
		pos = name.lastIndexOf(".");
		if (pos > 0) {
			name = name.substring(0, pos);
		}
		String dir = LIBRARY_DIR + "/" + lib + "/" + name;
		return new File(dir);
	}

	   

    /**
     * Main method
     * @param args
     * 		command line arguments
     */
	public static void main(String args[]) {
        
		try {
			//
			// Create the page processor that does most of the work
			//
			ONLY_LOAD_X_PAGES = 10;
			// The page limit passed here is checked against loaded pages, not pages found.
			BusinessRoadmap_PageProcessor pageProcessor = new BusinessRoadmap_PageProcessor(ONLY_LOAD_X_PAGES, System.getProperty("cai.host", "www.crawl-target.example"));
			pageProcessor.loadPagesAndGenerateWidgetsAndNavpoints();
			if (SHOW_NAVPOINTS) pageProcessor.showNavpoints();

			//
			// Show a list of all pages
			//
			if (SHOW_PAGES) pageProcessor.showPages(SHOW_UNLOADED_PAGES);
			if (SHOW_IMAGES) pageProcessor.showImages();
			if (SHOW_IMAGE_HTML) pageProcessor.showImageHTML();
		
			
		} catch (Exception e) {
			System.err.println("Error: " + e);
			e.printStackTrace(System.err);
		}
	}

    
}
