package norbelio.basic;

import com.evnoria.data.XData;
import com.evnoria.xpc.XpcSecurity;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plugin, named in conf/loginRedirect.xml (&lt;enabled&gt;, &lt;class&gt;), that may send
 * the user somewhere other than the menu after logging in.
 */
public interface LoginRedirectorPlugin
{
	/**
	 * @param config
	 *            the contents of conf/loginRedirect.xml
	 * @param loginUrl
	 *            the login page
	 * @return true if the plugin has answered the request, false to go on to the menu
	 */
	boolean redirectIfRequired(HttpServletRequest req, HttpServletResponse res, HttpServlet servlet, XData config,
			XpcSecurity security, String loginUrl) throws Exception;
}
