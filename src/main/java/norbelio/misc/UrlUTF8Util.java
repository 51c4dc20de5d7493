/*
 * Both static helpers wrap the JDK URL codec with UTF-8 fixed, turning its checked
 * UnsupportedEncodingException into an unchecked IllegalStateException so callers need no try
 * block.
 */
package norbelio.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding and decoding of text in UTF-8.
 */
public class UrlUTF8Util
{
	public static String encode(String str)
	{
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String unescape(String str)
	{
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
