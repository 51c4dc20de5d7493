package norbelio.misc;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * The user's browser, from the request's User-Agent header. Kept in the credentials
 * (value "browserDetect").
 */
public class BrowserDetect implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String userAgent = "";

	public BrowserDetect()
	{
	}

	public void setRequest(HttpServletRequest req)
	{
		String agent = req.getHeader("user-agent");
		// A missing header becomes "", so getUserAgent never returns null.
		userAgent = (agent == null) ? "" : agent;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public boolean isInternetExplorer()
	{
		// IE 11 sends Trident/ without MSIE.
		return userAgent.indexOf("MSIE") >= 0 || userAgent.indexOf("Trident/") >= 0;
	}
}
