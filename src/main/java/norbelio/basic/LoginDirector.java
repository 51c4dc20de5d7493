package norbelio.basic;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.NorbeLio;

/**
 * This is a dummy servlet which forwards the user to the login or
 * logout page.
 * 
 * This servlet is used within login and logout menu items 
 * so the logic between the login and the JSP layout is kept separate.
 */
public class LoginDirector extends HttpServlet
{
	private static final long serialVersionUID = 3612910139615510737L;
	static Logger logger = LoggerFactory.getLogger(LoginDirector.class);

	/**
	 * Both URLs are set once in init() and shared by all requests. The login URL may hold a "SKIN"
	 * placeholder.
	 */
	private String loginUrl = null;
	private String logoutUrl = null;
	private static final String MOBILE_LOGIN_URL = "/norbelio/basic/login-mobile.jsp";
	/**
	 * Only these skin names are put into the login URL; any other name becomes "DEFAULT".
	 */
	private static final String[] standardSkins = { "itcBlue", "Ubuntu", "Daltonism" };

	
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
	{
		// GET and POST take the same path.
		doPost(req,resp);
	}
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException
	{
		// "op" must be "login" or "logout". Anything else, or no value, throws.
		String op = req.getParameter("op");
		if (op == null) {
			throw new ServletException("Needs a parameter 'op'");
		}
		
		// Get the existing user session information
		Cookie[] cookieArray = req.getCookies();
		// These defaults apply when no matching cookie exists. If a cookie name repeats, the last
		// one wins. The default "bloom" is not a standard skin, so it ends up as "DEFAULT".
		String language = "EN";
		String skin = "bloom";
		if (cookieArray != null) {
			// There are cookies.
			for (int i = 0; i < cookieArray.length; i++) {
				Cookie c = cookieArray[i];
				logger.debug("Name : " + c.getName());
				logger.debug("Value: " + c.getValue());
				if (c.getName().equals("NORBELIO-LANG")) {
					language = c.getValue();
				}
				if (c.getName().equals("NORBELIO-SKIN")) {
					skin = c.getValue();
				}
			}
		} else {
			logger.info("No cookies present, or browser does not support cookies");
		}
		
		// Decide where to jump to.
		String newUrl = null;
		RequestDispatcher requestDispatcher;
		if (op.equals("login")) {

			newUrl = getLoginUrl(skin, language);
			
		    String userAgent = req.getHeader( "user-agent" );
		    logger.debug(userAgent);
		    // A mobile agent overrides both the skinned login URL and all SSO handling.
		    if(isMobile(userAgent)){
		    	//mobile login
		    	newUrl=MOBILE_LOGIN_URL; 
		    } else {
			//
			// Check if password-authentication is disabled
			AuthConfigSingleton ac = AuthConfigSingleton.getInstance();
			// With local authentication off, the SSO user goes to LoginServlet. It comes from the
			// container's remote user when ssoType is "tomcat" (any case), and from the SM_USER
			// header for any other ssoType. If no user is found, the skinned login URL is kept and
			// an error is logged.
			if (! ac.isLocalAuthenticationFlag())
			{
				String timeZoneOffset = req.getParameter("timeZoneOffset");
				if (timeZoneOffset == null) {
					timeZoneOffset = "";
				}
				/////
				//Fetch the logged-in user from either Tomcat or Siteminder
				/////
				String ssoType = ac.getSsoType();
				if (ssoType.equalsIgnoreCase("tomcat"))
				{
					String userid = req.getRemoteUser();
					if (userid != null)
						newUrl = "/servlet/norbelio.basic.LoginServlet?accountNo=" + userid + "&password=aa55&timeZoneOffset=" + timeZoneOffset;
					else
						logger.error("Well, the config files have enabled SSO for Tomcat, but I can't see the remoteuser set. It returns NULL.");
				}
				else
				{
					String userid = req.getHeader("SM_USER");
					if (userid != null)
						newUrl = "/servlet/norbelio.basic.LoginServlet?accountNo=" + userid + "&password=aa55&timeZoneOffset=" + timeZoneOffset;
					else
						logger.error("Well, the config files have enabled SSO for Siteminder, but I can't see the SM_USER set. It returns NULL.");
				}
			}
		    }

			// Find the destination URL.
			requestDispatcher = getServletContext().getRequestDispatcher(newUrl);
			// A null dispatcher becomes a ServletException that names the URL.
			if (requestDispatcher == null) {
				throw new ServletException("Module " + getClass().getName() + ": Unknown url '" + newUrl + "'");
			}
			
			/*
			 * Put a marker in the request scope to say that we came via the
			 * login Director.
			 */
			req.setAttribute("fgLoginDirector", new Boolean(true));
			// Passes the cookie language to the forwarded page in request scope.
			req.setAttribute("NORBELIO-LANG", language);	
			
			// Open the login page
			requestDispatcher.forward(req, resp);
			
			
		} else if (op.equals("logout")) {
			newUrl = getLogoutUrl(skin, language);

			// Check if password-authentication is disabled
			AuthConfigSingleton ac = AuthConfigSingleton.getInstance();
			if (! ac.isLocalAuthenticationFlag())
			{
				// With local authentication off, the SSO logout URL replaces the webapp's logout
				// URL.
				newUrl = ac.getSsoLogoutUrl();
			}
			
			// Jump to the destination URL.
			requestDispatcher = getServletContext().getRequestDispatcher(newUrl);
			if (requestDispatcher == null) {
				throw new ServletException("Module " + getClass().getName() + ": Unknown url '" + newUrl + "'");
			}
			/*
			 * Put a marker in the request scope to say that we came via the
			 * login Director.
			 */
			req.setAttribute("fgLoginDirector", new Boolean(true));
			
			// Use the logout page
			requestDispatcher.forward(req, resp);

		} else {
			throw new ServletException("Unkown Operation " + op);
		}
		
	}
	
	
	
	private String getLoginUrl(String skin, String lang)
	{
	    // Check that the skin is good.
		String url = loginUrl;
		int pos = url.indexOf("SKIN");
		// pos > 0 means a placeholder at index 0 is never replaced. Only the first "SKIN" is
		// swapped, and 4 is its length. With skin "Ubuntu", "/s/SKIN/login.jsp" becomes
		// "/s/Ubuntu/login.jsp".
		if (pos > 0) {
			// Try to get a valid skin name
			boolean validSkin = false;
			for (String s : standardSkins) {
				if (skin.equals(s)) {
					validSkin = true;
					break;
				}
			}
			if (skin == null || ! validSkin) {
				// Not good, use the default skin
				skin = "DEFAULT";
			}
			
			url = url.substring(0, pos) + skin + url.substring(pos + 4);
			return url;
	    }

		return url;
	}


	private String getLogoutUrl(String skin, String lang)
	{
		String url = logoutUrl;
		return url;
	}


	@Override
	public void init() throws ServletException
	{
    	AuthConfigSingleton ac = AuthConfigSingleton.getInstance();
    	if (! ac.isLocalAuthenticationFlag())
    	{
    		//If not using authentication, associate login URL with that of Siteminder
    		String ssoLoginUrl = ac.getSsoLoginUrl();
    		// A blank SSO login URL is ignored, and the webapp login URL is used instead.
    		if (ssoLoginUrl!= null && !ssoLoginUrl.trim().equals(""))
    		{
    			//We have Siteminder login URL. We can now ignore NorbeLio login URL
    			loginUrl=ssoLoginUrl;
    		}
    	}
    	
		// Fields are filled only if still null, so an SSO login URL set above is kept.
		if (loginUrl == null) {
			loginUrl = NorbeLio.getCurrentWebapp().getLoginUrl();
		}
		if (logoutUrl == null) {
			logoutUrl = NorbeLio.getCurrentWebapp().getLogoutUrl();
		}
		super.init();
	}

	/**
	* Detemine whether or not the client browsing is a mobile browser.
	*
	* @param agentStr the user agent string
	*
	* @return <code>true</code> if the user agent is a mobile browser;
	* <code>false</code> otherwise.
	*/
	public static boolean isMobile(String agentStr) {

       boolean mobile = false;

   // indexOf > 0 means "Windows CE" must come after the first character. The match is
   // case-sensitive, and a null agent is not mobile.
   if (agentStr != null && agentStr.indexOf("Windows CE") > 0){
       mobile = true;
   }

       return mobile;
   }

	/**
	* Detemine whether or not the client browsing is a mobile browser.
	*
	* @param req user's HttpServletRequest
	*
	* @return <code>true</code> if the user agent is a mobile browser;
	* <code>false</code> otherwise.
	*/
       public static boolean isMobile(HttpServletRequest req) {

       String agentStr=req.getHeader("user-agent");

       return isMobile(agentStr);

   }

}
