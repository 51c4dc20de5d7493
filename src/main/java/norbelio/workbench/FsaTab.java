package norbelio.workbench;

import com.evnoria.EvnoriaException;
import com.evnoria.ui.UiModule;
import com.evnoria.ui.UimHelper;
import com.evnoria.xpc.XpcException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import java.util.Base64;

import norbelio.repository.DDFsaUser;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Workbench tab: a uim name, an id of the form "tabN" and a table of named values. Each session
 * keeps its tabs in one Vector under the "FsaTabs" attribute. The tab labelled "FSA Menu" is never
 * removed by deleteTab or removeAllTabs.
 */
public class FsaTab {  
	private static final long serialVersionUID = -7062513494026960896L;
	private static final String SESSION_VARIABLE = "FsaTabs";
	
	private static final String SESSION_CURRENT_TAB_ID = "FsaTabCurrentTabId";
	
	// Standard variables for all tabs
	public static final String LABEL_VARIABLE = "label";	// Label for tab
	public static final String ICON1_VARIABLE = "icon1";	// Icon (custom) for draw tabs
	public static final String ICON2_VARIABLE = "icon2";	// Icon (custom) for draw tabs
	public static final String RECREATE_VARIABLE = "recreateParams";	// Request Params for recreation
	
	
	// The next id that will be assigned to a new tab
	private static long nextId = 0;
	
	// Login tokens issued at signin, mapped to the developer id they were issued for.
	private static final Hashtable<String,String> loginTokens = new Hashtable<String,String>();
	/**
	 * Tokens in the map above are held only in memory. They are lost when the JVM stops, and
	 * automatic signin then fails until the user signs in again.
	 */
	private static final SecureRandom tokenRandom = new SecureRandom();
	
	// The parameter that specifies the tab id.
	public static final String REQUEST_ID = "tabId";
	
	// Where we store the id of the developer currently signed in.
	public static final String SESSION_VARIABLE_DEVELOPER_ID = "fsa.internal.developerId";
	public static final String SESSION_VARIABLE_LOGIN_ERROR = "fsa.internal.errorMsg";
	public static final String SESSION_VARIABLE_TAB_AFTER_LOGIN = "fsa.internal.tabAfterLogin";

	public final static String ERROR_IN_SERVLET_JSP_PREFIX = "/norbelio/workbench/";
	public final static String ERROR_IN_SERVLET_JSP_SUFFIX = "errorInServlet.jsp";

	private String uim = null;
	private String id;
	
	private Hashtable<String,Object> values = new Hashtable<String,Object>();
	
	public FsaTab(HttpServletRequest req, HttpServletResponse res, HttpServlet servlet,
			String label, String icon1, String icon2) {
		initialise(req, res, servlet.getClass().getName(), label, icon1, icon2);
	}
	
	public FsaTab(HttpServletRequest req, HttpServletResponse res, String uim,
			String label, String icon1, String icon2) {
		initialise(req, res, uim, label, icon1, icon2);
	}
	
	private void initialise(HttpServletRequest req, HttpServletResponse res,
									String uim, String label, String icon1, String icon2) {
		
		// Get the tab id
		this.uim = uim;
		// nextId is static and shared by all sessions, so ids do not repeat across sessions in
		// this JVM. The first tab gets "tab0".
		this.id = "tab" + nextId++;
		this.setValue(LABEL_VARIABLE, label);
		this.setValue(ICON1_VARIABLE, icon1);
		this.setValue(ICON2_VARIABLE, icon2);
		// A tab may define a setting to request the parameters necessary to
		// recreate the tab. This may be used when logging back into norbeLio
		// after a time, when existing tabs were closed.
		
		// Add this tab to the session's list (created if it doesn't exist).
		Vector<FsaTab> list = getList(req, res);
		// The constructor registers the tab in the session list, so creating a tab is enough for
		// getTab and the tab cookies to see it.
		list.add(this);
	}
	
	
	/**
	 *  Set the 'next id' value. It must be an increase on the current value.
	 *  This is used when recreating tabs when logging back in,
	 *  if the tabs were closed the last time we were in use.
	 * @param id
	 * @throws EvnoriaException 
	 */
	private static void setNextTabId(long id) throws EvnoriaException {
		// The id only moves forward, so an id already handed out is not issued again. Setting it
		// to the number from a cookie gives the next tab created that same id: cookie id "tab7"
		// sets nextId to 7, and the next tab is "tab7".
		if (id < nextId) {
			throw new EvnoriaException("FsaTab.setNextId(): Cannot set id to before current value");
		}
		nextId = id;
	}
	
	/**
	 * Get all the current tabs 
	 * @param pageContext
	 * @return
	 */
	public static Enumeration<FsaTab> jspGetTabs(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
		return getList(req, res).elements();
	}
	
	
	/**
	 * Get all the current tabs 
	 * @param req
	 * @param res
	 * @return
	 */
	public static Enumeration<FsaTab> getTabs(HttpServletRequest req, HttpServletResponse res) {
		return getList(req, res).elements();
	}
	
	
	/**
	 * Get list of tabs
	 * @param req
	 * @param res
	 * @return
	 */
	private static Vector<FsaTab> getList(HttpServletRequest req, HttpServletResponse res) {
		HttpSession session = req.getSession(true);
		
		// Get the list of tabs from the session variable, or if it does not exist,
		// create it and add the variable.
		Vector<FsaTab> tabs = (Vector<FsaTab>)session.getAttribute(SESSION_VARIABLE);
		// The first use in a session creates the list and stores it.
		if (tabs == null) {
			tabs = new Vector<FsaTab>();
			session.setAttribute(SESSION_VARIABLE, tabs);
		}
		return tabs;
	}
	
	
	/**
	 * Delete all the tabs, except the 'menu' tab and the specified tab.
	 * @param req
	 * @param res
	 * @param exceptionTabId
	 */
	private static void removeAllTabs(HttpServletRequest req, HttpServletResponse res,
			String exceptionTabId) {
		HttpSession session = req.getSession(true);
		
		// Get the list of tabs from the session variable, if it exists.
		Vector<FsaTab> tabs = (Vector<FsaTab>)session.getAttribute(SESSION_VARIABLE);
		if (tabs == null) {
			return;
		}
		
		// A blank id counts as none, so only the menu tab is kept.
		if (exceptionTabId != null && exceptionTabId.trim().equals("")) {
			exceptionTabId = null;
		}

		// Don't remove the 'Menu' tab
		for (int i = 0; i < tabs.size(); ) {
			FsaTab tab = tabs.elementAt(i);			
			String label = tab.getString(LABEL_VARIABLE);
			if (label.equals("FSA Menu")) {
				++i;
				continue;
			} else if (exceptionTabId != null && tab.getId().equals(exceptionTabId)) {
				++i;
				continue;
			}
			tabs.remove(tab);
		}
	}
	
	
	/**
	 * Return the tab with the specified tab id.
	 * @param req
	 * @param res
	 * @param id
	 * @return
	 */
	public static FsaTab getTab(HttpServletRequest req, HttpServletResponse res, String id) {
		Enumeration<FsaTab> enumeration = getList(req, res).elements();
		while (enumeration.hasMoreElements()) {
			FsaTab tab = enumeration.nextElement();
			if (tab.id.equals(id)) {
				return tab;
			}
		}
		return null;
	}


	/*
	 * Find the tab for the specified uim and, if a label
	 * is given, with that label.
	 */
	public static FsaTab getTabForServlet(HttpServletRequest req, HttpServletResponse res,
			String uim, String label) throws ServletException, IOException {

		checkForAutomaticSignin(req, res);

		// Check for the specified tab
		FsaTab tab = null;	// Assume not found until we find one
		Enumeration<FsaTab> enumeration = getList(req, res).elements();
		while (enumeration.hasMoreElements()) {
			FsaTab t = enumeration.nextElement();
			if (t.uim.equals(uim)) {
				// With no label, the first tab for this uim is returned, so there should be at
				// most one such tab.
				if (label == null) {
					// There must only be one instance of this uim
					// and we will assume it is the one we are after.
					tab = t;
					break;					
				} else {
					// Check the label of this tab
					String tabLabel = t.getString(LABEL_VARIABLE);
					if (tabLabel.equals(label)) {
						// OK, this is the tab
						tab = t;
						break;
					}					
				}
			}
		}
		
		return tab;
	}
	
	
	/**
	 * Set the specified tab as the current tab.
	 * @param req
	 * @param res
	 * @param id
	 * @return
	 */
	public static FsaTab setCurrentTab(HttpServletRequest req, HttpServletResponse res, String id) {
		Enumeration<FsaTab> enumeration = getList(req, res).elements();
		while (enumeration.hasMoreElements()) {
			FsaTab tab = enumeration.nextElement();
			if (tab.id.equals(id)) {
				// The current id changes only when the id is found. An unknown id leaves the
				// previous current tab in place and returns null.
				req.getSession(true).setAttribute(SESSION_CURRENT_TAB_ID, id);
				return tab;
			}
		}
		return null;
	}
	
	public static FsaTab jspGetCurrentTab(PageContext pageContext) {
		// Null if no tab has been made current in this session.
		String id = (String)pageContext.getSession().getAttribute(SESSION_CURRENT_TAB_ID);
		Enumeration<FsaTab> enumeration = jspGetTabs(pageContext);
		while (enumeration.hasMoreElements()) {
			FsaTab tab = enumeration.nextElement();
			if (tab.id.equals(id)) {
				return tab;
			}
		}
		return null;
	}
	
	/**
	 * Get the tab for a servlet. Note that this call confirms the user is signed in, and
	 * handles the closeTab parameters. If no tab is found, NULL is returned,
	 * and the user is redirected to the workbench menu page.
	 * 
	 * Also note that the user is redirected to the login prompt if they aren't logged in.
	 * 
	 * @param req
	 * @param res
	 * @return The tab, or null if no tab is to be displayed.
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static FsaTab getTabForServlet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		// This runs first so that tabs recreated from cookies exist before the id is looked up.
		checkForAutomaticSignin(req, res);
		
		// If a TabId was specified, get the tab
		String id = UimHelper.getRequestValue(req, REQUEST_ID);
		// This attribute is set when a request is forwarded here after closing a tab or after
		// signin. It takes precedence over the tabId parameter, which still holds the original
		// request's value.
		String overRideTabId = (String)req.getAttribute("OVERRIDE_AND_USE_THIS_TAB_ID");
		if (overRideTabId != null) {
			id = overRideTabId; 
		}
		FsaTab tab = setCurrentTab(req, res, id);
		if (tab == null) {
			FsaMenuServlet.gotoMenu(req, res);
			return null;
		}

		// We have a tab, but we have to make sure the user is signed in.
		if (checkSignedin(req, res, tab.getId())) {
			// We've gone to the signin page
			return null;
		}
		
		// If the current URL is for the close servlet,
		// close this tab, and switch to the specified new tab.
		if (UimHelper.getRequestValue(req, "closeTab") == null
				&& UimHelper.getRequestValue(req, "closeErrorTab") == null) {
			// Neither close parameter is present, so the tab is shown as normal.
			return tab;
		}

		// Close the current tab.
		deleteTab(req, res, id);
		// After closing the current tab, goto a new tab, if
		// it is specified.
		String closeTabNewTabId = UimHelper.getRequestValue(req, "closeTabNewTabId");
		// With no target, or a target equal to the closed tab, the user goes to the menu.
		if (closeTabNewTabId == null || closeTabNewTabId.equals("") || closeTabNewTabId.equals(id)) {
			// Revert to the main menu
			FsaMenuServlet.gotoMenu(req, res);			
		} else {
			FsaTab newTab = FsaTab.getTab(req, res, closeTabNewTabId);
			if (newTab == null) {
				FsaMenuServlet.gotoMenu(req, res);
				return null;
			}
			String url = "/servlet/" + newTab.getUim();
			// The new tab id travels as a request attribute because the forwarded request keeps
			// the original parameters, including the closed tab's tabId.
			req.setAttribute("OVERRIDE_AND_USE_THIS_TAB_ID", closeTabNewTabId);
			UiModule.setIgnoreRequestParameters(req);
			RequestDispatcher requestDispatcher = req.getRequestDispatcher(url);
			if (requestDispatcher == null) {
				throw new ServletException("FsaTab: internal error: cannot get dispatcher for " + url);
			}
			requestDispatcher.forward(req, res);
			return null;
		}
		
		// Null is returned after both the menu redirect and the forward, so the caller shows
		// nothing more.
		return null;
	}

	
	/**
	 * Get the menu tab, creating it if there isn't one.
	 * @param req
	 * @param res
	 * @return
	 */
	protected static FsaTab getMenuTab(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// removeAllTabs and deleteTab spare the menu tab by this label. Changing it here alone
		// would make the menu removable.
		String label = "FSA Menu";
		FsaTab tab = getTabForServlet(req, res,
				FsaMenuServlet.class.getName(), label);
		if (tab == null) {
			tab = new FsaTab(req, res, FsaMenuServlet.class.getName(), label,
					"workbench2/menu_items1.gif", "workbench2/menu_items2.gif");
			// A newly created menu tab also becomes the current tab.
			setCurrentTab(req, res, tab.getId());
		}
		return tab;
	}
	
	/**
	 * Close the specified tab
	 * @param req
	 * @param res
	 * @param id
	 * @return true if the tab was deleted.
	 */
	public static boolean deleteTab(HttpServletRequest req, HttpServletResponse res, String id) {
		Vector<FsaTab> tabs = getList(req, res);
		Enumeration<FsaTab> enumeration = tabs.elements();
		while (enumeration.hasMoreElements()) {
			FsaTab tab = enumeration.nextElement();
			// Tabs are matched by id. A missing id returns false and leaves the list unchanged.
			if (tab.id.equals(id)) {
				String label = tab.getString(LABEL_VARIABLE);
				if (label.equals("FSA Menu")) {
					// Don't let the user close the main menu page !!!
					return false;
				}
				tabs.remove(tab);
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return this.id;
	}
	
	public String getUim() {
		return this.uim;
	}
	
	
	public void setValue(String name, Object value) {
		if (value == null) {
			if (!name.equals("FSA Menu")) {
				values.remove(name);
			}
		} else {
			values.put(name, value);
		}
	}
	
	
	public void setValue(String name, int value) {
		// The number is stored as a String so getString returns it rather than "?".
		setValue(name, Integer.toString(value));
	}


	public void removeValue(String name) {
		if (!name.equals("FSA Menu")) {
			values.remove(name);
		}
	}
	
	public Object getValue(String name) {
		return values.get(name);
	}

	
	public String getString(String name) {
		Object val = values.get(name);
		if (val == null) {
			return null;
		}
		// A value that is not a String is logged and read as "?" instead of throwing.
		if (val instanceof String) {
			return (String)val;
		}
		System.err.println(getClass().getName() + ".getString(): Non String value for variable '" + name + "'");
		return "?";
	}

	

	////////////////////////////////////////////////
	//         Methods called from UIMs           //
	////////////////////////////////////////////////
	
	
	/**
	 * Tell the tab to jump to a JSP page for content. If the JSP name begins with a '/'
	 * it is assumed to be an application specific JSP, otherwise it is used to
	 * derive the full name of the JSP, according to the template in use
	 * 
	 * @param jspName
	 * @param mainMenu
	 * @param subMenu
	 * @param surroundContentWithForm true if the complete page should be in a <form></form>
	 * @throws ServletException 
	 */
	public void jumpToContentPage(HttpServletRequest req, HttpServletResponse res,
					String jspName, String mainMenu, String subMenuList,
					String subMenu,
					boolean showFilter, boolean surroundContentWithForm)
					throws ServletException, IOException {

		/*
		 * Store the popup windows for this tab in cookies. We need this incase
		 * we get logged off, and drop back into the new login feature, which
		 * gets a copy of all the tabs that were still open when you were
		 * logged out.
		 */
		int cntTab = 0;
		// Each non-menu tab is written in list order to cookie NORBELIO-TAB-n, counting from 0, as
		// Base64 of "tabId:uim:recreateParams". For example, tab "tab3" for uim "a.B" with no
		// parameters stores Base64 of "tab3:a.B:". checkForAutomaticSignin reads these back when
		// the session is gone.
		Base64.Encoder encoder = Base64.getEncoder();
		Enumeration<?> tabs = FsaTab.getTabs(req, res);
		while (tabs.hasMoreElements()) {
			FsaTab tab = (FsaTab)tabs.nextElement();
			String uim = tab.getUim();
			// The menu tab is skipped because getMenuTab builds it again when needed.
			if (uim.equals(FsaMenuServlet.class.getName())) {
				continue;
			}
			
			String cookieValue = tab.getId() + ":" + uim + ":" + tab.getRecreateParameters();
			cookieValue = encoder.encodeToString(cookieValue.getBytes());
			// Put this tab in a cookie
			try {
				res.addCookie(new Cookie(tabCookieName(cntTab), cookieValue));
			} catch(Exception e) {
				// If the cookie cannot be built, an empty value keeps the numbering without gaps.
				// On reading it decodes to "", which has no colons and is skipped without ending
				// the scan.
				res.addCookie(new Cookie(tabCookieName(cntTab), ""));
			}
			cntTab++;
		}
		// Mark the end of the tab cookies
		res.addCookie(new Cookie(tabCookieName(cntTab), encoder.encodeToString("-".getBytes())));
		
		// Get NorbeLio Look and Feel style
		String style = null;
		style = NorbeLio.getFsaLookAndFeel();
		
		// Make sure this tab is the current tab.
		setCurrentTab(req, res, id);
		
		if (style != null) {
			
			// Remember the menu and display settings for this tab
			this.setValue("mainMenu", mainMenu);
			this.setValue("showFilter", showFilter ? "Y" : "N" );
			this.setValue("surroundContentWithForm", surroundContentWithForm ? "Y" : "N" );
			this.setValue("subMenuList", subMenuList);
			this.setValue("subMenu", subMenu);
			
			// Set the contentJSP
			if (jspName.startsWith("/")) {
				// A path starting with "/" is forwarded as given, after the menu settings above
				// have been stored.
				req.getRequestDispatcher(jspName).forward(req, res);
				return;
			} else {
				
				if (style.equals("style1")) {		// Style 1
					// The skin page finds the content JSP through this value.
					this.setValue("contentJsp", jspName);
								
					// Forward the user to the skin controller page
					req.getRequestDispatcher(ERROR_IN_SERVLET_JSP_PREFIX + style + "/skin.jsp")
									.forward(req, res);
					return;
				}

			}	// end style
			
		} else { // no style

			// Forward the user to the content page
			if (!jspName.startsWith("/")) {
				// With no look and feel, a relative name resolves under the prefix: "x.jsp"
				// becomes "/norbelio/workbench/x.jsp".
				jspName = ERROR_IN_SERVLET_JSP_PREFIX + jspName;
			}
			req.getRequestDispatcher(jspName).forward(req, res);
	
		}	// end no style
		
	}
	
	
	/**
	 * Get the name of the cookie we use for tab 'num'. There can be zero or more tab cookies
	 * for a logged on user, for any tabs (windows) that were open when the tab cookies were last
	 * written.
	 * @param num
	 * @return
	 */
	private static final String TAB_COOKIE_PREFIX = "NORBELIO-TAB-";
	private static String tabCookieName(int num) {
		// For example, 0 gives "NORBELIO-TAB-0".
		return TAB_COOKIE_PREFIX + num;
	}
	
	
	/**
	 * Set the parameters that would be necessary to recreate this tab in the case that
	 * the user logs out and is required to log back in with the persistent login
	 * feature.
	 * @param parameters
	 */
	public void setRecreateParameters(String parameters) {
		// This becomes the third field of the tab's cookie. It may contain ':' because the reader
		// splits on the first two colons only.
		this.setValue(RECREATE_VARIABLE, parameters);
	}
	private String getRecreateParameters() {
		String val = getString(RECREATE_VARIABLE);
		if (val == null) {
			// Missing parameters give an empty third field, not "null".
			return "";
		}
		return val;
	}

	
	////////////////////////////////////////////////
	//            Static help methods             //
	////////////////////////////////////////////////

	
	/**
	 * Check to see that the user is signed in. If they are not, then send them to a login screen.
	 * 
	 * @param req
	 * @param res
	 * @return TRUE if not logged in.
	 * @throws ServletException 
	 * @throws IOException 
	 */
	public static boolean checkSignedin(HttpServletRequest req, HttpServletResponse res,
				String tabAfterLogin)
				throws ServletException, IOException {

		HttpSession session = req.getSession();
		
		/*
		 * If the user is not logged in, send them to the signin page.
		 */
		if (FsaTab.getDeveloperId(req, res) == null) {
			// Remove all existing tabs, because they
			// will become invalid after the user logs in.
			removeAllTabs(req, res, tabAfterLogin);
			
			// Display the login page.
			session.setAttribute(SESSION_VARIABLE_LOGIN_ERROR, "");
			// The requested tab is remembered so that doSignin can forward to it. removeAllTabs
			// kept it for that reason.
			session.setAttribute(SESSION_VARIABLE_TAB_AFTER_LOGIN, tabAfterLogin);

			// Get the menu tab
			FsaTab menuTab = FsaTab.getMenuTab(req, res);
			String menuList = "Welcome=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=welcome"
					+ ";Architecture=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=architecture"
					+ ";Getting started=/ttsvr/servlet/" + FsaMenuServlet.class.getName()
							+ "?op=gettingStarted"
					+ ";Documentation=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=documentation"
					+ ";Contact us=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=contactUs"
					+ ";Copyright=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=copyright"
					+ ";";
			// The login page is shown through the menu tab, so the response is already handled
			// when this returns.
			menuTab.jumpToContentPage(req, res, "/norbelio/workbench/style1/login.jsp", "fsa",
										menuList, null, false, true);
			// True means the login page has been sent and the caller must stop.
			return true;
		}
		
		return false;
	}

	
	/**
	 * Check if the user has selected a new project, and if we have to change to
	 * the new one.
	 * 
	 * @param req
	 * @param res
	 * @throws RepositoryException 
	 * @throws XpcException 
	 */
	protected static void checkForChangeOfProject(HttpServletRequest req, HttpServletResponse res)
				throws RepositoryException, XpcException {
		// This acts only when setParcProject is present. parcProject may still be null.
		if (UimHelper.getRequestValue(req, "setParcProject") != null) {
			// The user has selected a new project
			String parcProject = UimHelper.getRequestValue(req, "parcProject");
			NorbeLio.setCurrentParcProject(parcProject);
		}
		
	}

	/**
	 * Send the user to the signin page.
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	protected static void goToSigninPage(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException {
		HttpSession session = req.getSession();
		session.setAttribute(SESSION_VARIABLE_LOGIN_ERROR, "");
		// The value is set to "" rather than removed. doSignin treats "" like null and shows the
		// getting-started page.
		session.setAttribute(SESSION_VARIABLE_TAB_AFTER_LOGIN, "");

		// Get the menu tab
		FsaTab menuTab = FsaTab.getMenuTab(req, res);
		String menuList = "Welcome=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=welcome"
				+ ";Architecture=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=architecture"
				+ ";Getting started=/ttsvr/servlet/" + FsaMenuServlet.class.getName()
						+ "?op=gettingStarted"
				+ ";Documentation=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=documentation"
				+ ";Contact us=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=contactUs"
				+ ";Copyright=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=copyright"
				+ ";";
		menuTab.jumpToContentPage(req, res, "/norbelio/workbench/style1/login.jsp", "fsa",
									menuList, null, false, true);
	}
	
	protected static void doSignin(HttpServletRequest req, HttpServletResponse res)  throws ServletException, IOException, RepositoryException {
		// Check for a signin request
		String developerId = req.getParameter("developerId");
		String password = req.getParameter("password");
		if (signin(req, res, developerId, password)) {
			
			/*
			 * Successfully signed in.
			 */
			HttpSession session = req.getSession();
			String newTabId = (String)session.getAttribute(SESSION_VARIABLE_TAB_AFTER_LOGIN);
			// The value is removed so the remembered tab is used for one signin only.
			session.removeAttribute(SESSION_VARIABLE_TAB_AFTER_LOGIN); 

			if (newTabId == null || newTabId.equals("")) {
				FsaTab menuTab = getMenuTab(req, res);
				String jsp = "/norbelio/workbench/style1/gettingStarted.jsp";
				String menuList = "Welcome=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=welcome"
						+ ";Architecture=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=architecture"
						+ ";Getting started=/ttsvr/servlet/" + FsaMenuServlet.class.getName()
								+ "?op=gettingStarted"
						+ ";Documentation=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=documentation"
						+ ";Contact us=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=contactUs"
						+ ";Copyright=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=copyright"
						+ ";";
				menuTab.jumpToContentPage(req, res, jsp, "fsa", menuList, "Getting started", false, true);
				return;
				
			} else {
				
				// Go to the tab that the user originally requested.
				FsaTab newTab = FsaTab.getTab(req, res, newTabId);
				String url = "/servlet/" + newTab.getUim();
				req.setAttribute("OVERRIDE_AND_USE_THIS_TAB_ID", newTabId);
				UiModule.setIgnoreRequestParameters(req);
				RequestDispatcher requestDispatcher = req.getRequestDispatcher(url);
				if (requestDispatcher == null) {
					throw new ServletException("FsaTab: internal error: cannot get dispatcher for " + url);
				}
				requestDispatcher.forward(req, res);
				return;
			}
		}
		
		/*
		 * Login failed.
		 */
		HttpSession session = req.getSession();
		session.setAttribute(SESSION_VARIABLE_LOGIN_ERROR, "Login failed");
		// Get the menu tab
		FsaTab menuTab = FsaTab.getMenuTab(req, res);
		String menuList = "Welcome=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=welcome"
				+ ";Architecture=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=architecture"
				+ ";Getting started=/ttsvr/servlet/" + FsaMenuServlet.class.getName()
						+ "?op=gettingStarted"
				+ ";Documentation=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=documentation"
				+ ";Contact us=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=contactUs"
				+ ";Copyright=/ttsvr/servlet/" + FsaMenuServlet.class.getName() + "?op=copyright"
				+ ";";
		menuTab.jumpToContentPage(req, res, "/norbelio/workbench/style1/login.jsp", "fsa",
									menuList, null, false, true);
	}

	
	/**
	 * Signin to the NorbeLio knowledge base. If the user name and password is correct,
	 * a session variable is created. To 'log out', the session variable is deleted.
	 * 
	 * @param req
	 * @param res
	 * @param developerId
	 * @param password
	 * @return
	 * @throws RepositoryException 
	 */
	private static boolean signin(HttpServletRequest req, HttpServletResponse res, String developerId, String password)
			throws RepositoryException {
		
		// Make sure the developer exists in the NorbeLio knowledge base
		DDFsaUser user = NorbeLio.findUser(developerId);
		if (user == null) {
			return false;
		}
		// Make sure the password is correct
		if (!user.confirmPassword(password)) {
			return false;
		}
		
		// Success, save the variable for future logins.
		HttpSession session = req.getSession(true);
		// The session gets a new id after the password check, the usual guard against session
		// fixation. Attributes already set stay with the session.
		req.changeSessionId();
		session = req.getSession(true);
		session.setAttribute(SESSION_VARIABLE_DEVELOPER_ID, developerId);
		
		Cookie cookie = new Cookie("NORBELIO-LOGINID", developerId);
		res.addCookie(cookie);
		// 32 random bytes give a 43-character URL-safe token (256 bits, no padding).
		byte[] tokenBytes = new byte[32];
		tokenRandom.nextBytes(tokenBytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
		// Each signin adds a token, so a developer can hold several. None are removed here.
		loginTokens.put(token, developerId);
		res.addCookie(new Cookie("NORBELIO-LOGINTOKEN", token));

		return true;
	}	
	
	
	/**
	 * Automatically sign in (if the user was previously signed in), using the
	 * developer id and tab details stored in cookies.
	 * This may allow a user to save the URL for something other than the main menu page.
	 * @param req
	 * @param res
	 */
	private static void checkForAutomaticSignin(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// See if the user is already signed in
		HttpSession session = req.getSession(false);
		// Any existing session, even one with no developer signed in, skips cookie signin. It only
		// runs on the first request of a new session.
		if (session != null) {
			// There is already a session for the current user
			return;
		}
		
		// Create a new session for this user
		session = req.getSession();
		
		/*
		 * Continue to log in the user, based on the details
		 */
		System.out.println("No Session - will try to recreate the tabs using values stored in cookies");
		
		// Get the existing developer id
		String developerId = null;
		String loginToken = null;
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				// The first NORBELIO-LOGINID cookie wins. For NORBELIO-LOGINTOKEN the last one
				// seen wins.
				if (developerId == null && cookies[i].getName().equals("NORBELIO-LOGINID")) {
					developerId = cookies[i].getValue();
				} else if (cookies[i].getName().equals("NORBELIO-LOGINTOKEN")) {
					loginToken = cookies[i].getValue();
				}
			}
		}
		// Both cookies are needed, and the token must have been issued by signin in this JVM for
		// the same developer id.
		if (developerId== null || loginToken == null || !developerId.equals(loginTokens.get(loginToken))) {
			System.out.println("Automatic Norbelio signin not possible");
			return;
		}
		
		// Make sure the developer exists in the NorbeLio knowledge base
		DDFsaUser user = NorbeLio.findUser(developerId);
		if (user == null) {
			System.out.println("Automatic signin failed - invalid user");
			return;
		}
		
		/*
		 * Start a new session and recreate the user's tabs.
		 */
		session.setAttribute(SESSION_VARIABLE_DEVELOPER_ID, developerId);
		System.out.println("Automatic Norbelio signin and setup.");

		// Recreate the user's tabs
		Base64.Decoder decoder = Base64.getDecoder();
		int cntTab = 0;
		while (true) {
			String value = null;
			
			// Find this cookie
			String name = tabCookieName(cntTab);
			// cookies is non-null here, because a null array left developerId null and returned
			// above.
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(name)) {
					byte[] decodeBuffer = decoder.decode(cookies[i].getValue());
					value = new String(decodeBuffer);
					break;
				}
			}
			
			// If no cookie, or the cookie has no data, then we've come to the end of the tabs.
			if (value== null || value.equals("-")) {
				break;
			}
			
			// Recreate this tab
			recreateTabFromCookie(req, res, value);
			++cntTab;
		}
	}
	
	
	/**
	 * Recreate a tab from the value stored in a tab cookie
	 * ("tabId:uim:parameters").
	 * 
	 * @param req
	 * @param res
	 * @param cookieValue
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void recreateTabFromCookie(HttpServletRequest req, HttpServletResponse res,
			String cookieValue) throws ServletException, IOException {
		
		// Decode the cookie value
		int pos1 = cookieValue.indexOf(":");
		// Only the first two colons split the value. The parameters keep any further colons, so
		// the uim cannot contain one.
		int pos2 = cookieValue.indexOf(":", pos1+1);
		if (pos1 < 0 || pos2 < 0) {
			return;
		}
		String tabId = cookieValue.substring(0, pos1);
		String uim = cookieValue.substring(pos1+1, pos2);
		String params = cookieValue.substring(pos2+1);
		
		// Call the recreate routine for the appropriate servlet/uim
		try {
			// Set the next tab id, if possible.
			try {
				if (tabId.startsWith("tab")) {
					// "tab12" gives 12. A value without the prefix is parsed as it is.
					tabId = tabId.substring(3);
				}
				// An id that is not a number, or is below the current counter, leaves nextId
				// unchanged.
				long num = Long.parseLong(tabId);
				FsaTab.setNextTabId(num);
			} catch(NumberFormatException | EvnoriaException e) {
				// This shouldn't happen, but no need to crash
				// if it does.
			}

			// Recreate the appropriate tab.
			if (uim.equals(MenuItemListServlet.class.getName())) {
				// Each supported uim rebuilds its own tab from params. An unlisted uim is logged
				// and skipped.
				MenuItemListServlet.recreateTab(req, res, params);
			} else if (uim.equals(MenuItemEditServlet.class.getName())) {
				MenuItemEditServlet.recreateTab(req, res, params);
			} else if (uim.equals(MenuListServlet.class.getName())) {
				MenuListServlet.recreateTab(req, res, params);
			} else if (uim.equals(MenuEditServlet.class.getName())) {
				MenuEditServlet.recreateTab(req, res, params);
			} else if (uim.equals(UimListServlet.class.getName())) {
				UimListServlet.recreateTab(req, res, params);
			} else if (uim.equals(UimServlet.class.getName())) {
				UimServlet.recreateTab(req, res, params);
			} else if (uim.equals(UimsInMemoryServlet.class.getName())) {
				UimsInMemoryServlet.recreateTab(req, res, params);
			} else if (uim.equals(XpcListServlet.class.getName())) {
				XpcListServlet.recreateTab(req, res, params);
			} else if (uim.equals(XpcTestServlet.class.getName())) {
				XpcTestServlet.recreateTab(req, res, params);
			} else if (uim.equals(EntityListServlet.class.getName())) {
				EntityListServlet.recreateTab(req, res, params);
			} else if (uim.equals(EntityServlet.class.getName())) {
				EntityServlet.recreateTab(req, res, params);
			} else if (uim.equals(WorkflowListServlet.class.getName())) {
				WorkflowListServlet.recreateTab(req, res, params);
			} else if (uim.equals(WorkflowServlet.class.getName())) {
				WorkflowServlet.recreateTab(req, res, params);
			} else {
				// We do not know how to recreate this tab.
				System.out.println("- could not recreate " + uim + " (does not support recreation)");
				return;
			}
		} catch (EvnoriaException e) {
			// A failed recreation is logged so the remaining tab cookies are still processed.
			System.out.println("- could not recreate " + uim + ":" + e.toString());
		}
	}

	
	/**
	 * Get the id of the current developer.
	 * 
	 * @param req
	 * @param res
	 * @return
	 */
	public static String getDeveloperId(HttpServletRequest req, HttpServletResponse res) {
		
		// A session is created if there is none. Null means no developer is signed in.
		HttpSession session = req.getSession(true);
		String developerId = (String)session.getAttribute(SESSION_VARIABLE_DEVELOPER_ID);
		return developerId;
	}
	

	/**
	 * Sign the developer out of FSA.
	 * @param req
	 * @param res
	 */
	protected static void doSignout(HttpServletRequest req, HttpServletResponse res) {

		/*
		 * Remove the developer's id from the session
		 */
		HttpSession session = req.getSession(true);
		// Removing the id signs the developer out while the session itself remains.
		session.removeAttribute(SESSION_VARIABLE_DEVELOPER_ID);
		
		/*
		 * Close all open tabs
		 */
		removeAllTabs(req, res, null);
	}

	
	@Override
	public String toString() {
		// For example, "tab3(FSA Menu)". A missing label shows as "null".
		String s = new StringBuilder(String.valueOf(id)).append("(").append(getString(LABEL_VARIABLE)).append(")").toString();
		return s;
	}


	/**
	 * Handle an exception by displaying the exception's details in the current window.
	 * @param req
	 * @param res
	 * @param t
	 */
	protected static void handleException(HttpServletRequest req, HttpServletResponse res, Throwable t)
			throws ServletException, IOException {
		// The exception is stored in the session, where the error page reads it.
		req.getSession().setAttribute("exception", t);
		String style = null;
		style = NorbeLio.getFsaLookAndFeel();
		if (style == null) {
			style = "";
		}
		// Style "style1" gives "/norbelio/workbench/style1/errorInServlet.jsp". No style gives
		// "/norbelio/workbench/errorInServlet.jsp".
		if (!style.equals("")) {
			style += "/";
		}
		String jsp = ERROR_IN_SERVLET_JSP_PREFIX + style + ERROR_IN_SERVLET_JSP_SUFFIX;
		req.getRequestDispatcher(jsp).forward(req, res);
	}
	
}
