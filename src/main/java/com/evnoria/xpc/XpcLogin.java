package com.evnoria.xpc;

import com.evnoria.xpc.backend.XpcSecurityImpl;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging in and out: runs the security plugin conf-xpc names for the user type.
 */
public class XpcLogin {

	static Logger logger = LoggerFactory.getLogger(XpcLogin.class);

	/**
	 * Log in outside a web session (programs, background jobs).
	 * 
	 * @return the credentials.
	 * @throws XpcSecurityException if the user name or password is refused.
	 */
	public static XpcSecurity login(String userType, String userName, String password) throws XpcException {
		// A refused login is detected from the logged-in value below, and the caller then gets
		// XpcSecurityException instead of credentials.
		XpcSecurityImpl security = XpcSecurityImpl.login(userType, userName, password);
		if (!isLoggedIn(security)) {
			// The message holds the user name and type but never the password.
			throw new XpcSecurityException("Login refused for user '" + userName + "' (user type " + userType + ")");
		}
		return security;
	}

	/**
	 * Log in from a servlet: on success the credentials are saved in the session under the
	 * user type, replacing any earlier login of that type.
	 * 
	 * @param badLoginUrl not used here; the caller shows its bad-login page when false is returned.
	 * @return true if the login succeeded.
	 */
	public static boolean login(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res,
			String badLoginUrl, String userType, String userName, String password) throws XpcException {
		XpcSecurityImpl security = XpcSecurityImpl.login(userType, userName, password);
		if (!isLoggedIn(security)) {
			logger.info("Login refused for user '" + userName + "' (user type " + userType + ")");
			return false;
		}
		// Saved only after the check, so a refused attempt leaves any earlier login of this type
		// in the session.
		security.saveInSession(req, res);
		return true;
	}

	/**
	 * Remove the credentials of the user type from the session.
	 */
	public static void logout(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res, String userType) {
		// false, so logging out never creates a session just to remove an attribute from it.
		HttpSession session = req.getSession(false);
		if (session != null) {
			session.removeAttribute(XpcSecurity.securityDetailsSessionName(userType));
		}
	}

	private static boolean isLoggedIn(XpcSecurity security) {
		// Exactly "Y" counts as logged in; null, "y" or any other value is a refusal.
		return "Y".equals(security.getValue(XpcSecurity.VARIABLE_LOGGED_IN));
	}
}
