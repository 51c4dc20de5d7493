package com.evnoria.xpc.backend;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcConfig;
import com.evnoria.xpc.XpcConfigException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;
import com.evnoria.xpc.XpcSecurityAccessController;
import com.evnoria.xpc.XpcSecurityException;
import com.evnoria.xpc.XpcSecurityPlugginParameter;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Base class for security plugins: holds the login result, the user's values and preferences, and
 * answers access checks through the abstract methods.
 */
public abstract class XpcSecurityImpl  extends XpcSecurity implements XpcSecurityAccessController {
	private String userName;
	private String userType;
	private SecurityInternalInfo info = new SecurityInternalInfo();
	
	/**
	 * Store handed to the plugin's login so it can record values, XML and secure values for the
	 * session.
	 */
	class SecurityInternalInfo implements XpcSecurityPlugginParameter
	{
		private Hashtable<String, Object> secureValues = new Hashtable<String, Object>();
		private Hashtable<String, Object> values = new Hashtable<String, Object>();
		private Hashtable<String, XData> xmlValues = new Hashtable<String, XData>();
		private Hashtable<String, String> userPreferences = new Hashtable<String, String>();
		
		public void setValue(String name, Object value)
		{
			values.put(name, value);
		}
		public void removeValue(String name)
		{
			values.remove(name);
		}
		public void setXml(String name, XData xml)
		{
			xmlValues.put(name, xml);
		}
		public Object getValue(String name)
		{
			return values.get(name);
		}
		public Iterable<String> getValueNames()
		{
			return values.keySet();
		}
		public String getString(String name)
		{
			return (String) values.get(name);
		}
		public XData getXml(String name)
		{
			XData xml = xmlValues.get(name);
			return xml;
		}
		public void removeXml(String name)
		{
			xmlValues.remove(name);
		}
		
		public Object getSecureValue(String name)
		{
			return secureValues.get(name);
		}
		
		public void setSecureValue(String name, Object value)
		{
			secureValues.put(name, value);
		}
	}
	
	public XpcSecurityImpl() throws XpcException
	{
	}

	public XpcSecurityImpl(
			HttpSession session, 
			String beanName
	) throws XpcException
	{
	}
	
	
	public Object getSecureValue(String name)
	{
		return info.getSecureValue(name);
	}
	
	public String getString(String name)
	{
		// A missing value reads as an empty string; a non-String value throws ClassCastException.
		String val = (String) info.getValue(name);
		if (val == null)
			val = "";
		return val;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getUserPreference(String name)
	{
		return info.userPreferences.get(name);
	}
	
	public Hashtable<String, String> getUserPreferences()
	{
		// Returns the live table, so callers' changes alter the stored preferences.
		return info.userPreferences;
	}
	
	public String getUserType()
	{
		return userType;
	}
	
	public Object getValue(String name)
	{
		return info.getValue(name);
	}
	
	public Iterable<String> getValueNames()
	{
		return info.getValueNames();
	}
	
	public XData getXml(String name, int actionIfNotFound) throws XpcException
	{
		// actionIfNotFound is ignored; a missing entry returns null.
		return info.getXml(name);
	}
	
	public static XpcSecurityImpl login(
			String userType, 
			String userName, 
			String password
			) throws XpcSecurityException, XpcException
	{
		XpcSecurityImpl plugin;
		
		// Get the config class for this user type
		UserType ut = XpcConfig.getUserType(userType);
		if (ut == null) {
			throw new XpcConfigException("Unknown user type: '" + userType + "'");
		}
		String className = ut.getSecurityPluggin(); 
		
		if (className == null || className.trim().equals("")) {
			throw new XpcConfigException("Invalid configuration: user type '" + userType + "' has no SecurityPluggin defined");
		}

		// Create a class for this plugin
		try {
			// A first instance is made only for the type check; line 794 creates a second one that
			// is used.
			Object obj = Class.forName(className).newInstance();
			
			if (!(obj instanceof XpcSecurityImpl)) {
				throw new XpcConfigException("SecurityPluggin for user type '" + userType + "' is not of type XpcSecurityPluggin: " + className);
			}
			plugin = (XpcSecurityImpl) Class.forName(className).newInstance();
		} catch (ClassNotFoundException e) {
			throw new XpcConfigException("Unknown pluggin class for user type " + userType + ": " + className);
		} catch (InstantiationException e) {
			throw new XpcConfigException("Could not instantiate pluggin class for user type " + userType + ": " + className);
		} catch (IllegalAccessException e) {
			throw new XpcConfigException("Illegal Access Exception while creating pluggin for user type " + userType + ": " + className);
		}

		// The subclass's login fills info directly before the name is set.
		boolean loginOk = plugin.login(userType, userName, password, plugin.info);
		if (loginOk) {
			plugin.userName = userName;
			plugin.userType = userType;
			plugin.setValue("loginOK", "Y");
		} else {
			// On failure the plugin is still returned, with a null user name and loginOK set to
			// "N"; callers must check that flag.
			plugin.userName = null;
			plugin.userType = userType;
			plugin.setValue("loginOK", "N");
		}
		return plugin;
	}
	
	/**
	 * Subclasses of this class must implement login() to log the user in.
	 * This checks whatever it needs to check, building up a set of
	 * capabilities to be used by the access check methods that follow.
	 * 
	 * @param userType
	 * @param userName
	 * @param password
	 * @param parameters Additional information about the user, and the way to
	 * record information about the user's capabilities.
	 * @return true if the login succeeded
	 * @throws XpcSecurityException
	 * @throws XpcException
	 */
	abstract public boolean login(
			String userType,
			String userName, 
			String password, 
			XpcSecurityPlugginParameter parameters
			) throws XpcSecurityException, XpcException;
	
	/**
	 * Called internally, after a successful login, this should return true
	 * if the user is permitted to work with this entity type.
	 * @param entityType
	 * @param accessMode
	 */
	abstract public boolean mayAccessEntity(String entityType, String accessMode) ;

	/**
	 * Returns true if the user is permitted to access this module.
	 * 
	 * @param moduleName
	 */
	abstract public boolean mayAccessModule(String moduleName);

	/**
	 * Returns true if the user has the requested role.
	 * 
	 * @param role
	 * @return true if the user has the requested role.
	 */
	abstract public boolean hasRole(String role);

	
	public void removeUserPreference(String name)
	{
		info.userPreferences.remove(name);
	}
	
	public void removeValue(String name)
	{
		info.removeValue(name);
	}

	public void removeXml(String name)
	{
		info.removeXml(name);
	}

	public void setSecureValue(String name, Object value)
	{
		info.setSecureValue(name, value);
	}

	public void setUserPreference(String name, String value)
	{
		info.userPreferences.put(name, value);
	}

	public void setValue(String name, Object value)
	{
		info.setValue(name, value);
	}
	
	public void setXml(String name, XData xml)
	{
		info.setXml(name, xml);
	}
	
	public AltLang getLang()
	{
		return new AltLang(this);
	}

} // XpcSecurityImpl
