package norbelio.crawlAndImport;

/**
 * Handles links: a elements with an href. The href is resolved against the page; the link is
 * generated with StdNcg_a and its full URL. Unless the processor ignores the link
 * (StdPageProcessor.ignoreLink, PageProcessor.ignoreUrl), the target page is defined with the
 * crawler (to be loaded in turn), with the link text, white space collapsed, as an alternate title
 * (so a title given in setInitialPages stays). An a element without
 * an href (an anchor) gets no generator, so only its content is generated.
 */
public class StdFilter_a extends Filter {

	public StdFilter_a() {
		setCheckElements("a");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		ElementNode element = (ElementNode) nd;
		StdPageProcessor pageProcessor = (StdPageProcessor) proc;
		Crawler crawler = proc.getCrawler();

		String href = element.getAttributeNotNull("href").trim();
		if (href.equals("")) {
			return;
		}
		String url = page.resolveRelativeUrl(href);
		// An href that cannot be resolved is treated like a missing one, so the element gets no
		// generator.
		if (url == null || url.equals("")) {
			return;
		}
		String fullUrl = crawler.fullUrl(url);
		// ignoreLink is given the resolved URL, while ignoreUrl is given the full one that
		// includes the domain.
		if (!pageProcessor.ignoreLink(url) && !proc.ignoreUrl(fullUrl)) {
			// &nbsp; is turned into a space before spaces are collapsed, so "Next&nbsp;&nbsp;page"
			// gives "Next page".
			String linkText = element.getStringValue().replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
			crawler.definePageLink(page, null, linkText, url);
		}
		// Ignored links still get a generator; only the crawl of their target is skipped.
		nd.setNodeCodeGenerator(new StdNcg_a(element, fullUrl));
	}
}
