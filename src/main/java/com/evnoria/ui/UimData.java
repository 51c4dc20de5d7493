package com.evnoria.ui;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.ICredentials;
import com.evnoria.xpc.XpcSecurity;

import java.util.Collections;

import norbelio.misc.REntity;
import norbelio.repository.DDEntity;
import norbelio.repository.EntityType;
import norbelio.repository.NorbeLio;
import norbelio.repository.RepositoryException;

/**
 * The values and XML documents of one UI-module instance (its UimDataStoredInSession) together
 * with the credentials of the user running it. Superclass of UimHelper (for the module's code)
 * and JspHelper (for its JSPs).
 */
public class UimData implements ICredentials
{
	/**
	 * The subclasses use both fields directly, not only through the getters.
	 */
	protected UimDataStoredInSession uimData;
	protected XpcSecurity credentials;

	public UimData(UimDataStoredInSession uimData, XpcSecurity credentials)
	{
		this.uimData = uimData;
		this.credentials = credentials;
	}

	/**
	 * The name under which the field definition of a section in a mode is stored.
	 */
	public static String sectionDefinitionName(String section, String mode)
	{
		// Example: section "section2" in mode "edit" gives "section2_edit_fieldDefinition".
		return section + "_" + mode + "_fieldDefinition";
	}

	public UimDataStoredInSession getUimDataStoredInSession()
	{
		return uimData;
	}

	public XpcSecurity getCredentials()
	{
		return credentials;
	}

	public AltLang getLang()
	{
		// A new AltLang is built on every call.
		return new AltLang(credentials);
	}

	/**
	 * A value stored by the module, or null.
	 */
	@Override
	public Object getValue(String name)
	{
		return uimData.getValue(name);
	}

	/**
	 * A String value stored by the module, or "".
	 */
	@Override
	public String getString(String name)
	{
		return uimData.getString(name);
	}

	/**
	 * A secure value of the user's credentials.
	 */
	@Override
	public Object getSecureValue(String name)
	{
		// Without credentials there are no secure values, so this gives null instead of failing.
		return credentials == null ? null : credentials.getSecureValue(name);
	}

	@Override
	public Iterable<String> getValueNames()
	{
		// Copies the names into a list, so later changes to the stored values do not show in it.
		return Collections.list(uimData.getValueNames());
	}

	/**
	 * An XML document stored by the module.
	 * 
	 * @param actionIfNotFound
	 *            1 create it, 2 fail, 3 return null
	 */
	@Override
	public XData getXml(String name, int actionIfNotFound) throws UiModuleException
	{
		return uimData.getXml(name, actionIfNotFound);
	}

	public void setXml(String name, XData xml)
	{
		uimData.setXml(name, xml);
	}

	public void setValue(String name, Object value)
	{
		uimData.setValue(name, value);
	}

	public void removeValue(String name)
	{
		uimData.removeValue(name);
	}

	@Override
	public DDEntity findEntity(REntity entity) throws RepositoryException
	{
		// Looked up through NorbeLio directly; the user's credentials play no part in it.
		return NorbeLio.findEntity(entity);
	}

	@Override
	public DDEntity findEntity(String scope, EntityType type, String name) throws RepositoryException
	{
		return NorbeLio.findEntity(scope, type, name);
	}
}
