package com.evnoria.misc;

import com.evnoria.EvnoriaException;
import com.evnoria.xpc.XpcSecurity;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.repository.NorbeLio;

/**
 * Strings in the user's language. The language is the credentials value "language" (set at
 * login); none, or "EN", means the default language. Translations come from the repository
 * (NorbeLio.getAltLangString).
 */
public class AltLang implements Serializable
{
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(AltLang.class);

	/** The name of the credentials value holding the user's language. */
	public static final String VARIABLE_LANGUAGE = "language";

	private static final String ENCODING = "UTF-8";

	/**
	 * Never null, and trimmed.
	 */
	private String language;

	/**
	 * The language of the user of this type logged in with this request's session.
	 */
	public AltLang(HttpServletRequest req, HttpServletResponse res, String userType)
	{
		this(XpcSecurity.getSecurityFromSession(req, res, userType));
	}

	/**
	 * The language of these credentials (none means the default language).
	 */
	public AltLang(XpcSecurity security)
	{
		String lang = null;
		if (security != null) {
			lang = security.getString(VARIABLE_LANGUAGE);
		}
		// Trimmed, so " FR " counts as "FR" and a value of only spaces means the default language.
		this.language = (lang == null) ? "" : lang.trim();
	}

	/**
	 * True when the user's language is not the default language.
	 */
	public boolean useAlternateLanguage()
	{
		// "en" and "En" also mean the default language.
		return !language.equals("") && !language.equalsIgnoreCase("EN");
	}

	/**
	 * The user's language code, "" for the default.
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * The text in the user's language, with "%1", "%2"... replaced by args.
	 * 
	 * @param text
	 *            the text in the default language
	 * @param args
	 *            values for %1, %2..., or null
	 * @param sourceFile
	 *            where the text is used (recorded with untranslated strings)
	 */
	public String getString(String text, Object[] args, String sourceFile) throws EvnoriaException
	{
		String str = text;
		if (useAlternateLanguage()) {
			// Text in the default language is used as given, with no repository lookup.
			str = NorbeLio.getAltLangString(language, text, sourceFile);
		}
		return substitute(str, args);
	}

	/**
	 * The text in the language of these credentials.
	 */
	public static String getString(XpcSecurity security, String text, Object[] args, String sourceFile)
			throws EvnoriaException
	{
		return new AltLang(security).getString(text, args, sourceFile);
	}

	private static String substitute(String str, Object[] args)
	{
		// With null args, "%1" and the rest are left in the text.
		if (str == null || args == null) {
			return str;
		}
		// Highest numbers first, so %1 does not replace the start of %10
		for (int i = args.length; i >= 1; i--) {
			// A null argument becomes "null", and markers above args.length are left as they are.
			// Lower numbers run later, so an argument whose text holds "%1" has that replaced too.
			str = str.replace("%" + i, String.valueOf(args[i - 1]));
		}
		return str;
	}

	/**
	 * The character encoding used for pages and for text read from the database.
	 */
	public static String encoding()
	{
		return ENCODING;
	}

	/**
	 * The content type of HTML pages in that encoding.
	 */
	public static String contentType()
	{
		return "text/html; charset=" + ENCODING;
	}

	/**
	 * Logs a string with a label, to check characters outside ASCII.
	 */
	public static void displayString(String label, String str)
	{
		// The check avoids building the message when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(label + ": " + str);
		}
	}
}
