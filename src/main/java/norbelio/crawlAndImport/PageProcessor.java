package norbelio.crawlAndImport;

/**
 * Drives the processing of the pages of one site: owns the Crawler, and is called back by each
 * Page once it is loaded and parsed.
 */
public abstract class PageProcessor {

	private Crawler _crawler;

	/**
	 * @param domain   the host (and optional ":port") the pages are loaded from
	 * @param maxPages the most pages to load; negative for no limit
	 */
	public PageProcessor(String domain, int maxPages) {
		// Made once here and shared by every page of the site through getCrawler.
		_crawler = new Crawler(domain, maxPages);
	}

	/**
	 * Filters reach the crawler through this to queue the pages they find linked.
	 */
	public Crawler getCrawler() {
		return _crawler;
	}

	/**
	 * Marks the nodes of the page's tree and attaches their code generators.
	 */
	public abstract void runFilters(Page page, RootNode root);

	/**
	 * Generates the output for the page's filtered tree.
	 */
	public abstract void processPage(Page page, RootNode root) throws CaiException;

	/**
	 * @param fullUrl an absolute URL found on a page
	 * @return true if links to it are not to be followed (large multimedia files, for example)
	 */
	public abstract boolean ignoreUrl(String fullUrl);
}
