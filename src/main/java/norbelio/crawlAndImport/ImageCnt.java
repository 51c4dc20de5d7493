package norbelio.crawlAndImport;

/**
 * Counts the uses of one image URL across the crawled pages. Sorting puts the most used first,
 * then orders by URL.
 */
public class ImageCnt implements Comparable<ImageCnt> {

	private String _url;
	private int _count = 1;

	/**
	 * Counts the first use.
	 */
	public ImageCnt(String url) {
		_url = url;
	}

	public void increment() {
		_count++;
	}

	public int getCount() {
		return _count;
	}

	public String getUrl() {
		return _url;
	}

	@Override
	public int compareTo(ImageCnt other) {
		if (_count != other._count) {
			// A higher count sorts first: counts of 5 and 2 put the 5 ahead, and only equal counts
			// fall back to URL order.
			return other._count > _count ? 1 : -1;
		}
		return _url.compareTo(other._url);
	}
}
