/*
 * Per-section state for a generic search, list or edit screen: section, mode, entity, iframe flag,
 * one of the TYPE_ values and a map of string attributes. saveInModule stores the object in the
 * UimHelper under a key built from section and mode, and getFromModule reads it back with the same
 * pair, so it is found only after a save with matching section and mode.
 */
package norbelio.misc;

import com.evnoria.ui.UimHelper;

import java.util.Hashtable;

import norbelio.repository.DDEntity;

public class GenericSectionDetails {
	
	public static final int	TYPE_SEARCH	= 1;
	public static final int	TYPE_LIST	= 2;
	public static final int	TYPE_EDIT	= 3;

	private String section;
	private String mode;
	private DDEntity entity;
	private boolean inIframe;
	private int type;
	private Hashtable<String,String> attributes = new Hashtable<String,String>();

	public GenericSectionDetails(String section, String mode, DDEntity entity, boolean inIframe, int type)
	{
		this.section = section;
		this.mode = mode;
		this.entity = entity;
		this.inIframe = inIframe;
		this.type = type;
	}
	
	/**
	 * For section a and mode b the key is genericSection-a-b.
	 */
	private static String variableName(String section, String mode)
	{
		return "genericSection-" + section + "-" + mode;
	}

	public void saveInModule(AjaxUIM uim, UimHelper uh)
	{
		uh.setValue(GenericSectionDetails.variableName(section, mode), this);
	}

	public static GenericSectionDetails getFromModule(AjaxUIM uim, UimHelper uh, String section, String mode)
	{
		return (GenericSectionDetails)uh.getValue(variableName(section, mode));
	}
		
	public String getSection()
	{
		return this.section;
	}
	
	public String getMode()
	{
		return this.mode;
	}

	public DDEntity getEntity()
	{
		return this.entity;
	}

	public boolean getInIframe()
	{
		return this.inIframe;
	}

	public int getType()
	{
		return this.type;
	}

	/**
	 * Hashtable accepts no null keys or values, so a null name or value throws
	 * NullPointerException; attributeIsSet is therefore true whenever the name was set and not
	 * removed.
	 */
	public void setAttribute(String name,String value)
	{
		attributes.put(name, value);
	}

	public void removeAttribute(String name)
	{
		attributes.remove(name);
	}
	
	public Object attributeValue(String name)
	{
		return attributes.get(name);
	}
	
	public boolean attributeIsSet(String name)
	{
		if(attributes.get(name)!=null) return true;
		return false;
	}

	public String attributeString(String name)
	{
		return attributes.get(name);
	}
}
