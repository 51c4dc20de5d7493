package com.evnoria.xpc;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;

import norbelio.misc.REntity;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;

/**
 * Read access to the values held for a logged-in user, and to the repository on the user's
 * behalf. Implemented by the credentials (XpcSecurity) and by the UI helpers (UimData, JspHelper).
 */
public interface ICredentials {

	/** A value, or null if not set. */
	public Object getValue(String valueName);

	/** A value as a String. */
	public String getString(String valueName);

	/** A value set during a secure login, or null. */
	public Object getSecureValue(String valueName);

	/** The names of the values set. */
	public Iterable<String> getValueNames();

	/**
	 * An XML value.
	 * 
	 * @param actionIfNotFound XpcSecurity.NOTFOUND_CREATE, NOTFOUND_EXCEPTION or NOTFOUND_OK.
	 */
	public XData getXml(String xmlName, int actionIfNotFound) throws EvnoriaException;

	/** The repository definition of a registered entity. */
	public DDEntity findEntity(REntity rentity) throws EvnoriaException;

	/** The repository definition of an entity. */
	public DDEntity findEntity(String appName, EntityType type, String localName) throws EvnoriaException;
}
