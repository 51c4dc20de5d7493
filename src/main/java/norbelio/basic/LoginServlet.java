package norbelio.basic;

import com.evnoria.data.XData;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UiModuleApplicationUrls;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcConfigException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.BrowserDetect;
import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

public class LoginServlet extends HttpServlet 
{
	private static final long serialVersionUID = 5244025655258183623L;
	
	/**
	 * Request parameters used to instruct the phinza service about the
	 * clients screen capabilities.
	 */
	public static final String REQUEST_PARAM_SCREEN_WIDTH = "screenWidth";
	public static final String REQUEST_PARAM_SCREEN_HEIGHT = "screenHeight";
	public static final String REQUEST_PARAM_SCREEN_DEVICE = "device";
	
	/**
	 * User preferences used to records the screen capabilities of this session.
	 */
	public static final String USER_PREFERENCE_SCREEN_WIDTH = "screenWidth";
	public static final String USER_PREFERENCE_SCREEN_HEIGHT = "screenHeight";
	public static final String USER_PREFERENCE_DEVICE = "device";
	public static final String USER_PREFERENCE_CLIENT_NAME = "client";
	
	/**
	 * Default screen properties, used if they are not passed into the
	 * servlet as request parameters.
	 */
	public static final String DEFAULT_SCREEN_WIDTH = "1024";
	public static final String DEFAULT_SCREEN_HEIGHT = "768";
	
	/**
	 * Request parameter that can be used to override the configuration
	 * setting regarding authenticating the current user.
	 */
	public static final String LOCAL_AUTHENTICATION_FLAG = "localAuth";

	/**
	 * Request parameter that can be used to override the configuration
	 * setting regarding storing encrypted passwords.
	 */
	public static final String ENCRYPT_PASSWORDS_FLAG = "encryptPasswords";

	
	
	/**
	 * Filters file names so that the list only includes files whose
	 * names start with "itasm.".
	 */
	class ConfigFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("itasm.");
		}
	}
	
	private int sessionTimeout;
	@Override
	public void init() throws ServletException {
		// Cache the session timeout once per servlet instance, so that every request does not go
		// back to the configuration singleton.
		final AuthConfigSingleton ac = AuthConfigSingleton.getInstance();
		sessionTimeout = ac.getSessionTimeout();
		super.init();
	}
	
	
    /**
     * The doGet method of the servlet simply calls doPost.
     *
     * @param req the request send by the client to the server
     * @param res the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    	// GET is handled exactly like POST, so a plain link with query parameters can open the
    	// login page or log in.
    	doPost(req,res);
    }

    
    /**
     * The doPost method of the servlet. It handles the request from the
     * login page.
     * It displays the login screen if required, and then enters the
     * menu system if the login was successful.
     *
     * @param req the request send by the client to the server
     * @param res the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		UiModuleApplicationUrls applicationUrls = new TtConfig();
		try {
			
			/*
			 *  The session timeout is set according to the authentication configuration.
			 */
			HttpSession session = req.getSession(true);
			// The timeout is read once in init, so later changes in AuthConfigSingleton need a
			// servlet reload. Under the servlet API the value is in seconds, and a negative value
			// means the session never expires.
			session.setMaxInactiveInterval(sessionTimeout);
			
			/*
			 *  Get the account number and password.
			 */
			String accountNo = req.getParameter("accountNo");
			String password = req.getParameter("password");
			logger.info("Login invoked for account " + accountNo);
			
			
			/*
			 *  It looks like we're here just to display the login screen.
			 *  Go to it.
			 */
			if ((accountNo == null) || (accountNo.equals("")) || (password == null) || (password.equals(""))) {
				String initialMenuOption = UimHelper.getRequestValue(req,"initialMenuOption");
				String initialUim = UimHelper.getRequestValue(req,"initialUim");
				// initialMenuOption wins when both it and initialUim are given. With neither, any
				// leftover startup options from an earlier request are removed, so a stale jump
				// does not run after login.
				if (initialMenuOption != null) {
					String inputXml = UimHelper.getRequestValue(req,"inputXml");
					if (inputXml == null) {
						inputXml = "";
					}
					
					// Both values are escaped as text here. MainMenuUIM later puts inputData back
					// as markup, which turns the supplied XML into child elements.
					String xml =
						"<startupOptions>\n" +
						"<menuOption>" + XData.xmlFmt(initialMenuOption) + "</menuOption>\n" +
						"<inputData>" + XData.xmlFmt(inputXml) + "</inputData>" +
						"</startupOptions>";
					session.setAttribute("PHINZA_STARTUP_OPTIONS", new XData(xml));
					
				} else if (initialUim != null) {
					String inputXml = UimHelper.getRequestValue(req,"inputXml");
					if (inputXml == null) {
						inputXml = "";
					}
					
					String xml =
						"<startupOptions>\n" +
						"<uim>" + XData.xmlFmt(initialUim) + "</uim>\n" +
						"<inputData>" + XData.xmlFmt(inputXml) + "</inputData>" +
						"</startupOptions>";
					session.setAttribute("PHINZA_STARTUP_OPTIONS", new XData(xml));
					
				} else {
					session.removeAttribute("PHINZA_STARTUP_OPTIONS");
				}
				
				String nextPage = applicationUrls.getLoginUrl(req, res);
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(nextPage);
				// Forward and return at once, so nothing else writes to the response.
				dispatcher.forward(req,res);
				return;
			}
			
			/*
			 * Convert the accountNo to lower case. We don't make
			 * accounts case sensitive.
			 */
			accountNo = accountNo.toLowerCase();
				
			/*
			 *  Attempt to login.
			 */
			if (!com.evnoria.xpc.XpcLogin.login(this, req, res, applicationUrls.getBadLoginUrl(req, res), "phinza", accountNo, password)) {
				logger.warn("Login failed for account " + accountNo);
				
				/*
				 *  Login failed!
				 */
				String nextPage = applicationUrls.getBadLoginUrl(req, res);
				// The login call may already have used the bad-login URL. Returning straight after
				// the forward stops the menu code from running for a failed login.
				getServletContext().getRequestDispatcher(nextPage).forward(req,res);
				return;
			}
				
			/*
			 *  Read the date, timestamp and time formats from conf/date.conf.
			 */
			String fileName = TtConfig.cfgFilename("conf", "date.conf");
			FileInputStream is = new FileInputStream(fileName);
			XData config = new XData(is);
			is.close();
			config.getDocument();
			String dateFormat = config.getText("/*/dateformat");
			String timestampFormat = config.getText("/*/timestampformat");
			String timeFormat = config.getText("/*/timeformat");
			
			/*
			 * set the date format, timestamp format and time format.
			 * if there are no values for them in date.conf then they are not set.
			 */
			XpcSecurity sec = XpcSecurity.getSecurityFromSession(req, res, "phinza");
			if (sec != null) {
				// An empty value from date.conf leaves the existing format in place rather than
				// clearing it.
				if (!dateFormat.equals("")) {
					sec.setValue("DateFormat", dateFormat);
				}
				if (!timestampFormat.equals("")) {
					sec.setValue("TimestampFormat", timestampFormat);
				}
				if (!timeFormat.equals("")) {
					sec.setValue("TimeFormat", timeFormat);
				}
			}
			
			/*
			 *  Clear the session's record of the current menu.
			 */
			req.getSession().setAttribute("itasmCurrentMenu", "");
					
			/*
			 * Record the browser details.
			 */
			BrowserDetect bd = new BrowserDetect();
			bd.setRequest(req);
			sec.setValue("browserDetect", bd);

			/*
			 *  Record the details of the screen capabilities, as supplied by
			 *  the login page. This information is stored as user preferences
			 *  against this username.
			 *  If anything wasn't passed in, use some default values.
			 */
			AuthConfigSingleton ac = AuthConfigSingleton.getInstance();
			sec.setUserPreference(USER_PREFERENCE_CLIENT_NAME, ac.getClientName());
			String screenWidth = req.getParameter(REQUEST_PARAM_SCREEN_WIDTH);
			// A missing or empty width or height falls back to 1024 x 768.
			if (screenWidth == null || screenWidth.equals("")) {
				screenWidth = DEFAULT_SCREEN_WIDTH;
			}
			String screenHeight = req.getParameter(REQUEST_PARAM_SCREEN_HEIGHT);
			if (screenHeight == null || screenHeight.equals("")) {
				screenHeight = DEFAULT_SCREEN_HEIGHT;
			}
			
			// Record the screen capabilities for this session
			sec.setUserPreference(USER_PREFERENCE_SCREEN_WIDTH, screenWidth);
			sec.setUserPreference(USER_PREFERENCE_SCREEN_HEIGHT, screenHeight);
			
			// Record the device type, if any
			String device = req.getParameter(REQUEST_PARAM_SCREEN_DEVICE);
			// Device is stored as an empty string rather than null. MainMenuUIM treats empty as
			// "use the default JSP" and any other value as a suffix on the page name.
			if (device == null) {
				device = "";
			}
			sec.setUserPreference(USER_PREFERENCE_DEVICE, device);
			

			/*
			 *  See if there are any plugins registered to redirect the user
			 *  following a successful login.
			 */
			NorbelioConfigFile switcherConfigFile = TtConfig.findConfigFile("conf", "loginRedirect.xml");
			if (switcherConfigFile != null) {
				String configPath = switcherConfigFile.getPath();
				FileInputStream switcherInputStream = new FileInputStream(configPath);
				XData switcherDef = new XData(switcherInputStream, true);
				String enabled = switcherDef.getText("/*/enabled");
				// Redirect plugins run when <enabled> is absent or empty, or when it is "true" in
				// any letter case. Any other value skips them.
				if (enabled.equals("") || enabled.toLowerCase().equals("true")) {
					String className = switcherDef.getText("/*/class");
					if (className == null || className.trim().equals("")) {
						throw new XpcConfigException("Invalid <class> defined in login redirect definition: " + configPath);
					}
					try {
						// The class needs a public no-argument constructor.
						Object obj = Class.forName(className).newInstance();
						if (!(obj instanceof LoginRedirectorPlugin)) {
							throw new XpcConfigException("Class " + className + " does not implement interface " + LoginRedirectorPlugin.class.getName() + ".");
						}
						LoginRedirectorPlugin redirector = (LoginRedirectorPlugin)Class.forName(className).newInstance();
						// A true result means the plugin has already produced the response, so the
						// menu must not be entered.
						if (redirector.redirectIfRequired(req, res, this, switcherDef, sec, applicationUrls.getLoginUrl(req, res))) {
							return;
						}
					} catch(Exception e) {
						// Every failure in this block is reported again as an XpcConfigException
						// naming the class and the config file, including the interface check
						// above.
						throw new XpcConfigException("Error redirecting login. Class=" + className + ", defined in " + configPath + ":\n" + e.toString());
					}
				}
			}
			
			/*
			 *  Go straight to the menu.
			 */
			UiModule module = new MenuModule();
			module.enterModule(this, req, res, "test", new XData("<in/>"), applicationUrls.getLoginUrl(req, res));
			
		} catch(XpcException e) {
			// Both branches send the user to the error URL. The general Throwable catch also
			// covers I/O failures such as a missing date.conf.
			UiModule.handleException(this, req, res, e, applicationUrls.getErrorUrl(req,res));
		} catch(Throwable t) {
			UiModule.handleException(this, req, res, t, applicationUrls.getErrorUrl(req,res));
		}
    }
    static Logger logger = LoggerFactory.getLogger(LoginServlet.class);
}
