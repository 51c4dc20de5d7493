package com.evnoria.ui;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.xpc.XpcLogin;
import com.evnoria.xpc.XpcSecurity;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.DDUiModule;
import norbelio.repository.NorbeLio;

/**
 * A UI module: a servlet (at /servlet/&lt;class name&gt;) whose state is kept per instance
 * (uimId) in the session (UimDataStoredInSession). A parent enters it (enterModule), which
 * stores its input and where to exit to, and shows its first page; each request then finds the
 * instance (request parameter uimId, or the only instance of the class) and the user's
 * credentials, and calls the module's appServletCode. The module stores values and XML for its
 * JSPs and forwards to them (forward_internal), and finally exits to its parent (exitModule,
 * jumpBack). Instances are removed from the session when they exit.
 */
public abstract class UiModule extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(UiModule.class);

	/** Request attribute naming the class of the module whose JSP is shown. */
	public static final String REQUEST_ATTRIBUTE_UIM_CLASS = "AjaxUIM.uimClass";
	/** Request attribute (prefix, + class name) holding the uimId of the module's instance. */
	public static final String REQUEST_ATTRIBUTE_UIMID = "com.evnoria.ui.uimId.";
	/** Request attribute (prefix, + class name) holding the module's UimHelper for the request. */
	private static final String REQUEST_ATTRIBUTE_HELPER = "com.evnoria.ui.UimHelper.";
	/** Request attribute set by setIgnoreRequestParameters(). */
	private static final String REQUEST_ATTRIBUTE_IGNORE_PARAMETERS = "com.evnoria.ui.ignoreRequestParameters";
	/** Request attributes set for the error page by handleException(). */
	public static final String REQUEST_ATTRIBUTE_EXCEPTION = "exception";
	public static final String REQUEST_ATTRIBUTE_ERROR_MESSAGE = "errorMessage";

	/** XPC input built with xpcInput(), per thread (i.e. per request). */
	private static final ThreadLocal<StringBuffer> xpcInputBuffer = new ThreadLocal<StringBuffer>();

	/*
	 * ====================================================================
	 * Servlet entry
	 * ====================================================================
	 */

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doPost(req, res);
	}

	/**
	 * Finds the module instance and the user's credentials and calls the module. Without them
	 * (not logged in, session timed out, instance gone) the timeout page is shown.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		UiModuleApplicationUrls urls = getApplicationUrls();
		// A nested doPost, reached by a forward on the same thread, sees the outer request's
		// buffer. The finally only clears a buffer that this call started, so an outer xpcInput()
		// sequence survives.
		StringBuffer xpcInputAtEntry = xpcInputBuffer.get();
		try {
			UimHelper uh = null;
			// No session is created just to look up an instance; without one, only a web call can
			// go on.
			if (req.getSession(false) != null) {
				uh = UimSession.getUimSession(this, req, res).getUimHelper(this, req, res, getClass().getName());
				if (uh.getUimDataStoredInSession() == null && uh.getCredentials() != null) {
					// A page of an instance that has exited: the module's current instance
					UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(req.getSession(),
							getClass().getName(), 0);
					// data is null when there is no instance 0 either; the checks below then try a
					// web call and then the timeout page.
					uh = new UimHelper(req, res, data, this, uh.getCredentials());
				}
			}
			if (uh == null || uh.getUimDataStoredInSession() == null || uh.getCredentials() == null) {
				UimHelper webcall = enterWebcall(req, res);
				if (webcall != null) {
					uh = webcall;
				}
			}
			if (uh == null || uh.getUimDataStoredInSession() == null || uh.getCredentials() == null) {
				logger.info("No module instance or credentials for " + getClass().getName() + ": timeout page");
				// With no application URLs the null url makes forward_internal throw. The catch
				// below then writes the error paragraph into the response.
				forward_internal(req, res, urls == null ? null : urls.getTimeoutUrl(req, res));
				return;
			}
			UimDataStoredInSession data = uh.getUimDataStoredInSession();
			// Set before the module runs so getUimHelper() and forward_internal() find this
			// instance without reading the uimId parameter.
			req.setAttribute(REQUEST_ATTRIBUTE_HELPER + getClass().getName(), uh);
			req.setAttribute(uimIdAttributeName(getClass().getName()), Long.valueOf(data.getUimId()));
			if (needToSynchroniseAccess()) {
				// Locks on the instance's session object, not the servlet. Requests for different
				// instances, or different sessions, still run in parallel.
				synchronized (data) {
					callModule(req, res, uh, data);
				}
			} else {
				callModule(req, res, uh, data);
			}
		} catch (Throwable t) {
			// Throwable, so Errors from module code also reach the error page instead of the
			// container.
			handleException(this, req, res, t, urls == null ? null : urls.getErrorUrl(req, res));
		} finally {
			if (xpcInputAtEntry == null) {
				xpcInputBuffer.remove();
			}
		}
	}

	/**
	 * A module defined as a web call (dataModel/uim.&lt;class&gt;.xml moduleType webcall or
	 * oneShot) is called by its URL without being entered first: the request gets the module's
	 * instance in the session, made if need be, with the user's credentials, or where there are
	 * none and the credentialsMode is temporary, those of the module's temporary user. Null for
	 * any other module, or when there are no credentials.
	 */
	private UimHelper enterWebcall(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException
	{
		DDUiModule def = getDefinition();
		// Menu options must be entered by a parent first; only web call and oneShot modules may be
		// called by URL directly.
		if (def == null || def.getModuleMode() == DDUiModule.UiModuleMode.MENU_OPTION) {
			return null;
		}
		String className = getClass().getName();
		// Unlike doPost, a web call may create the session, since it keeps its instance there.
		HttpSession session = req.getSession(true);
		XpcSecurity credentials = XpcSecurity.getSecurityFromSession(req, res, userType());
		if (credentials == null && def.getCredentialsMode() == DDUiModule.CredentialsMode.TEMPORARY) {
			UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0);
			// Reusing the credentials of an existing instance 0 means the temporary user logs in
			// once per session, not once per request.
			credentials = (data != null) ? data.getCredentials() : XpcLogin.login(def.getTemporaryUsertype(),
					def.getTemporaryUsername(), def.getTemporaryPassword());
		}
		if (credentials == null) {
			return null;
		}
		// Instance 0 is found or, with create true, made with input <in/>, no parent and no exit
		// URL.
		UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(session, className, 0, true,
				def, credentials, new XData("<in/>"), null, null);
		return new UimHelper(req, res, data, this, credentials);
	}

	private void callModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			UimDataStoredInSession data) throws ServletException, IOException, EvnoriaException
	{
		// The decrement is in finally, so an exception from appServletCode never leaves the count
		// raised.
		data.incrementCallsIntoAppServletCode();
		try {
			appServletCode(req, res, uh);
		} finally {
			data.decrementCallsIntoAppServletCode();
		}
	}

	/**
	 * The module's handling of a request. Modules reached by URL override this (see
	 * ServletUiModule); a connector module has no URL of its own.
	 */
	public UimResult appServletCode(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws ServletException, IOException, EvnoriaException
	{
		throw new UiModuleException("Module " + getClass().getName() + " has no URL of its own");
	}

	/**
	 * True (the default) when requests to one instance must run one at a time.
	 */
	public boolean needToSynchroniseAccess()
	{
		return true;
	}

	/**
	 * The application's login, timeout, error... pages and user type.
	 */
	public UiModuleApplicationUrls getApplicationUrls()
	{
		return null;
	}

	private String userType()
	{
		UiModuleApplicationUrls urls = getApplicationUrls();
		// "phinza" is the user type when the application gives no URLs.
		return urls == null ? "phinza" : urls.getUserType();
	}

	/**
	 * The module's definition in the repository (dataModel/uim.&lt;class&gt;.xml), or null.
	 */
	public DDUiModule getDefinition() throws EvnoriaException
	{
		return NorbeLio.findUiModule(getClass().getName());
	}

	/*
	 * ====================================================================
	 * Entering and leaving
	 * ====================================================================
	 */

	/**
	 * Enter this module, which exits to the parent connector module.
	 */
	public void enterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
			String inputName, XData input, ConnectorModule parent) throws ServletException, IOException,
			UiModuleException
	{
		enterModule(fromServlet, req, res, inputName, input, parent, null);
	}

	/**
	 * Enter this module, which exits by forwarding to exitUrl.
	 */
	public void enterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
			String inputName, XData input, String exitUrl) throws ServletException, IOException,
			UiModuleException
	{
		enterModule(fromServlet, req, res, inputName, input, null, exitUrl);
	}

	private void enterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
			String inputName, XData input, ConnectorModule parent, String exitUrl) throws ServletException,
			IOException, UiModuleException
	{
		try {
			enterModule_internal(fromServlet, req, res, inputName, input, parent, exitUrl);
		} catch (UiModuleException e) {
			// Caught first so it passes through unwrapped; only other EvnoriaExceptions get the
			// "Entering ..." wrapper.
			throw e;
		} catch (EvnoriaException e) {
			UiModuleException ue = new UiModuleException("Entering " + getClass().getName() + ": " + e);
			// Keeps the original exception and its stack trace as the cause.
			ue.initCause(e);
			throw ue;
		}
	}

	private void enterModule_internal(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
			String inputName, XData input, ConnectorModule parent, String exitUrl) throws ServletException,
			IOException, EvnoriaException
	{
		// Connector modules keep no instance of their own here; their appEnterModule enters a
		// child.
		if (!(this instanceof ConnectorModule)) {
			// A new instance, holding the input and where to exit to
			String className = getClass().getName();
			DDUiModule def = getDefinition();
			if (def == null) {
				def = new DDUiModule(className, null);
			}
			XpcSecurity credentials = XpcSecurity.getSecurityFromSession(req, res, userType());
			UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(req.getSession(true),
					className, -1, true, def, credentials, input, parent, exitUrl);
			// appEnterModule's URL and later getUimHelper() calls in this request then reach this
			// new instance, not instance 0.
			req.setAttribute(uimIdAttributeName(className), Long.valueOf(data.getUimId()));
		}
		appEnterModule(fromServlet, req, res, inputName, input);
	}

	/**
	 * Show the module's first page: by default its servlet is called for the new instance.
	 * Connector modules override this to enter their first child.
	 */
	public void appEnterModule(HttpServlet fromServlet, HttpServletRequest req, HttpServletResponse res,
			String inputName, XData input) throws ServletException, IOException, EvnoriaException
	{
		String className = getClass().getName();
		// For example, a class a.B entered as instance 7 gives /servlet/a.B?uimId=7.
		String url = "/servlet/" + className + "?uimId=" + getUimid(req, className);
		RequestDispatcher dispatcher = req.getRequestDispatcher(url);
		if (dispatcher == null) {
			throw new UiModuleException("Module " + className + ": unknown url '" + url + "'");
		}
		dispatcher.forward(req, res);
	}

	/**
	 * Leave this module, passing output to its parent (or forwarding to its exit URL); the
	 * instance is removed from the session.
	 */
	public UimResult exitModule(HttpServletRequest req, HttpServletResponse res, String exitType, XData output)
			throws EvnoriaException, ServletException, IOException
	{
		UimDataStoredInSession data = getUimHelper(req, res).getUimDataStoredInSession();
		try {
			return data.exitModule(this, req, res, exitType, output);
		} finally {
			// In finally, so the instance leaves the session even when the exit throws.
			dispose(req, data);
		}
	}

	/**
	 * Go back to the module named in the input's linkToPreviousModule, or to the menu. The
	 * module re-entered by the forward ignores this request's parameters.
	 */
	public UimResult jumpBack(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException,
			ServletException, IOException
	{
		// Set before jumping, so the module re-entered by the forward does not read this page's
		// form values as its own.
		setIgnoreRequestParameters(req);
		UimDataStoredInSession data = getUimHelper(req, res).getUimDataStoredInSession();
		try {
			return data.jumpBack(this, req, res);
		} finally {
			dispose(req, data);
		}
	}

	/**
	 * Go to another module, which comes back here (with inputWhenReturning, or this module's
	 * input) when it exits.
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			String newModule, XData inputToModule, XData inputWhenReturning) throws EvnoriaException,
			ServletException, IOException
	{
		UimDataStoredInSession data = uh.getUimDataStoredInSession();
		try {
			return data.jumpForwardToModule(req, res, uh, newModule, inputToModule, inputWhenReturning);
		} finally {
			dispose(req, data);
		}
	}

	/**
	 * Go to another module, which goes on to returnModule (with inputWhenReturning) when it
	 * exits.
	 */
	public UimResult jumpForwardToModule(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			String newModule, XData inputToModule, String returnModule, XData inputWhenReturning)
			throws EvnoriaException, ServletException, IOException
	{
		// For example, newModule B, input <in><x/></in>, returnModule A and returning input <r/>
		// give
		// <output><uim>B</uim><inputData><in><linkToPreviousModule><uim>A</uim><label/><inputData><r/></inputData></linkToPreviousModule><x/></in></inputData></output>.
		XData output = new XData("<output><uim>" + XData.xmlFmt(newModule) + "</uim><inputData/></output>");
		output.insert("/*/inputData", 0, withLink(inputToModule, returnModule, inputWhenReturning), "/*/*");
		output.notifyDocumentChanged();
		return exitModule(req, res, "jump", output);
	}

	/**
	 * Go to a menu option, which comes back here (with inputWhenReturning, or this module's
	 * input) when it exits.
	 */
	public UimResult jumpForwardToMenuOption(HttpServletRequest req, HttpServletResponse res, UimHelper uh,
			String menuOption, XData inputToModule, XData inputWhenReturning) throws EvnoriaException,
			ServletException, IOException
	{
		if (inputWhenReturning == null) {
			// Without returning input, this module comes back with its own current input.
			inputWhenReturning = uh.getInputData();
		}
		XData output = new XData("<output><menuOption>" + XData.xmlFmt(menuOption)
				+ "</menuOption><inputData/></output>");
		output.insert("/*/inputData", 0, withLink(inputToModule, getClass().getName(), inputWhenReturning), "/*/*");
		output.notifyDocumentChanged();
		return exitModule(req, res, "jump", output);
	}

	/**
	 * input with a linkToPreviousModule (uim, inputData) added as its first child.
	 */
	private static XData withLink(XData input, String uim, XData inputWhenReturning) throws EvnoriaException
	{
		XData link = new XData("<linkToPreviousModule><uim>" + XData.xmlFmt(uim)
				+ "</uim><label/><inputData/></linkToPreviousModule>");
		link.useDOM();
		if (inputWhenReturning != null) {
			inputWhenReturning.useDOM();
			link.insert("/linkToPreviousModule/inputData", 0, inputWhenReturning, "/*/*");
		}
		input.useDOM();
		// inputToModule is changed in place and returned, so the caller's XData gains the link. It
		// must not be null.
		input.insert("/*", 0, link, "/*");
		return input;
	}

	private void dispose(HttpServletRequest req, UimDataStoredInSession data)
	{
		HttpSession session = req.getSession(false);
		if (session != null) {
			try {
				UimDataStoredInSession.removeUimDataStoredInSession(session, getClass().getName(), data.getUimId());
			} catch (IllegalStateException e) {
				// The session was invalidated (logout)
			}
		}
	}

	/**
	 * True when the request asks to jump to a menu option (parameter jumpToMenuOption) or a
	 * module (jumpToUim); the jump has then been made.
	 */
	public boolean checkRequestForJump(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException,
			ServletException, IOException
	{
		String menuOption = UimHelper.getRequestValue(req, "jumpToMenuOption");
		String uim = UimHelper.getRequestValue(req, "jumpToUim");
		// An empty value counts as absent; only when both are absent is there no jump.
		if ((menuOption == null || menuOption.equals("")) && (uim == null || uim.equals(""))) {
			return false;
		}
		// Either element may be empty. For example, jumpToUim=a.B alone gives
		// <exit><menuOption></menuOption><uim>a.B</uim></exit>.
		String xml = "<exit>" + "<menuOption>" + XData.xmlFmt(menuOption == null ? "" : menuOption) + "</menuOption>"
				+ "<uim>" + XData.xmlFmt(uim == null ? "" : uim) + "</uim>" + "</exit>";
		exitModule(req, res, "jump", new XData(xml));
		return true;
	}

	/**
	 * True when the user chose the link back to the previous module (parameter
	 * linkToPreviousModule); the module has then jumped back.
	 */
	public boolean checkIfLinkSelected(HttpServletRequest req, HttpServletResponse res) throws EvnoriaException,
			ServletException, IOException
	{
		// Only the parameter's presence counts; an empty value still jumps back.
		if (UimHelper.getRequestParameter(req, "linkToPreviousModule") == null) {
			return false;
		}
		jumpBack(req, res);
		return true;
	}

	/*
	 * ====================================================================
	 * Showing pages
	 * ====================================================================
	 */

	/**
	 * Forward to a JSP or servlet of the web application (path with or without a leading "/").
	 * The JSP finds this module through the request attribute AjaxUIM.uimClass and the uimId
	 * attribute.
	 */
	public UimResult forward_internal(HttpServletRequest req, HttpServletResponse res, String url)
			throws UiModuleException, ServletException, IOException
	{
		if (url == null) {
			throw new UiModuleException("Module " + getClass().getName() + ": no url to forward to");
		}
		// ServletContext.getRequestDispatcher accepts only paths starting with "/".
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		String className = getClass().getName();
		req.setAttribute(REQUEST_ATTRIBUTE_UIM_CLASS, className);
		UimHelper uh = (UimHelper) req.getAttribute(REQUEST_ATTRIBUTE_HELPER + className);
		if (uh != null && uh.getUimDataStoredInSession() != null) {
			// Tells the JSP which instance to show, from the helper that doPost stored for this
			// request.
			req.setAttribute(uimIdAttributeName(className), Long.valueOf(uh.getUimDataStoredInSession().getUimId()));
		}
		RequestDispatcher dispatcher = req.getServletContext().getRequestDispatcher(url);
		if (dispatcher == null) {
			throw new UiModuleException("Module " + className + ": unknown url '" + url + "'");
		}
		dispatcher.forward(req, res);
		// The response has been forwarded, so there is no result.
		return null;
	}

	/**
	 * The URL of this module's servlet.
	 */
	public String servletUrl(HttpServletRequest req, HttpServletResponse res)
	{
		return req.getContextPath() + "/servlet/" + getClass().getName();
	}

	/**
	 * scheme://host[:port] of the request.
	 */
	public static String serverUrl(HttpServletRequest req, HttpServletResponse res)
	{
		String url = req.getScheme() + "://" + req.getServerName();
		int port = req.getServerPort();
		if (port != 80 && port != 443) {
			url += ":" + port;
		}
		return url;
	}

	/**
	 * The web application's path, ending in "/".
	 */
	public static String contextRoot(HttpServletRequest req, HttpServletResponse res)
	{
		return req.getContextPath() + "/";
	}

	public String getLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh) throws EvnoriaException
	{
		DDUiModule def = getDefinition();
		// Falls back to the simple class name when the repository has no definition.
		return def == null ? getClass().getSimpleName() : def.getLabel(uh.getLang());
	}

	public String getShortLabel(HttpServletRequest req, HttpServletResponse res, UimHelper uh)
			throws EvnoriaException
	{
		DDUiModule def = getDefinition();
		return def == null ? getClass().getSimpleName() : def.getShortLabel(uh.getLang());
	}

	/*
	 * ====================================================================
	 * The instance's data
	 * ====================================================================
	 */

	/**
	 * The helper of this module for the current request.
	 */
	protected UimHelper getUimHelper(HttpServletRequest req, HttpServletResponse res) throws UiModuleException
	{
		// doPost stores the helper per class. Outside such a request, the instance is looked up by
		// getUimid() and must exist.
		UimHelper uh = (UimHelper) req.getAttribute(REQUEST_ATTRIBUTE_HELPER + getClass().getName());
		if (uh == null) {
			String className = getClass().getName();
			UimDataStoredInSession data = UimDataStoredInSession.findUimDataStoredInSession(req.getSession(),
					className, getUimid(req, className));
			if (data == null) {
				throw new UiModuleException("Module " + className + " has no instance in this session");
			}
			uh = new UimHelper(req, res, data, this, data.getCredentials());
		}
		return uh;
	}

	public boolean justEntered(HttpServletRequest req) throws UiModuleException
	{
		return getUimHelper(req, null).justEntered();
	}

	public XData getInputData(HttpServletRequest req) throws UiModuleException
	{
		return getUimHelper(req, null).getInputData();
	}

	public String getMandatoryInput(HttpServletRequest req, String xpath) throws EvnoriaException
	{
		return getUimHelper(req, null).getMandatoryInput(xpath);
	}

	/**
	 * Replace the input of this module's instance.
	 */
	public void replaceInputData(HttpServletRequest req, XData input) throws UiModuleException
	{
		getUimHelper(req, null).getUimDataStoredInSession().setInputData(input);
	}

	/**
	 * A value stored by this module's instance, or null (also when there is no instance).
	 */
	public Object getValue_internal(HttpServletRequest req, String name)
	{
		try {
			// Any lookup failure, including no instance in this session, gives null rather than an
			// exception.
			return getUimHelper(req, null).getValue(name);
		} catch (UiModuleException e) {
			return null;
		}
	}

	public void setXml_internal(HttpServletRequest req, String name, XData xml) throws UiModuleException
	{
		getUimHelper(req, null).setXml(name, xml);
	}

	/*
	 * ====================================================================
	 * XPC
	 * ====================================================================
	 */

	/**
	 * Run an XPC request with the user's credentials; the reply's root must be one of the
	 * ";"-separated roots, and is stored under valueName unless that is null.
	 */
	public XData xpc(HttpServletRequest req, HttpServletResponse res, XData input, String roots, String valueName)
			throws EvnoriaException
	{
		return getUimHelper(req, res).xpc(input, roots, valueName);
	}

	/**
	 * Run the XPC request built with xpcInput() in this request.
	 */
	public XData xpc(HttpServletRequest req, HttpServletResponse res, String roots, String valueName)
			throws EvnoriaException
	{
		StringBuffer buf = xpcInputBuffer.get();
		// Removed before use, so the next xpcInput() starts a fresh request even if this call
		// throws.
		xpcInputBuffer.remove();
		if (buf == null) {
			throw new UiModuleException("No XPC input given with xpcInput()");
		}
		return xpc(req, res, new XData(buf.toString()), roots, valueName);
	}

	/**
	 * Append to the XPC request of the current request (see xpc(req, res, roots, valueName)).
	 */
	public void xpcInput(String xml)
	{
		StringBuffer buf = xpcInputBuffer.get();
		if (buf == null) {
			buf = new StringBuffer();
			xpcInputBuffer.set(buf);
		}
		buf.append(xml);
	}

	/*
	 * ====================================================================
	 * Statics
	 * ====================================================================
	 */

	static String uimIdAttributeName(String className)
	{
		return REQUEST_ATTRIBUTE_UIMID + className;
	}

	/**
	 * The uimId of the instance of a module class for this request: the request attribute set
	 * when it was entered or called, else the uimId parameter, else 0 (the only instance).
	 */
	public static long getUimid(HttpServletRequest req, String className)
	{
		Object id = req.getAttribute(uimIdAttributeName(className));
		// The class-specific attribute wins over the shared uimId parameter. A module forwarded to
		// within another module's request then uses its own instance.
		if (id instanceof Long) {
			return ((Long) id).longValue();
		}
		String str = req.getParameter("uimId");
		if (str != null) {
			try {
				// " 12 " gives 12; a value that does not parse falls through to 0.
				return Long.parseLong(str.trim());
			} catch (NumberFormatException e) {
				// the only instance
			}
		}
		return 0;
	}

	/**
	 * Modules entered during this request read no request parameters (they belong to the
	 * servlet that entered them).
	 */
	public static void setIgnoreRequestParameters(HttpServletRequest req)
	{
		req.setAttribute(REQUEST_ATTRIBUTE_IGNORE_PARAMETERS, Boolean.TRUE);
	}

	static boolean ignoreRequestParameters(HttpServletRequest req)
	{
		// Presence alone counts; the attribute's value is not read.
		return req.getAttribute(REQUEST_ATTRIBUTE_IGNORE_PARAMETERS) != null;
	}

	/**
	 * Show an error on the error page (request attributes "exception" and "errorMessage"), or
	 * at the end of the response when it is already committed.
	 */
	public static void handleException(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res,
			Throwable t, String errorUrl) throws ServletException, IOException
	{
		String from = servlet == null ? "" : servlet.getClass().getName();
		logger.error("Error in " + from + ": " + t, t);
		req.setAttribute(REQUEST_ATTRIBUTE_EXCEPTION, t);
		// String.valueOf turns a null message into "null" instead of leaving the attribute unset.
		req.setAttribute(REQUEST_ATTRIBUTE_ERROR_MESSAGE, String.valueOf(t.getMessage()));
		// A committed response can no longer be forwarded; resetBuffer() drops output not yet
		// sent.
		if (!res.isCommitted() && errorUrl != null) {
			res.resetBuffer();
			if (!errorUrl.startsWith("/")) {
				errorUrl = "/" + errorUrl;
			}
			RequestDispatcher dispatcher = req.getServletContext().getRequestDispatcher(errorUrl);
			if (dispatcher != null) {
				dispatcher.forward(req, res);
				return;
			}
		}
		PrintWriter out;
		try {
			out = res.getWriter();
		} catch (IllegalStateException e) {
			// The response already used getOutputStream(), so no writer can be had. The error is
			// only logged above.
			return;
		}
		// Both names are escaped, since the exception text may contain markup.
		out.println("<p>Error in " + XData.htmlString(from) + ": " + XData.htmlString(String.valueOf(t)) + "</p>");
	}

	/**
	 * Show an error on the application's error page.
	 */
	public UimResult handleException(HttpServletRequest req, HttpServletResponse res, Exception e)
			throws ServletException, IOException
	{
		UiModuleApplicationUrls urls = getApplicationUrls();
		handleException(this, req, res, e, urls == null ? null : urls.getErrorUrl(req, res));
		return null;
	}
}
