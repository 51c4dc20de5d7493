package norbelio.crawlAndImport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * A crawled page identified by its domain-relative URL; ordering is by that URL.
 */
class Page implements Comparable<Page> {
	
	protected enum Status  {UNCHECKED, LOADED, ERROR, SKIPPED, LOCKED};
	
	// The URL (sans domain) of the page.
	private String _relativeUrl;
	
	private Status _status = Status.UNCHECKED;
	
	// The page which is the 'parent' of this page in the navpoint structure.
	private Page navpointParent = null;
	
	// The title for this page
	private String _title = null;
	private HashSet<String> _alternateTitles = new HashSet<String>();
	
	// The links from this page to other pages.
	private Vector<Page> links = new Vector<Page>(); 
	
	// ID for the page.
	private int _id;
	
	private boolean _isRoot;
	
	/**
	 * Ids come from a shared static counter with no synchronization, so they are unique only when
	 * pages are created on one thread.
	 */
	private static int nextId = 0;
	
	public Page(String relativePath) {
		_relativeUrl = relativePath;
		_id = nextId++;
	}

	
	/**
	 * Request the page from the server, and process it as required
	 * @param crawler 
	 * @param processor 
	 * 
	 * @return true if the page was loaded successfully, otherwise false.
	 */
	public boolean loadAndProcessPage(Crawler crawler, PageProcessor processor) throws CaiException {
		
		// Check if we are hard coded to skip this page.
		if (_relativeUrl.startsWith("xxx")) {
			_status = Status.SKIPPED;
			System.out.println("...skipping " + _relativeUrl);
			return false;
		}
		
		
		System.out.println("=========> " + _relativeUrl);

		// Absolute URLs point off the crawled domain and are never fetched.
		if (_relativeUrl.startsWith("http://") || _relativeUrl.startsWith("https://")) {
			_status = Status.SKIPPED;
			System.out.println("...skipping " + _relativeUrl);
			return false;
		}
		
		String urlPrefix = _relativeUrl;
		// pos > 0 means a URL that begins with "?" keeps its query when the extension is checked.
		int pos = urlPrefix.indexOf("?");
		if (pos > 0) {
			urlPrefix = urlPrefix.substring(0, pos);
		}
		boolean isJsp = urlPrefix.endsWith(".jsp");
		if (!urlPrefix.endsWith(".htm") && !urlPrefix.endsWith(".html") && !isJsp) {
			_status = Status.SKIPPED;
			System.out.println(" - skipping non-parsable file");
			return false;
		}
		
		
		// Load the resource from the website
		String url = "http://" + crawler.getDomain() + "/" + _relativeUrl;

		System.out.println("1. Load the page.");

		String html = null;
		
		
        
		// Create an instance of HttpClient.
		HttpClientParams params = new HttpClientParams();
		// Thirty-second limits for getting a connection and for socket reads.
		params.setConnectionManagerTimeout(30000);
		params.setSoTimeout(30000);
		HttpClient client = new HttpClient(params);
		GetMethod method = new GetMethod(url);
		// Retries up to three times, but not for requests that were already sent.
		method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
				new DefaultHttpMethodRetryHandler(3, false));


		try  {
			// Execute the method.
			int statusCode = client.executeMethod(method);
	
			if (statusCode != HttpStatus.SC_OK) {
				System.out.println("Method failed: " + method.getStatusLine());
				_status = Status.ERROR;
				return false;
			}
	
			byte[] responseBody = method.getResponseBody();
			String responseCharSet = method.getResponseCharSet();
			
			// Use iso-8859-1 as it copes with all bytes - we may not use 
			// 'html' string, but only the byte[] responseBody
			html = new String(responseBody, "iso-8859-1");
			// A UTF-8 or BIG5 charset in either the response header or the page text causes the
			// body to be decoded again with that charset.
			if (responseCharSet.toLowerCase().indexOf("utf-8") >= 0
					 || html.toLowerCase().indexOf("charset=utf-8") >= 0) {
				System.out.println("  Response is utf-8");
				html = new String(responseBody, "UTF-8");
			} else if (responseCharSet.toLowerCase().indexOf("big5") >= 0
					 || html.toLowerCase().indexOf("charset=big5") >= 0) {
				System.out.println("  Response is big5");
				html = new String(responseBody, "BIG5");
			}
	
		} catch (HttpException e) {
			System.out.println("Fatal protocol violation: " + e.getMessage());
			_status = Status.ERROR;
			return false;
			
		} catch (IOException e) {
			System.out.println("Fatal transport error: " + e.getMessage());
			_status = Status.ERROR;
			return false;
			
		} catch (Exception e) {
			System.out.println("Communication error: " + e.getMessage());
			_status = Status.ERROR;
			return false;

		} finally {

			// Release the connection.
			method.releaseConnection();  
		}
	
		System.out.println("2. Parse");
		RootNode root = Parser.parse(html);
		
		// LOADED is set and counted before the filters and processing run, so a later exception
		// leaves it recorded as loaded.
		_status = Status.LOADED;
		crawler.incrementLoadedPages_internal(_relativeUrl);

		
		// Run filters that might modify the DOM
		System.out.println("3. Run filters");
		processor.runFilters(this, root);
	
		
		// Process the page
		System.out.println("4. Process the page");
		processor.processPage(this, root);
		
		return true;
	}


	/**
	 * Expand a Url relative to this page to be relative to the crawler's domain.
	 * 
	 * @param urlRelativeToThisPage
	 * @return
	 */
	public String resolveRelativeUrl(String urlRelativeToThisPage) {
		
		// Ignore any hash in the url.
		int pos = urlRelativeToThisPage.indexOf("#");
		if (pos >= 0) {
			urlRelativeToThisPage = urlRelativeToThisPage.substring(0, pos);
		}
		
		if (urlRelativeToThisPage.startsWith("http://") ) {
			return urlRelativeToThisPage;
		}
		if (urlRelativeToThisPage.startsWith("https://") ) {
			return urlRelativeToThisPage;
		}
		if (urlRelativeToThisPage.startsWith("javascript:") ) {
			return urlRelativeToThisPage;
		}
		if (urlRelativeToThisPage.startsWith("mailto:") ) {
			return urlRelativeToThisPage;
		}
		if (urlRelativeToThisPage.startsWith("/") ) {
			// Remove the leading / chars
			while (urlRelativeToThisPage.startsWith("/")) {
				urlRelativeToThisPage = urlRelativeToThisPage.substring(1);
			}
			return urlRelativeToThisPage;
		}

		
		
		// Get the path portion for this page (the filename is the bit after the last /) 
		String path = _relativeUrl;
		pos = path.lastIndexOf("/");
		// pos > 0 means a page at the root, or one whose only slash is first, resolves against an
		// empty path.
		if (pos > 0) {
			path = path.substring(0, pos);
		} else {
			path = "";
		}
		
		// Move up one directory for each leading "../"
		while (urlRelativeToThisPage.startsWith("../")) {
			
			if (path.equals("")) {
				System.err.println("Ignoring relative Url: " + _relativeUrl + " refers to " + urlRelativeToThisPage);
				return null;
			}
			pos = path.lastIndexOf("/");
			if (pos < 0) {
				path = "";
			} else {
				path = path.substring(0, pos);
			}

			// Remove any trailing slashes
			while (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			
			urlRelativeToThisPage = urlRelativeToThisPage.substring(3);
			while (urlRelativeToThisPage.startsWith("/")) {
				urlRelativeToThisPage = urlRelativeToThisPage.substring(1);
			}
		}
		if (path.equals("")) {
			return urlRelativeToThisPage;
		}
		return path + "/" + urlRelativeToThisPage;
	}

	
	private void saveItHack(String relativeUrl, String response) {
		String path = "/Users/someuser/Desktop/crawler/" + relativeUrl;
		int pos = path.lastIndexOf('/');
		String dirPath = path.substring(0, pos);
		File dir = new File(dirPath);
		dir.mkdirs();

		try {
			FileWriter writer = new FileWriter(path);
			writer.write(response);
			writer.close();
		} catch (IOException e) {
			System.out.println("Error writing to file: " + path + ": " + e);
		}
		
	}

	public Status getStatus() {
		return _status;
	}

	protected void setStatus(Status status) {
		_status = status;
	}

	public String getUrl() {
		return _relativeUrl;
	}

	public String statusDesc() {
		if (_status == Status.ERROR) {
			return "ERROR *********";
		}
		if (_status == Status.LOADED) {
			return "loaded";
		}
		if (_status == Status.SKIPPED) {
			return "skipped";
		}
		if (_status == Status.LOCKED) {
			return "locked";
		}
		if (_status == Status.UNCHECKED) {
			return "not checked";
		}
		return "?";
	}


	@Override
	public int compareTo(Page other) {
		return this._relativeUrl.compareTo(other._relativeUrl);
	}

	@Override
	public String toString() {
		return _relativeUrl;
	}
	
	/**
	 * Counts navpoint parents up to the root; more than ten levels is treated as a cycle and exits
	 * the program.
	 */
	public int navpointDepth(int loopCheck) {
		if (loopCheck > 10) {
			System.err.println("Infinite loop in Page.navPointDepth");
			System.exit(1);
		}
		if (navpointParent == null) {
			return 0;
		}
		return 1 + navpointParent.navpointDepth(loopCheck + 1);
	}

	public void considerAsNavpointParent(Page linkedFromPage) {
		// The root page has no navpoint parent.
		if (this.isRoot()) {
			return;
		}
		// Keeps the shallowest parent seen, so each page hangs as close to the root as its links
		// allow.
		if (navpointParent == null || linkedFromPage.navpointDepth(0) < navpointParent.navpointDepth(0)) {
			navpointParent = linkedFromPage;
		}
	}


	public Page getNavpointParent() {
		return navpointParent;
	}


	public void setTitle(String title) {
		if (title != null) {
			title = title.trim();
			if (!title.equals("")) {
				_title = title;
			}
		}
	}

	public void setAlternateTitle(String title) {
		if (title != null) {
			title = title.trim();
			if (!title.equals("")) {
				_alternateTitles.add(title);
			}
		}
	}

	/**
	 * Without a main title, alternate titles are joined with "/" in HashSet order, which is not
	 * fixed.
	 */
	public String getTitle() {
		if (_title != null && !_title.equals("")) {
			return _title;
		}
		
		String str = "";
		String sep = "";
		for (String t : _alternateTitles) {
			str += sep + t;
			sep = "/";
		}
		return str;
	}


	public void addLink(Page page) {
		for (Page link : links) {
			// Compares by identity, so two distinct Page objects with the same URL are both kept.
			if (link == page) {
				// The link is already known
				return;
			}
		}
		
		// It is a new link
		links.add(page);
	}


	public Iterable<Page> getLinks() {
		return links;
	}


	/**
	 * Prints only the tree of links whose navpoint parent is this page, indenting two spaces per
	 * level.
	 */
	public void navpointDebug(String indent) {
		if (indent == null) {
			indent = "";
		}
		System.out.println(indent + getTitle() + " (" + getUrl() + ")");
		for (Page link : links) {
			if (link.navpointParent == this) {
				link.navpointDebug(indent + "  ");
			}
		}
	}


	public int getId() {
		return _id;
	}

	public boolean isRoot() {
		return _isRoot;
	}

	public void setIsRoot() {
		_isRoot = true;
	}
}
