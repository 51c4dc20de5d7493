package com.evnoria.xpc;

import com.evnoria.data.XData;

import java.util.Hashtable;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import norbelio.misc.REntity;
import norbelio.misc.NorbelioUtils;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.RepositoryException;
import norbelio.repository.NorbeLio;

/**
 * Concrete credentials are stored in the HttpSession under a key built from their user type, so
 * several user types can be logged in within one session.
 */
public abstract class XpcSecurity implements ICredentials {

	/*
	 * Some predefined option you can pass
	 * to some of the XCP access methods.
	 */
	static public final int NOTFOUND_CREATE = 1;
	/**
	 * These values are passed as actionIfNotFound to getXml.
	 */
	static public final int NOTFOUND_EXCEPTION = 2;
	static public final int NOTFOUND_OK = 3; // Returns null if not found

	/**
	 * Credentials containing XD data.
	 */
	static public final String VARIABLE_ERROR_MESSAGE = "ErrorMessage";
	static public final String VARIABLE_LOGGED_IN = "loginOK";
	static public final String VARIABLE_USERS_MENU_ITEMS_LIST = "usersMenuItems";
	static public final String VARIABLE_USERS_PRIVILEGES_LIST = "usersPrivileges";
	static public final String VARIABLE_USERS_ROLE_LIST = "usersRoles";

	/**
	 * Credentials containing USER preferences data.
	 */
	static public final String PREFERENCE_APPLICATION = "application";

	static public final String VARIABLE_SESSION_TIMEZONE = "SessionTimeZone";

	/**
	 * Get the name of the session variable under which the security details must
	 * be stored
	 * 
	 * @return the name
	 */
	static public String securityDetailsSessionName(String userType) {
		// For example, user type "admin" gives the key "com.evnoria.securityDetails.admin".
		return "com.evnoria.securityDetails." + userType;
	}

	/**
	 * Get the credentials name.
	 * 
	 * @return The name of the credentials. For example "GUEST" or "Adminstrator".
	 */
	abstract public String getUserName();
	
	/**
	 * Return the "type" of the user, which is used to allow independent
	 * user types to be handled.
	 * <p>
	 * 
	 * @return
	 */
	abstract public String getUserType();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evnoria.xpc.ICredentials#mayAccessEntity(java.lang.String,
	 * java.lang.String)
	 */
	abstract public boolean mayAccessEntity(String xpcName, String action);

	/**
	 * Determin if the user has access to a particular module.
	 * 
	 * @param module
	 *            The name of the module
	 * @return True if the user may access the module, otherwise false.
	 */
	abstract public boolean mayAccessModule(String module);

	/**
	 * Does the user have a particular role.
	 * 
	 * @param validRole
	 *            The role to check for.
	 * @return True if the user has this role, otherwise false.
	 */
	abstract public boolean hasRole(String validRole);

	/*
	 ===================================================================
	 *
	 * 
	 * Implementstion of ICredentials
	 * 
	 *
	 ===================================================================
	 */
	@Override
	abstract public Object getValue(String valueName);

	@Override
	abstract public String getString(String valueName);

	@Override
	abstract public Object getSecureValue(String valueName);

	@Override
	abstract public Iterable<String> getValueNames();

	@Override
	abstract public XData getXml(String xmlName, int actionIfNotFound)
			throws XpcException;

	/*
	 ===================================================================
	 *
	 * Preferences
	 *
	 ===================================================================
	 */

	/**
	 * Return a saved preference for this user.
	 * 
	 * @param preferenceName
	 *            Name of the preference
	 * @return The value, or null if not set.
	 */
	abstract public String getUserPreference(String preferenceName);

	/**
	 * Get a list of all preferences for this user.
	 * 
	 * @return The preferences as a key/value pair.
	 */
	abstract public Hashtable<String, String> getUserPreferences();

	/**
	 * Set a preference for this user.
	 * 
	 * @param name
	 *            Name of the preference
	 * @param value
	 *            Value to set, or null to remove the preference
	 */
	abstract public void setUserPreference(String name, String value);

	/**
	 * Remove a preference for this user.
	 * 
	 * @param name
	 *            Name of the preference.
	 */
	abstract public void removeUserPreference(String name);

	/*
	 ===================================================================
	 *
	 * Updatable variables
	 *
	 ===================================================================
	 */
	/**
	 * Set a value for the session.
	 * 
	 * @param valueName
	 *            The name of the value
	 * @param value
	 *            The value to set, which can be any object. Set this to null to
	 *            remove the value for the session.
	 */
	abstract public void setValue(String valueName, Object value);

	/**
	 * Remove a value from the session.
	 * 
	 * @param valueName
	 *            The name of the value.
	 */
	abstract public void removeValue(String valueName);

	/**
	 * Set a secure value -- i.e. the value is intended for a secure
	 * site, and may be set during a secure login.
	 * 
	 * @param valueName
	 * @param value
	 */
	abstract public void setSecureValue(String valueName, Object value);
	
	/**
	 * Update an XML value in the session.
	 * <p>
	 * It is typical to read the XML with getXml(), update it in some way within your
	 * operation, then call setXml(), as required to save your changes.
	 * 
	 * @param itemName
	 *            The name of the new xml.
	 * @param value
	 *            The value to set, or null to delete the XML.
	 */
	abstract public void setXml(String itemName, XData value);

	/**
	 * Remove a XML value from the session.
	 * 
	 * @param itemName
	 *            The name of the XML, which could be "shoppingCart".
	 */
	abstract public void removeXml(String itemName);

	/*
	 ===================================================================
	 *
	 * Middle-tier convenience methods
	 *
	 ===================================================================
	 */
	static public Object getSecureValue(HttpServletRequest req,
			HttpServletResponse res, String userType, String name) {
		// getSession(true) creates a session when none exists, so even a lookup can start a new,
		// empty session.
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		// The stored object's own user type must also match the one requested. Otherwise it is
		// treated as absent.
		if (! securityDetails.getUserType().equals(userType)) {
			return null;
		}
		return securityDetails.getSecureValue(name);
	}

	/**
	 * Get the security details from the session.
	 * 
	 * @param req
	 * @param res
	 * @return
	 */
	@Deprecated
	static public XpcSecurity getSecurityFromSession(HttpServletRequest req,
			HttpServletResponse res){
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName("phinza"));
		return securityDetails;
	}
	static public XpcSecurity getSecurityFromSession(HttpServletRequest req,
			HttpServletResponse res, String userType){
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		if (! securityDetails.getUserType().equals(userType)) {
			return null;
		}
		return securityDetails;
	}
	
	static public String getUserName(HttpServletRequest req,
			HttpServletResponse res, String userType){
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		if (! securityDetails.getUserType().equals(userType)) {
			return null;
		}
		return securityDetails.getUserName();
	}

	static public String getString(HttpServletRequest req,
			HttpServletResponse res, String name) {
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		// This form always uses the user type "phinza".
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName("phinza"));
		if (securityDetails == null) {
			return null;
		}
		return securityDetails.getString(name);
	}
	static public String getString(HttpServletRequest req,
			HttpServletResponse res, String userType, String name) {
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		// Unlike getSecureValue, this does not compare the stored object's own user type.
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		return securityDetails.getString(name);
	}

	static public Object getValue(HttpServletRequest req,
			HttpServletResponse res, String userType, String name) {
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		return securityDetails.getValue(name);
	}

	static public String getUserPreference(HttpServletRequest req,
			HttpServletResponse res, String userType, String name) {
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		return securityDetails.getUserPreference(name);
	}

	static public XData getXml(HttpServletRequest req, HttpServletResponse res,
			String userType, String name, int actionIfNotFound) throws XpcException {
		HttpSession session = req.getSession(true);
		if (session == null) {
			return null;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return null;
		}
		if (! securityDetails.getUserType().equals(userType)) {
			return null;
		}
		return securityDetails.getXml(name, actionIfNotFound);
	}

	static public boolean haveSecurityDetails(HttpServletRequest req,
			HttpServletResponse res, String userType) {
		// The no-argument getSession() also creates a session if none exists, so this presence
		// check can start one.
		HttpSession session = req.getSession();
		if (session == null) {
			return false;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return false;
		}
		return true;
	}

	static public boolean haveSecurityDetails(HttpServletRequest req,
			HttpServletResponse res, String userType, String userTypeName) {
		HttpSession session = req.getSession();
		if (session == null) {
			return false;
		}
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		if (securityDetails == null) {
			return false;
		}
		if (! securityDetails.getUserType().equals(userType)) {
			return false;
		}
		return true;
	}

	static public void setValue(HttpServletRequest req,
			HttpServletResponse res, String userType, String name, Object value) {
		HttpSession session = req.getSession(true);
		// Credentials for userType must already be in the session, for example through
		// saveInSession. Otherwise setValue is called on null.
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		securityDetails.setValue(name, value);
	}
	static public void setXml(HttpServletRequest req,
			HttpServletResponse res, String userType, String name, XData value) {
		HttpSession session = req.getSession(true);
		// This has the same precondition as setValue: credentials for userType must already be
		// saved.
		XpcSecurity securityDetails = (XpcSecurity) session
				.getAttribute(securityDetailsSessionName(userType));
		securityDetails.setXml(name, value);
	}

	/**
	 * Save these credentials in the session.
	 * 
	 * This will replace any existing credentials in the session.
	 * 
	 * @param req The servlet request object.
	 * @param res The servlet request object.
	 */
	public void saveInSession(HttpServletRequest req, HttpServletResponse res) {
		HttpSession session = req.getSession(true);
		// Only the entry for this user type is replaced; other user types in the session stay.
		// getUserType() must stay constant after saving, or the lookups above will not find the
		// object.
		session.setAttribute(securityDetailsSessionName(getUserType()), this);
	}


	/*
	 * ----------------------------------------
	 *  Let us call out to the NorbeLio Datadictionary using this object
	 * ----------------------------------------
	 */
	@Override
	public DDEntity findEntity(REntity rentity) throws RepositoryException {
		return NorbeLio.findEntity(rentity);
	}

	@Override
	public DDEntity findEntity(String appName, EntityType type,
			String localName) throws RepositoryException {
		return NorbeLio.findEntity(appName, type, localName);
	}
	
	
	
	/*
	 *  Time Zone support
	 */
	
	/**
	 * Set the time zone for this session.
	 * 
	 * @param tzSelect
	 */
	public void setSessionTimeZone(TimeZone tzSelect) {
		setValue(VARIABLE_SESSION_TIMEZONE, tzSelect);
	}
	
	/**
	 * Set the time zone for this session from the "timeZoneOffset" request
	 * parameter, given in minutes.
	 * 
	 * @param request
	 * @throws XpcSecurityException 
	 */
	public void setSessionTimeZoneFromRequestParameter(HttpServletRequest request) throws XpcSecurityException {
		//take timezone from request
		String timeZoneOffsetStr = request.getParameter("timeZoneOffset");
		// A missing parameter is treated as an offset of 0 minutes.
		if(timeZoneOffsetStr==null) timeZoneOffsetStr = "0"; 
		int timeZoneOffset = NorbelioUtils.parseInt(timeZoneOffsetStr);
		int millisInMinute = 60000;
		
		// The offset is converted from minutes to milliseconds, for example 600 minutes gives
		// 36,000,000 ms. Matching is on the raw offset, without daylight saving.
		String tzList[] = TimeZone.getAvailableIDs(timeZoneOffset * millisInMinute);
		
		if(tzList!=null&&tzList.length>0) {
			// Several zones can share a raw offset. The first ID returned is taken, so its
			// daylight-saving rules may differ from the client's.
			TimeZone tzSelect = TimeZone.getTimeZone(tzList[0]);
			setValue(VARIABLE_SESSION_TIMEZONE, tzSelect);			
		} else {
			// An offset that no zone uses, such as 7 minutes, raises an exception and leaves the
			// stored zone unchanged.
			throw new XpcSecurityException("Unknown TimeZone Offset:"+timeZoneOffset);
		}
	}
	
	/**
	 * Get users time zone
	 * @return
	 */
	public TimeZone getSessionTimeZone() {
		// The stored value must be a TimeZone. If it is unset, the JVM default zone is used, but
		// that default is not stored.
		TimeZone sesTimeZone = (TimeZone) getValue(VARIABLE_SESSION_TIMEZONE);
		if(sesTimeZone==null) {
			sesTimeZone = TimeZone.getDefault();
		} 
		return sesTimeZone;
	}

	public void setDefaultSessionTimeZone() {
		 // This stores the JVM default zone as it is at the time of the call, so later changes to
		 // the default do not affect this session.
		 setValue(VARIABLE_SESSION_TIMEZONE, TimeZone.getDefault());
	}

}
