package norbelio.basic;

import com.evnoria.data.XData;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

/**
 * Authentication settings, read once from conf/auth.conf of the configuration layers:
 * <pre>
 * &lt;auth&gt;
 *   &lt;sessionTimeout&gt;1800&lt;/sessionTimeout&gt;   seconds
 *   &lt;localAuth&gt;true&lt;/localAuth&gt;             false: single sign-on
 *   &lt;encryptPasswords&gt;false&lt;/encryptPasswords&gt; passwords stored encrypted (StringEncrypter)
 *   &lt;ssoType&gt;&lt;/ssoType&gt;                     "tomcat" (remote user) or else the SM_USER header
 *   &lt;ssoLoginUrl/&gt; &lt;ssoLogoutUrl/&gt; &lt;clientName/&gt;
 * &lt;/auth&gt;
 * </pre>
 * Missing settings take the defaults shown; without the file, local authentication with plain
 * passwords.
 */
public class AuthConfigSingleton
{
	static Logger logger = LoggerFactory.getLogger(AuthConfigSingleton.class);

	public static final String CONFIG_FILE = "auth.conf";
	private static final int DEFAULT_SESSION_TIMEOUT = 1800;

	private static AuthConfigSingleton instance = null;

	private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
	private boolean localAuthenticationFlag = true;
	private boolean encryptPasswordsFlag = false;
	private String ssoType = "";
	private String ssoLoginUrl = "";
	private String ssoLogoutUrl = "";
	private String clientName = "";

	/**
	 * synchronized: the first callers wait for a single load, and the file is never reread
	 * afterwards.
	 */
	public static synchronized AuthConfigSingleton getInstance()
	{
		if (instance == null) {
			// Loaded before it is published, so no caller sees defaults that a load is about to
			// replace.
			AuthConfigSingleton ac = new AuthConfigSingleton();
			ac.load();
			// A failed load is not retried; its defaults stay for the life of the class.
			instance = ac;
		}
		return instance;
	}

	private void load()
	{
		try {
			NorbelioConfigFile file = TtConfig.findConfigFile("conf", CONFIG_FILE);
			if (file == null) {
				logger.warn("No conf/" + CONFIG_FILE + ": local authentication, plain passwords");
				// Every setting keeps its field default, as with an empty file.
				return;
			}
			XData config = XData.loadXDataFromFile(file.getPath(), false, true);
			String str = config.getText("/*/sessionTimeout").trim();
			if (!str.equals("")) {
				// Text such as "30m" throws here; the catch logs it and leaves this and every
				// later setting at its default.
				sessionTimeout = Integer.parseInt(str);
			}
			// Only "false", in any case, turns local authentication off; a blank or any other
			// value leaves it on.
			localAuthenticationFlag = !config.getText("/*/" + LoginServlet.LOCAL_AUTHENTICATION_FLAG).trim()
					.equalsIgnoreCase("false");
			// Only "true", in any case, turns encryption on.
			encryptPasswordsFlag = config.getText("/*/" + LoginServlet.ENCRYPT_PASSWORDS_FLAG).trim()
					.equalsIgnoreCase("true");
			ssoType = config.getText("/*/ssoType").trim();
			ssoLoginUrl = config.getText("/*/ssoLoginUrl").trim();
			ssoLogoutUrl = config.getText("/*/ssoLogoutUrl").trim();
			clientName = config.getText("/*/clientName").trim();
		} catch (Exception e) {
			// Settings read before the failure keep their values; the rest keep their defaults.
			logger.error("Could not read conf/" + CONFIG_FILE + ": " + e);
		}
	}

	/** Session timeout in seconds. */
	public int getSessionTimeout()
	{
		return sessionTimeout;
	}

	/** True: users log in with a password here; false: single sign-on. */
	public boolean isLocalAuthenticationFlag()
	{
		return localAuthenticationFlag;
	}

	/** True when the passwords in sys_user_master are stored encrypted. */
	public boolean isEncryptPasswordsFlag()
	{
		return encryptPasswordsFlag;
	}

	public String getSsoType()
	{
		return ssoType;
	}

	public String getSsoLoginUrl()
	{
		return ssoLoginUrl;
	}

	public String getSsoLogoutUrl()
	{
		return ssoLogoutUrl;
	}

	public String getClientName()
	{
		return clientName;
	}
}
