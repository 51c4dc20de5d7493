package norbelio.crawlAndImport;

/**
 * Handles img elements. The image URL is resolved against the page and counted with the crawler.
 * An image with a replacement (StdPageProcessor.setReplacedImage) is replaced by that text, or
 * dropped when the replacement is "ignore"; any other image gets StdNcg_img with its full URL. An
 * image whose file name contains "bullet" is treated as a list bullet. An img without a src is
 * dropped.
 */
public class StdFilter_img extends Filter {

	public StdFilter_img() {
		setCheckElements("img");
	}

	@Override
	public void checkNode(PageProcessor proc, Page page, Node nd) {
		ElementNode element = (ElementNode) nd;
		StdPageProcessor pageProcessor = (StdPageProcessor) proc;
		Crawler crawler = proc.getCrawler();

		String src = element.getAttributeNotNull("src");
		// An empty src is not resolved. It is dropped, like a URL that resolves to null or "".
		String url = src.equals("") ? null : page.resolveRelativeUrl(src);
		if (url == null || url.equals("")) {
			nd.setIgnoreNode(true);
			return;
		}
		// The image is counted before the replacement lookup, so replaced and ignored images are
		// counted too.
		crawler.useImage(page, url);

		String replacement = pageProcessor.findImageReplacement(url);
		if (replacement != null) {
			if (replacement.equals("ignore")) {
				nd.setIgnoreNode(true);
			} else {
				nd.setNodeCodeGenerator(new StdNcg_string(replacement));
			}
			return;
		}
		// With no '/' in the URL, lastIndexOf gives -1 and the whole URL is the name. E.g.
		// ".../img/Bullet_Red.GIF" gives "bullet_red.gif", which is a bullet.
		String fileName = url.substring(url.lastIndexOf('/') + 1).toLowerCase();
		boolean isBullet = fileName.indexOf("bullet") >= 0;
		nd.setNodeCodeGenerator(new StdNcg_img(crawler.fullUrl(url), isBullet));
	}
}
