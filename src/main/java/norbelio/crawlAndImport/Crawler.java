package norbelio.crawlAndImport;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The crawler keeps track of the list of pages to
 * be loaded, and the overall shape of the site navigation
 */
public class Crawler {

	/**
	 * The domain decides which absolute links count as local and are reduced to relative URLs.
	 */
	private String _domain;
	private int _maxPages;
	
	private int totalPages = 0;
	private int loadedPages = 0;
	private Hashtable<String, ImageCnt> imageUseCounter = new Hashtable<String, ImageCnt>();

	/**
	 * Pages are keyed by their relative URL, so each URL maps to exactly one Page.
	 */
	private Hashtable<String,Page> pages;


	
	
	public Crawler(String domain, int maxPages) {
		
		pages = new Hashtable<String,Page>();
		
		this._domain = domain;
		this._maxPages = maxPages;
	}
	
	/**
	 * Load and process pages, iterating until no more pages get loaded.
	 * @param pageProcessor
	 */
	public void loadAndProcessAllPages(PageProcessor pageProcessor) throws CaiException {
		
		/*
		 * Keep looping until we run out of pages to load
		 */
		for (int cnt = 1; cnt < 100; cnt++) {
			System.out.println("\n\n");
			System.out.println("*******************************************************************************************************************");
			System.out.println("LOADING ITERATION #" + cnt + " (" + totalPages + " pages in list, " + loadedPages + " loaded already)");
			boolean loadedSomething = loadAndProcessPages(pageProcessor);
			if (!loadedSomething) {
				break;
			}
		}
		System.out.println("*******************************************************************************************************************");
		
		// Skipped counts every listed page that was not loaded, whatever the reason, including
		// pages left over by the page limit.
		int skipped = totalPages - loadedPages;
		System.out.println("LOADING COMPLETE: " + totalPages + " pages total, " + skipped + " pages skipped (pdf/jsp)");
		
	}
	
	/**
	 * Show all pages that will be loaded
	 * @param showUnloadedPages if false, skip page that won't be loaded
	 */
	public void showPages(boolean showUnloadedPages) {
		
		System.out.println("\nPage summary:");
		
		Vector<Page> sortList = new Vector<Page>();
		for (Page page : pages.values()) {
			sortList.add(page);
		}
		Collections.sort(sortList);
		
		for (Page page : sortList) {
			if (page.getStatus() == Page.Status.LOADED || page.getStatus() == Page.Status.LOCKED) {
				System.out.print("-> ");
				System.out.println("  " + page.getUrl() + " - " + page.statusDesc());
				
			} else if (showUnloadedPages) {
				System.out.print("   ");
				System.out.println("  " + page.getUrl() + " - " + page.statusDesc());
			}
		}
	}
	
	
	/**
	 * Show a list of the most used images
	 */
	public void showImages() {
		
		System.out.println("\n\nMost used images:");
		
		Vector<ImageCnt> imgList = new Vector<ImageCnt>();
		for (ImageCnt img : imageUseCounter.values()) {
			imgList.add(img);
		}
		Collections.sort(imgList);
		int cnt = 0;
		for (ImageCnt img : imgList) {
			// cnt++ > 100 lets up to 102 images through, not 100; the same pattern below shows up
			// to 52.
			if (cnt++ > 100) {
				break;
			}
			System.out.println("  " + img.getCount() + " - " + img.getUrl());
		}
	}
	
	
	/**
	 * Generate an HTML script which shows the most used images.
	 * 
	 * This is to warn you about images you have ignored or
	 * replaced, and to see if you have broken any link
	 * to important images.
	 */
	public void showImageHTML() {
		System.out.println("<html>");
		System.out.println("<body>");
		
		Vector<ImageCnt> imgList = new Vector<ImageCnt>();
		for (ImageCnt img : imageUseCounter.values()) {
			imgList.add(img);
		}
		Collections.sort(imgList);
		int cnt = 0;
		for (ImageCnt img : imgList) {
			if (cnt++ > 50) {
				break;
			}
			System.out.println("  " + img.getCount() + " - " + img.getUrl());
			System.out.println("<img src=\"" + img.getUrl() + "\"><br><br>");
		}
		System.out.println("</body></html>");
	}
	
	
	/**
	 * Define a link between two pages.
	 * 
	 * @param linkedFrom
	 * @param title
	 * @param alternateTitle
	 * @param pageUrl
	 * @return the linked page, or null for javascript: and mailto: URLs
	 */
	public Page definePageLink(Page linkedFrom, String title, String alternateTitle, String pageUrl) {
		if (pageUrl.startsWith("javascript:")) {
			System.out.println("Need to handle URL manually: " + pageUrl);
			return null;
		}
		if (pageUrl.startsWith("mailto:")) {
			System.out.println("Need to handle URL manually: " + pageUrl);
			return null;
		}
		if (pageUrl.startsWith("https://")) {
			String domain = pageUrl.substring(8);
			int pos = domain.indexOf("/");
			if (pos > 0) {
				String relativeUrl = domain.substring(pos+1);
				domain = domain.substring(0, pos);
				if (domain.equals(_domain)) {
					pageUrl = relativeUrl;
				}
			}
			
		} else if (pageUrl.startsWith("http://")) {
			String domain = pageUrl.substring(7);
			int pos = domain.indexOf("/");
			if (pos > 0) {
				String relativeUrl = domain.substring(pos+1);
				domain = domain.substring(0, pos);
				if (domain.equals(_domain)) {
					pageUrl = relativeUrl;
				}
			}
		}
		
		Page linkedPage = addPageIfNotFound_internal(pageUrl);
		// A page linking to itself adds no link or navpoint parent.
		if (linkedFrom != null && linkedFrom != linkedPage) {
			linkedPage.considerAsNavpointParent(linkedFrom);
			linkedFrom.addLink(linkedPage);
		}
		// Empty or null titles leave any existing title in place; a later non-empty title replaces
		// an earlier one.
		if (title != null && !title.equals("")) {
			linkedPage.setTitle(title);
		}
		if (alternateTitle != null && !alternateTitle.equals("")) {
			linkedPage.setAlternateTitle(alternateTitle);
		}
		return linkedPage;
	}
	
	/**
	 * Test whether we should load more pages.
	 * @return true=we should keep loading, false=we have finished
	 */
	public boolean keepLoading() {
		// A negative maximum means there is no page limit.
		if (_maxPages >= 0 && loadedPages >= _maxPages) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Increment the count of loaded pages
	 * Do not call this
	 */
	public void incrementLoadedPages_internal(String url) {
		this.loadedPages++;
	}
	
	
	/**
	 * Called whenever an image is used
	 * @param page
	 * @param url
	 */
	public void useImage(Page page, String url) {
		ImageCnt count = imageUseCounter.get(url);
		// The first use creates the counter, which is expected to start the count itself; later
		// uses increment it.
		if (count == null) {
			imageUseCounter.put(url, new ImageCnt(url));
		} else {
			count.increment();
		}
	}
	
	
	/**
	 * Increment the count of pages in the list
	 */
	protected void incrementTotalPages_internal() {
		this.totalPages++;
	}

	/**
	 * Unlike addPageIfNotFound_internal, this replaces any existing page under that path and does
	 * not add to totalPages.
	 */
	private void addPage(String relativePath) {
		Page page = new Page(relativePath);
		pages.put(relativePath, page);
	}
	
	

	/**
	 * Load the pages that haven't been checked yet.
	 * @return true if any page was loaded
	 * @throws CaiException 
	 */
	public boolean loadAndProcessPages(PageProcessor pageProcessor) throws CaiException {
		
		/*
		 * Copy the parts of the pages hashtable into a vector,
		 * so we can avoid processor update errors as new links are added
		 */
		Vector<Page> tmpList = new Vector<Page>();
		for (Page page : pages.values()) {
			tmpList.add(page);
		}
		
		/*
		 * Go through the pages and load those we haven't loaded yet,
		 */
		boolean loadedSomething = false;
		for (Page page : tmpList) {
			if (!keepLoading()) {
				break;
			}
	
			if (page.getStatus() == Page.Status.UNCHECKED) {
				// Pages added during this pass are not in the copy, so they wait for the next
				// pass.
				page.loadAndProcessPage(this, pageProcessor);
				loadedSomething = true;
			}
		}
		
		return loadedSomething;
	}

	
	/**
	 * Find a page, without creating it if not found.
	 * 
	 * @param pageUrl
	 * @return the page, or null
	 */
	public Page findPage(String pageUrl) {
		Page page = pages.get(pageUrl);
		return page;
	}
	
	public Page addPageIfNotFound_internal(String pageUrl) {
		
		Page page = pages.get(pageUrl);
		if (page == null) {
			page = new Page(pageUrl);
			pages.put(pageUrl, page);
			// totalPages only rises when a new URL is stored, so duplicate links do not inflate
			// it.
			incrementTotalPages_internal();
		}
		return page;
	}
	
	
	public int numPages() {
		return pages.size();
	}
	
	
	/**
	 * @return the domain being crawled
	 */
	public String getDomain() {
		return _domain;
	}
	
	/**
	 * Generate the full URL for the big ol' import
	 * @param url
	 * @return the full URL, or null for an empty url
	 */
	public String fullUrl(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:") || url.startsWith("mailto:")) {
			return url;
		}
		// Relative URLs are always rebuilt over plain http, even if the site was linked with
		// https.
		return "http://" + _domain + "/" + url;
	}
}
