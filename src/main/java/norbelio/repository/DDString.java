package norbelio.repository;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a string in a repository of Strings.
 */
public class DDString implements Comparable<DDString> {
	static Logger logger = LoggerFactory.getLogger(DDString.class);
	
	/*
	 *	Instance variables
	 */
	private String originalString;
	private Hashtable<String,String> alternatives = new Hashtable<String,String>();
	private String property_stringSet;
	private String property_sourceFile;
	private long id;
	/**
	 * Shared counter behind id: ids are unique only within one class loader, and it is read and
	 * bumped without synchronization.
	 */
	private static long nextId = 0;
	
	/*
	 *	Constructor - create a DDString instance representing a string
	 */
	protected DDString(String original, String stringSet, String sourceFile) {
		originalString = original;
		property_stringSet = stringSet;
		property_sourceFile = sourceFile;
		// Each instance takes the next counter value, so ids grow in creation order from zero.
		id = nextId++;
	}

	public void setAlternate(String language,String alternate) {
		alternatives.put(language, alternate);
	}
	
	public String getString() {
		return(originalString);
	}
	
	public long getId() {
		return id;
	}
	
	public String getAlternate(String language) {
		// A missing language yields an empty string, never null, so callers can't tell "no
		// alternate" from an empty alternate.
		String s = alternatives.get(language);
		if(s == null)
			s = "";
		return(s);
	}
	
	public String getStringSet() {
		return property_stringSet;
	}
	
	public String getSourceFile() {
		return property_sourceFile;
	}
	
	@Override
	public int compareTo(DDString other) {
		// Case-insensitive ordering by upper-casing both originals, so "apple" and "APPLE" compare
		// equal even though they may be different strings.
		int rv = this.originalString.toUpperCase().compareTo(other.originalString.toUpperCase());
		return(rv);
	}	

	
	/*
	 * Translate the original string using an online translation service.
	 * Returns an empty string if the request fails.
	 */
	String doMachineTranslate(String language) {

		HttpClient client = new HttpClient();

		/*
		 * URL-encode the string for use in the query below
		 */
		String encodedStr = null;
		try {
			encodedStr = URLEncoder.encode(originalString, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 not supported",ex); 
		}
		// The language pair in the query is from English into the requested language.
		String url = "http://translate.google.com/translate_t?text=" + encodedStr + "&langpair=" + "en|" + language + "&h1=en&c2coff=1&ie=UTF-8&oe=UTF-8&";
		GetMethod method = new GetMethod(url);
		try {
			// Execute the method.
			int statusCode = client.executeMethod(method);

			// A non-200 status is reported and yields an empty string.
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + method.getStatusLine());
				return("");
			}
			byte[] responseBody = method.getResponseBody();
			String translatedStr = parseResponse(new String(responseBody, "UTF-8"));

			logger.debug("ARV22 --[" + translatedStr + "]");

			return(translatedStr);

		} catch (HttpException e) {
			System.err.println("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Fatal transport error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Release the connection.
			method.releaseConnection();
		}    
		// Reached only after an HttpException or IOException, since the success path returns
		// inside the try.
		return("");
	}

	private String parseResponse(String str) {

		/*
		 * Extract the text inside the "textarea name=q" element of the response.
		 */

		StringBuffer translatedStr = new StringBuffer("");

		// If the marker is absent indexOf gives -1, so the scan starts at 0 and takes the text
		// after the first '>' in the page.
		int index = str.indexOf("<textarea name=q ");
		boolean startOfTranslation = false;
		for(int i = index + 1; i < str.length(); i++) {
			if(str.charAt(i) == '>') {
				startOfTranslation = true;
				// Skips the '>' itself; if it is the last character, the next charAt throws
				// StringIndexOutOfBoundsException.
				i++;
			}
			// The first '<' stops the scan, so text is collected only up to the next tag.
			if(str.charAt(i) == '<') {
				startOfTranslation = false;
				break;
			}
			if(startOfTranslation) {
				translatedStr.append(str.charAt(i)) ;
			}
		}

		return(translatedStr.toString().trim());
	}
}
